/*
 * Pages through a product's photos, one image per page, by loading the product-sheet URL for each
 * photo id with Glide. instantiateItem inflates a page, sets its image height, adds it to the
 * pager and returns the page view itself as its key, which isViewFromObject and destroyItem rely
 * on.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSPhotoPagerAdapter extends PagerAdapter {

    private int imageHeight             = 0;
    private Context context;

    private SSProduit produit;
    private List<Integer> photos;

    public SSPhotoPagerAdapter(Context context, SSProduit produit, List<Integer> photos) {
        super();

        this.context     = context;
        this.produit     = produit;
        this.photos      = photos;
        // The default height is 350 converted by SSUtils.getValueInDP; setImageHeight replaces it.
        this.imageHeight = SSUtils.getValueInDP(this.context, 350);
    }

    /**
     * Only pages instantiated after this call use the new height; pages already built keep theirs.
     */
    public void setImageHeight(int imageHeight) {

        this.imageHeight = imageHeight;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {

        collection.removeView((View)view);
    }

    @Override
    public int getCount() {

        return this.photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated without attaching so that the page is added to the pager only once, by the
        // addView below.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.adapter_pager_photo, collection, false);

        ImageView photoImageView = (ImageView)layout.findViewById(R.id.photoImageView);
        int photo =  this.photos.get(position);

        ((RelativeLayout.LayoutParams) photoImageView.getLayoutParams()).height = this.imageHeight;

        // A photo id of 0 loads nothing and leaves the image view empty.
        if (photo != 0) {

            String pictureUrl = this.produit.pictureURL(this.context, SSPictureType.produitFiche, photo);
            Glide.with(this.context)
                    .load(pictureUrl)
                    .fitCenter()
                    .into(photoImageView);
        }
        else {

            photoImageView.setImageBitmap(null);
        }

        collection.addView(layout);
        return layout;
    }
}
