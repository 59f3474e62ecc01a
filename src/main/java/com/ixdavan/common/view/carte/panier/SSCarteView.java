/*
 * Popup listing the card brands accepted for one payment method, one tappable row per brand.
 * construct inflates the layout, wires back and close, then reloadDatas reads the brands from
 * SSSetupDAO. It also reads the brands allowed by the current address's store and disables every
 * other row with a warning line. Taps on enabled rows go to the listener with the payment and the
 * brand. Back also goes to the listener, while close hides the popup through BaseActivity.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.formulaire.SSAvertissementTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SSCarteView extends LinearLayout {

    private final Context context;

    /**
     * Cleared and refilled from the database on each reloadDatas, so it always matches the rows on
     * screen.
     */
    private final List<SSMarque> marques = new ArrayList<>();

    /**
     * Stays null when built with the AttributeSet constructor, and reloadDatas then draws nothing.
     */
    private SSPaiement paiement;

    /**
     * OnCarteViewListener
     */

    public interface OnCarteViewListener {

        /**
         * Only notifies; the view neither closes nor changes itself on back.
         */
        void back(SSCarteView carteView);

        /**
         * Gets the payment this view was built with and the brand stored in the tapped row's tag.
         */
        void selectMarque(SSCarteView carteView, SSPaiement paiement, SSMarque marque);

    }

    /**
     * When null, back and brand taps do nothing, though close still works.
     */
    private OnCarteViewListener onCarteViewListener;

    public void setOnCarteViewListener(OnCarteViewListener onCarteViewListener) {
        this.onCarteViewListener = onCarteViewListener;
    }

    /**
     * Constructeurs
     */

    public SSCarteView(Context context, SSPaiement paiement) {
        super(context);

        // paiement must be set before construct, because construct calls reloadDatas, which
        // returns early on null.
        this.context = context;
        this.paiement = paiement;

        construct();
    }

    public SSCarteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        construct();
    }

    /**
     * Outlets
     */

    private TextView carteTitleTextView;

    /**
     * Holds the separators, brand rows and warning lines, and is emptied before each rebuild.
     */
    private LinearLayout carteContentLayout;

    /**
     * TOOLS
     */

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_carte, this, true);

        ((BaseActivity) context).getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout carteBackLayout = view.findViewById(R.id.carteBackLayout);
        ImageButton carteCloseButton = view.findViewById(R.id.carteCloseButton);
        carteTitleTextView = view.findViewById(R.id.carteTitleTextView);
        carteContentLayout = view.findViewById(R.id.carteContentLayout);

        carteBackLayout.setOnClickListener(v -> backAction());
        carteCloseButton.setOnClickListener(v -> closeAction());

        reloadDatas();
    }

    private void reloadDatas() {
        if (paiement == null) return;

        //
        // Chargement des marques disponibles
        //
        marques.clear();
        // Brands come from the local setup data for this payment's id, in the order the DAO
        // returns them.
        marques.addAll(SSSetupDAO.marques(context, paiement.getIdPaiement()));

        //
        // Chargement des restrictions sur les marque en fonction de l'adresse courante
        // (livraison et Click & Collect)
        //
        boolean cartVae = SSGeolocation.shared().isVae();

        // Stays empty when there is no current address or no positive id_store; contains then
        // fails for every brand, so every row is shown disabled.
        List<Integer> marquesAutorises = new ArrayList<>();

        JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
        int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");

        // The id is read before the null check, so both a non-null address and a positive id are
        // needed to load the restrictions.
        if (currentAdresse != null && idStore > 0) {
            marquesAutorises = SSSetupDAO.marquesRestrictions(context, idStore);
        }

        //
        // Affichage du titre du paiement
        //
        carteTitleTextView.setText(paiement.getNom());

        //
        // Affichage des marques disponible pour le paiement
        //
        View.OnClickListener marqueOnClickListener = v -> {
            // Each row's tag is set to its SSMarque below, which lets one shared listener serve
            // all rows.
            SSMarque selectedMarque = (SSMarque) v.getTag();
            marqueAction(selectedMarque);
        };

        // Removing old children first keeps a rebuild from adding a second copy of every row.
        carteContentLayout.removeAllViews();

        for (SSMarque marque : marques) {
            View separatorView = new View(context);
            // A 0.5 dp light gray line goes above each brand row.
            LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(context, 0.5F));
            separatorView.setLayoutParams(separatorViewLayoutParams);
            separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_very_light_gray));

            carteContentLayout.addView(separatorView);

            LinearLayout marqueLayout = new LinearLayout(context);
            // Each row is 55 dp high, and its image and name are vertically centered.
            LinearLayout.LayoutParams marqueLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(context, 55));
            marqueLayout.setLayoutParams(marqueLayoutParams);
            marqueLayout.setTag(marque);
            marqueLayout.setOrientation(HORIZONTAL);
            marqueLayout.setBaselineAligned(false);
            marqueLayout.setGravity(Gravity.CENTER_VERTICAL);
            marqueLayout.setBackgroundColor(Color.WHITE);
            marqueLayout.setOnClickListener(marqueOnClickListener);

            ImageView marqueImageView = new ImageView(context);
            // The logo is a 40 by 24 dp box with a 20 dp left margin and a light gray background
            // with 4 dp rounding.
            LinearLayout.LayoutParams marqueImageViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(context, 40), SSUtils.getValueInDP(context, 24));
            marqueImageViewLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), 0, 0, 0);
            marqueImageView.setLayoutParams(marqueImageViewLayoutParams);
            SSUtils.setCustomBackground(marqueImageView, ContextCompat.getColor(context, R.color.ss_color_gray_light), SSUtils.getValueInDP(context, 4));
            marqueImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            String imageUrlString = marque.pictureURL(context, SSPictureType.paiement);
            // A null or empty URL clears the image, so the row shows only the gray box.
            if (imageUrlString != null && imageUrlString.length() > 0) {
                Glide.with(context).load(imageUrlString).into(marqueImageView);
            } else {
                marqueImageView.setImageDrawable(null);
            }

            marqueLayout.addView(marqueImageView);

            SSHelveticaNeueTextView marqueTextView = new SSHelveticaNeueTextView(context);
            LinearLayout.LayoutParams marqueTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            marqueTextViewLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), 0, 0, 0);
            marqueTextView.setLayoutParams(marqueTextViewLayoutParams);
            marqueTextView.setGravity(Gravity.START);
            marqueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            marqueTextView.setTextColor(Color.BLACK);
            marqueTextView.setText(marque.getNom());

            marqueLayout.addView(marqueTextView);

            carteContentLayout.addView(marqueLayout);

            //
            // Restrictions sur la marque
            //
            if (!marquesAutorises.contains(marque.getIdMarque())) {
                // A disabled row keeps its click listener but does not fire it, so restricted
                // brands cannot reach marqueAction.
                marqueLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_gray_light));
                marqueLayout.setEnabled(false);

                SSAvertissementTextView marqueRestrictionTextView = new SSAvertissementTextView(context);
                LinearLayout.LayoutParams marqueRestrictionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                marqueRestrictionTextView.setLayoutParams(marqueRestrictionLayoutParams);
                marqueRestrictionTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // The warning text depends on isVae: the click and collect message when true, the
                // delivery message otherwise.
                marqueRestrictionTextView.setText(context.getString(cartVae ? R.string.ce_shop_n_accepte_pas_ce_type_de_carte_en_click_collect : R.string.ce_shop_n_accepte_pas_ce_type_de_carte_en_livraison));

                carteContentLayout.addView(marqueRestrictionTextView);
            }
        }
    }

    private void backAction() {
        if (this.onCarteViewListener != null) this.onCarteViewListener.back(this);
    }

    /**
     * Close hides the popup directly and does not notify the listener.
     */
    private void closeAction() {
        ((BaseActivity) context).hidePopupView();
    }

    private void marqueAction(SSMarque marque) {
        if (this.onCarteViewListener != null) this.onCarteViewListener.selectMarque(this, paiement, marque);
    }
}
