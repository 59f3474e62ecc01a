/*
 * Lists categories as rows with a name and an optional banner image. getView inflates a row only
 * when no convert view is given and caches its views in a static ViewHolder tag. initializeViews
 * then fills the row from the SSCategorie at that position.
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
import com.bumptech.glide.request.RequestOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.commons.SSPictureType;

import java.util.List;

public class SSCategorieAdapter extends BaseAdapter {

    // Données
    private final Context context;

    // Layout inflater
    private final LayoutInflater layoutInflater;

    // Variables
    private final List<SSCategorie> objects;

    // Constructor
    public SSCategorieAdapter(Context context, List<SSCategorie> objects) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.objects = objects;
    }

    // Count
    @Override
    public int getCount() {
        return this.objects.size();
    }

    // Item
    @Override
    public SSCategorie getItem(int i) {
        return this.objects.get(i);
    }

    // Item id
    @Override
    public long getItemId(int i) {
        return i;
    }

    // View
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated against the parent without attaching, so the row's layout params come from
            // the list.
            view = layoutInflater.inflate(R.layout.adapter_categorie, parent, false);
            view.setTag(new ViewHolder(view));
        }

        // Every call rebinds both views: the name, then either a centre-cropped Glide load of the
        // categorieBanner URL when getPicture() is non-zero, or a cleared image.
        this.initializeViews(this.getItem(position), (ViewHolder) view.getTag());
        return view;
    }

    // Initialisation des views
    private void initializeViews(SSCategorie categorie, final ViewHolder holder) {

        // Titre
        holder.categorieLabelTextView.setText(categorie.getNom());

        // Picture (if needed)
        if (categorie.getPicture() != 0) {

            // Picture URL
            String pictureURL = categorie.pictureURL(context, SSPictureType.categorieBanner);

            // Glide
            Glide.with(context)
                 .applyDefaultRequestOptions(new RequestOptions().centerCrop())
                 .load(pictureURL)
                 .into(holder.categorieImageView);
        }
        else {
            // A picture value of zero means no banner; clearing the bitmap keeps a recycled row
            // from showing the previous category's picture.
            holder.categorieImageView.setImageBitmap(null);
        }
    }

    // View holder
    protected static class ViewHolder {

        // Views
        private final TextView categorieLabelTextView;
        private final ImageView categorieImageView;

        // Constructor
        public ViewHolder(View view) {

            // Views
            this.categorieLabelTextView = (TextView) view.findViewById(R.id.categorieLabelTextView);
            this.categorieImageView = (ImageView) view.findViewById(R.id.categorieImageView);
        }
    }
}
