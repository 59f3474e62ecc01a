/*
 * Lists news items (SSActualite) in a list view, each row showing a flag, a title and a picture
 * loaded with Glide. getView inflates or reuses a row, keeps its child views in a ViewHolder
 * stored as the row's tag, and initializeViews copies the item's fields into those views.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.commons.SSPictureType;

import java.util.List;

public class SSProduitActualiteAdapter extends BaseAdapter {

    // - INTERNAL CLASS(es)
    protected class ViewHolder {

        // - View(s)
        private ImageView actualiteImageView;
        private TextView  actualiteFlagTextView;
        private TextView  actualiteTitleTextView;

        // - CONSTRUCTOR
        public ViewHolder(View view) {

            this.actualiteImageView     = view.findViewById(R.id.actualiteImageView);
            this.actualiteFlagTextView  = view.findViewById(R.id.actualiteFlagTextView);
            this.actualiteTitleTextView = view.findViewById(R.id.actualiteTitleTextView);
        }
    }

    // - PRIVATE VARIABLE(s)
    private Context context;
    private LayoutInflater layoutInflater;

    private List<SSActualite> actualites;

    // - CONSTRUCTOR
    public SSProduitActualiteAdapter(Context context, List<SSActualite> actualites) {

        super();

        this.context        = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.actualites     = actualites;
    }

    // - OVERRIDE(s)
    @Override
    public int getCount() {

        return this.actualites.size();
    }

    @Override
    public SSActualite getItem(int position) {

        return this.actualites.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is the position, so it identifies a row only within the current list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows already carry their ViewHolder tag; only new rows are inflated and tagged.
        if (convertView == null) {

            convertView = this.layoutInflater.inflate(R.layout.adapter_actualite, parent, false);
            convertView.setTag(new SSProduitActualiteAdapter.ViewHolder(convertView));
        }

        this.initializeViews(this.getItem(position), (SSProduitActualiteAdapter.ViewHolder) convertView.getTag());
        return convertView;
    }

    // - PRIVATE METHOD(s)
    private void initializeViews(SSActualite actualite, SSProduitActualiteAdapter.ViewHolder holder) {

        // A null item skips every update, so a recycled row keeps the flag, title and picture of
        // the item it showed before. Otherwise the text is set and the picture is fetched from
        // picture2URL with the actualiteHome picture type.
        if (actualite != null) {

            holder.actualiteFlagTextView.setText(actualite.getFlag());
            holder.actualiteTitleTextView.setText(actualite.getTitle());

            // - Fetch actualite picture
            Glide.with(this.context)
                    .load(actualite.picture2URL(this.context, SSPictureType.actualiteHome))
                    .into(holder.actualiteImageView);
        }
    }
}
