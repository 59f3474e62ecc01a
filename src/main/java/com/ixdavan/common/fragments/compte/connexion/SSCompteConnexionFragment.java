/*
 * Runs the account sign-in screen: the user enters an email and picks either the password path or
 * the sign-up path, or signs in through Facebook or Google. For the social paths a provider token
 * is obtained, SSRecaptchaHelper runs a reCaptcha check, and a background task sends the token to
 * SSWebServices and then fetches the customer record. Back on the main thread the task tracks the
 * login and calls checkRgpd, which either opens the account screen or shows a mandatory
 * profile-completion popup. The customer field is shared by both tasks, checkRgpd and the popup
 * callback. construct must run before facebookAction or googleAction, because it creates the
 * Facebook callback manager and the Google client those methods use.
 */
package com.ixdavan.common.fragments.compte.connexion;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.recaptcha.SSRecaptchaHelper;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSRgpdView;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SSCompteConnexionFragment extends SSFragmentParent {

    // Connexion facebook
    private CallbackManager facebookCallbackManager;
    /**
     * Returns null until construct has run. The Facebook SDK only delivers login results through
     * this manager when activity results are forwarded to it, which is why the host needs this
     * getter.
     */
    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }
    /**
     * The user never taps this button directly: facebookAction clicks it in code, and the custom
     * facebookButtonLayout is wired to facebookAction.
     */
    private LoginButton facebookLoginButton;

    // Connexion google
    private GoogleSignInClient googleSignInClient;

    /**
     * Read only when Valider is pressed; its text is passed on as the email to the next fragment.
     */
    private EditText emailEditText;
    /**
     * Its label changes with the selected radio button, so it reads either as logging in or as
     * creating an account.
     */
    private Button validerButton;

    /**
     * Written by FacebookLoginTask and GoogleLoginTask from the customer web service, read by
     * checkRgpd, and replaced by the customer returned from the RGPD popup.
     */
    private JSONObject customer;

    /**
     * Starts on the password path, so valider opens SSComptePasswordFragment until the sign-up
     * radio button is clicked.
     */
    private SelectedOptions selectedOption = SelectedOptions.OUI_MDP;
    /**
     * OUI_MDP means the user already has a password; NON_INSCRIPTION sends them to the
     * registration form.
     */
    enum SelectedOptions {
        OUI_MDP, NON_INSCRIPTION
    }

    /**
     * Returns false, so this screen is reported to the base class as a top-level screen rather
     * than a child.
     */
    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.compte);
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_compte_connexion;
    }

    /**
     * Inflates the same layout that getViewLayout reports, without attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compte_connexion, container, false);
    }

    /**
     * Wires every control on the screen. It does nothing when the view is not yet inflated, so no
     * listener or sign-in client exists in that case.
     */
    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        // Hides any loader left over from the previous screen.
        activity.showLoader(false);

        // View
        final RadioButton jaiMdpRadioButton = getView().findViewById(R.id.jaiMdpRadioButton);
        final RadioButton pasDeMotDePasseRadioButton = getView().findViewById(R.id.pasDeMotDePasseRadioButton);
        validerButton = getView().findViewById(R.id.validerButton);
        emailEditText = getView().findViewById(R.id.emailEditText);
        TextView commandeLabel = getView().findViewById(R.id.commandeLabel);
        facebookLoginButton = getView().findViewById(R.id.facebookLoginButton);
        LinearLayout facebookButtonLayout = getView().findViewById(R.id.facebookButtonLayout);
        LinearLayout googleButtonLayout = getView().findViewById(R.id.googleButtonLayout);

        // Selection state changes only through these click handlers. Each handler sets the route
        // used by valider, relabels the button and tracks the matching screen.
        jaiMdpRadioButton.setOnClickListener(v -> {
            validerButton.setText(activity.getString(R.string.me_connecter));
            selectedOption = SelectedOptions.OUI_MDP;
            SSTracking.trackScreen(activity, "compte", "connexion", "connexion/mdp");
        });

        pasDeMotDePasseRadioButton.setOnClickListener(v -> {
            validerButton.setText(activity.getString(R.string.creer_mon_compte));
            selectedOption = SelectedOptions.NON_INSCRIPTION;
            SSTracking.trackScreen(activity, "compte", "connexion", "connexion/inscription");
        });

        // Commande as invité label
        SpannableString commandeSpannableString = new SpannableString(commandeLabel.getText().toString());
        // Underlines the whole label, from 0 to its length, so it reads as a link; the text itself
        // comes from the layout.
        commandeSpannableString.setSpan(new UnderlineSpan(), 0, commandeSpannableString.length(), 0);
        commandeLabel.setText(commandeSpannableString);
        // The guest-order link switches the footer to the map tab and replaces the screen with a
        // new SSCarteFragment through setFragment, not through the back stack.
        commandeLabel.setOnClickListener(view -> {
            activity.getNavigationFooterView().selectCarte();
            SSCarteFragment carteFragment = new SSCarteFragment();
            activity.setFragment(carteFragment);
        });

        // Valider button
        validerButton.setOnClickListener(v -> valider());

        // Requests profile, birthday and email read permissions for the Facebook login.
        facebookLoginButton.setReadPermissions("public_profile", "user_birthday", "email");
        // The manager is created here, so getFacebookCallbackManager returns null before
        // construct.
        facebookCallbackManager = CallbackManager.Factory.create();
        // On success the LoginResult is ignored, and facebookLogin reads the current token
        // instead. Cancel and error do nothing, so the user simply stays on this screen.
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookLogin();
            }

            @Override
            public void onCancel() { }

            @Override
            public void onError(FacebookException exception) { }
        });

        // Connexion google
        googleSignInClient = GoogleSignIn.getClient(activity, activity.getGoogleSignInOptions());


        // Both social button layouts get a solid background with 2dp rounded corners, Facebook
        // blue for one and white for the other.
        GradientDrawable facebookButtonLayoutBackgroundDrawable = new GradientDrawable();
        facebookButtonLayoutBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_blue_facebook));
        facebookButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        facebookButtonLayout.setBackground(facebookButtonLayoutBackgroundDrawable);
        // Tapping the visible Facebook layout goes through facebookAction, which logs out any
        // existing session before it clicks the login button.
        facebookButtonLayout.setOnClickListener(view -> facebookAction());

        GradientDrawable googleButtonLayoutBackgroundDrawable = new GradientDrawable();
        googleButtonLayoutBackgroundDrawable.setColor(Color.WHITE);
        googleButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        googleButtonLayout.setBackground(googleButtonLayoutBackgroundDrawable);
        // Tapping the Google layout starts the Google sign-in intent through googleAction.
        googleButtonLayout.setOnClickListener(view -> googleAction());
    }

    /**
     * The navigation bar and footer are set up on every resume, not just once, because other
     * screens may have changed them in between.
     */
    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showBack(false);
        activity.getNavigationBar().setTitle(getString(R.string.compte));
        activity.showFooter(true, true);

        // Always tracks the password screen on resume, whatever option is currently selected.
        SSTracking.trackScreen(activity, "compte", "connexion", "connexion/mdp");
    }

    /**
     * Decides where a freshly signed-in customer goes. If any profile field is blank, if the
     * birthday is the placeholder 0000-00-00, or if opt-in is false, a mandatory popup is shown;
     * otherwise the account screen opens directly.
     */
    private void checkRgpd() {
        String firstname = SSJSONUtils.getStringValue(customer, "firstname").trim();
        String lastname = SSJSONUtils.getStringValue(customer, "lastname").trim();
        String birthday = SSJSONUtils.getStringValue(customer, "birthday").trim();
        String phone = SSJSONUtils.getStringValue(customer, "phone").trim();
        boolean rgpdValidation = SSJSONUtils.getBooleanValue(customer, "optin");

        // Example: a customer with a name, a phone number and a birthday of 1990-05-12 but optin
        // false still gets the popup, because of the !rgpdValidation term.
        if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty() || !rgpdValidation) {
            SSRgpdView rgpdView = new SSRgpdView(activity, customer);
            RelativeLayout.LayoutParams rgpdViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the popup to the bottom of its RelativeLayout parent, at full width and
            // wrap-content height.
            rgpdViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rgpdView.setLayoutParams(rgpdViewLayoutParams);
            // Marked mandatory because the account screen only opens from its callback.
            rgpdView.setMandatory(true);
            // The lambda parameter shadows the field, so this.customer is needed to store the
            // updated customer. A null result leaves both the field and the screen unchanged.
            rgpdView.setOnRgpdViewListener((view, customer) -> {
                if (customer != null) {
                    this.customer = customer;
                    activity.showCompte();
                }
            });
            activity.showPopupView(rgpdView);
        }
        else {
            activity.showCompte();
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    // Valider
    /*--------------------------------------------------------------------------------------------*/
    private void valider() {
        // An invalid email stops here with an alert. The tracked screen name depends on the
        // current option, for example compte/connexion/inscription when sign-up is selected.
        if (!SSUtils.isValidEmail(emailEditText.getText())) {
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), getString(R.string.ok), null);
            String screen = (selectedOption == SelectedOptions.OUI_MDP) ? "compte/connexion/mdp" : "compte/connexion/inscription";
            SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), screen);
        }
        else {
            // Only a valid email reaches this switch; each case pushes a new fragment onto the
            // back stack, so Back returns to this screen.
            switch (selectedOption) {
                case OUI_MDP: {
                    // The password fragment gets the typed email, and its listener opens the
                    // account screen once it reports back.
                    SSComptePasswordFragment ssComptePasswordFragment = new SSComptePasswordFragment();
                    ssComptePasswordFragment.setEmail(emailEditText.getText().toString());
                    ssComptePasswordFragment.setOnComptePasswordFragmentListener(comptePasswordFragment -> activity.showCompte());
                    activity.addFragmentToBackStack(ssComptePasswordFragment, true);
                    break;
                }
                case NON_INSCRIPTION: {
                    SSCompteFormulaireFragment compteFormulaireFragment = new SSCompteFormulaireFragment();
                    // The registration form is opened outside the cart flow, with an empty numero.
                    compteFormulaireFragment.setFromCart(false);
                    compteFormulaireFragment.setEmail(emailEditText.getText().toString());
                    compteFormulaireFragment.setNumero("");
                    activity.addFragmentToBackStack(compteFormulaireFragment, true);
                    break;
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    // Connexion Facebook
    /*--------------------------------------------------------------------------------------------*/
    public void facebookAction() {
        // Already logged ?
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token counts as an active session only if it exists and has not expired.
        boolean isLoggedIn = (accessToken != null && !accessToken.isExpired());

        // Disconnect facebook
        if (isLoggedIn) {
            // While a session is active the SDK LoginButton works as a logout button. Logging out
            // first makes the click below start a new login.
            LoginManager.getInstance().logOut();
        }

        // Save last exit date
        activity.saveLastExitAppDate();

        // Then connect
        facebookLoginButton.performClick();
    }

    /**
     * Runs after a successful Facebook login. It reads the SDK's current token, runs reCaptcha,
     * then starts FacebookLoginTask. The loader shown here stays on until the task's
     * onPostExecute, except on the failure and notActive paths.
     */
    private void facebookLogin() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            activity.showLoader(true);
            SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.FACEBOOK, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                @Override
                public void success(String reCaptchaToken) {
                    FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.setReCaptchaToken(reCaptchaToken);
                    facebookLoginTask.startTask();
                }

                @Override
                public void failure() {
                    activity.showLoader(false);
                    activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                            getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                            getResources().getString(R.string.ok),
                            null);
                }

                @Override
                public void notActive() {
                    // When reCaptcha is not active, the loader is hidden before the task starts,
                    // and the task's reCaptchaToken stays null.
                    activity.showLoader(false);
                    FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.startTask();
                }
            });

        }
        else {
            // Reached when the SDK reported success but has no current token; the user gets a
            // retry alert and an error event is tracked.
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/connexion");
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    // Connexion google
    /*--------------------------------------------------------------------------------------------*/
    public void googleAction() {
        // Shows the loader, which this method never hides. It is hidden later by the error paths
        // of handleGoogleSignInResult or by GoogleLoginTask.onPostExecute.
        activity.showLoader(true);
        if (activity.getGoogleApiClient() != null) {
            // Signs out any earlier Google session first, so the sign-in intent asks for an
            // account again instead of reusing the previous one.
            Auth.GoogleSignInApi.signOut(activity.getGoogleApiClient());
        }
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result comes back to the activity under request code 99, not to this fragment.
        activity.startActivityForResult(signInIntent, 99);
    }

    /**
     * Takes a completed Google sign-in task, such as the one for the intent googleAction starts.
     * getResult(ApiException.class) throws when sign-in failed, and the catch below turns that, or
     * any other exception, into the retry alert.
     */
    public void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // An ID token is required because it is what GoogleLoginTask sends to the server; a
            // missing or empty token leads to the retry alert.
            if (account != null && account.getIdToken() != null && !account.getIdToken().isEmpty()) {
                activity.showLoader(true);
                SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.GOOGLE, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                    @Override
                    public void success(String reCaptchaToken) {
                        // Mirrors the Facebook path: the Google ID token plus the reCaptcha token
                        // go to the background task.
                        GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                        googleLoginTask.setGoogleIdToken(account.getIdToken());
                        googleLoginTask.setReCaptchaToken(reCaptchaToken);
                        googleLoginTask.startTask();
                    }

                    @Override
                    public void failure() {
                        activity.showLoader(false);
                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                                getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok),
                                null);
                    }

                    @Override
                    public void notActive() {
                        // As with Facebook, when reCaptcha is not active the loader is hidden and
                        // the task is sent without a reCaptcha token.
                        activity.showLoader(false);
                        GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                        googleLoginTask.setGoogleIdToken(account.getIdToken());
                        googleLoginTask.startTask();
                    }
                });
            }
            else {
                // The loader from googleAction must be hidden here, since no task will run to hide
                // it.
                activity.showLoader(false);
                activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/connexion");
            }
        }
        catch (Exception e) {
            // Covers a failed sign-in result and any other exception thrown while reading it or
            // starting reCaptcha.
            activity.showLoader(false);
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/connexion");
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    // Background tasks
    /*--------------------------------------------------------------------------------------------*/
    private class FacebookLoginTask extends SSAsyncTask {

        /**
         * Set through the setters before startTask; reCaptchaToken stays null on the notActive
         * path.
         */
        private String facebookToken;
        private String reCaptchaToken;
        /**
         * Both start empty. An empty errorMessage is what onPostExecute treats as success, and
         * idCustomer is sent with the Login tracking event.
         */
        private String idCustomer = "";
        private String errorMessage = "";

        private void setFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        /**
         * Runs the server sign-in off the main thread. It writes to the fragment's customer field
         * and to this task's errorMessage, which onPostExecute reads.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (getView() == null) {
                return null;
            }

            try {
                // Sends the Facebook token and the optional reCaptcha token; a null response
                // counts as a server failure.
                JSONObject signin = SSWebServices.signinFacebook(activity, facebookToken, reCaptchaToken);
                if (signin != null) {
                    String message = SSJSONUtils.getStringValue(signin, "message");
                    String error = SSJSONUtils.getStringValue(signin, "error");
                    // Only a true connectionStatus goes on to fetch the customer, which replaces
                    // the shared customer field.
                    if (SSJSONUtils.getBooleanValue(signin, "connectionStatus")) {
                        customer = SSWebServices.customer(activity);
                        if (customer != null) {
                            idCustomer = SSJSONUtils.getStringValue(customer,"id_customer");
                            if (!idCustomer.isEmpty()) {
                                // The customer is posted on EventBus as SSBusMessage 3, and only
                                // when it has a non-empty id_customer.
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                        } else {
                            errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                    }
                    else {
                        // A server message is shown as it is. Otherwise a non-empty error code is
                        // mapped to the generic check-your-credentials text, and the error's own
                        // text is never shown.
                        if (!message.isEmpty()) {
                            errorMessage = message;
                        }
                        else if (!error.isEmpty()) {
                            errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                        }
                    }
                }
                else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            }
            catch (Exception exception) {
                // Any exception becomes the retry message. Returning null here skips
                // super.doInBackground.
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                return null;
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getView() == null) {
                activity.showLoader(false);
                return;
            }

            activity.showLoader(false);
            if (!errorMessage.isEmpty()) {
                activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), errorMessage, "compte/connexion");
            }
            else {
                // The Login event is sent with the customer id, which is empty if the customer
                // record had none.
                SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);

                // The Connection event is sent only when NeolaneParams holds a non-empty account
                // value.
                JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                if (neolaneParams != null) {
                    String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                    if (!account.isEmpty()) {
                        Bundle parameters = new Bundle();
                        parameters.putString("user_id_customer_neolane", account);
                        parameters.putString("ev_connexion_method", "connexion");
                        SSTracking.trackAdjust(activity, "Connection", parameters);
                    }
                }

                // Navigation after a successful login always goes through the profile completeness
                // check.
                checkRgpd();
            }
        }
    }

    /**
     * Same flow as FacebookLoginTask but with signinGoogle and an ID token; its onPostExecute
     * hides the loader before the view check, which has the same result.
     */
    private class GoogleLoginTask extends SSAsyncTask {

        /**
         * The Google ID token comes from handleGoogleSignInResult; reCaptchaToken is left null
         * when reCaptcha is not active.
         */
        private String googleIdToken;
        private String reCaptchaToken;
        private String idCustomer = "";
        private String errorMessage = "";

        private void setGoogleIdToken(String googleIdToken) {
            this.googleIdToken = googleIdToken;
        }
        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (getView() == null) {
                return null;
            }

            try {
                // A null response, a false connectionStatus or an exception fills errorMessage,
                // just as in the Facebook task.
                JSONObject signin = SSWebServices.signinGoogle(activity, googleIdToken, reCaptchaToken);
                if (signin != null) {
                    String message = SSJSONUtils.getStringValue(signin, "message");
                    String error = SSJSONUtils.getStringValue(signin, "error");
                    if (SSJSONUtils.getBooleanValue(signin, "connectionStatus")) {
                        customer = SSWebServices.customer(activity);
                        if (customer != null) {
                            idCustomer = SSJSONUtils.getStringValue(customer,"id_customer");
                            if (!idCustomer.isEmpty()) {
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                        } else {
                            errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                    }
                    else {
                        if (!message.isEmpty()) {
                            errorMessage = message;
                        }
                        else if (!error.isEmpty()) {
                            errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                        }
                    }
                }
                else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            }
            catch (Exception exception) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                return null;
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hiding the loader before the view check ensures it is cleared even when the fragment
            // has gone.
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            if (!errorMessage.isEmpty()) {
                activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), errorMessage, "compte/connexion");
            }
            else {
                SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);

                JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                if (neolaneParams != null) {
                    String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                    if (!account.isEmpty()) {
                        Bundle parameters = new Bundle();
                        parameters.putString("user_id_customer_neolane", account);
                        parameters.putString("ev_connexion_method", "connexion");
                        SSTracking.trackAdjust(activity, "Connection", parameters);
                    }
                }
                // On success, control goes to checkRgpd, which uses the customer stored by
                // doInBackground.
                checkRgpd();
            }
        }
    }

}
