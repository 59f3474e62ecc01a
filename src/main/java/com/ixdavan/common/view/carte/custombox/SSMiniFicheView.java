/*
 * Shows a popup card for one product of an accompagnement (category, name, picture, ingredients)
 * with minus and plus buttons for its quantity. The view never changes quantities itself: the
 * buttons call the listener, then re-read the `quantites` map shared with the caller to refresh
 * the counter and button states, so the listener must update that map before returning. Close and
 * validate both hide the popup through the hosting `BaseActivity`.
 */
package com.ixdavan.common.view.carte.custombox;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSIngredientView;

import java.util.HashMap;
import java.util.List;

public class SSMiniFicheView extends LinearLayout {

    /**
     * Gets plus and minus requests; if it is null, the buttons only refresh the display.
     */
    private OnMiniFicheViewListener onMiniFicheViewListener;

    private final Context context;
    private TextView miniFicheCategoryTextView;
    private TextView miniFicheNameTextView;
    private SSIngredientView miniFicheIngredientsView;
    private ImageView miniFicheProductImageView;
    private Button miniFichePlusButton;
    private Button miniFicheMoinsButton;
    private TextView miniFicheQuantityTextView;

    private SSAccompagnement accompagnement;
    private SSProduit produit;
    /**
     * The caller's own map object, held by reference, so changes the listener makes are seen by
     * `updateQuantite`.
     */
    private HashMap<SSProduit, Integer> quantites = new HashMap<>();
    /**
     * When true, a quantity of 1 cannot be lowered, so a product once chosen stays chosen.
     */
    private boolean isImmutable = false;
    /**
     * Per-product cap; 0 means no per-product limit, and only the accompagnement total applies.
     */
    private int quantiteMax = 0;

    /**
     * Inflated from XML, this view has no accompagnement or product, so `reloadDatas` fills
     * nothing.
     */
    public SSMiniFicheView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSMiniFicheView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    /**
     * The fields are assigned before `construct` because `construct` ends with `reloadDatas`,
     * which reads them.
     */
    public SSMiniFicheView(Context context, SSAccompagnement accompagnement, SSProduit produit, HashMap<SSProduit, Integer> quantites, boolean isImmutable, int quantiteMax) {
        super(context);
        this.context = context;
        this.accompagnement = accompagnement;
        this.produit = produit;
        this.quantites = quantites;
        this.isImmutable = isImmutable;
        this.quantiteMax = quantiteMax;
        construct();
    }

    public void setOnMiniFicheViewListener(OnMiniFicheViewListener onMiniFicheViewListener) {
        this.onMiniFicheViewListener = onMiniFicheViewListener;
    }

    /**
     * Binds the layout's views, styles the quantity buttons with the same rounded white
     * background, wires the actions, then fills the data. If there is no inflater, the views stay
     * null.
     */
    private void construct() {
        // Inflate
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_mini_fiche, this, true);

        ImageButton miniFicheCloseButton = view.findViewById(R.id.miniFicheCloseButton);

        miniFicheCategoryTextView = view.findViewById(R.id.miniFicheCategoryTextView);
        miniFicheNameTextView = view.findViewById(R.id.miniFicheNameTextView);
        miniFicheProductImageView = view.findViewById(R.id.miniFicheProductImageView);
        miniFicheIngredientsView = view.findViewById(R.id.miniFicheIngredientsView);

        miniFicheMoinsButton = view.findViewById(R.id.miniFicheMoinsButton);
        miniFicheQuantityTextView = view.findViewById(R.id.miniFicheQuantityTextView);
        miniFichePlusButton = view.findViewById(R.id.miniFichePlusButton);
        Button miniFicheValidateButton = view.findViewById(R.id.miniFicheValidateButton);

        // Init UI
        miniFicheCloseButton.setOnClickListener(v -> closeAction());

        // Ingredients
        miniFicheIngredientsView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_half_gray));
        // Quantities management
        SSUtils.setCustomBackground(miniFicheMoinsButton, Color.WHITE, SSUtils.getValueInDP(context, 32), SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_medium));
        miniFicheMoinsButton.setOnClickListener(v -> moinsAction());
        SSUtils.setCustomBackground(miniFichePlusButton, Color.WHITE, SSUtils.getValueInDP(context, 32), SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_medium));
        miniFichePlusButton.setOnClickListener(v -> plusAction());
        // Validate
        miniFicheValidateButton.setOnClickListener(v -> closeAction());

        // Init datas
        reloadDatas();
    }

    /**
     * Fills the texts, picture and ingredients for the current product, then sets the quantity
     * display. Does nothing without a product.
     */
    private void reloadDatas() {
        if (produit == null) return;

        miniFicheCategoryTextView.setText(accompagnement.getNom());
        miniFicheNameTextView.setText(produit.getNom());

        // An empty or null URL clears the picture instead of loading it.
        String productImageUrlString = produit.pictureURL(context, SSPictureType.produitFiche);
        if (productImageUrlString != null && productImageUrlString.length() > 0) {
            Glide.with(context).load(productImageUrlString).fitCenter().into(miniFicheProductImageView);
        } else {
            miniFicheProductImageView.setImageDrawable(null);
        }

        miniFicheIngredientsView.setIdProduit(produit.getIdProduit(), produit.getIngredient1(), produit.getIngredient2());
        updateQuantite();
    }

    /**
     * Sums the quantities in the map of every product in the accompagnement, counting missing
     * entries as 0, so the result is the group total, not this product's quantity.
     */
    private int getQuantite() {
        int nbProduits = 0;

        if (accompagnement != null) {
            List<SSProduit> produits = accompagnement.getProduits();
            for (SSProduit produit : produits) {
                Integer quantite = quantites.get(produit);
                if (quantite != null) {
                    nbProduits += quantite;
                }
            }
        }

        return nbProduits;
    }

    private void updateQuantite() {
        // Without both objects the counter and buttons keep their layout defaults.
        if (accompagnement == null || produit == null) return;
        Integer quantite = quantites.get(produit);
        if (quantite == null) quantite = 0;
        miniFicheQuantityTextView.setText(String.valueOf(quantite));

        // Minus is dimmed and disabled at 0, and also at 1 when the quantity cannot drop below it.
        if (quantite == 0) {
            miniFicheMoinsButton.setAlpha(0.3f);
            miniFicheMoinsButton.setEnabled(false);
        } else if (isImmutable && quantite == 1) {
            miniFicheMoinsButton.setAlpha(0.3f);
            miniFicheMoinsButton.setEnabled(false);
        } else {
            miniFicheMoinsButton.setAlpha(1.0f);
            miniFicheMoinsButton.setEnabled(true);
        }

        // Plus needs room in the group and under the per-product cap. Example: group max 3, total
        // 2, this product 1: with cap 0 plus is enabled (2<3); with cap 1 it is disabled (1<1 is
        // false).
        if (getQuantite() < accompagnement.getQuantiteMax() && (this.quantiteMax == 0 || quantite < this.quantiteMax)) {
            miniFichePlusButton.setAlpha(1.0f);
            miniFichePlusButton.setEnabled(true);
        } else {
            miniFichePlusButton.setAlpha(0.3f);
            miniFichePlusButton.setEnabled(false);
        }
    }

    //
    // Action
    //

    private void closeAction() {
        ((BaseActivity) context).hidePopupView();
    }

    /**
     * Asks the listener to lower the quantity, then redraws from the shared map.
     */
    private void moinsAction() {
        if (onMiniFicheViewListener != null) {
            onMiniFicheViewListener.moins(this, produit);
        }
        updateQuantite();
    }

    /**
     * Asks the listener to raise the quantity, then redraws from the shared map.
     */
    private void plusAction() {
        if (onMiniFicheViewListener != null) {
            onMiniFicheViewListener.plus(this, produit);
        }
        updateQuantite();
    }

    //
    // Interface
    //

    public interface OnMiniFicheViewListener {
        /**
         * Called by plus and minus with this view and its product. The map passed at construction
         * should be updated here.
         */
        void plus(SSMiniFicheView miniFicheView, SSProduit produit);

        void moins(SSMiniFicheView miniFicheView, SSProduit produit);
    }

}
