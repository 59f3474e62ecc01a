/*
 * Shows a product tile made of an image with a quantity badge, a macaron label and a title, all
 * read from a JSON object. The constructors inflate the layout, keep its children and give the
 * badge a black rounded background built in code. The setters let the host change the image
 * height, the image and badge top margins and whether the macaron shows. loadProduit fills the
 * texts and starts the image load.
 */
package com.ixdavan.common.view.commande;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONObject;

public class SSProduitView extends LinearLayout {
    // private
    private final Context context;

    private RelativeLayout produitImageLayout;
    private ImageView produitImageView;
    private TextView produitQuantiteTextView;
    private TextView produitMacaronTextView;
    private TextView produitTitleTextView;

    public SSProduitView(Context context) {
        super (context);
        this.context = context;
        this.construct();
    }

    public SSProduitView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSProduitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    /* privates */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }

        View view = mInflater.inflate(R.layout.view_produit, this, true);
        this.produitImageLayout = view.findViewById(R.id.produitImageLayout);
        this.produitImageView = view.findViewById(R.id.produitImageView);
        this.produitQuantiteTextView = view.findViewById(R.id.produitQuantiteTextView);
        this.produitMacaronTextView = view.findViewById(R.id.produitMacaronTextView);
        this.produitTitleTextView = view.findViewById(R.id.produitTitleTextView);

        // The badge background is built in code: solid black, with a corner radius taken from
        // SSUtils.getValueInDP for 25.
        GradientDrawable produitQuantiteTextViewBackgroundDrawable = new GradientDrawable();
        produitQuantiteTextViewBackgroundDrawable.setColor(Color.BLACK);
        produitQuantiteTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 25));
        this.produitQuantiteTextView.setBackground(produitQuantiteTextViewBackgroundDrawable);
    }

    /**
     * Changes the height inside the existing layout params without a new layout request, so the
     * value applies on the next layout pass, for example when this is called before the view is
     * first laid out.
     */
    public void setImageHeight(int height) {
        this.produitImageLayout.getLayoutParams().height = height;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden macaron takes no space.
     */
    public void showMacaron(boolean show) {
        this.produitMacaronTextView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setImageMarginTop(int marginTop) {
        // The cast needs the image view's parent in the layout to be a RelativeLayout. setMargins
        // also sets the left, right and bottom margins to 0, replacing any margins set in the
        // layout file.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.produitImageView.getLayoutParams();
        params.setMargins(0, marginTop, 0, 0);
        this.produitImageView.setLayoutParams(params);
    }

    public void setQuantiteMarginTop(int marginTop) {
        // Same rule as for the image: RelativeLayout params are required, and only the top margin
        // keeps a nonzero value.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.produitQuantiteTextView.getLayoutParams();
        params.setMargins(0, marginTop, 0, 0);
        this.produitQuantiteTextView.setLayoutParams(params);
    }

    /* publics */
    public void loadProduit(@Nullable JSONObject produit) {
        if (produit == null) {
            return;
        }

        String imageString = SSJSONUtils.getStringValue(produit, "picture");
        // An empty picture clears the image, so an earlier product's picture does not stay shown.
        if (imageString != null && imageString.length() > 0) {
            Glide.with(this.context).load(imageString).fitCenter().into(this.produitImageView);
        }
        else {
            this.produitImageView.setImageDrawable(null);
        }

        // A quantity of 4 is shown as "4x".
        String quantity = SSJSONUtils.getStringValue(produit, "quantity") + "x";
        this.produitQuantiteTextView.setText(quantity);

        // The macaron is upper-cased, so "nouveau" appears as "NOUVEAU".
        String macaron = SSJSONUtils.getStringValue(produit, "macaron").toUpperCase();
        this.produitMacaronTextView.setText(macaron);

        String nom = SSJSONUtils.getStringValue(produit, "nom");
        this.produitTitleTextView.setText(nom);
    }

}
