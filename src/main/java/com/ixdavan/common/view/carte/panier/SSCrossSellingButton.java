/*
 * Renders one cross-sell product as a tappable tile with its picture, upper-cased name, an
 * optional price or out-of-stock notice, and a minus/quantity/plus stepper. The owner fills the
 * tile with loadProduit, then drives the stepper through setQuantite and the enable methods. The
 * tile never changes its own count. Taps on minus, plus or the quantity label only report to the
 * registered listener's remove or add, which is expected to update the count and call setQuantite
 * back. Product availability is read from the shared SSGeolocation list both when loading and on
 * every tap.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

public class SSCrossSellingButton extends LinearLayout {
    /**
     * Receives the stepper taps. Both callbacks pass this view, so one listener can serve many
     * tiles and read the product through getProduit.
     */
    public interface OnCrossSellingButtonListener {
        void add(SSCrossSellingButton crossSellingButton);
        void remove(SSCrossSellingButton crossSellingButton);
    }

    private final Context context;
    /**
     * When true, setQuantite hides the minus control at a quantity of one, so the count cannot be
     * lowered from this tile at that point.
     */
    private boolean isImmutable = false;
    /**
     * Upper bound used by setQuantite. Zero means no limit is applied.
     */
    private int quantiteMax = 0;
    private ImageView crossSellingImageView;
    private RelativeLayout crossSellingMoinsLayout;
    private RelativeLayout crossSellingPlusLayout;
    private TextView crossSellingQuantiteTextView;
    private TextView crossSellingTitleTextView;
    private TextView crossSellingPrixTextView;

    private SSProduit produit;

    private OnCrossSellingButtonListener onCrossSellingButtonListener;

    public void setImmutable(boolean immutable) {
        isImmutable = immutable;
    }

    public void setQuantiteMax(int quantiteMax) {
        this.quantiteMax = quantiteMax;
    }

    public SSProduit getProduit() {
        return produit;
    }

    /**
     * Lets a tap on the quantity label add one more. A later setQuantite with a non-zero quantity
     * sets or clears that listener again from quantiteMax, which overrides this choice.
     */
    public void setAllowQuantityClick(boolean allowQuantityClick) {
        if (allowQuantityClick)
            crossSellingQuantiteTextView.setOnClickListener(v ->  crossSellingPlusAction());
        else
            crossSellingQuantiteTextView.setOnClickListener(null);
    }

    public void setOnCrossSellingButtonListener(OnCrossSellingButtonListener onCrossSellingButtonListener) {
        this.onCrossSellingButtonListener = onCrossSellingButtonListener;
    }

    public SSCrossSellingButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSCrossSellingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSCrossSellingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Inflates the layout into this view and wires the controls. If no inflater is available it
     * returns early, and every view field stays null.
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ( mInflater == null ) return;
        View view = mInflater.inflate(R.layout.view_crossselling_button,this,true);

        crossSellingImageView = view.findViewById(R.id.crossSellingImageView);
        crossSellingMoinsLayout = view.findViewById(R.id.crossSellingMoinsLayout);
        View crossSellingMoinsBackgroundView = view.findViewById(R.id.crossSellingMoinsBackgroundView);
        View crossSellingPlusBackgroundView = view.findViewById(R.id.crossSellingPlusBackgroundView);
        crossSellingPlusLayout = view.findViewById(R.id.crossSellingPlusLayout);
        crossSellingQuantiteTextView = view.findViewById(R.id.crossSellingQuantiteTextView);
        crossSellingTitleTextView = view.findViewById(R.id.crossSellingTitleTextView);
        crossSellingPrixTextView = view.findViewById(R.id.crossSellingPrixTextView);

        // Both stepper backgrounds receive identical SSUtils styling. Sizes go through
        // getValueInDP so they follow screen density.
        SSUtils.setCustomBackground(crossSellingMoinsBackgroundView, Color.BLACK, SSUtils.getValueInDP(context, 19), SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_light));
        crossSellingMoinsLayout.setOnClickListener(v -> crossSellingMoinsAction());
        SSUtils.setCustomBackground(crossSellingPlusBackgroundView, Color.BLACK, SSUtils.getValueInDP(context, 19), SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_light));
        crossSellingPlusLayout.setOnClickListener(v -> crossSellingPlusAction());
        SSUtils.setCustomBackground(crossSellingQuantiteTextView, ContextCompat.getColor(context, R.color.ss_color_light), SSUtils.getValueInDP(context, 19));
    }

    /////////////////
    /// CONTENUES ///
    /////////////////
    public void loadProduit(SSProduit produit, boolean displayPrice, boolean customPicture) {
        // A null product leaves the previous content and produit unchanged.
        if (produit == null) return;
        this.produit = produit;

        String picture;
        if (customPicture)
            picture = produit.customPictureURL(this.context, SSPictureType.produitListe);
        else
            picture = produit.pictureURL(this.context, SSPictureType.produitListe);

        // A missing or empty URL clears the image, so a picture from an earlier product does not
        // remain.
        if (picture != null && picture.length() > 0)
            Glide
                    .with(this.context)
                    .load(picture)
                    .fitCenter()
                    .into(crossSellingImageView);
        else
            crossSellingImageView.setImageDrawable(null);

        crossSellingTitleTextView.setText(produit.getNom().toUpperCase());

        // Unavailability takes precedence over displayPrice. The price slot shows the out-of-stock
        // message in a smaller bold font, and the whole tile is dimmed to 40% and disabled. Each
        // branch sets alpha and enabled explicitly, so reloading an available product undoes this.
        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            crossSellingPrixTextView.setVisibility(VISIBLE);
            crossSellingPrixTextView.setText(context.getString(R.string.victime_de_son_succes));
            crossSellingPrixTextView.setTypeface(SSFonts.getHelveticaneueBold(context));
            crossSellingPrixTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            setAlpha(0.4f);
            setEnabled(false);
        } else if (displayPrice) {
            crossSellingPrixTextView.setVisibility(VISIBLE);
            crossSellingPrixTextView.setText(SSFormatters.prix(produit.prix()));
            crossSellingPrixTextView.setTypeface(SSFonts.getHelveticaneue(context));
            crossSellingPrixTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            setAlpha(1.0f);
            setEnabled(true);
        } else {
            crossSellingPrixTextView.setVisibility(GONE);

            setAlpha(1.0f);
            setEnabled(true);
        }
    }

    /**
     * Shorthand that shows the price and uses the standard picture.
     */
    public void loadProduit(SSProduit produit) {
        loadProduit(produit, true, false);
    }

    public void showPlusButton(boolean show) {
        crossSellingPlusLayout.setVisibility(show ? VISIBLE : GONE);
    }

    public void setQuantite(int quantite, boolean showPlus) {
        // At zero, the label and minus are hidden, and plus appears only if showPlus is set. For a
        // non-zero count with quantiteMax 3, a quantite of 3 hides plus and removes the label tap,
        // while a quantite of 2 shows plus and lets the label add again.
        if (quantite == 0) {
            crossSellingQuantiteTextView.setVisibility(GONE);
            crossSellingMoinsLayout.setVisibility(GONE);

            if (showPlus)
                crossSellingPlusLayout.setVisibility(VISIBLE);
            else
                crossSellingPlusLayout.setVisibility(GONE);
        } else {
            crossSellingQuantiteTextView.setText(String.valueOf(quantite));
            crossSellingQuantiteTextView.setVisibility(VISIBLE);

            if (quantiteMax != 0 && quantite >= quantiteMax) {
                crossSellingPlusLayout.setVisibility(GONE);
                crossSellingQuantiteTextView.setOnClickListener(null);
            } else {
                crossSellingPlusLayout.setVisibility(VISIBLE);
                crossSellingQuantiteTextView.setOnClickListener(v -> crossSellingPlusAction());
            }

            // With isImmutable set, a count of one hides minus. Any other non-zero count shows it.
            if (isImmutable && quantite == 1) {
                crossSellingMoinsLayout.setVisibility(GONE);
            } else {
                crossSellingMoinsLayout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Defaults showPlus to false, which only matters when quantite is zero.
     */
    public void setQuantite(int quantite) {
        setQuantite(quantite, false);
    }

    public void enableMoinsButton(boolean enable) {
        if (enable) {
            crossSellingMoinsLayout.setAlpha(1.0f);
            crossSellingMoinsLayout.setEnabled(true);
        }
        else {
            crossSellingMoinsLayout.setAlpha(0.5f);
            crossSellingMoinsLayout.setEnabled(false);
        }
    }

    /**
     * The quantity label follows the plus control because tapping it also triggers an add.
     */
    public void enablePlusButton(boolean enable) {
        if (enable) {
            crossSellingPlusLayout.setAlpha(1.0f);
            crossSellingPlusLayout.setEnabled(true);
            crossSellingQuantiteTextView.setEnabled(true);
        }
        else {
            crossSellingPlusLayout.setAlpha(0.5f);
            crossSellingPlusLayout.setEnabled(false);
            crossSellingQuantiteTextView.setEnabled(false);
        }
    }

    //////////////////
    /// BOUTONS ///
    //////////////////
    public void crossSellingMoinsAction() {
        // Requires loadProduit to have set produit. Availability is checked again at tap time,
        // because disabling this layout in loadProduit does not by itself block clicks on its
        // child views.
        boolean rupture = SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit());
        if (rupture) return;
        if (onCrossSellingButtonListener != null)
            onCrossSellingButtonListener.remove(this);
    }

    /**
     * Uses the same availability guard as minus. Plus taps and label taps both end here.
     */
    public void crossSellingPlusAction() {
        boolean rupture = SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit());
        if (rupture) return;
        if (onCrossSellingButtonListener != null)
            onCrossSellingButtonListener.add(this);
    }
}
