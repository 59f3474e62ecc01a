/*
 * Shows one basket line built from a JSON object: the quantity, an image taken from the product
 * record that the local menu database returns for the current day, hour and date, the name, the
 * price or a "free" badge, and a list of side dishes. Each constructor calls construct(), which
 * inflates the layout and caches the child views. loadProduit fills those views, so it relies on
 * construct having found them. showGradient changes only the background of the shaped container
 * and is independent of the loaded data.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import io.github.florent37.shapeofview.ShapeOfView;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPanierProduitView extends LinearLayout {

    /**
     * Kept from the constructor and used for inflation, Glide, string and colour lookups.
     */
    private final Context context;

    private TextView panierProduitNomTextView;
    private TextView panierProduitPrixTextView;
    private TextView panierProduitAccompagnementTextView;
    private TextView panierProduitQuantiteTextView;
    private ImageView panierProduitImageView;
    private RelativeLayout panierProduitOffertLayout;
    private ShapeOfView panierProduitShapeOfView;

    public SSPanierProduitView(Context c) {
        super(c);
        context = c;
        construct();
    }

    public SSPanierProduitView(android.content.Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        construct();
    }

    public SSPanierProduitView(android.content.Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        construct();
    }


    /**
     * The layout is inflated with attachToRoot true, so the returned view is this view itself and
     * the lookups below search its children.
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return ;

        View view = mInflater.inflate(R.layout.view_panier_produit, this, true);
        panierProduitShapeOfView = view.findViewById(R.id.panierProduitShapeOfView);
        panierProduitQuantiteTextView = view.findViewById(R.id.panierProduitQuantiteTextView);
        panierProduitImageView =  view.findViewById(R.id.panierProduitImageView);
        panierProduitOffertLayout =  view.findViewById(R.id.panierProduitOffertLayout);
        panierProduitNomTextView =  view.findViewById(R.id.panierProduitNomTextView);
        panierProduitPrixTextView =  view.findViewById(R.id.panierProduitPrixTextView);
        panierProduitAccompagnementTextView = view.findViewById(R.id.panierProduitAccompagnementTextView);
    }

    public void loadProduit(JSONObject produit, boolean isFree) {
        // Day, date and hour come from SSGeolocation and go to the DAO, so the product record is
        // the one that applies right now.
        int currentJour = SSGeolocation.shared().currentJour(this.context);
        Date currentDate = SSGeolocation.shared().currentDate(this.context);
        int currentHeure = SSGeolocation.shared().currentHeure(this.context);

        int idProduct = SSJSONUtils.getIntValue(produit, "id_product");
        // The product may be null. It only affects the image, because the name and price below are
        // read from the JSON and not from the record.
        SSProduit product = SSCarteDAO.produit(this.context, idProduct, currentJour, currentHeure, currentDate);
        int quantity = SSJSONUtils.getIntValue(produit, "quantity");
        // For example, a quantity of 3 shows as "3x".
        String quantityString = quantity + "x";
        panierProduitQuantiteTextView.setText(quantityString);

        // The drawable is cleared whenever there is no usable picture, so an image from an earlier
        // loadProduit call on this view does not remain.
        if (product != null) {
            String picture = product.pictureURL(this.context, SSPictureType.produitListe);
            if (picture != null && !picture.isEmpty())
                Glide.with(this.context).load(picture).into(panierProduitImageView);
            else
                panierProduitImageView.setImageDrawable(null);
        }
        else
            panierProduitImageView.setImageDrawable(null);

        String nom = SSJSONUtils.getStringValue(produit, "nom");
        panierProduitNomTextView.setText(nom);

        // The price is compared as exact text, so only "0" counts as free. A value like "0.00"
        // goes to the formatted branch. This parse is outside the try block below.
        String price = SSJSONUtils.getStringValue(produit, "total_price_ttc");
        // Both branches set the text, colour and both visibilities, so calling this again on the
        // same view leaves no state from the other case.
        if (price.contentEquals("0")) {
            panierProduitPrixTextView.setText(context.getString(R.string.offert));
            panierProduitPrixTextView.setTextColor(Color.WHITE);
            panierProduitQuantiteTextView.setVisibility(View.GONE);
            panierProduitOffertLayout.setVisibility(View.VISIBLE);
        }
        else {
            panierProduitPrixTextView.setText(SSFormatters.prix(Double.parseDouble(price)));
            panierProduitPrixTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_half_gray));
            panierProduitQuantiteTextView.setVisibility(View.VISIBLE);
            panierProduitOffertLayout.setVisibility(View.GONE);
        }

        // Ajout des accompagnements
        try {
            // Any exception while reading the side dishes hides their text completely instead of
            // showing a partial list.
            JSONArray accompagnements = SSJSONUtils.getJSONArray(produit, "accompagnements");
            if (accompagnements != null && accompagnements.length() > 0) {
                panierProduitAccompagnementTextView.setVisibility(View.VISIBLE);
                StringBuilder sidedish = new StringBuilder();
                for (int i = 0; i < accompagnements.length(); i++) {
                    JSONObject accompagnement = accompagnements.getJSONObject(i);
                    // The separator goes before every item except the first, which gives "A,\nB"
                    // for two side dishes.
                    if (sidedish.length() > 0)
                        sidedish.append(",\n");
                    int accompagnementQuantity = SSJSONUtils.getIntValue(accompagnement, "quantity");
                    // The count is shown only when it is above 1. For example, quantity 2 of
                    // "Frites" priced 1.5 becomes "2 x Frites (+<formatted 1.5>)", and quantity 1
                    // becomes just "Frites (+...)".
                    if (accompagnementQuantity > 1) {
                        sidedish.append(accompagnementQuantity);
                        sidedish.append(" x ");
                    }
                    String nomAccompagnement = SSJSONUtils.getStringValue(accompagnement, "nom");
                    sidedish.append(nomAccompagnement);

                    // When isFree is set, side-dish prices are left out entirely. Otherwise only
                    // prices above zero are appended.
                    if (!isFree) {
                        String totalPriceTtc = SSJSONUtils.getStringValue(accompagnement, "total_price_ttc");
                        double totalPriceTtcDouble = Double.parseDouble(totalPriceTtc);
                        if (totalPriceTtcDouble > 0) {
                            sidedish.append(" (+");
                            sidedish.append(SSFormatters.prix(totalPriceTtcDouble));
                            sidedish.append(")");
                        }
                    }
                }
                panierProduitAccompagnementTextView.setText(sidedish.toString());
            }
            else {
                panierProduitAccompagnementTextView.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            panierProduitAccompagnementTextView.setVisibility(View.GONE);
        }
    }

    /**
     * True selects background_gradient and false selects background_gradient_full.
     */
    public void showGradient(boolean isGradient) {
        if (isGradient)
            panierProduitShapeOfView.setDrawable(R.drawable.background_gradient);
        else
            panierProduitShapeOfView.setDrawable(R.drawable.background_gradient_full);
    }
}
