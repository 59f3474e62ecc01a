/*
 * Displays one product of an accompaniment as a row with a title, picture, price and minus/plus
 * buttons, and lets the user change how many of that product are chosen. loadProduit binds the
 * view to an SSAccompagnement and a product index. quantiteAction applies a change of one to that
 * product's quantity, keeps the accompaniment's added-index list in step, and then setQuantity
 * redraws the row. Quantities live on the SSProduit objects and the index list lives on the
 * SSAccompagnement, so rows bound to the same accompaniment share their state through quantite()
 * and getQuantiteMax(). loadProduit must run before any click or setQuantity call, because both
 * read the bound accompaniment and index.
 */
package com.ixdavan.common.view.carte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

public class SSMultipleAccompagnementView extends LinearLayout {
    /**
     * Called after each load and after each quantity change that passes the maximum check, so the
     * host can recompute totals from the accompaniment.
     */
    public interface OnMultipleAccompagnementViewListener {
        void updateQuantity(SSMultipleAccompagnementView multipleAccompagnementView);
    }

    // Views
    private TextView multipleAccompagnementMoinsTextView;
    private TextView multipleAccompagnementQuantiteTextView;
    private TextView multipleAccompagnementPlusTextView;
    private TextView multipleAccompagnementTitleTextView;
    private ImageView multipleAccompagnementImageView;
    private TextView multipleAccompagnementPrixTextView;

    // Listener(s)
    private OnMultipleAccompagnementViewListener onMultipleAccompagnementViewListener;

    // Data(s)
    private final Context context;
    private SSAccompagnement accompagnement;
    /**
     * Position of the shown product inside accompagnement.getProduits(), and also the value stored
     * in and searched for in getAddedIndex().
     */
    private int index = 0;

    public SSMultipleAccompagnementView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSMultipleAccompagnementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSMultipleAccompagnementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnMultipleAccompagnementViewListener(OnMultipleAccompagnementViewListener onMultipleAccompagnementViewListener) {
        this.onMultipleAccompagnementViewListener = onMultipleAccompagnementViewListener;
    }

    /**
     * Création et initialisation de la vue
     */
    @SuppressLint("SetTextI18n")
    private void construct() {
        // If no inflater is returned, the child views stay null and the row shows nothing.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return;
        View view = mInflater.inflate(R.layout.view_multiple_accompagnement, this, true);

        multipleAccompagnementMoinsTextView = view.findViewById(R.id.multipleAccompagnementMoinsTextView);
        multipleAccompagnementQuantiteTextView = view.findViewById(R.id.multipleAccompagnementQuantiteTextView);
        multipleAccompagnementPlusTextView = view.findViewById(R.id.multipleAccompagnementPlusTextView);
        multipleAccompagnementTitleTextView = view.findViewById(R.id.multipleAccompagnementTitleTextView);
        multipleAccompagnementImageView = view.findViewById(R.id.multipleAccompagnementImageView);
        multipleAccompagnementPrixTextView = view.findViewById(R.id.multipleAccompagnementPrixTextView);

        SSUtils.setCustomBackground(multipleAccompagnementMoinsTextView, Color.BLACK,  SSUtils.getValueInDP(context, 22),  SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_light_alpha_24));
        multipleAccompagnementMoinsTextView.setText("-");
        // Each button only passes a fixed step of -1 or +1 to quantiteAction, which applies the
        // upper limit and the floor at zero.
        multipleAccompagnementMoinsTextView.setOnClickListener(v -> quantiteAction(-1));
        SSUtils.setCustomBackground(multipleAccompagnementPlusTextView, Color.BLACK,  SSUtils.getValueInDP(context, 22),  SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_light_alpha_24));
        multipleAccompagnementPlusTextView.setText("+");
        multipleAccompagnementPlusTextView.setOnClickListener(v -> quantiteAction(1));
    }

    /**
     * On charge le produit indiqué à l'indice spécifié
     *
     * @param accompagnement Accompagnement contenant le produit
     * @param index          Indice du produit
     */
    @SuppressWarnings("all")
    public void loadProduit(SSAccompagnement accompagnement, int index) {
        this.accompagnement = accompagnement;
        this.index = index;

        if (accompagnement.getProduits() == null || index >= accompagnement.getProduits().size())
            return;

        SSProduit produit = accompagnement.getProduits().get(index);

        // A product whose index is not in getAddedIndex() counts as not chosen, and its quantity
        // is reset to zero so an old count on the product object is not shown.
        boolean isPresent = false;
        for (Integer idx : accompagnement.getAddedIndex()) {
            if (idx == index) {
                isPresent = true;
                break;
            }
        }
        if (!isPresent)
            produit.setQuantity(0);

        String nom = produit.getNom().toUpperCase();
        // A product whose id is in the unavailable list is dimmed to 40% and its plus button is
        // disabled so it cannot be added. The else branch restores both when the same view is
        // loaded again with an available product.
        boolean rupture = SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit());
        if (rupture) {
            nom += "\n" + context.getString(R.string.victime_de_son_succes).toUpperCase();
            setAlpha(0.4f);
            setEnabled(false);
            multipleAccompagnementPlusTextView.setEnabled(false);
        } else {
            setAlpha(1f);
            setEnabled(true);
            multipleAccompagnementPlusTextView.setEnabled(true);
        }
        multipleAccompagnementTitleTextView.setText(nom);

        // A null variation skips the quantity change; it only redraws the row and notifies the
        // listener.
        quantiteAction();
    }

    /**
     * Action à effectuer lors de la modification de la quantité
     *
     * @param valueVariation Variation de la quantité
     */
    private void quantiteAction(Integer valueVariation) {
        if (valueVariation != null) {
            int variation = valueVariation;
            SSProduit produit = accompagnement.getProduits().get(index);

            // The check uses the accompaniment total, not this product's count. With a maximum of
            // 3 and a total of 3, a plus returns here without redrawing or notifying. With a total
            // of 2, the same plus goes through.
            if (accompagnement.quantite() + variation > accompagnement.getQuantiteMax())
                return;

            produit.setQuantity(produit.getQuantity() + variation);
            // Dropping to zero or below removes this index from the added list and clamps the
            // quantity to 0. Because idx is an int, remove(idx) deletes the entry at the position
            // the search found.
            if (produit.getQuantity() <= 0) {
                for (int idx = 0; idx < accompagnement.getAddedIndex().size(); idx++) {
                    if (accompagnement.getAddedIndex().get(idx) == index) {
                        accompagnement.getAddedIndex().remove(idx);
                        break;
                    }
                }

                produit.setQuantity(0);
            }

            // Only an increase records the index, and only if it is absent, so each chosen index
            // appears once in the added list.
            if (valueVariation == 1) {
                boolean isPresent = false;
                for (int idx = 0; idx < accompagnement.getAddedIndex().size(); idx++) {
                    if (accompagnement.getAddedIndex().get(idx) == index) {
                        isPresent = true;
                        break;
                    }
                }
                if (!isPresent)
                    accompagnement.getAddedIndex().add(index);
            }
        }
        setQuantity();
        if (onMultipleAccompagnementViewListener != null)
            onMultipleAccompagnementViewListener.updateQuantity(this);
    }

    /**
     * Action à effectuer lors de la modification de la quantité
     */
    private void quantiteAction() {
        quantiteAction(null);
    }

    /**
     * On affiche la quantité du produit
     */
    @SuppressLint("all")
    @SuppressWarnings("all")
    public void setQuantity() {
        // Reads the product at the bound index, so the caller must already have loaded an index
        // inside the product list.
        SSProduit produit = accompagnement.getProduits().get(index);

        multipleAccompagnementQuantiteTextView.setText(String.valueOf(produit.getQuantity()));

        // At the limits the buttons are only faded to 40%, not disabled. The plus button fades
        // once the accompaniment total reaches the maximum, for example 3 of 3; the actual
        // blocking stays in quantiteAction.
        if (produit.getQuantity() == 0)
            multipleAccompagnementMoinsTextView.setAlpha(0.4f);
        else
            multipleAccompagnementMoinsTextView.setAlpha(1);
        if (accompagnement.quantite() >= accompagnement.getQuantiteMax())
            multipleAccompagnementPlusTextView.setAlpha(0.4f);
        else
            multipleAccompagnementPlusTextView.setAlpha(1);

        // When there is no picture URL the image is cleared, so the previous product's picture
        // does not remain.
        String picture = produit.pictureURL(context, SSPictureType.produitListe);
        if (picture != null && picture.length() > 0)
            Glide.with(context).load(picture).fitCenter().into(multipleAccompagnementImageView);
        else
            multipleAccompagnementImageView.setImageDrawable(null);

        // A priced supplement shows "(+ price)" while it is not chosen, and the quantity times the
        // unit price once it is, so quantity 2 passes twice the unit price to the formatter.
        // Anything else is labelled as offered, in white.
        if (accompagnement.isDisplayPlus() && produit.getPrixTTC() > 0) {
            multipleAccompagnementPrixTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
            if (produit.getQuantity() == 0) {
                String prixString = "(+ " + SSFormatters.prix(produit.getPrixTTC()) + ")";
                multipleAccompagnementPrixTextView.setText(prixString);
            } else
                multipleAccompagnementPrixTextView.setText(SSFormatters.prix(produit.getQuantity() * produit.getPrixTTC()));
        } else {
            multipleAccompagnementPrixTextView.setTextColor(Color.WHITE);
            multipleAccompagnementPrixTextView.setText(context.getString(R.string.offert));
        }
    }


}
