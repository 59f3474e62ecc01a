/*
 * Runs a clickable tile that shows an SSInstagram picture, a marker image when the item has
 * produits, and an optional title overlay. construct inflates the layout, binds the subviews and
 * makes the whole tile report taps to the listener. loadInstagram picks the image size and the
 * title's placement from its large flag, and shows the title only when showText is set and a first
 * produit name exists.
 */
package com.ixdavan.common.view.actualite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstagram;

public class SSInstagramButton extends RelativeLayout {

    // SUBVIEWS
    private ImageView instagramPictureImageView;
    private AppCompatImageView instagramProduitImageView;
    private LinearLayout instagramTitleLayout;
    private TextView instagramTitle1TextView;

    // LISTENER
    public interface OnInstagramButtonListener {
        void clicked(SSInstagramButton instagramButton);
    }
    /**
     * Only one listener is kept; with null, taps on the tile do nothing.
     */
    private OnInstagramButtonListener onInstagramButtonListener;
    public void setOnInstagramButtonListener(OnInstagramButtonListener onInstagramButtonListener) {
        this.onInstagramButtonListener = onInstagramButtonListener;
    }

    // Context
    private final Context context;

    // CONSTRUCT
    public SSInstagramButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }
    public SSInstagramButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }
    public SSInstagramButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // CONSTRUCTION
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) { return; }
        View view = mInflater.inflate(R.layout.button_instagram, this, true);

        instagramPictureImageView = view.findViewById(R.id.instagramPictureImageView);
        instagramProduitImageView = view.findViewById(R.id.instagramProduitImageView);
        instagramTitleLayout = view.findViewById(R.id.instagramTitleLayout);
        instagramTitle1TextView = view.findViewById(R.id.instagramTitle1TextView);

        // The click reports only this button, not the SSInstagram it shows, so the caller must map
        // buttons to their items itself.
        setOnClickListener(view1 -> {
            if (onInstagramButtonListener != null) {
                onInstagramButtonListener.clicked(this);
            }
        });

    }

    // FILL DATA
    public void loadInstagram(SSInstagram instagram, boolean large, boolean showText) {
        // A null item leaves the previous picture and title in place.
        if (instagram == null) {
            return;
        }

        // large picks the medium image and otherwise the small image.
        if (large) {
            Glide.with(context).
                    load(instagram.getImageMedium()).
                    into(instagramPictureImageView);
        } else {
            Glide.with(context).
                    load(instagram.getImageSmall()).
                    into(instagramPictureImageView);
        }

        // The marker is shown when getProduits() has a non-zero length; GONE also removes the
        // space it takes.
        instagramProduitImageView.setVisibility(instagram.getProduits().length() > 0 ? VISIBLE : GONE);

        // The title appears only when showText is true and the first produit name is non-empty;
        // otherwise the title block is removed from the layout.
        if (showText && instagram.getPremierProduit().length() > 0) {

            instagramTitle1TextView.setText(instagram.getPremierProduit());
            instagramTitleLayout.setVisibility(VISIBLE);

            // Large tiles centre a wrap-sized title block, and small tiles stretch it over the
            // whole tile; fresh params are set each time, so a reused tile switches cleanly
            // between sizes.
            if (large) {
                RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                titleLayoutParams.addRule(CENTER_IN_PARENT);
                instagramTitleLayout.setLayoutParams(titleLayoutParams);
            } else {
                RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                instagramTitleLayout.setLayoutParams(titleLayoutParams);
            }

        } else {
            instagramTitleLayout.setVisibility(GONE);
        }

    }

}
