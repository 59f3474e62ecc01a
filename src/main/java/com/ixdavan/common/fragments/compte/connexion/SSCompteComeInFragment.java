/*
 * Shows a screen where the user enters a code number for an email already known to the caller,
 * then sends both to a validation web service in a background task. The caller sets the email and,
 * optionally, a number to prefill before construct runs, because reloadDatas copies them into the
 * views. A "success" status opens SSCompteFormulaireFragment with the email and number. Any other
 * status, a null response or an exception shows an alert and logs an error event. The loader is
 * turned on before the task starts and off in onPostExecute.
 */
package com.ixdavan.common.fragments.compte.connexion;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSCompteComeInFragment extends SSFragmentParent {

    /**
     * Shown in compteComeInEmailTextView and later handed to the form fragment after a successful
     * validation.
     */
    private String currentUserEmail;
    /**
     * Optional prefill for the code field; when it is null or empty, the field keeps its current
     * text.
     */
    private String numeroComeIn;

    private TextView compteComeInEmailTextView;
    private TextView labelComeInTextView;
    private SSEditText comeInEditText;
    private Button activerCompteButton;
    private TextInputLayout comeInInputLayout;

    public void setNumeroComeIn(String numeroComeIn) {
        this.numeroComeIn = numeroComeIn;
    }

    public void setCurrentUserEmail(String currentUserEmail) {
        this.currentUserEmail = currentUserEmail;
    }

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.compte);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_compte_come_in;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // With no view, the lookups below would fail, so nothing is bound and no data is loaded.
        if (getView() == null) {
            return;
        }
        compteComeInEmailTextView = (TextView) getView().findViewById(R.id.compteComeInEmailTextView);
        labelComeInTextView = (TextView) getView().findViewById(R.id.labelComeInTextView);
        comeInEditText = (SSEditText) getView().findViewById(R.id.comeInEditText);
        activerCompteButton = (Button) getView().findViewById(R.id.activerCompteButton);
        comeInInputLayout = (TextInputLayout) getView().findViewById(R.id.comeInInputLayout);

        activerCompteButton.setOnClickListener(view -> activer());

        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSTracking.trackScreen(activity,
                "compte",
                "connexion",
                "connexion/come in/saisie");
    }

    private void reloadDatas() {
        compteComeInEmailTextView.setText(currentUserEmail);
        // Two checks so that neither a null nor an empty value overwrites the field.
        if (numeroComeIn != null) {
            if (numeroComeIn.length() > 0) {
                comeInEditText.setText(numeroComeIn);
            }
        }//end if
    }

    private void activer() {
        // The trim is used only for the emptiness check; the task sends the untrimmed field text.
        // For example, "  " trims to "", so the alert is shown and the service is not called.
        String numeroComeInString = comeInEditText.getText().toString().trim();
        if (numeroComeInString.length() > 0) {
            activity.showLoader(true);
            // The loader stays visible until onPostExecute hides it, whatever the outcome.
            new NeolaneValidationTask().startTask();
        } else {
            activity.showAlertDialog(getString(R.string.activation_impossible),
                    getString(R.string.tous_les_champs_doivent_etre_renseignes),
                    getString(R.string.ok),
                    null);
            SSTracking.trackEvent(activity,
                    "erreur",
                    getString(R.string.activation_impossible),
                    getString(R.string.tous_les_champs_doivent_etre_renseignes),
                    "compte/connexion/come in/saisie");
        }
    }

    private class NeolaneValidationTask extends SSAsyncTask {

        /**
         * An empty message means success; onPostExecute tests its length to choose between showing
         * the alert and navigating.
         */
        private String errorMessage = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the email as displayed in the text view, not the currentUserEmail field,
                // together with the raw code text.
                JSONObject jsonObject = SSWebServices.neolaneValidation(activity,
                        compteComeInEmailTextView.getText().toString(),
                        comeInEditText.getText().toString());
                if (jsonObject != null) {
                    String status = SSJSONUtils.getStringValue(jsonObject, "status");
                    // Only "success" clears the message. "fail" uses the server's own message, and
                    // any other status falls back to the generic retry text.
                    if (status.contentEquals("success")) {
                        errorMessage = "";
                    } else if (status.contentEquals("fail")) {
                        errorMessage = SSJSONUtils.getStringValue(jsonObject, "message");
                    } else {
                        errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                    }//end if
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                // A failed call or a failed parse still ends with a non-empty message, so the user
                // always sees an alert instead of a silent stop.
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // Runs on completion after the background step has set errorMessage, so its value
            // decides the branch.
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible),
                        errorMessage,
                        getString(R.string.ok),
                        null);
                SSTracking.trackEvent(activity,
                        "erreur",
                        getString(R.string.action_impossible),
                        errorMessage,
                        "compte/connexion/come in/saisie");
            } else {
                // The form receives the stored email and the code exactly as typed, including any
                // surrounding spaces.
                SSCompteFormulaireFragment ssCompteFormulaireFragment = new SSCompteFormulaireFragment();
                ssCompteFormulaireFragment.setFromCart(false);
                ssCompteFormulaireFragment.setEmail(currentUserEmail);
                ssCompteFormulaireFragment.setNumero(comeInEditText.getText().toString());
                activity.addFragmentToBackStack(ssCompteFormulaireFragment, true);
            }//end if
        }
    }

}
