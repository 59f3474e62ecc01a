/*
 * Lets a user choose a new password for the reset link given through setLink. construct wires the
 * ignore and validate buttons and starts a spinner animation, and onResume hides the navigation
 * bar and footer. validateAction checks the two fields locally and then runs ValidateTask. That
 * task sends the link and password to the reset-password web service and keeps either a success or
 * an error message for onPostExecute to show in a dialog.
 */
package com.ixdavan.common.fragments.ouverture;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSResetPasswordFragment extends SSFragmentParent {
    private EditText resetPasswordPasswordEditText;
    private EditText resetPasswordConfirmationEditText;
    /**
     * Passed unchanged to the reset-password call, so setLink has to run before the user
     * validates.
     */
    private String link;

    public void setLink(String value) {
        link = value;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_reset_password;
    }

    @Override
    protected String getNavigationBarTitle() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        View view = getView();
        // Every lookup below needs the inflated view, so construct stops when it is not there yet.
        if (view == null)
            return;

        ImageView resetPasswordSpinnerImageView = getView().findViewById(R.id.resetPasswordSpinnerImageView);
        resetPasswordPasswordEditText = getView().findViewById(R.id.resetPasswordPasswordEditText);
        resetPasswordConfirmationEditText = getView().findViewById(R.id.resetPasswordConfirmationEditText);
        Button resetPasswordIgnoreButton = getView().findViewById(R.id.resetPasswordIgnoreButton);
        Button resetPasswordValidateButton = getView().findViewById(R.id.resetPasswordValidateButton);

        resetPasswordIgnoreButton.setOnClickListener(view1 -> ignoreAction());
        resetPasswordValidateButton.setOnClickListener(view1 -> validateAction());

        AnimationDrawable paysSwitchAnimationDrawable = SSUtils.getAnimationDrawable(activity, resetPasswordSpinnerImageView,  "ss_sprite_logo.png", 70, 80, 80, 28);
        if (paysSwitchAnimationDrawable != null) paysSwitchAnimationDrawable.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the navigation bar and footer stay hidden even after returning
        // from another screen.
        activity.showNavigationBar(false);
        activity.showFooter(false);
    }

    public void ignoreAction() {
        // Leaves without calling the service; nothing typed is sent.
        activity.back(true);
    }

    public void validateAction() {
        // The checks run in order: both fields filled, then both equal, then strength. Each
        // failure shows an alert and tracks an "erreur" event with the same title and message
        // under "connexion/reset".
        if (resetPasswordPasswordEditText.getText().toString().length() != 0 && resetPasswordConfirmationEditText.getText().toString().length() != 0) {
            if (resetPasswordPasswordEditText.getText().toString().contentEquals(resetPasswordConfirmationEditText.getText().toString())) {
                // Each lookahead requires a lowercase letter, an uppercase letter and a digit
                // anywhere in the text. For example, "abcDE1" passes and "abcdef1" fails for lack
                // of an uppercase letter.
                String chaineMDP = "(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).*";
                // Needs at least 6 characters as well as the regex match, so "aB1" fails on length
                // alone.
                if (resetPasswordPasswordEditText.getText().toString().length() >= 6 && resetPasswordPasswordEditText.getText().toString().matches(chaineMDP)) {
                    activity.showLoader(true);
                    ValidateTask validateTask = new ValidateTask();
                    // The password is read on the UI thread and handed to the task before it
                    // starts, so the background step never touches the EditText.
                    validateTask.setPassword(resetPasswordPasswordEditText.getText().toString());
                    validateTask.startTask();
                } else {
                    activity.showAlertDialog(getString(R.string.modifier_votre_mot_de_passe), getString(R.string.le_nouveau_mot_de_passe_doit_avoir_huit_caracteres_minimum), getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.modifier_votre_mot_de_passe), getString(R.string.le_nouveau_mot_de_passe_doit_avoir_huit_caracteres_minimum), "connexion/reset");
                }
            } else {
                activity.showAlertDialog(getString(R.string.modifier_votre_mot_de_passe), getString(R.string.le_nouveau_mot_de_passe_et_sa_confirmation_doivent_etre_identiques), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.modifier_votre_mot_de_passe), getString(R.string.le_nouveau_mot_de_passe_et_sa_confirmation_doivent_etre_identiques), "connexion/reset");
            }
        } else {
            activity.showAlertDialog(getString(R.string.modifier_votre_mot_de_passe), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.modifier_votre_mot_de_passe), getString(R.string.tous_les_champs_doivent_etre_renseignes), "connexion/reset");
        }
    }

    //region ValidateTask
    private class ValidateTask extends SSAsyncTask {
        private String password;
        /**
         * Both messages start empty; onPostExecute picks the dialog by which one is non-empty.
         */
        private String successMessage = "";
        private String errorMessage = "";

        private void setPassword(String value) {
            password = value;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject results = SSWebServices.resetPassword(activity, null, link, password);
                if (results != null) {
                    String message = SSJSONUtils.getStringValue(results, "message");
                    String error = SSJSONUtils.getStringValue(results, "error");

                    // A server message wins over an error. When both are empty, or the response is
                    // null or the call throws, the generic retry text becomes the error.
                    if (message.length() > 0)
                        successMessage = message;
                    else if (error.length() > 0)
                        errorMessage = error;
                    else
                        errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
                else
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            catch (Exception ex) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (successMessage.length() > 0){
                // Only the success dialog navigates back when OK is pressed. The error dialogs
                // keep the form open so the user can try again.
                activity.showAlertDialog(getString(R.string.modifier_votre_mot_de_passe), successMessage, getString(R.string.ok), (dialogInterface, i) -> activity.back(true));
            }
            else if (errorMessage.length() > 0){
                activity.showAlertDialog(getString(R.string.modifier_votre_mot_de_passe), errorMessage, getString(R.string.ok), null);
            }
            else {
                // Fallback shown if neither message ended up non-empty.
                activity.showAlertDialog(getString(R.string.modifier_votre_mot_de_passe),  getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }
    //endregion
}
