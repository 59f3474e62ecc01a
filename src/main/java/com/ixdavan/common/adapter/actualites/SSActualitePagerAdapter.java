/*
 * PagerAdapter that builds one page per SSActualite, showing its picture and title at a fixed
 * width and height given by the caller. instantiateItem inflates a fresh layout, sizes it, fills
 * it, adds it to the container and returns it as the page key. destroyItem removes that same view,
 * and isViewFromObject matches on identity. The landscape flag selects which picture type is
 * requested.
 */
package com.ixdavan.common.adapter.actualites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.commons.SSPictureType;

import java.util.List;

public class SSActualitePagerAdapter extends PagerAdapter {

    private final Context context;

    private final List<SSActualite> actualites;

    /**
     * Written into the layout params of every page, so each page shares this size.
     */
    private final int imageWidth;
    private final int imageHeight;

    /**
     * True selects the actualiteDetail picture type, false the actualiteHome type.
     */
    private final boolean landscape;

    public SSActualitePagerAdapter(Context context,
                                   List<SSActualite> actualites,
                                   int imageWidth,
                                   int imageHeight,
                                   boolean landscape) {
        this.context = context;
        this.actualites = actualites;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.landscape = landscape;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, @NonNull Object view) {
        // Removes the view that instantiateItem added; the key object is that view itself.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return actualites.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works because instantiateItem returns the inflated layout as its own key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot set to false, because the layout is added explicitly just
        // before it is returned.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.adapter_pager_actualite, collection, false);

        ImageView actualitesImageView = layout.findViewById(R.id.actualitesImageView);
        TextView titleActualiteTextView = layout.findViewById(R.id.titleActualiteTextView);

        // The title gets the image width so the text column lines up with the picture.
        titleActualiteTextView.getLayoutParams().width = imageWidth;
        actualitesImageView.getLayoutParams().width = imageWidth;
        actualitesImageView.getLayoutParams().height = imageHeight;

        SSActualite actualite = actualites.get(position);

        // Title
        String title = actualite.getTitle();
        // A null title is shown as empty text.
        titleActualiteTextView.setText(title != null ? title : "");

        // Picture
        String url = actualite.pictureURL(context, landscape ? SSPictureType.actualiteDetail : SSPictureType.actualiteHome);
        // Glide is skipped for a null or empty URL, and the image view keeps whatever the layout
        // defines.
        if (url != null && !"".equals(url)) {
            Glide.with(context).load(url).into(actualitesImageView);
        }

        collection.addView(layout);
        return layout;
    }
}
