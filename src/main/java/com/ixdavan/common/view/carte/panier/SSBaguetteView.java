/*
 * Shows a popup message about the product whose id is stored in the "_BAGUETTES_REUTILISABLES_"
 * configuration entry, with its price in the text and its picture, and closes the popup on any of
 * three taps. construct inflates the layout, sets the host window to resize for the soft keyboard
 * and calls reloadDatas once. reloadDatas reads the id from SSSetupDAO, looks the product up in
 * SSCarteDAO for the current day, hour and date from SSGeolocation, and fills the views. The
 * Context must be a BaseActivity, which owns the window and the popup.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;

import java.util.Date;

public class SSBaguetteView extends LinearLayout {

    private final Context context;

    private TextView baguetteMessageTextView;
    private ImageView baguettePictoImageView;

    /*
     *
     * CONTRUCTOR
     *
     */

    public SSBaguetteView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSBaguetteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSBaguetteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    /*
     *
     * CONSTRUCT
     *
     */

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {
            return;
        }

        View view = mInflater.inflate(R.layout.view_baguette, this, true);

        ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ImageButton baguetteCloseButton = (ImageButton) view.findViewById(R.id.baguetteCloseButton);
        LinearLayout baguetteContentLayout = (LinearLayout) view.findViewById(R.id.baguetteContentLayout);
        baguetteMessageTextView = (TextView) view.findViewById(R.id.baguetteMessageTextView);
        baguettePictoImageView = (ImageView) view.findViewById(R.id.baguettePictoImageView);
        Button baguetteValiderButton = (Button) view.findViewById(R.id.baguetteValiderButton);

        // The close button, the content area and the validate button all only hide the popup; none
        // records a choice.
        baguetteCloseButton.setOnClickListener(v -> closeAction());
        baguetteContentLayout.setOnClickListener(v -> closeAction());
        baguetteValiderButton.setOnClickListener(v -> closeAction());

        reloadDatas();
    }

    /*
     *
     * REBUILD VIEW
     *
     */

    private void reloadDatas() {
        // A missing or non-numeric value falls into the empty catch and leaves idBaguette at 0, so
        // nothing is filled and the layout keeps its default text and image.
        String idBaguetteString = SSSetupDAO.configuration(context, "_BAGUETTES_REUTILISABLES_");
        int idBaguette = 0;
        try {
            idBaguette = Integer.parseInt(idBaguetteString);
        } catch (Exception e) {

        }

        if (idBaguette > 0) {
            int currentJour = SSGeolocation.shared().currentJour(context);
            int currentHeure = SSGeolocation.shared().currentHeure(context);
            Date currentDate = SSGeolocation.shared().currentDate(context);

            // The lookup uses the current day, hour and date; a null result leaves the views
            // untouched.
            SSProduit baguette = SSCarteDAO.produit(context, idBaguette, currentJour, currentHeure, currentDate);

            if (baguette != null) {
                // Each "{{0}}" placeholder in the string resource is replaced by the product price
                // as formatted by SSFormatters.prix.
                String messageString = context.getString(R.string.sushi_shop_s_engage_a_reduire_les_dechets).replace("{{0}}", SSFormatters.prix(baguette.prix()));

                baguetteMessageTextView.setText(messageString);

                String picture = baguette.pictureURL(context, SSPictureType.produitListe);

                // A null or empty picture URL clears the image instead of starting a load.
                if (picture != null && picture.length() > 0) {
                    RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(picture).fitCenter();
                    requestBuilder.into(baguettePictoImageView);
                } else {
                    baguettePictoImageView.setImageDrawable(null);
                }
            }
        }
    }

    /*
     *
     * CLOSE ACTION
     *
     */

    private void closeAction() {
        ((BaseActivity) context).hidePopupView();
    }
}
