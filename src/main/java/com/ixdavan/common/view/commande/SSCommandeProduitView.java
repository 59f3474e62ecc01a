/*
 * Shows one ordered product as a quantity label, a name and an image, all read from a JSON object.
 * The constructors inflate the layout and keep references to its three children. loadProduit then
 * fills those children and can be called again to show another product.
 */
package com.ixdavan.common.view.commande;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

public class SSCommandeProduitView extends ConstraintLayout {
    // private
    private final Context context;

    private TextView produitQuantiteTextView;
    private ImageView produitImageView;
    private TextView produitNomTextView;

    public SSCommandeProduitView(Context context) {
        super (context);
        this.context = context;
        this.construct();
    }

    public SSCommandeProduitView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSCommandeProduitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    /* privates */
    private void construct() {
        // Without an inflater the three child fields stay null and nothing is added to this
        // layout.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }

        // Passing this with attach set to true makes the inflated layout a child of this view, and
        // the returned view is this layout itself.
        View view = mInflater.inflate(R.layout.view_produit_commande, this, true);
        this.produitQuantiteTextView = view.findViewById(R.id.produitQuantiteTextView);
        this.produitImageView = view.findViewById(R.id.produitImageView);
        this.produitNomTextView = view.findViewById(R.id.produitNomTextView);
    }

    /* publics */
    public void loadProduit(@Nullable JSONObject produit) {
        if (produit == null) {
            return;
        }

        // The quantity gets an x suffix, so a quantity of 3 is shown as "3x".
        String quantiteString = SSJSONUtils.getStringValue(produit, "quantity") + "x";
        this.produitQuantiteTextView.setText(quantiteString);

        this.produitNomTextView.setText(SSJSONUtils.getStringValue(produit, "nom"));

        String picture = SSJSONUtils.getStringValue(produit, "picture");
        // An empty picture clears the image, so a view loaded earlier with another product does
        // not keep the old picture.
        if (picture.length() > 0) {
            Glide.with(this.context).load(picture).into(this.produitImageView);
        }
        else {
            this.produitImageView.setImageDrawable(null);
        }
    }
}
