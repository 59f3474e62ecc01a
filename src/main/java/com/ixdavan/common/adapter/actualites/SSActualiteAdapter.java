/*
 * ListView adapter that binds each SSActualite to a row showing a picture, an upper-cased
 * underlined flag and a title. Rows are recycled: getView inflates a layout only when none is
 * passed in, stores a ViewHolder in its tag, and rebinds every field on each call through
 * initializeViews.
 */
package com.ixdavan.common.adapter.actualites;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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

public class SSActualiteAdapter extends BaseAdapter {

    private final Context context;

    private final LayoutInflater layoutInflater;

    /**
     * The caller's list is kept by reference, so changes to it show up after notifyDataSetChanged.
     */
    private final List<SSActualite> actualites;

    public SSActualiteAdapter(Context context,
                              List<SSActualite> actualites) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.actualites = actualites;
    }

    @Override
    public int getCount() {
        return actualites.size();
    }

    @Override
    public SSActualite getItem(int position) {
        return actualites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is created once per inflated view, and later calls reuse its cached lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_actualite, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        // Every field is rebound on every call, because a recycled row still shows the previous
        // item.
        initializeViews(getItem(position), (ViewHolder) convertView.getTag());

        return convertView;
    }

    private void initializeViews(SSActualite actualite, ViewHolder holder) {
        // Url
        String picture = actualite.picture2URL(context, SSPictureType.actualiteDetail);

        // Picture
        Glide.with(context)
                .load(picture)
                .into(holder.actualiteImageView);

        // Flag
        SpannableString flagSpannableString = new SpannableString(actualite.getFlag().toUpperCase());
        // The underline spans the whole text. For example, the flag "nouveau" becomes "NOUVEAU"
        // with an underline over indexes 0 to 7. Upper-casing follows the default locale.
        flagSpannableString.setSpan(new UnderlineSpan(), 0, flagSpannableString.length(), 0);
        holder.actualiteFlagTextView.setText(flagSpannableString);

        // Title
        holder.actualiteTitleTextView.setText(actualite.getTitle());
    }

    /**
     * Being static, the holder keeps no reference to the adapter; it only caches the three child
     * views.
     */
    protected static class ViewHolder {
        private final ImageView actualiteImageView;
        private final TextView actualiteFlagTextView;
        private final TextView actualiteTitleTextView;

        public ViewHolder(View view) {
            actualiteImageView = view.findViewById(R.id.actualiteImageView);
            actualiteFlagTextView = view.findViewById(R.id.actualiteFlagTextView);
            actualiteTitleTextView = view.findViewById(R.id.actualiteTitleTextView);
        }
    }
}
