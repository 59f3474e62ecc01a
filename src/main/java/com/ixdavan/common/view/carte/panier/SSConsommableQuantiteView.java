/*
 * Shows one consommable as a row with its picture, name, a quantity badge, a price or status line
 * and minus/plus buttons, and reports button taps to a listener as an integer step.
 * loadConsommable must run first: it stores the item, derives prixTTC and the rupture flag, and
 * wires or disables the buttons. setQuantite and setSupplement then read those two fields to
 * choose their text. The count is kept only in the badge's text, which getQuantite parses back,
 * and it changes only when a caller invokes setQuantite.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

public class SSConsommableQuantiteView extends LinearLayout {

    // Constructeurs
    public SSConsommableQuantiteView(Context context) {
        super(context);
        // The context is saved before construct() runs, because inflation and the dp conversions
        // there read this field.
        this.context = context;
        this.construct();
    }
    public SSConsommableQuantiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }
    public SSConsommableQuantiteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    // Variables
    private final Context context;
    /**
     * Last item passed to loadConsommable, null until then; getConsommable hands it back so
     * callers can tell which item a row shows.
     */
    private SSConsommable consommable;
    /**
     * Price shown when nothing is selected: 0 when the item has free units, otherwise its prixTTC,
     * recomputed on each loadConsommable.
     */
    private double prixTTC = 0.0;
    /**
     * True when the item's product id was in SSGeolocation's unavailable products at load time; it
     * freezes both buttons and overrides every text choice in setQuantite and setSupplement.
     */
    private boolean rupture = false;
    private ImageView consommableQuantitePictoImageView;
    private TextView consommableQuantiteQuantiteTextView;
    private TextView consommableQuantiteNameTextView;
    private TextView consommableQuantiteSupplementTextView;
    private RelativeLayout consommableQuantiteMoinsLayout;
    private RelativeLayout consommableQuantitePlusLayout;

    // Observers
    @Nullable
    private OnConsommableQuantiteViewListener onConsommableQuantiteViewListener;
    /**
     * diff is the integer parsed from the tapped button's tag, passed on unchanged together with
     * this row.
     */
    public  interface OnConsommableQuantiteViewListener {
        void quantiteAction(SSConsommableQuantiteView view, int diff);
    }

    public SSConsommable getConsommable() { return this.consommable; }

    public void setOnConsommableQuantiteViewListener(@Nullable OnConsommableQuantiteViewListener onConsommableQuantiteViewListener) {
        this.onConsommableQuantiteViewListener = onConsommableQuantiteViewListener;
    }

    private void construct() {
        // Construction de la vue
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the method returns before any child view is looked up, so every view
        // field stays null.
        if (mInflater == null) return;
        // With attachToRoot true the layout's children become this LinearLayout's content, and the
        // returned view is this view itself.
        View view = mInflater.inflate(R.layout.view_consommable_quantite, this, true);
        this.consommableQuantitePictoImageView = view.findViewById(R.id.consommableQuantitePictoImageView);
        this.consommableQuantiteQuantiteTextView = view.findViewById(R.id.consommableQuantiteQuantiteTextView);
        this.consommableQuantiteNameTextView = view.findViewById(R.id.consommableQuantiteNameTextView);
        this.consommableQuantiteSupplementTextView = view.findViewById(R.id.consommableQuantiteSupplementTextView);
        this.consommableQuantiteMoinsLayout = view.findViewById(R.id.consommableQuantiteMoinsLayout);
        // The minus and plus text views are kept local because they are only styled here; taps are
        // handled on their enclosing layouts.
        TextView consommableQuantiteMoinsTextView = view.findViewById(R.id.consommableQuantiteMoinsTextView);
        this.consommableQuantitePlusLayout = view.findViewById(R.id.consommableQuantitePlusLayout);
        TextView consommableQuantitePlusTextView = view.findViewById(R.id.consommableQuantitePlusTextView);

        // Mise en forme
        SSUtils.setCustomBackground(this.consommableQuantiteQuantiteTextView, Color.BLACK, SSUtils.getValueInDP(context, 10));
        // Sizes are converted from dp so the rounded backgrounds keep the same look across screen
        // densities.
        SSUtils.setCustomBackground(consommableQuantiteMoinsTextView, Color.TRANSPARENT, SSUtils.getValueInDP(context, 20), SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_light));
        SSUtils.setCustomBackground(consommableQuantitePlusTextView, Color.TRANSPARENT, SSUtils.getValueInDP(context, 20), SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_light));
    }

    public void loadConsommable(SSConsommable consommable) {
        this.consommable = consommable;
        // Example: quantiteFree 1 and price 2.5 give prixTTC 0, so a zero count shows the inclus
        // string instead of a price.
        this.prixTTC = consommable.getQuantiteFree() > 0 ? 0.0 : consommable.getPrixTTC();
        // Availability is checked once per load; a later change in the unavailable set shows only
        // after loadConsommable runs again.
        this.rupture = SSGeolocation.shared().getUnavailableProducts().contains(consommable.getIdProduit());
        // Listeners and alpha are set in both branches on every load, so a view reused for another
        // item doesn't keep the previous item's frozen or active state.
        if (this.rupture) {
            this.consommableQuantiteMoinsLayout.setAlpha(0.4f);
            this.consommableQuantiteMoinsLayout.setOnClickListener(null);
            this.consommableQuantitePlusLayout.setAlpha(0.4f);
            this.consommableQuantitePlusLayout.setOnClickListener(null);
        } else {
            this.consommableQuantiteMoinsLayout.setAlpha(1.0f);
            this.consommableQuantiteMoinsLayout.setOnClickListener(v -> moinsAction());
            this.consommableQuantitePlusLayout.setAlpha(1.0f);
            this.consommableQuantitePlusLayout.setOnClickListener(v -> plusAction());
        }

        // A null or empty URL clears the image so a picture from an earlier load does not linger;
        // otherwise Glide loads it asynchronously into the image view.
        String picture = consommable.customPictureURL(this.context, SSPictureType.consommable);
        if (picture != null && picture.length() > 0) {
            Glide.with(context)
                    .load(picture)
                    .fitCenter()
                    .into(this.consommableQuantitePictoImageView);
        } else {
            this.consommableQuantitePictoImageView.setImageDrawable(null);
        }

        // Either sauce type adds a trailing asterisk: type "_SAUCE_SALEE_" with name N shows "N*",
        // any other type shows N alone.
        String accompagnementSting = consommable.getNom() +
            (consommable.getType().contentEquals("_SAUCE_SUCREE_") || consommable.getType().contentEquals("_SAUCE_SALEE_") ? "*" : "");
        this.consommableQuantiteNameTextView.setText(accompagnementSting);
    }

    /**
     * Picks the status text from rupture, the extra price given and the badge's count. Example:
     * prix 1.5 shows "(+ " then SSFormatters.prix(1.5) then ")"; prix 0 with count 2 shows inclus;
     * prix 0, count 0 and prixTTC 3 shows the formatted 3.
     */
    public void setSupplement(double prix) {
        if (this.rupture) {
            this.consommableQuantiteSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else if (prix == 0) {
            // The count is read back from the badge, so setQuantite should run before this call
            // for the test to see the current count.
            if (this.getQuantite() > 0 || this.prixTTC == 0) {
                this.consommableQuantiteSupplementTextView.setText(context.getString(R.string.inclus));
            } else {
                this.consommableQuantiteSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
            }
        } else {
            String supplementString = "(+ " + SSFormatters.prix(prix) + ")";
            this.consommableQuantiteSupplementTextView.setText(supplementString);
        }
    }

    /**
     * The badge text is the only store of the count, and text that does not parse gives 0. While
     * rupture is set, setQuantite leaves the text as it was, so this returns whatever was there
     * before.
     */
    public int getQuantite() {
        int quantite = 0;
        try {
            quantite = Integer.parseInt(this.consommableQuantiteQuantiteTextView.getText().toString());
        } catch (Exception ex) {
            // Texte non numérique : quantité à 0
        }
        return quantite;
    }

    /**
     * In rupture the badge is hidden and no number is written. Otherwise the number is always
     * written, even 0, so getQuantite stays correct while the badge is hidden; a zero count also
     * resets the status text to inclus or prixTTC, replacing any supplement set earlier.
     */
    public void setQuantite(int quantite) {
        if (this.rupture) {
            this.consommableQuantiteQuantiteTextView.setVisibility(GONE);
            this.consommableQuantiteSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else {
            this.consommableQuantiteQuantiteTextView.setText(String.valueOf(quantite));
            if (quantite == 0) {
                this.consommableQuantiteQuantiteTextView.setVisibility(GONE);
                if (this.prixTTC == 0) this.consommableQuantiteSupplementTextView.setText(context.getString(R.string.inclus));
                else this.consommableQuantiteSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
            } else {
                this.consommableQuantiteQuantiteTextView.setVisibility(VISIBLE);
            }
        }
    }

    // Actions
    public void quantiteAction(int diff) {
        // Taps are dropped when no listener has been set.
        if (onConsommableQuantiteViewListener != null) onConsommableQuantiteViewListener.quantiteAction(this, diff);
    }
    /**
     * The step is not fixed in code: it is this layout's tag, which must be a String holding an
     * integer; a tag of "-1" would send diff -1.
     */
    public void moinsAction() {
        String diff = (String) this.consommableQuantiteMoinsLayout.getTag();
        this.quantiteAction(Integer.parseInt(diff));
    }

    /**
     * Same as moinsAction, with the step taken from the plus layout's tag.
     */
    public void plusAction() {
        String diff = (String) this.consommableQuantitePlusLayout.getTag();
        this.quantiteAction(Integer.parseInt(diff));
    }

}
