/*
 * ListView adapter that binds each SSInstagram entry to a row showing its large image, a fixed
 * "INSTAGRAM" flag and a caption. Rows are recycled: a ViewHolder is stored in the tag of each
 * newly inflated view and reused on later calls. initializeViews rebinds all three views every
 * time, so no recycled row keeps stale content.
 */
package com.ixdavan.common.adapter.actualites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstagram;

import java.util.List;

public class SSInstagramAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater layoutInflater;

    private List<SSInstagram> instagrams;

    public SSInstagramAdapter(Context context, List<SSInstagram> instagrams) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.instagrams = instagrams;
    }

    @Override
    public int getCount() {
        return instagrams.size();
    }

    @Override
    public SSInstagram getItem(int position) {
        return instagrams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable when the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A layout and its holder are created only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_instagram, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        initializeViews(getItem(position), (ViewHolder) convertView.getTag());

        return convertView;
    }

    private void initializeViews(SSInstagram instagram, ViewHolder holder) {
        // With no large image URL, the image is cleared explicitly; otherwise a recycled row would
        // keep the previous entry's picture.
        if (instagram.getImageLarge() != null && instagram.getImageLarge().length() > 0) {
            Glide.with(context)
                    .load(instagram.getImageLarge())
                    .into(holder.instagramImageView);
        }
        else {
            holder.instagramImageView.setImageDrawable(null);
        }

        // The flag is the same constant for every row and does not depend on the entry.
        String flagString = "INSTAGRAM";
        holder.instagramFlagTextView.setText(flagString);

        // The presentation text is used when non-empty; otherwise the caption falls back to the
        // first product value.
        if (instagram.getPresentation() != null && instagram.getPresentation().length() > 0) {
            holder.instagramTitleTextView.setText(instagram.getPresentation());
        }
        else {
            holder.instagramTitleTextView.setText(instagram.getPremierProduit());
        }
    }

    /**
     * An inner, non-static class, so each holder also keeps a reference to its adapter; it caches
     * the three child views.
     */
    protected class ViewHolder {
        private ImageView instagramImageView;
        private TextView instagramFlagTextView;
        private TextView instagramTitleTextView;

        public ViewHolder(View view) {
            instagramImageView = view.findViewById(R.id.instagramImageView);
            instagramFlagTextView = view.findViewById(R.id.instagramFlagTextView);
            instagramTitleTextView = view.findViewById(R.id.instagramTitleTextView);
        }
    }
}
