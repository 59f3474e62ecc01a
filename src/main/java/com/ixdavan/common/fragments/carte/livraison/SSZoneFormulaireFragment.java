/*
 * Asks for an email address to register against the postal code passed in through setCodePostal.
 * construct wires the views, shows the loader and starts LoadEmailTask, which prefills the field
 * from the customer web service. Sending validates the trimmed address, shows the loader and runs
 * SendTask. On a response whose success is true, SendTask pushes SSZoneConfirmationFragment with
 * envoyer true; any other outcome shows an alert. The "no thank you" button pushes the same
 * confirmation with envoyer false and makes no request. Both tasks share the email field and
 * codePostal, and each one hides the loader when it finishes.
 */
package com.ixdavan.common.fragments.carte.livraison;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

// Modal
public class SSZoneFormulaireFragment extends SSFragmentParent {
    /**
     * Sent unchanged, together with the email, by SendTask. It stays null if setCodePostal is not
     * called before the user sends.
     */
    private String codePostal;

    // Views
    private EditText zoneFormulaireEmailEditText;

    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    // Override
    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.livraison);
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_zone_formulaire;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zone_formulaire, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Returning here also skips starting LoadEmailTask, so the loader is never shown.
        if (getView() == null) return;

        // View
        ImageButton zoneFormulaireCloseButton = getView().findViewById(R.id.zoneFormulaireCloseButton);
        ImageView zoneFormulaireLogoImageView = getView().findViewById(R.id.zoneFormulaireLogoImageView);
        LinearLayout zoneFormulaireEmailLayout = getView().findViewById(R.id.zoneFormulaireEmailLayout);

        // Kept as a field, unlike the other views, because onResume, sendAction and both tasks
        // read or write it after construct returns.
        zoneFormulaireEmailEditText = getView().findViewById(R.id.zoneFormulaireEmailEditText);
        Button zoneFormulaireSendButton = getView().findViewById(R.id.zoneFormulaireSendButton);
        Button zoneFormulaireNoThankYouButton = getView().findViewById(R.id.zoneFormulaireNoThankYouButton);

        // Listener
        zoneFormulaireCloseButton.setOnClickListener(v -> closeAction());

        // Logo animation
        AnimationDrawable livraisonAnimationDrawable = SSUtils.getAnimationDrawable(activity, zoneFormulaireLogoImageView, "ss_sprite_livraison.png",24, 140, 140);
        if (livraisonAnimationDrawable != null) livraisonAnimationDrawable.start();

        // LinearLayout
        GradientDrawable zoneFormulaireEmailLayoutBackgroundDrawable = new GradientDrawable();
        zoneFormulaireEmailLayoutBackgroundDrawable.setColor(Color.TRANSPARENT);
        // A 1 dp light gray stroke on a transparent fill draws an outline around the email row.
        zoneFormulaireEmailLayoutBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_very_light_gray));
        zoneFormulaireEmailLayout.setBackground(zoneFormulaireEmailLayoutBackgroundDrawable);


        // Button
        GradientDrawable zoneFormulaireSendButtonBackgroundDrawable = new GradientDrawable();
        zoneFormulaireSendButtonBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
        zoneFormulaireSendButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        zoneFormulaireSendButton.setBackground(zoneFormulaireSendButtonBackgroundDrawable);

        // Listener
        zoneFormulaireSendButton.setOnClickListener(v -> sendAction());
        // Skipping still leads to the confirmation screen, only with envoyer false.
        zoneFormulaireNoThankYouButton.setOnClickListener(v -> ignorerAction());

        // Async
        activity.showLoader(true);
        // LoadEmailTask.onPostExecute hides this loader again, whether the request succeeded or
        // not.
        new LoadEmailTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // NavigationBar off
        activity.showNavigationBar(false);

        // Footer off
        activity.showFooter(false);

        // Cart off
        activity.showCart(false);

        // On ouvre le clavier
        if (zoneFormulaireEmailEditText.requestFocus()) {
            // Forces the soft keyboard open only when the field actually takes focus, so typing
            // can start at once. closeAction hides the keyboard again.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }

        // Tracking
        SSTracking.trackScreen(activity, "livraison", "zone_formulaire", true);
    }

    // Actions
    private void closeAction() {
        SSUtils.hideKeyboard(activity);
        activity.onBackPressed();
    }

    private void ignorerAction() {
        // Presented the same way as in SendTask, with the same addFragmentToBackStack arguments,
        // so both paths stack the confirmation identically.
        SSZoneConfirmationFragment zoneConfirmationFragment = new SSZoneConfirmationFragment();
        zoneConfirmationFragment.setEnvoyer(false);
        activity.addFragmentToBackStack(zoneConfirmationFragment, true, true, false);
    }

    private void sendAction() {
        // Trimming first means leading or trailing spaces neither fail validation nor reach the
        // server.
        String email = zoneFormulaireEmailEditText.getText().toString().trim();
        if (SSUtils.isValidEmail(email)) {
            // Envoi
            activity.showLoader(true);
            SendTask sendTask = new SendTask();
            sendTask.setEmail(email);
            sendTask.startTask();
        } else {
            // Invalid input only shows an alert and logs an error event. No request is made and
            // the loader is never shown.
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), getString(R.string.ok), null);

            // Tracking
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), "livraison/zone_formulaire");
        }
    }

    // AsyncTask
    private class LoadEmailTask extends SSAsyncTask {
        /**
         * Stays null when the customer call throws, and onPostExecute then treats the load as
         * having nothing to prefill.
         */
        private JSONObject jsonObject;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // WebServices
                jsonObject = SSWebServices.customer(activity);
            } catch (Exception e) {
                // Both paths end the same way, so a failed call is seen only as jsonObject
                // remaining null.
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loader is hidden before the view check, so it is cleared even when the
            // fragment's view is gone.
            activity.showLoader(false);
            // Once the fragment's view is gone, nothing else is touched.
            if (getView() == null) return;

            if (jsonObject != null) {
                // Email
                zoneFormulaireEmailEditText.setText(SSJSONUtils.getStringValue(jsonObject, "email"));
            }
        }
    }

    private class SendTask extends SSAsyncTask {
        /**
         * Set by sendAction from the validated, trimmed input before startTask runs.
         */
        private String email;
        private void setEmail(String email) {
            this.email = email;
        }

        private JSONObject jsonObject;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // WebServices
                jsonObject = SSWebServices.subscribePostcode(activity, email, codePostal);
            } catch (Exception e) {
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            if (getView() == null) return;

            // A missing response and a response whose success is not true both end in the same
            // retry-later alert. For example, an exception leaves jsonObject null, so the else
            // branch runs.
            if (jsonObject != null && SSJSONUtils.getBooleanValue(jsonObject, "success")) {
                // On affiche
                SSZoneConfirmationFragment zoneConfirmationFragment = new SSZoneConfirmationFragment();
                // true makes the confirmation show the registered message rather than the skip
                // message.
                zoneConfirmationFragment.setEnvoyer(true);
                activity.addFragmentToBackStack(zoneConfirmationFragment, true, true, false);
            }
            else {
                // Erreur
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }
}
