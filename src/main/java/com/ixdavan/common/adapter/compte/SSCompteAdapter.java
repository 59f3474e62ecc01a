package com.ixdavan.common.adapter.compte;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.compte.SSCompteItem;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

/**
 * Classe de gestion des items du menu du compte
 */
public class SSCompteAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<SSCompteItem> objects;
    private Context context;

    /**
     * Setter pour gestion badge compteur de commandes
     * @param majCount
     */
    private int orderingsCount;
    /**
     * Only stores the count. Nothing is redrawn here, so the badge changes only when the list next
     * calls getView.
     */
    public void setOrderingsCount(int majCount){
        orderingsCount = majCount;
    }

    public SSCompteAdapter(Context context, List<SSCompteItem> objects) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.objects = objects;
    }


    public int getCount() {
        return objects.size();
    }


    public SSCompteItem getItem(int position) {
        return objects.get(position);
    }


    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View view, ViewGroup parent) {
        // Essayer de réutiliser la vue si possible, ce qui fera gagner en perf.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.adapter_compte, parent, false);

            // On garde en mémoire la référence vers le ViewHolder.
            view.setTag(new ViewHolder(view));
        }
        // The position is passed so the last row can be styled differently.
        initializeViews(this.getItem(position), (ViewHolder) view.getTag(), position);

        return view;
    }

    /**
     * Remplissage des différentes vues
     *
     * @param object
     * @param viewHolder
     * @param position
     */
    private void initializeViews(SSCompteItem object, ViewHolder viewHolder, int position) {
        viewHolder.compteItemImageView.setImageDrawable(context.getResources().getDrawable(object.getImageRessource()));
        viewHolder.textViewImageView.setText(object.getLibelle());
        // la derniere ligne prend des couleurs différentes et n'a pas de séparateur
        if (position == this.getCount() - 1) {
            viewHolder.textViewImageView.setTextColor(context.getResources().getColor(R.color.ss_color_light));
            viewHolder.compteItemImageView.setColorFilter(ContextCompat.getColor(context, R.color.ss_color_light), PorterDuff.Mode.SRC_IN);
            viewHolder.viewSeparator.setVisibility(View.GONE);
        } else {
            // les autres lignes sont en blanc
            viewHolder.textViewImageView.setTextColor(context.getResources().getColor(android.R.color.white));
            viewHolder.compteItemImageView.setColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.SRC_IN);
            viewHolder.viewSeparator.setVisibility(View.VISIBLE);
        }

        // A new rounded background with a 10 dp corner radius is built on every bind, so no two
        // badges share one drawable.
        GradientDrawable compteItemBadgeTextViewBackgroundDrawable = new GradientDrawable();
        compteItemBadgeTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
        compteItemBadgeTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
        viewHolder.compteItemBadgeTextView.setBackgroundDrawable(compteItemBadgeTextViewBackgroundDrawable);
        // badge de comptage des commandes sur l'item "mes commandes"
        if (object.getLibelle().contentEquals(context.getString(R.string.mes_commandes)) && orderingsCount > 0) {
            viewHolder.compteItemBadgeTextView.setVisibility(View.VISIBLE);
            viewHolder.compteItemBadgeTextView.setText(String.valueOf(orderingsCount));
        } else {
            viewHolder.compteItemBadgeTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Cette classe contient les mêmes objets que layout adapter_compte. Ils seront automatiquement
     * caster par la méthode findViewById.
     *
     */
    protected class ViewHolder {

        private ImageView compteItemImageView;
        private TextView textViewImageView;
        private TextView compteItemBadgeTextView;
        private View viewSeparator;

        public ViewHolder(View view) {
            compteItemImageView = (ImageView) view.findViewById(R.id.compteItemImageView);
            textViewImageView = (TextView) view.findViewById(R.id.textViewImageView);
            compteItemBadgeTextView = (TextView) view.findViewById(R.id.compteItemBadgeTextView);
            viewSeparator = view.findViewById(R.id.viewSeparator);
        }
    }
}
