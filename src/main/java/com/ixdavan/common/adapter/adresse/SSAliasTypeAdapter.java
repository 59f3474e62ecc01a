/*
 * Lists SSAliasType entries as rows with a picto and a label, highlighting the entry set through
 * setSelectedAlias. getView reuses convert views through a ViewHolder stored as the tag, then
 * repaints every row, so a recycled row always takes the colours and text of its new item.
 */
package com.ixdavan.common.adapter.adresse;

import android.content.Context;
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

import java.util.List;

public class SSAliasTypeAdapter extends BaseAdapter {

    // Données
    private Context context;

    // Layout inflater
    private LayoutInflater layoutInflater;

    // Variables
    private List<SSAliasType> aliases;
    /**
     * Compared by reference in initializeViews. Setting it does not refresh the list, so rows
     * change colour only when getView runs again.
     */
    private SSAliasType selectedAlias;

    // Getter & Setter
    public void setSelectedAlias(SSAliasType selectedAlias) {
        this.selectedAlias = selectedAlias;
    }

    // Alias type adapter
    public SSAliasTypeAdapter(Context context, List<SSAliasType> aliases) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.aliases = aliases;
    }

    // Count
    @Override
    public int getCount() {
        return (aliases.size());
    }

    // Item
    @Override
    public SSAliasType getItem(int i) {
        return aliases.get(i);
    }

    // Item id
    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return i;
    }

    // Vue
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            // Inflated without a parent, then given a ViewHolder so that later recycled calls skip
            // the findViewById lookups.
            view = layoutInflater.inflate(R.layout.adapter_alias_type, null);
            view.setTag(new ViewHolder(view));
        }

        this.initializeViews(this.getItem(position), (ViewHolder) view.getTag());
        return (view);
    }

    // Initializing views
    private void initializeViews(SSAliasType alias, final ViewHolder holder) {

        // Picto
        holder.aliasTypePictoImageView.setImageDrawable(alias.getPicto(context));
        // The selected alias gets ss_color_medium on both the picto tint and the text, and every
        // other alias gets ss_color_gray. Both are set on each call because rows are recycled.
        holder.aliasTypePictoImageView.setColorFilter(ContextCompat.getColor(context, alias == selectedAlias ? R.color.ss_color_medium : R.color.ss_color_gray));

        // Text
        holder.aliasTextView.setTypeface(SSFonts.getHelveticaneue(context));
        holder.aliasTextView.setTextColor(ContextCompat.getColor(context, alias == selectedAlias ? R.color.ss_color_medium : R.color.ss_color_gray));
        holder.aliasTextView.setText(alias.getText(context));
    }

    // View holder
    protected class ViewHolder {

        // Layout & Views
        private TextView aliasTextView;
        private ImageView aliasTypePictoImageView;

        // Constructor
        public ViewHolder(View view) {

            // Views
            this.aliasTypePictoImageView = (ImageView) view.findViewById(R.id.aliasTypePictoImageView);
            this.aliasTextView = (TextView) view.findViewById(R.id.aliasTextView);
        }
    }
}
