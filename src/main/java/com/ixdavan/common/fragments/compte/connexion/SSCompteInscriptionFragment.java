/*
 * Finishes creating a customer account by asking for a password and three consent switches, while
 * the email, names, phone, birth date and optional number come from the setters. construct binds
 * the views, wires the switches and link handling, then calls reloadData, which fills labels from
 * those fields and from HTML texts read through SSSetupDAO.configuration. The activate button
 * checks the password and the required CGV opt-in, then performConnexionAction builds a JSON
 * payload, passes it through the recaptcha helper and hands it to InscriptionTask. The task calls
 * the signup web service off the main thread, then either shows an error or tracks the signup and
 * navigates according to fromCart and isMySushi.
 */
package com.ixdavan.common.fragments.compte.connexion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.comein.MySushiRegisterFragment;
import com.ixdavan.common.recaptcha.SSRecaptchaHelper;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SSCompteInscriptionFragment extends SSFragmentParent {

    /**
     * Picks the navigation branch after a successful signup; false by default, so the non-cart
     * path applies unless setFromCart(true) is called.
     */
    private boolean          fromCart                           = false;
    /**
     * email and mdp have no initializer, so they stay null until setEmail or a button press sets
     * them; the others start as "". The "" default on telephone lets performConnexionAction call
     * replace on it when setTelephone was never called.
     */
    private String           email, numero                      = "", nomLabel = "", prenom = "", nom = "", naissance = "",
                             mdp, telephone = "";
    
    /**
     * All three switches start off and are changed only by the matching *SwitchAction method.
     * optinSwitchOn gates submission, while the email and sms states are sent as "1" or "0".
     */
    private boolean          optinSwitchOn                      = false,
                             emailSwitchOn                      = false,
                             smsSwitchOn                        = false;
    /**
     * Set once in construct from configuration; after signup it chooses between
     * MySushiRegisterFragment and the other destinations.
     */
    private boolean          isMySushi                          = false;
    
    private TextView         compteInscriptionEmailTextView, compteInscriptionNumeroTextView, compteInscriptionNomTextView,
                             inscriptionOptinTextView,
                             inscriptionEmailTextView,
                             inscriptionSmsTextView;
    private LinearLayout     compteInscriptionNumeroLayout;
    private ImageButton      inscriptionOptinSwitchButton,
                             inscriptionEmailSwitchButton,
                             inscriptionSmsSwitchButton;
    private SSEditText       mdpEditText;
    
    /**
     * Used only on the fromCart path: either passed on to MySushiRegisterFragment or called
     * directly with the server response.
     */
    private OnCompteInscriptionFragmentListener onCompteInscriptionFragmentListener;
    
    public void setEmail(String value) {
        email = value;
    }
    public void setFromCart(boolean value) {
        fromCart = value;
    }
    
    public void setNaissance(String value) {
        naissance = value;
    }
    public void setTelephone(String value) {
        telephone = value;
    }
    public void setNomLabel(String value) {
        nomLabel = value;
    }
    public void setPrenom(String value) {
        prenom = value;
    }
    public void setNom(String value) {
        nom = value;
    }
    public void setNumero(String value) {
        numero = value;
    }
    
    public void setOnCompteInscriptionFragmentListener(OnCompteInscriptionFragmentListener listener) {
        onCompteInscriptionFragmentListener = listener;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getResources().getString(R.string.compte);
    }
    @Override
    public boolean isChildren() {
        return true;
    }
    @Override
    protected int getViewLayout() {
        return R.layout.fragment_compte_inscription;
    }
    
    /**
     * Does nothing when the fragment has no view, so no listener is wired and reloadData never
     * runs in that case.
     */
    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null)
            return;

        // Only the exact text "1" turns the feature on; any other configured value leaves it off.
        isMySushi = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");

        compteInscriptionEmailTextView = getView().findViewById(R.id.compteInscriptionEmailTextView);
        compteInscriptionNumeroLayout = getView().findViewById(R.id.compteInscriptionNumeroLayout);
        compteInscriptionNumeroTextView = getView().findViewById(R.id.compteInscriptionNumeroTextView);
        compteInscriptionNomTextView = getView().findViewById(R.id.compteInscriptionNomTextView);
        inscriptionOptinSwitchButton = getView().findViewById(R.id.inscriptionOptinSwitchButton);
        inscriptionOptinTextView = getView().findViewById(R.id.inscriptionOptinTextView);
        inscriptionEmailSwitchButton = getView().findViewById(R.id.inscriptionEmailSwitchButton);
        inscriptionEmailTextView = getView().findViewById(R.id.inscriptionEmailTextView);
        inscriptionSmsSwitchButton = getView().findViewById(R.id.inscriptionSmsSwitchButton);
        inscriptionSmsTextView = getView().findViewById(R.id.inscriptionSmsTextView);
        mdpEditText = getView().findViewById(R.id.mdpEditText);
        Button activerCompteButton = getView().findViewById(R.id.activerCompteButton);
        
        // Checks run in order, password first and then opt-in. Each failure shows a dialog, logs
        // an "erreur" tracking event and returns before any network work.
        activerCompteButton.setOnClickListener(view -> {
            // Trimming means leading or trailing spaces do not count toward the password rule and
            // are not sent.
            mdp = mdpEditText.getText().toString().trim();

            if (!SSUtils.isValidPassword(mdp)) {
                activity.showAlertDialog(
                        activity.getResources().getString(R.string.activation_impossible),
                        activity.getResources().getString(R.string.le_mot_de_passe_doit_avoir_huit_caracteres_minimum),
                        activity.getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(activity,"erreur",getString(R.string.activation_impossible),getString(R.string.le_mot_de_passe_doit_avoir_huit_caracteres_minimum),"compte/activer/mdp");

                return;
            }

            if (!optinSwitchOn) {
                activity.showAlertDialog(
                        activity.getResources().getString(R.string.activation_impossible),
                        activity.getResources().getString(R.string.merci_de_valider_les_cgv_et_cgu),
                        activity.getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(activity,"erreur",getString(R.string.activation_impossible),getString(R.string.merci_de_valider_les_cgv_et_cgu),"compte/activer/mdp");

                return;
            }

            performConnexionAction();
        });

        // Links
        BetterLinkMovementMethod.OnLinkClickListener onLinkClickListener = (textView, url) -> {
            try {
                Intent universalLinkIntent = new Intent(android.content.Intent.ACTION_VIEW);
                universalLinkIntent.setData(Uri.parse(url));
                startActivity(universalLinkIntent);
            } catch (Exception error) {}

            return true;
        };

        // Each consent row is set up the same way: the switch toggles its flag, links in the text
        // are detected, and long presses on links are consumed by returning true.
        inscriptionOptinSwitchButton.setOnClickListener(view -> optinSwitchAction());
        Linkify.addLinks(inscriptionOptinTextView, Linkify.ALL);
        inscriptionOptinTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        BetterLinkMovementMethod.
                linkify(Linkify.ALL, inscriptionOptinTextView).setOnLinkClickListener(onLinkClickListener).
                setOnLinkLongClickListener((textView, url) -> true);

        inscriptionEmailSwitchButton.setOnClickListener(view -> emailSwitchAction());
        Linkify.addLinks(inscriptionEmailTextView, Linkify.ALL);
        inscriptionEmailTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        BetterLinkMovementMethod.
                linkify(Linkify.ALL, inscriptionEmailTextView).setOnLinkClickListener(onLinkClickListener).
                setOnLinkLongClickListener((textView, url) -> true);

        inscriptionSmsSwitchButton.setOnClickListener(view -> smsSwitchAction());
        Linkify.addLinks(inscriptionSmsTextView, Linkify.ALL);
        inscriptionSmsTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        BetterLinkMovementMethod.
                linkify(Linkify.ALL, inscriptionSmsTextView).setOnLinkClickListener(onLinkClickListener).
                setOnLinkLongClickListener((textView, url) -> true);

        // Runs last because it writes into the views bound above.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the screen view on every resume, not only on first display.
        SSTracking.trackScreen(activity, "compte", "connexion", "activer/mdp");
    }

    private void reloadData() {
        compteInscriptionEmailTextView.setText(email);
        
        // A null or empty number hides the whole row. Otherwise the "{{0}}" placeholder in the
        // resource text is replaced, so numero "12345" appears in place of "{{0}}".
        if (numero == null || numero.isEmpty()) {
            compteInscriptionNumeroLayout.setVisibility(View.GONE);
        } else {
            compteInscriptionNumeroLayout.setVisibility(View.VISIBLE);
            String numeroCart = activity.getResources().getString(R.string.numero_come_in_x);
            numeroCart = numeroCart.replace("{{0}}", numero);
            compteInscriptionNumeroTextView.setText(numeroCart);
        }
        
        // Shows nomLabel as given, separate from the prenom and nom values that are sent to the
        // server.
        compteInscriptionNomTextView.setText(nomLabel);

        // The three consent texts come from configuration and are parsed as HTML in legacy mode,
        // so any markup in them is rendered.
        String optinMentionsText = SSSetupDAO.configuration(activity, "_OPTIN_CGV_MENTIONS_TEXT_");
        inscriptionOptinTextView.setText(HtmlCompat.fromHtml(optinMentionsText, HtmlCompat.FROM_HTML_MODE_LEGACY));

        String emailMentionsText = SSSetupDAO.configuration(activity, "_OPTIN_EMAIL_MENTIONS_TEXT_");
        inscriptionEmailTextView.setText(HtmlCompat.fromHtml(emailMentionsText, HtmlCompat.FROM_HTML_MODE_LEGACY));

        String smsMentionsText = SSSetupDAO.configuration(activity, "_OPTIN_SMS_MENTIONS_TEXT_");
        inscriptionSmsTextView.setText(HtmlCompat.fromHtml(smsMentionsText, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    // Switches
    private void optinSwitchAction() {
        // The switch image is the only visible state. Flipping the flag and swapping the drawable
        // together keeps the picture in step with what will be submitted.
        optinSwitchOn = !optinSwitchOn;
        inscriptionOptinSwitchButton.setImageResource(optinSwitchOn ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }
    private void emailSwitchAction() {
        emailSwitchOn = !emailSwitchOn;
        inscriptionEmailSwitchButton.setImageResource(emailSwitchOn ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }
    private void smsSwitchAction() {
        smsSwitchOn = !smsSwitchOn;
        inscriptionSmsSwitchButton.setImageResource(smsSwitchOn ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }
    
    // Actions
    private void performConnexionAction() {
        try {
            // The payload is built from the fields as they are at click time. optin is always "1"
            // because the click handler already required optinSwitchOn, and the password is sent
            // under two keys. Spaces are removed from the phone, so "06 12 34 56 78" becomes
            // "0612345678".
            final JSONObject informations = new JSONObject();
            informations.put("email", email);
            informations.put("action", "signup");
            informations.put("id_customer_comin", numero);
            informations.put("id_gender", "3");
            informations.put("firstname", prenom);
            informations.put("lastname", nom);
            informations.put("phone", telephone.replace(" ", "").trim());
            informations.put("birthday", naissance);
            informations.put("signupPassword", mdp);
            informations.put("password_v2", mdp);
            informations.put("optin", "1");
            informations.put("sms", smsSwitchOn ? "1" : "0");
            informations.put("mail_alert", emailSwitchOn ? "1" : "0");
            
            // Recaptcha
            activity.showLoader(true);
            // The loader is shown before the recaptcha check. success and failure hide it, while
            // notActive leaves it up until InscriptionTask.onPostExecute hides it.
            SSRecaptchaHelper.start(activity, "_RECAPTCHA_ANDROID_SIGNUP_", new SSRecaptchaHelper.OnRecaptchaHelperListener() {

                @Override
                public void success(String token) {
                    activity.showLoader(false);

                    try {
                        // The token is added to the same payload object. If adding it fails, the
                        // error is only logged and the request still goes out without a token.
                        informations.put("token", token);
                    } catch (Exception error) {
                        SSUtils.log("SSCompteInscriptionFragment", "Error SSRecaptchaHelper : " + error.getMessage());
                    }

                    InscriptionTask inscriptionTask = new InscriptionTask();
                    inscriptionTask.setInformations(informations);
                    inscriptionTask.execute();
                }
                @Override
                public void failure() {
                    // On recaptcha failure no request is sent; the user gets a retry-later dialog
                    // and an error event is tracked.
                    activity.showLoader(false);

                    activity.showAlertDialog(
                            getResources().getString(R.string.connexion_impossible),
                            getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                            getResources().getString(R.string.ok), null);
                    SSTracking.trackEvent(activity,"erreur",getString(R.string.connexion_impossible),getString(R.string.veuillez_reessayer_ulterieurement),"connexion/identification");

                }
                @Override
                public void notActive() {
                    // Recaptcha not active: the request is sent with no token field.
                    InscriptionTask inscriptionTask = new InscriptionTask();
                    inscriptionTask.setInformations(informations);
                    inscriptionTask.execute();
                }
            });
        } catch (Exception error) {
            // A failure while building the payload or starting recaptcha is only logged, and no
            // dialog is shown.
            SSUtils.log("SSCompteInscriptionFragment", "Error performConnexionAction : " + error.getMessage());
        }
    }
    
    /**
     * Runs the signup request. doInBackground sets idCustomer and errorMessage, and onPostExecute
     * treats an empty errorMessage as success.
     */
    private class InscriptionTask extends SSAsyncTask {
        JSONObject          informations, inscription;
        String              idCustomer = "", errorMessage = "";
        
        public void setInformations(JSONObject value) {
            informations = value;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                inscription = SSWebServices.inscription(activity, informations);
                if (inscription != null) {
                    // Three outcomes. A non-empty id_customer means success and posts
                    // SSBusMessage(3, response) on the default EventBus from the background
                    // thread. Otherwise a non-empty server error is shown as is. Otherwise, like a
                    // null response, a generic retry message is used.
                    idCustomer = SSJSONUtils.getStringValue(inscription, "id_customer");
                    String errorString = SSJSONUtils.getStringValue(inscription, "error");
                    
                    if (!idCustomer.isEmpty()) {
                        EventBus.getDefault().post(new SSBusMessage(3, inscription));
                    }
                    else if (!errorString.isEmpty()) {
                        errorMessage = errorString;
                    }
                    else {
                        errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                    }
                }
                else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            }
            catch (Exception error) {
                // Any exception during the call or parsing ends in the generic retry message.
                SSUtils.log("SSCompteInscriptionFragment", "Error InscriptionTask : " + error.getMessage());
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(params);
        }
        @Override
        protected void onPostExecute(Void result) {
            // errorMessage stays empty only on the branch that found a non-empty id_customer, so
            // the else branch always has a usable idCustomer and response.
            super.onPostExecute(result);
            activity.showLoader(false);

            if (!errorMessage.isEmpty()) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                // The tracked labels are the generic ones even when errorMessage holds the
                // server's own text.
                SSTracking.trackEvent(activity,"erreur",getString(R.string.connexion_impossible),getString(R.string.veuillez_reessayer_ulterieurement),"compte/activer/mdp");
            }
            else {
                SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);

                // NeolaneParams is optional; the "Connection" event is sent only when it is
                // present and carries a non-empty account.
                final JSONObject neolaneParams = SSJSONUtils.getJSONObject(inscription, "NeolaneParams");
                if (neolaneParams != null) {
                    String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                    if (!account.isEmpty()) {
                        Bundle params = new Bundle();
                        params.putString("user_id_customer_neolane", account);
                        params.putString("ev_connexion_method", "inscription");
                        SSTracking.trackAdjust(activity, "Connection", params);
                    }
                }

                // The label is "activation" when a number was supplied and "inscription"
                // otherwise, matching the reloadData test that shows the number row.
                SSTracking.trackEvent(activity,"compte",numero != null && !numero.isEmpty() ? "activation" : "inscription",idCustomer,"compte/activer/mdp");

                // Four outcomes. From the cart with the feature on, this screen is popped with
                // back(false), then MySushiRegisterFragment is pushed with the listener and
                // fromCart. From the cart without it, the listener gets the response and
                // back(true) is called. Outside the cart, a bare MySushiRegisterFragment is
                // pushed, or showCompte is called.
                if (fromCart) {
                    if (isMySushi) {
                        MySushiRegisterFragment mySushiRegisterFragment = new MySushiRegisterFragment();
                        mySushiRegisterFragment.setOnCompteInscriptionFragmentListener(onCompteInscriptionFragmentListener);
                        mySushiRegisterFragment.setFromCart(fromCart);
                        activity.back(false);
                        activity.addFragmentToBackStack(mySushiRegisterFragment, true);
                    }
                    else {
                        if (onCompteInscriptionFragmentListener != null) {
                            onCompteInscriptionFragmentListener.success(inscription);
                        }
                        activity.back(true);
                    }
                }
                else {
                    if (isMySushi) {
                        activity.addFragmentToBackStack(new MySushiRegisterFragment(), true);
                    }
                    else {
                        activity.showCompte();
                    }
                }
            }
        }
    }
    
    /**
     * The callback receives the raw signup response JSON. It is called here only on the fromCart
     * path without the feature, and is handed to MySushiRegisterFragment otherwise.
     */
    public interface OnCompteInscriptionFragmentListener {
        public void success(JSONObject inscription);
    }
    
}
