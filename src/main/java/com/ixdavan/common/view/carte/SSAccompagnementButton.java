/*
 * Draws one side-dish choice with its image, its upper-cased name, an optional extra-price label
 * and a plus/selected marker. loadProduit fills the view from a product and dims and disables it
 * when the shared geolocation state lists that product id as unavailable. setAdded switches the
 * marker between "1" and the plus resource. isAdded reads the choice back from that marker text,
 * so no separate selection field is stored.
 */
package com.ixdavan.common.view.carte;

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
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;

public class SSAccompagnementButton extends LinearLayout {

    //region Properties
    private final Context context;
    private ImageView accompagnementImageView;
    private TextView accompagnementLabelTextView;
    /**
     * The marker text also stores the selection, which isAdded reads back.
     */
    private TextView accompagnementPlusTextView;
    private TextView accompagnementPlusLabelTextView;
    //endregion

    //region Constructor
    public SSAccompagnementButton(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public SSAccompagnementButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSAccompagnementButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }
    //endregion

    //region View Setup
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, the view fields stay unassigned.
        if (mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_accompagnement_button, this, true);

        accompagnementImageView = view.findViewById(R.id.accompagnementImageView);
        accompagnementPlusTextView = view.findViewById(R.id.accompagnementPlusTextView);
        accompagnementLabelTextView = view.findViewById(R.id.accompagnementLabelTextView);
        accompagnementPlusLabelTextView = view.findViewById(R.id.accompagnementPlusLabelTextView);
    }
    //endregion

    //region Datas
    public void loadProduit(SSProduit produit, boolean displayPlus) {

        String picture = produit.pictureURL(context, SSPictureType.produitListe);
        // Glide loads the picture into the image view without blocking this call.
        Glide.with(context).load(picture).fitCenter().into(accompagnementImageView);

        String nom = produit.getNom().toUpperCase();

        // Products found in the shared unavailable list get a second line and are shown at 40%
        // opacity and disabled. The else branch restores full opacity and re-enables the view, so
        // a reused button does not keep an earlier dimmed state.
        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            nom = nom + "\n " + context.getString(R.string.victime_de_son_succes).toUpperCase();
            setAlpha(0.4F);
            setEnabled(false);
        } else {
            setAlpha(1.0F);
            setEnabled(true);
        }

        accompagnementLabelTextView.setText(nom);

        // The extra price appears only when requested and the price is strictly positive. Example:
        // a price of 0.0 hides the label even when displayPlus is true.
        if (displayPlus && produit.prix() > 0.0) {
            accompagnementPlusLabelTextView.setVisibility(VISIBLE);
            String plusLabelString = "+" + SSFormatters.prix(produit.prix());
            accompagnementPlusLabelTextView.setText(plusLabelString);
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            accompagnementPlusLabelTextView.setVisibility(INVISIBLE);
        }
    }
    //endregion

    //region Selection
    public boolean isAdded() {
        // Any text other than the plus string counts as added, so it reports true after
        // setAdded(true) and false after setAdded(false).
        return !accompagnementPlusTextView.getText().toString().contentEquals(context.getString(R.string.plus));
    }

    public void setAdded(boolean added) {
        if (added) {
            accompagnementPlusTextView.setBackgroundResource(R.drawable.circle_plus_selected);
            accompagnementPlusTextView.setTextColor(Color.BLACK);
            // The literal "1" is what makes isAdded return true.
            accompagnementPlusTextView.setText("1");
        } else {
            accompagnementPlusTextView.setBackgroundResource(R.drawable.circle_plus);
            accompagnementPlusTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
            accompagnementPlusTextView.setText(context.getString(R.string.plus));
        }
    }
    //endregion
}
