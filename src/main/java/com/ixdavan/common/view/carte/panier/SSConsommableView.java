/*
 * Shows one consommable with a picture, name, quantity badge, price or status text, minus/plus
 * buttons and an optional vertical separator, and passes each button tap to a listener as the
 * integer stored in that button's tag. The buttons are wired once in construct and stay active.
 * loadConsommable sets prixTTC, rupture, the image, the name and the separator, and must run
 * before setQuantite and setSupplement, which read those fields. The count lives only in the
 * badge's text, is parsed back by getQuantite, and changes only when setQuantite is called.
 */
package com.ixdavan.common.view.carte.panier;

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
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

public class SSConsommableView extends LinearLayout {

    // Constructeurs
    public SSConsommableView(Context context) {
        super(context);
        // The context is saved before construct() runs, because inflation and the dp conversions
        // there read this field.
        this.context = context;
        this.construct();
    }
    public SSConsommableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }
    public SSConsommableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    // Variables
    private final Context context;
    private ImageView consommablePictoImageView;
    private TextView consommableQuantiteTextView;
    private TextView consommableAccompagnementTextView;
    private TextView consommableSupplementTextView;
    private RelativeLayout consommableMoinsLayout;
    private RelativeLayout consommablePlusLayout;
    private View consommableVerticalSeparatorView;
    /**
     * Price shown when nothing is selected: 0 when the item has free units, otherwise its prixTTC,
     * set by loadConsommable.
     */
    private double prixTTC = 0.0;
    /**
     * Set from the unavailable products at load time; here it only changes the badge and status
     * text, while the buttons keep reporting taps.
     */
    private boolean rupture = false;

    // Observers
    @Nullable
    private OnConsommableViewListener onConsommableViewListener;
    public  interface OnConsommableViewListener {
        void quantiteAction(SSConsommableView view, int diff);
    }

    public void setOnConsommableViewListener(@Nullable OnConsommableViewListener onConsommableViewListener) {
        this.onConsommableViewListener = onConsommableViewListener;
    }

    private void construct() {
        // Construction de la vue
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the method returns before any view is found or any listener is set.
        if (mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_consommable, this, true);
        this.consommablePictoImageView = view.findViewById(R.id.consommablePictoImageView);
        this.consommableQuantiteTextView = view.findViewById(R.id.consommableQuantiteTextView);
        this.consommableAccompagnementTextView = view.findViewById(R.id.consommableAccompagnementTextView);
        this.consommableSupplementTextView = view.findViewById(R.id.consommableSupplementTextView);
        this.consommableMoinsLayout = view.findViewById(R.id.consommableMoinsLayout);
        TextView consommableMoinsTextView = view.findViewById(R.id.consommableMoinsTextView);
        this.consommablePlusLayout = view.findViewById(R.id.consommablePlusLayout);
        TextView consommablePlusTextView = view.findViewById(R.id.consommablePlusTextView);
        this.consommableVerticalSeparatorView = view.findViewById(R.id.consommableVerticalSeparatorView);

        // Mise en forme
        GradientDrawable consommableQuantiteTextViewBackgroundDrawable = new GradientDrawable();
        consommableQuantiteTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        consommableQuantiteTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 9));
        this.consommableQuantiteTextView.setBackground(consommableQuantiteTextViewBackgroundDrawable);
        // Unlike SSConsommableQuantiteView, the listeners are set once here and rupture never
        // clears them, so taps are reported even for unavailable items.
        this.consommableMoinsLayout.setOnClickListener(v -> moinsAction());
        // Minus and plus each get their own black drawable with 13dp corners rather than sharing
        // one instance.
        GradientDrawable consommableMoinsTextViewBackgroundDrawable = new GradientDrawable();
        consommableMoinsTextViewBackgroundDrawable.setColor(Color.BLACK);
        consommableMoinsTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 13));
        consommableMoinsTextView.setBackground(consommableMoinsTextViewBackgroundDrawable);
        this.consommablePlusLayout.setOnClickListener(v -> plusAction());
        GradientDrawable consommablePlusTextViewBackgroundDrawable = new GradientDrawable();
        consommablePlusTextViewBackgroundDrawable.setColor(Color.BLACK);
        consommablePlusTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 13));
        consommablePlusTextView.setBackground(consommablePlusTextViewBackgroundDrawable);
    }

    /**
     * The consommable itself is not kept; only values derived from it are stored, so the view
     * cannot tell callers which item it shows.
     */
    public void loadConsommable(SSConsommable consommable, boolean showVerticalSeparator) {
        this.rupture = SSGeolocation.shared().getUnavailableProducts().contains(consommable.getIdProduit());
        // Example: quantiteFree 2 and price 1.8 give prixTTC 0, so a zero count shows the inclus
        // string.
        this.prixTTC = consommable.getQuantiteFree() > 0 ? 0 : consommable.getPrixTTC();

        // This view uses pictureURL; a null or empty URL clears the image so an earlier picture
        // does not remain, otherwise Glide loads it asynchronously.
        String picture = consommable.pictureURL(this.context, SSPictureType.consommable);
        if (picture != null && picture.length() > 0) {
            Glide.with(context)
                    .load(picture)
                    .fitCenter()
                    .into(this.consommablePictoImageView);
        } else {
            this.consommablePictoImageView.setImageDrawable(null);
        }

        // Either sauce type adds a trailing asterisk: type "_SAUCE_SUCREE_" with name N shows
        // "N*", any other type shows N alone.
        String accompagnementSting = consommable.getNom() +
            (consommable.getType().contentEquals("_SAUCE_SUCREE_") || consommable.getType().contentEquals("_SAUCE_SALEE_") ? "*" : "");
        this.consommableAccompagnementTextView.setText(accompagnementSting);
        // INVISIBLE rather than GONE keeps the separator's space, so the layout is the same size
        // whether or not it is drawn.
        this.consommableVerticalSeparatorView.setVisibility(showVerticalSeparator ? VISIBLE : INVISIBLE);
    }

    /**
     * Parses the badge text, the only store of the count; unparseable text gives 0, and in rupture
     * the text is whatever setQuantite last wrote before.
     */
    public int getQuantite() {
        int quantite = 0;
        try {
            quantite = Integer.parseInt(this.consommableQuantiteTextView.getText().toString());
        } catch (Exception ex) {
            // Texte non numérique : quantité à 0
        }
        return quantite;
    }
    /**
     * In rupture the badge is hidden and no number is written. Otherwise the number is always
     * written, even 0, so getQuantite stays correct while hidden; a zero count also resets the
     * status text to inclus or the formatted prixTTC, replacing any earlier supplement.
     */
    public void setQuantite(int quantite) {
        if (this.rupture) {
            this.consommableQuantiteTextView.setVisibility(GONE);
            this.consommableSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else {
            this.consommableQuantiteTextView.setText(String.valueOf(quantite));
            if (quantite == 0) {
                this.consommableQuantiteTextView.setVisibility(GONE);
                if (this.prixTTC == 0) this.consommableSupplementTextView.setText(context.getString(R.string.inclus));
                else this.consommableSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
            } else {
                this.consommableQuantiteTextView.setVisibility(VISIBLE);
            }
        }
    }
    /**
     * Example: prix 0.9 shows "(+ " then SSFormatters.prix(0.9) then ")"; prix 0 with count 1
     * shows inclus; prix 0, count 0 and prixTTC 2 shows the formatted 2; rupture always shows
     * victime_de_son_succes.
     */
    public void setSupplement(double prix) {
        if (this.rupture) {
            this.consommableSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else if (prix == 0) {
            // The count comes from the badge, so setQuantite should be called before this for the
            // test to see the current value.
            if (this.getQuantite() > 0 || this.prixTTC == 0) {
                this.consommableSupplementTextView.setText(context.getString(R.string.inclus));
            } else {
                this.consommableSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
            }
        } else {
            String supplementString = "(+ " + SSFormatters.prix(prix) + ")";
            this.consommableSupplementTextView.setText(supplementString);
        }
    }

    // Actions
    public void quantiteAction(int diff) {
        // Taps are dropped when no listener has been set.
        if (onConsommableViewListener != null) onConsommableViewListener.quantiteAction(this, diff);
    }
    /**
     * The step is this layout's tag, which must be a String holding an integer; a tag of "-1"
     * would send diff -1.
     */
    public void moinsAction() {
        String diff = (String) this.consommableMoinsLayout.getTag();
        this.quantiteAction(Integer.parseInt(diff));
    }
    /**
     * Same as moinsAction, with the step taken from the plus layout's tag.
     */
    public void plusAction() {
        String diff = (String) this.consommablePlusLayout.getTag();
        this.quantiteAction(Integer.parseInt(diff));
    }

}
