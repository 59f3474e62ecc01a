/*
 * Shows a list of delivery addresses held as JSON objects, one row per object, for a list view.
 * getView inflates or reuses a row, caches its child views in a ViewHolder stored as the row's
 * tag, and then initializeViews fills the row from the object's description, alias, type and
 * selected keys. Selection changes only the styling: the alias colour and font, the icon tint, and
 * whether the rounded badge behind the icon is shown.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

import org.json.JSONObject;

public class SSLivraisonAdapter extends BaseAdapter {

    /**
     * Holds the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    protected class ViewHolder {

        // - View(s)
        private View    livraisonTypeView;
        private TextView livraisonAliasTextView;
        private TextView livraisonDescriptionLabel;
        private ImageView livraisonTypeImageView;

        public ViewHolder(View view) {

            this.livraisonTypeView = view.findViewById(R.id.livraisonTypeView);
            this.livraisonTypeImageView = view.findViewById(R.id.livraisonTypeImageView);
            this.livraisonAliasTextView = view.findViewById(R.id.livraisonAliasTextView);
            this.livraisonDescriptionLabel = view.findViewById(R.id.livraisonDescriptionLabel);
        }
    }

    private Context context;
    private LayoutInflater layoutInflater;

    private List<JSONObject> adresses;

    public SSLivraisonAdapter(Context context, List<JSONObject> adresses) {
        super();

        this.context        = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.adresses       = adresses;
    }

    @Override
    public int getCount() {

        return this.adresses.size();
    }

    @Override
    public JSONObject getItem(int position) {

        return this.adresses.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A non-null convertView is a recycled row that already carries its ViewHolder tag, so
        // only new rows are inflated and tagged.
        if (convertView == null) {

            convertView = this.layoutInflater.inflate(R.layout.adapter_livraison, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        initializeViews(this.getItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void initializeViews(JSONObject adresse, ViewHolder holder) {

        String description = SSJSONUtils.getStringValue(adresse, "description");
        holder.livraisonDescriptionLabel.setText(description);
        // An empty description collapses the label with GONE so it takes no space; the alias below
        // follows the same rule.
        holder.livraisonDescriptionLabel.setVisibility((description.length() > 0) ? View.VISIBLE:View.GONE);

        String alias = SSJSONUtils.getStringValue(adresse, "alias");
        holder.livraisonAliasTextView.setText(alias);
        holder.livraisonAliasTextView.setVisibility((alias.length() > 0) ? View.VISIBLE:View.GONE);

        // A new rounded background is built on each bind; the 15 is turned into a pixel radius by
        // SSUtils.getValueInDP.
        GradientDrawable livraisonTypeViewBackgroundDrawable = new GradientDrawable();
        livraisonTypeViewBackgroundDrawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
        livraisonTypeViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 15));
        holder.livraisonTypeView.setBackgroundDrawable(livraisonTypeViewBackgroundDrawable);

        int type = SSJSONUtils.getIntValue(adresse, "type");
        // The type key is used as an ordinal into SSAliasType.values(), so it must lie between 0
        // and the number of constants minus one; for example 0 picks the first constant, and an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        SSAliasType aliasType = SSAliasType.values()[type];
        holder.livraisonTypeImageView.setImageDrawable(aliasType.getPicto(context));

        boolean selected = SSJSONUtils.getBooleanValue(adresse, "selected");
        // Both branches set the same four properties, so a recycled row never keeps the colour,
        // font, tint or badge visibility of the address it showed before.
        if (selected) {

            holder.livraisonAliasTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
            holder.livraisonAliasTextView.setTypeface(SSFonts.getHelveticaneueMedium(this.context));
            holder.livraisonTypeImageView.setColorFilter(Color.WHITE);
            holder.livraisonTypeView.setVisibility(View.VISIBLE);
        }
        else {

            holder.livraisonAliasTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_half_gray));
            holder.livraisonAliasTextView.setTypeface(SSFonts.getHelveticaneue(this.context));
            holder.livraisonTypeImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.ss_color_half_gray));
            holder.livraisonTypeView.setVisibility(View.GONE);
        }
    }
}
