/*
 * Displays one product of an order (picture, quantity and name) and tells a listener when the
 * picture request ends, whether it loaded or failed. The constructors cast the context to
 * BaseActivity, inflate the layout and keep its three children. setProduit stores the product, but
 * it fills the views only on the first call, because loadDatas sets the loaded flag. Later calls
 * replace the stored product without refreshing what is shown.
 */
package com.ixdavan.common.view.commande;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

public class SSCommandeView extends ConstraintLayout {

    /**
     * Called for each finished image request, on success and on failure alike, so a caller gets
     * one signal whichever way the request ends.
     */
    public interface OnImageLoaded {
        public void imageLoaded();
    }

    private OnImageLoaded onImageLoaded;

    /**
     * The Glide listener reads this field when the request ends, not when it starts, so setting it
     * after setProduit still works as long as the image has not finished yet.
     */
    public void setOnImageLoaded(OnImageLoaded onImageLoaded) {
        this.onImageLoaded = onImageLoaded;
    }

    // views
    private ImageView imageViewProduit;
    private TextView produitLabel;
    private TextView quantiteLabel;

    // private
    private BaseActivity activity;
    private JSONObject produit;
    private Boolean loaded = false;

    public SSCommandeView(Context context) {
        super (context);
        // The cast throws ClassCastException if the view is created with a context that is not a
        // BaseActivity.
        this.activity = (BaseActivity)context;
        this.construct();
    }

    public SSCommandeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.activity = (BaseActivity)context;
        this.construct();
    }

    public SSCommandeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = (BaseActivity)context;
        this.construct();
    }

    public void setProduit(JSONObject produit) {
        this.produit = produit;
        if (!loaded) {
            this.loadDatas();
        }
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {
            return;
        }

        mInflater.inflate(R.layout.view_commande, this, true);

        this.imageViewProduit = this.findViewById(R.id.imageViewProduit);
        this.produitLabel = this.findViewById(R.id.produitLabel);
        this.quantiteLabel = this.findViewById(R.id.quantiteLabel);

        if (this.produit != null) {
            this.loadDatas();
        }
    }

    private void loadDatas() {

        String picture = SSJSONUtils.getStringValue(this.produit, "picture");

        // Glide is bound to the activity here, and centerInside keeps the whole picture inside the
        // image view without cropping it.
        Glide.with(this.activity)
                .applyDefaultRequestOptions(new RequestOptions().centerInside())
                .load(picture)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (onImageLoaded != null) {
                            onImageLoaded.imageLoaded();

                        }
                        // Returning false lets Glide carry on with its own failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (onImageLoaded != null) {
                            onImageLoaded.imageLoaded();
                        }
                        // Returning false lets Glide put the drawable into the image view itself.
                        return false;
                    }
                })
                .into(this.imageViewProduit);
        this.quantiteLabel.setText(SSJSONUtils.getStringValue(this.produit, "quantity")+"x");
        this.produitLabel.setText(SSJSONUtils.getNullableStringValue(this.produit, "nom"));

        this.loaded = true;
    }
}
