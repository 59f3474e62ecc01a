package com.ixdavan.common.adapter.compte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter de gestion des mouvements du compte
 */
public class SSMouvementAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    private final Context context;
    private final List<JSONObject> mouvements;

    public SSMouvementAdapter(Context context, List<JSONObject> mouvements) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.mouvements = mouvements;
    }

    public int getCount() {
        return mouvements.size();
    }

    public JSONObject getItem(int position) {
        return mouvements.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // Essayer de réutiliser la vue si possible, ce qui fera gagner en perf.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.adapter_mouvement, parent, false);

            // On garde en mémoire la référence vers le ViewHolder.
            view.setTag(new ViewHolder(view));
        }
        initializeViews(this.getItem(position), (ViewHolder) view.getTag(), position);

        return view;
    }

    /**
     * Remplissage des champs textuels
     * @param jsonMouvement
     * @param viewHolder
     * @param position
     */
    private void initializeViews(JSONObject jsonMouvement, ViewHolder viewHolder, int position) {
        // Le nom du restaurant
        String storeName = SSJSONUtils.getStringValue(jsonMouvement, "store_name");
        viewHolder.mouvementStoreTextView.setText(storeName);

        // Date du mouvement
        String dateString = SSJSONUtils.getStringValue(jsonMouvement, "date_add");
        // An empty date gives blank text. This clears any date left in a recycled row.
        if (dateString.length() > 0) {
            // On ne garde que les 19 premiers caractères (yyyy-MM-dd HH:mm:ss)
            if (dateString.length() >= 19) {
                // Longer values, such as ones with fractional seconds or a time zone suffix, are
                // cut to the 19 characters of yyyy-MM-dd HH:mm:ss. Shorter values go to the parser
                // unchanged.
                dateString = dateString.substring(0, 19);
            }
            Date date = SSFormatters.date(context, dateString, SSFormattersTemplate.yyyyMMddHHmmss);
            // The 12-hour or 24-hour pattern follows the device's time setting.
            if (SSFormatters.is12HoursFormat(context)) {
                viewHolder.mouvementDateTextView.setText(SSFormatters.string(context, date, SSFormattersTemplate.EEEEdMMMMahhmma));
            } else {
                viewHolder.mouvementDateTextView.setText(SSFormatters.string(context, date, SSFormattersTemplate.EEEEdMMMMaHHmm));
            }
        } else {
            viewHolder.mouvementDateTextView.setText("");
        }

        // Montant du mouvement, précédé du signe selon le type
        String amountString = SSJSONUtils.getStringValue(jsonMouvement, "amount");
        String typeString = SSJSONUtils.getStringValue(jsonMouvement, "type");
        // The amount is shown only when both amount and type are present, otherwise the field is
        // cleared. A non-numeric amount makes Double.parseDouble throw NumberFormatException.
        if (amountString.length() > 0 && typeString.length() > 0) {
            String prefixString = "";
            if (typeString.contentEquals("E")) {
                // Type E gets a plus sign and type B a minus sign. Any other type gets no sign.
                // Three no-break spaces keep the sign on the same line as the number.
                prefixString = "+\u00a0\u00a0\u00a0";
            } else if (typeString.contentEquals("B")) {
                prefixString = "-\u00a0\u00a0\u00a0";
            }
            viewHolder.mouvementAmountTextView.setText(prefixString + SSFormatters.prix(Double.parseDouble(amountString)));
        } else {
            viewHolder.mouvementAmountTextView.setText("");
        }

        // On ne dessine pas de séparateur pour le dernier de la liste
        if (position >= mouvements.size()-1) {
            viewHolder.mouvementSeparatorView.setVisibility(View.GONE);
        } else {
            viewHolder.mouvementSeparatorView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Cette classe contient les mêmes objets que layout adapter_mouvement. Ils seront automatiquement
     * caster par la méthode findViewById.
     */
    protected static class ViewHolder {
        private final TextView mouvementStoreTextView;
        private final TextView mouvementDateTextView;
        private final TextView mouvementAmountTextView;
        private final View mouvementSeparatorView;

        public ViewHolder(View view) {
            mouvementStoreTextView = (TextView) view.findViewById(R.id.mouvementStoreTextView);
            mouvementDateTextView = (TextView) view.findViewById(R.id.mouvementDateTextView);
            mouvementAmountTextView = (TextView) view.findViewById(R.id.mouvementAmountTextView);
            mouvementSeparatorView = view.findViewById(R.id.mouvementSeparatorView);

        }
    }
}
