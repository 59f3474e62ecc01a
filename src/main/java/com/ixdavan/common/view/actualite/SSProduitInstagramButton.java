/*
 * Runs a clickable product card. construct inflates the layout, styles the add label, and makes
 * the whole card report taps together with the last loaded SSProduit. loadProduit stores the
 * product, then fills the picture, category, name, price and piece count. The produit field is the
 * state shared between loadProduit and the click handler.
 */
package com.ixdavan.common.view.actualite;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSUtils;

import java.util.Locale;

public class SSProduitInstagramButton extends RelativeLayout {

    // SUBVIEWS
    private ImageView produitInstagramPictureImageView;
    private TextView produitInstagramCategorieTextView;
    private TextView produitInstagramTitleTextView;
    private TextView produitInstagramPrixTextView;
    private TextView produitInstagramPiecesTextView;

    // DATA
    private SSProduit produit;

    // LISTENER
    public interface OnProduitInstagramButtonListener {
        /**
         * produit is null if loadProduit has not been called or was last called with null.
         */
        void clicked(SSProduitInstagramButton instagramButton, SSProduit produit);
    }
    private OnProduitInstagramButtonListener onProduitInstagramButtonListener;
    public void setOnProduitInstagramButtonListener(OnProduitInstagramButtonListener onProduitInstagramButtonListener) {
        this.onProduitInstagramButtonListener = onProduitInstagramButtonListener;
    }

    // Context
    private final Context context;

    // CONSTRUCT
    public SSProduitInstagramButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }
    public SSProduitInstagramButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }
    public SSProduitInstagramButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // CONSTRUCTION
    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) { return; }
        View view = mInflater.inflate(R.layout.button_produit_instagram, this, true);

        produitInstagramPictureImageView = view.findViewById(R.id.produitInstagramPictureImageView);
        produitInstagramCategorieTextView = view.findViewById(R.id.produitInstagramCategorieTextView);
        produitInstagramTitleTextView = view.findViewById(R.id.produitInstagramTitleTextView);
        produitInstagramPrixTextView = view.findViewById(R.id.produitInstagramPrixTextView);
        produitInstagramPiecesTextView = view.findViewById(R.id.produitInstagramPiecesTextView);

        TextView produitInstagramAjouterTextView = view.findViewById(R.id.produitInstagramAjouterTextView);
        // The add label gets a medium-colour fill with 1 dp corners.
        GradientDrawable produitInstagramAjouterTextViewBackgroundDrawable = new GradientDrawable();
        produitInstagramAjouterTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
        produitInstagramAjouterTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 1));
        produitInstagramAjouterTextView.setBackground(produitInstagramAjouterTextViewBackgroundDrawable);

        // The lambda reads produit at click time, so it always reports the most recently loaded
        // product.
        setOnClickListener(view1 -> {
            if (onProduitInstagramButtonListener != null) {
                onProduitInstagramButtonListener.clicked(this, produit);
            }
        });

    }

    // FILL DATA
    public void loadProduit(SSProduit produit) {

        // The product is stored before the null check, so loading null clears what clicks report
        // while the displayed content stays as it was.
        this.produit = produit;
        if (produit == null) { return; }

        String imageString = produit.pictureURL(context, SSPictureType.produitListe);
        // For a null or empty URL, any pending Glide request is cleared and the image removed, so
        // a reused card neither keeps the previous product's picture nor receives a late load into
        // it.
        if (imageString != null && imageString.length() > 0) {
            Glide.with(context).
                    load(imageString).
                    into(produitInstagramPictureImageView);
        } else {
            Glide.with(context).clear(produitInstagramPictureImageView);
            produitInstagramPictureImageView.setImageDrawable(null);
        }

        // The category name is upper-cased with the device's default locale.
        produitInstagramCategorieTextView.setText(produit.getNomCategorieDefault().toUpperCase(Locale.getDefault()));
        produitInstagramTitleTextView.setText(produit.getNom());
        produitInstagramPrixTextView.setText(SSFormatters.prix(produit.prix()));

        // Exactly 1 uses the singular string; every other quantity, 0 included, fills "{{0}}" in
        // the plural string, e.g. quantity 3 replaces "{{0}}" with "3".
        if (produit.getQuantity() == 1) {
            produitInstagramPiecesTextView.setText(context.getString(R.string.une_piece));
        } else {
            produitInstagramPiecesTextView.setText(context.getString(R.string.n_pieces).replace("{{0}}", String.valueOf(produit.getQuantity())));
        }

    }

}
