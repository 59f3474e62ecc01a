/*
 * Inflates a layout holding a pin image and a logo image, picks the logo drawable from a delivery
 * flag and tints both images according to the shop's type. Each constructor stores the context,
 * and optionally a shop and the flag, before calling construct(). setShop() swaps the shop and
 * rebuilds the views from scratch.
 */
package com.ixdavan.common.view.shop;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.shop.SSShop;

public class MarkerShopView extends RelativeLayout {

    /**
     * Only the constructors set this flag, so setShop() keeps the logo choice made when the view
     * was created.
     */
    private boolean isLivraison = false;
    private Context context;
    private SSShop shop;

    public MarkerShopView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public MarkerShopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public MarkerShopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }
    /**
     * Same as the three-argument constructor with livraison set to false.
     */
    public MarkerShopView(BaseActivity activity, SSShop shop) {
        super(activity);
        context = activity;
        this.shop = shop;
        isLivraison = false;
        construct();
    }
    public MarkerShopView(BaseActivity activity, SSShop shop, boolean livraison) {
        super(activity);
        context = activity;
        this.shop = shop;
        isLivraison = livraison;
        construct();
    }

    public SSShop getShop() { return shop; }

    public void setShop(SSShop shop) {
        this.shop = shop;
        // The views of the first construct() are replaced, not covered.
        removeAllViews();
        construct();
    }

    /**
     * Returns without adding any view if no inflater is available. When shop is null, or its type
     * is not 0, 1 or 2, both images keep whatever tint the layout gives them.
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }
        mInflater.inflate(R.layout.marker_shop, this, true);
        final ImageView pinImageView = (ImageView) findViewById(R.id.pinImageView);
        final ImageView logoImageView = (ImageView) findViewById(R.id.logoImageView);
        // The logo drawable is set whether or not there is a shop, so a view without a shop still
        // shows a logo.
        logoImageView.setImageResource(isLivraison ? R.drawable.ss_compte_profil : R.drawable.ss_shop_logo);
        // Pin and logo colours depend on the shop type
        if(shop != null) {
            // The three checks use different type values, so at most one of them applies. For
            // example, type 1 gives a light pin with a black logo.
            if (shop.getType() == 0) {
                pinImageView.setColorFilter(Color.BLACK);
                logoImageView.setColorFilter(context.getResources().getColor(R.color.ss_color_light));
            }
            if (shop.getType() == 1) {
                pinImageView.setColorFilter(context.getResources().getColor(R.color.ss_color_light));
                logoImageView.setColorFilter(Color.BLACK);
            }
            if (shop.getType() == 2) {
                pinImageView.setColorFilter(Color.WHITE);
                logoImageView.setColorFilter(Color.BLACK);
            }
        }
    }
}
