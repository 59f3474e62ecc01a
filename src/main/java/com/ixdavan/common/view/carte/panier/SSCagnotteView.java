/*
 * Shows a popup where the user enters how much of their "cagnotte" balance to apply to the cart,
 * then sends it through the cart web service. The caller should call loadWithCagnotte with the
 * order total first; that fills the field and the balance text and sets the upper limit used by
 * validerAction. validerAction parses and checks the amount against the available balance and the
 * total. It stores the amount, floored to cents, in the shared SSGeolocation instance and starts
 * ValiderTask. ValiderTask fetches the cart, posts it on the EventBus and closes the popup.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SSCagnotteView extends LinearLayout {

    private final Context context;

    private EditText cagnotteEditText;
    private TextView cagnotteDescriptionTextView;

    /**
     * Order total, used as the upper limit for the amount; it stays 0.0 until loadWithCagnotte
     * runs, so before that any amount above 0.001 fails the order check.
     */
    private double total = 0.0;

    public SSCagnotteView(Context context) {
        super(context);

        this.context = context;

        construct();
    }

    public SSCagnotteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        construct();
    }

    public SSCagnotteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        construct();
    }

    /**
     * TOOLS
     */

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is returned, construct stops here and the view fields stay null.
        if (mInflater == null) return;
        // With attachToRoot true, inflate adds the layout's children to this LinearLayout and
        // returns this view, so the lookups below search those children.
        View view = mInflater.inflate(R.layout.view_cagnotte, this, true);

        cagnotteEditText = view.findViewById(R.id.cagnotteEditText);
        cagnotteDescriptionTextView = view.findViewById(R.id.cagnotteDescriptionTextView);
        Button cagnotteValiderButton = view.findViewById(R.id.cagnotteValiderButton);

        ((BaseActivity) context).getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The context is cast to BaseActivity here and in validerAction, so this view must be
        // created inside a BaseActivity.
        cagnotteValiderButton.setOnClickListener(v -> validerAction());

        //
        // SSTracking
        //
        SSTracking.trackScreen(context, "panier", "cagnotte", true);
    }

    /**
     * Stores the total for validation, pre-fills the field only when a positive amount is already
     * stored in SSGeolocation, and shows the available balance.
     */
    public void loadWithCagnotte(double total) {
        this.total = total;

        //
        // Affichage de la cagnotte
        //
        if (SSGeolocation.shared().getCagnotte() > 0.0) {
            cagnotteEditText.setText(String.valueOf(SSGeolocation.shared().getCagnotte()));
        }

        // The string's "{{0}}" placeholder is replaced by the formatted available balance, which
        // can differ from the amount already applied.
        cagnotteDescriptionTextView.setText(context.getString(R.string.vous_disposez_de_x_dans_votre_cagnotte).replace("{{0}}", SSFormatters.prix(SSGeolocation.shared().getCagnotteDisponible())));
    }

    private void validerAction() {
        SSUtils.hideKeyboard(context, cagnotteEditText);

        // Commas become dots so that "12,50" parses as 12.5, and an empty field counts as zero.
        String cagnotteString = cagnotteEditText.getText().toString().replace(",", ".");
        if (cagnotteString.length() == 0) cagnotteString = "0.0";

        double cagnotteDouble = 0.0;
        // Text that still cannot be parsed leaves the amount at 0.0 with no message, so zero is
        // applied.
        try {
            cagnotteDouble = Double.parseDouble(cagnotteString);
        } catch (Exception ignore) {
        }

        // Amounts under one cent, negatives included, become 0.0; for example "-5" and "0.004"
        // both end up as 0.0 and pass both checks below.
        if (cagnotteDouble < 0.01) cagnotteDouble = 0.0;

        //
        // On vérifie que le montant saisi ne dépasse pas le montant de la cagnotte
        // ou le montant de la commande
        //
        if (cagnotteDouble - 0.001 > SSGeolocation.shared().getCagnotteDisponible()) {
            ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.le_montant_saisi_depasse_le_montant_de_la_cagnotte), context.getString(R.string.ok), null);

            //
            // SSTracking
            //
            SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), context.getString(R.string.le_montant_saisi_depasse_le_montant_de_la_cagnotte), "panier/cagnotte");
            // Both checks allow 0.001 of slack: with 10.0 available, 10.0005 passes because
            // 10.0005 - 0.001 = 9.9995. Returning here leaves the stored amount unchanged and
            // sends no request.
            return;
        } else if (cagnotteDouble - 0.001 > total) {
            ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.le_montant_saisi_depasse_le_montant_de_la_commande), context.getString(R.string.ok), null);

            //
            // SSTracking
            //
            SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), context.getString(R.string.le_montant_saisi_depasse_le_montant_de_la_commande), "panier/cagnotte");
            return;
        }

        //
        // SSTracking
        //
        SSTracking.trackEvent(context, "commander", "cagnotte", String.valueOf(cagnotteDouble), "panier/cagnotte");

        //
        // On arrondir le montant saisi à l'inférieur
        //
        SSGeolocation.shared().setCagnotte(BigDecimal.valueOf(cagnotteDouble).setScale(2, RoundingMode.FLOOR).doubleValue());

        // On appelle le moteur pour liére le montatn de la cagnotte avec le panier
        ((BaseActivity) context).showLoader(true);

        // The amount stored just before this was floored to two decimals, so 12.349 becomes 12.34;
        // the task then reloads the cart while the loader shows.
        ValiderTask validerTask = new ValiderTask();
        validerTask.startTask();
    }

    /**
     * TASKS
     */

    private class ValiderTask extends SSAsyncTask {
        /**
         * Stays null if the request throws, which onPostExecute reads as failure.
         */
        private JSONObject cart;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception is swallowed, so a network error only leaves cart null.
                cart = SSWebServices.cart(context);
            } catch (Exception ignore) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ((BaseActivity) context).showLoader(false);

            // Subscribers get message code 1 with the cart JSON only on success. On failure
            // nothing is posted, yet the loader and the popup are still hidden, with no error
            // shown.
            if (cart != null) {
                EventBus.getDefault().post(new SSBusMessage(1, cart));
            }

            ((BaseActivity) context).hidePopupView();
        }
    }
}
