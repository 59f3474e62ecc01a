package com.ixdavan.common.adapter.compte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists saved cards. The brand for each card is looked up in cardsMarques by the card object
 * itself. org.json's JSONObject does not override equals, so the keys must be the very instances
 * held in cards.
 */
public class SSCarteAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;

    private List<JSONObject> cards;
    private HashMap<JSONObject,SSMarque> cardsMarques;

    /**
     * Constructeur
     */
    public SSCarteAdapter(Context context, List<JSONObject> cards, HashMap<JSONObject,SSMarque> cardsMarques) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.cards = cards;
        this.cardsMarques = cardsMarques;
    }

    private Context context;


    public int getCount() {
        return cards.size();
    }


    public JSONObject getItem(int position) {
        return cards.get(position);
    }


    public long getItemId(int position) {
        // The id is the position, so it does not follow a card when the list changes.
        return position;
    }


    public View getView(int position, View view, ViewGroup parent) {
        // Essayer de réutiliser la vue si possible, ce qui fera gagner en perf.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.adapter_carte, parent, false);

            // On garde en mémoire la référence vers le ViewHolder.
            view.setTag(new ViewHolder(view));
        }
        // Every view inflated here gets a ViewHolder tag, so the cast holds for recycled views
        // from this adapter.
        initializeViews(this.getItem(position), (ViewHolder) view.getTag());

        return view;
    }

    /**
     * Remplissage des adapter
     */
    private void initializeViews(JSONObject jsonCard, ViewHolder viewHolder) {
        // recherche par hashmap de la marque liee a la carte
        SSMarque marque = this.cardsMarques.get(jsonCard);

        // si on a une marque
        if (marque != null) {
            // on cherche son URL pour afficher son logo
            String uri = marque.pictureURL(context, SSPictureType.carte);
            Glide.with(this.context).load(uri).into(viewHolder.carteMarqueImageView);
        } else {
            // A recycled row could still show the previous card's logo, so it is cleared when no
            // brand is found. Clearing also cancels any pending request on the row.
            Glide.with(this.context).clear(viewHolder.carteMarqueImageView);
            viewHolder.carteMarqueImageView.setImageDrawable(null);
        }
        // numero de la carte
        String numero = SSJSONUtils.getStringValue(jsonCard, "cardNum");
        viewHolder.carteNumeroTextView.setText(SSFormatters.creditCard(numero));
        // la date d'expiration reste masquée
        String dateExp = "EXPIRATION XX/XX";
        viewHolder.carteExpirationTextView.setText(dateExp);
    }

    /**
     * Cette classe contient les mêmes objets que layout adapter_carte. Ils seront automatiquement
     * caster par la méthode findViewById.
     *
     */
    protected class ViewHolder {

        private ImageView carteMarqueImageView;
        private TextView carteNumeroTextView;
        private TextView carteExpirationTextView;

        public ViewHolder(View view) {
            carteMarqueImageView = (ImageView) view.findViewById(R.id.carteMarqueImageView);
            carteNumeroTextView = (TextView) view.findViewById(R.id.carteNumeroTextView);
            carteExpirationTextView = (TextView) view.findViewById(R.id.carteExpirationTextView);
        }
    }
}
