/*
 * Lets a user sign in or start creating an account from a cart or account screen, by email,
 * Facebook or Google, then makes sure the profile is complete before handing control back. Email
 * sign-in with a password pushes a password screen, while account creation first checks with the
 * web service that the email is free and then pushes an account form. The Facebook and Google
 * paths get a provider token, request a reCAPTCHA token when that check is active, and exchange
 * both on a background task for a session and the customer record. All successful paths meet in
 * checkRgpd, which reads the shared customer field, may show a mandatory consent popup, then
 * notifies the listener and closes the screen.
 */
package com.ixdavan.common.fragments.carte.connexion;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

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
import com.ixdavan.common.fragments.compte.connexion.SSCompteFormulaireFragment;
import com.ixdavan.common.fragments.compte.connexion.SSComptePasswordFragment;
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

/**
 * Modal child screen whose flags come from setFromCart and setInscription; these must be set
 * before construct and onResume read them, or their false defaults apply.
 */
public class SSPanierConnexionFragment extends SSFragmentParent {

    private EditText panierConnexionEmailEditText;
    private RadioButton panierConnexionMotDePasseRadioButton, panierConnexionPasDeMotDePasseRadioButton;
    private Button panierConnexionConnexionButton;

    /**
     * Customer record shared by every path: the background tasks write it on their worker thread,
     * the account form and consent popup replace it, and checkRgpd reads it on the main thread
     * after the task ends.
     */
    private JSONObject customer;

    /**
     * When true, onResume shows a close button and hides the footer; when false it shows the
     * account title and the footer.
     */
    private boolean fromCart = false;

    /**
     * Chooses the initial mode in reloadDatas: true preselects the no-password option and labels
     * the button for account creation.
     */
    private boolean isInscription = false;

    /**
     * Created in construct, so it is null until the view exists; the Facebook callback registered
     * below only fires when login results are passed to this manager.
     */
    private CallbackManager facebookCallbackManager;
    private LoginButton facebookLoginButton;
    private GoogleSignInClient googleSignInClient;

    /**
     * Optional; every success path checks it for null before calling connected, so a screen
     * without a listener still closes.
     */
    private OnPanierConnexionFragmentListener onPanierConnexionFragmentListener;

    public SSPanierConnexionFragment() {
        super();
    }

    public void setFromCart(boolean fromCart) {
        this.fromCart = fromCart;
    }

    public void setInscription(boolean inscription) {
        isInscription = inscription;
    }

    /**
     * Returns null if called before construct has run.
     */
    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    public void setOnPanierConnexionFragmentListener(OnPanierConnexionFragmentListener onPanierConnexionFragmentListener) { this.onPanierConnexionFragmentListener = onPanierConnexionFragmentListener;     }

    @Override
    protected String getNavigationBarTitle() {
        // Returns an empty title, because onResume sets the navigation bar title itself depending
        // on fromCart.
        return "";
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_panier_connexion;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getViewLayout reports, so the views that construct looks
        // up exist once the view is created.
        return inflater.inflate(R.layout.fragment_panier_connexion, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a view, none of the lookups below can succeed, so setup is skipped entirely and
        // the fields stay null.
        if (getView() == null) {
            return;
        }

        panierConnexionEmailEditText = getView().findViewById(R.id.panierConnexionEmailEditText);
        panierConnexionMotDePasseRadioButton = getView().findViewById(R.id.panierConnexionMotDePasseRadioButton);
        panierConnexionPasDeMotDePasseRadioButton = getView().findViewById(R.id.panierConnexionPasDeMotDePasseRadioButton);
        facebookLoginButton = getView().findViewById(R.id.facebookLoginButton);
        LinearLayout facebookButtonLayout = getView().findViewById(R.id.facebookButtonLayout);
        LinearLayout googleButtonLayout = getView().findViewById(R.id.googleButtonLayout);
        panierConnexionConnexionButton = getView().findViewById(R.id.panierConnexionConnexionButton);

        // Each option only relabels the main button and logs a screen; connexionAction reads the
        // checked state later to choose the flow.
        panierConnexionMotDePasseRadioButton.setOnClickListener(view -> {
            panierConnexionConnexionButton.setText(R.string.me_connecter);
            SSTracking.trackScreen(activity,"compte","connexion","connexion/mdp");
        });
        panierConnexionPasDeMotDePasseRadioButton.setOnClickListener(view -> {
            panierConnexionConnexionButton.setText(R.string.creer_mon_compte);
            SSTracking.trackScreen(activity,"compte","connexion","connexion/inscription");
        });

        // The visible Facebook row never logs in directly; facebookAction clicks this button, so
        // these permissions govern every Facebook login from this screen.
        facebookLoginButton.setReadPermissions("public_profile", "user_birthday", "email");

        facebookCallbackManager = CallbackManager.Factory.create();

        // Only onSuccess does anything: it calls facebookLogin, which reads the current access
        // token rather than the one in loginResult.
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookLogin();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        // Built from the activity's sign-in options; googleAction takes its sign-in intent from
        // this client.
        googleSignInClient = GoogleSignIn.getClient(this.activity, this.activity.getGoogleSignInOptions());

        GradientDrawable facebookButtonLayoutBackgroundDrawable = new GradientDrawable();
        facebookButtonLayoutBackgroundDrawable.setColor(ContextCompat.getColor(activity,R.color.ss_color_blue_facebook));
        // Both rows get a 2 dp corner radius converted to pixels, so their corners match at any
        // screen density.
        facebookButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity,2));
        facebookButtonLayout.setBackground(facebookButtonLayoutBackgroundDrawable);
        facebookButtonLayout.setOnClickListener(view -> facebookAction());

        GradientDrawable googleButtonLayoutBackgroundDrawable = new GradientDrawable();
        googleButtonLayoutBackgroundDrawable.setColor(Color.WHITE);
        googleButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity,2));
        googleButtonLayout.setBackground(googleButtonLayoutBackgroundDrawable);
        googleButtonLayout.setOnClickListener(view -> googleAction());


        panierConnexionConnexionButton.setOnClickListener( view -> connexionAction());

        // Runs last so the button label and option state reflect isInscription once all views and
        // listeners exist.
        reloadDatas();
    }

    private void reloadDatas() {
        // Only the no-password option is set directly; with isInscription false it is unchecked
        // and the label falls back to sign-in.
        panierConnexionPasDeMotDePasseRadioButton.setChecked(isInscription);
        panierConnexionConnexionButton.setText(getString(isInscription ? R.string.creer_mon_compte : R.string.me_connecter));
    }

    private void checkRgpd() {
        // Missing keys are read through SSJSONUtils and trimmed, so a value made only of spaces
        // counts as empty below.
        String firstname = SSJSONUtils.getStringValue(customer,"firstname").trim();
        String lastname = SSJSONUtils.getStringValue(customer,"lastname").trim();
        String birthday = SSJSONUtils.getStringValue(customer,"birthday").trim();
        String phone = SSJSONUtils.getStringValue(customer,"phone").trim();
        boolean rgpdValidation = SSJSONUtils.getBooleanValue(customer,"optin");


        // The profile counts as complete only if first name, last name, birthday and phone are
        // non-empty, the birthday is not the all-zero date, and opt-in is true; one failing test
        // shows the popup. Example: a customer with every field set but optin false still gets the
        // popup.
        if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty() || !rgpdValidation) {
            SSRgpdView rgpdView = new SSRgpdView(activity, customer);
            RelativeLayout.LayoutParams rgpdViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rgpdViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, android.widget.RelativeLayout.TRUE);
            rgpdView.setLayoutParams(rgpdViewLayoutParams);
            rgpdView.setMandatory(true);
            // The popup is mandatory; a null customer from it does nothing, so the screen stays
            // open until a customer comes back.
            rgpdView.setOnRgpdViewListener((connectedRgpdView, customer) -> {
                if (customer != null) {
                    this.customer = customer;
                    if (onPanierConnexionFragmentListener != null) {
                        onPanierConnexionFragmentListener.connected(this);
                    }
                    // The updated customer is stored before connected is called, so the listener
                    // sees the data returned by the popup.
                    activity.back(false);
                }
            });
            activity.showPopupView(rgpdView);

        } else {
            // Complete profile: the listener is told at once and the screen closes without showing
            // the popup.
            if (onPanierConnexionFragmentListener != null) {
                onPanierConnexionFragmentListener.connected(this);
            }
            activity.back(false);
        }
    }

    private void facebookLogin() {
        // Uses the SDK's current token, which the successful login just set; with no token an
        // error dialog is shown and no request is made.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            // The loader stays visible through the reCAPTCHA step and the background task; each
            // outcome below must hide it.
            activity.showLoader(true);

            SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.FACEBOOK, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                @Override
                public void success(String reCaptchaToken) {
                    // With a reCAPTCHA token the task sends both tokens; its onPostExecute hides
                    // the loader.
                    FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.setReCaptchaToken(reCaptchaToken);
                    facebookLoginTask.startTask();
                }

                @Override
                public void failure() {
                    activity.showLoader(false);
                    activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement), getResources().getString(R.string.ok), null);
                }

                @Override
                public void notActive() {
                    activity.showLoader(false);
                    // When reCAPTCHA is not active the task starts without setReCaptchaToken, so
                    // it sends a null token for that field.
                    FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.startTask();
                }
            });
        } else {
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
        }
    }

    /**
     * Accepts the completed Google sign-in task; getResult throws ApiException on failure, which
     * lands in the catch and shows the generic error dialog.
     */
    public void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // An account with no ID token, or an empty one, cannot be sent to the server, so the
            // loader that googleAction showed is hidden and the flow stops.
            if (account == null || account.getIdToken() == null || account.getIdToken().length() <= 0) {
                activity.showLoader(false);

                activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                return;
            } else {
                activity.showLoader(true);
            }

            // Same three outcomes as the Facebook path, with the ID token in place of the access
            // token; the account variable is final so these callbacks can read it.
            SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.GOOGLE, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                @Override
                public void success(String reCaptchaToken) {
                    GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                    googleLoginTask.setGoogleIdToken(account.getIdToken());
                    googleLoginTask.setReCaptchaToken(reCaptchaToken);
                    googleLoginTask.startTask();
                }

                @Override
                public void failure() {
                    activity.showLoader(false);
                    activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement), getResources().getString(R.string.ok), null);
                }

                @Override
                public void notActive() {
                    // As on the Facebook path, the task is started with no reCAPTCHA token, which
                    // leaves it null.
                    activity.showLoader(false);
                    GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                    googleLoginTask.setGoogleIdToken(account.getIdToken());
                    googleLoginTask.startTask();
                }
            });
        } catch (Exception e) {
            // Any failure, including a rejected getResult or an error in starting reCAPTCHA, ends
            // with the loader hidden and a retry message.
            activity.showLoader(false);

            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);

        // Opened from the cart, the screen shows a close button with an empty title and no footer;
        // otherwise it acts as the account tab's sign-in page.
        if (fromCart) {
            activity.getNavigationBar().showClose();
            activity.getNavigationBar().setTitle("");
            activity.showFooter(false);
        }
        else {
            activity.getNavigationBar().hideClose();
            activity.getNavigationBar().setTitle(getString(R.string.compte));
            activity.showFooter(true,true);
        }
        // This screen name is logged on each resume whichever option is checked; the option
        // listeners log their own names when tapped.
        SSTracking.trackScreen(activity,"compte","connexion","connexion/mdp");
    }

    // #ACTION
    public void facebookAction() {
        // A live Facebook session is ended first, so each tap starts a fresh login instead of
        // reusing the current one.
        boolean isLoggedIn = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            isLoggedIn = true;
        }
        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }
        activity.saveLastExitAppDate();
        // The hidden SDK button starts the login; its outcome reaches the callback registered in
        // construct through facebookCallbackManager.
        facebookLoginButton.performClick();
    }

    public void googleAction() {
        // The loader is shown before the intent starts; handleGoogleSignInResult hides it on
        // failure, or the login task does on completion.
        activity.showLoader(true);
        if (activity.getGoogleApiClient() != null) {
            // Signing out of the activity's API client first makes the user pick an account each
            // time instead of reusing the last one.
            Auth.GoogleSignInApi.signOut(activity.getGoogleApiClient());
        }
        final Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result returns to the activity under request code 99; handleGoogleSignInResult is
        // the method here that accepts the completed sign-in task.
        activity.startActivityForResult(signInIntent, 99);
    }

    public void connexionAction() {
        String emailString = panierConnexionEmailEditText.getText().toString().trim();
        // Trimmed input is validated first; an invalid address shows an alert and logs an error
        // event tagged with the path of the checked option.
        if (!SSUtils.isValidEmail(emailString)) {
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), getString(R.string.ok), null);
            SSTracking.trackEvent(activity,"erreur",getString(R.string.connexion_impossible),getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),panierConnexionMotDePasseRadioButton.isChecked() ? "compte/connexion/mdp" : "compte/connexion/inscription");
            return;
        }

        // The password option hands the email to a separate password screen; otherwise the email
        // is checked for availability before the account form is shown.
        if (panierConnexionMotDePasseRadioButton.isChecked()) {
            SSComptePasswordFragment comptePasswordFragment = new SSComptePasswordFragment();
            comptePasswordFragment.setEmail(emailString);
            comptePasswordFragment.setFromCart(fromCart);
            // A password login skips checkRgpd and goes straight to the listener and back
            // navigation.
            comptePasswordFragment.setOnComptePasswordFragmentListener(fragment -> {
                if (onPanierConnexionFragmentListener != null) {
                    onPanierConnexionFragmentListener.connected(this);
                }
                activity.back(false);
            });
            // The password screen is pushed on top of this one; back(false) in its listener
            // returns from there.
            activity.addFragmentToBackStack(comptePasswordFragment, true);
        } else {
            // The loader shown here is hidden in ConnexionTask.onPostExecute, whatever the
            // outcome.
            activity.showLoader(true);
            ConnexionTask connexionTask = new ConnexionTask();
            connexionTask.setEmailString(emailString);
            connexionTask.startTask();
        }
    }

    /**
     * Called once the user is signed in and, where needed, the profile is complete, just before
     * this screen pops itself.
     */
    public interface OnPanierConnexionFragmentListener {
        void connected(SSPanierConnexionFragment fragment);
    }

    // ASYNCTASK
    private class GoogleLoginTask extends SSAsyncTask {

        /**
         * Set by the caller before startTask; doInBackground reads both tokens on the worker
         * thread.
         */
        private String googleIdToken;
        private String reCaptchaToken;
        /**
         * Empty means success: onPostExecute tests this alone to choose between an error dialog
         * and checkRgpd.
         */
        private String errorMessage = "";

        private GoogleLoginTask() {
        }

        private void setGoogleIdToken(String googleIdToken) {
            this.googleIdToken = googleIdToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A null reply counts as a failure; a non-null reply is sorted by
                // connectionStatus, then message, then error.
                final JSONObject signin = SSWebServices.signinGoogle(SSPanierConnexionFragment.this.activity, googleIdToken, reCaptchaToken);
                if (signin != null) {
                    final String message = SSJSONUtils.getStringValue(signin, "message");
                    final String error = SSJSONUtils.getStringValue(signin, "error");
                    final boolean connectionStatus = SSJSONUtils.getBooleanValue(signin, "connectionStatus");
                    if (connectionStatus) {
                        // On success the customer record is fetched in a second call and stored in
                        // the shared field that checkRgpd reads later.
                        customer = SSWebServices.customer(SSPanierConnexionFragment.this.activity);
                        if (customer != null) {
                            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                            if (idCustomer.length() > 0) {
                                // The customer is broadcast on the event bus only when it carries
                                // a non-empty id_customer; the early return leaves errorMessage
                                // empty either way.
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                            return super.doInBackground(params);
                        }
                    } else if (message.length() > 0) {
                        // A server message is shown to the user as it is.
                        errorMessage = message;
                        return super.doInBackground(params);
                    } else if (error.length() > 0) {
                        // An error field with no message is replaced by a generic ask to check the
                        // credentials, not shown as sent.
                        errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                        return super.doInBackground(params);
                    }
                } else {
                    // Every path that reaches the end without returning early must leave an error.
                    // Example: connectionStatus true but the customer fetch returns null falls
                    // through with an empty message, which the check below turns into a retry
                    // message.
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            // Covers replies with connectionStatus false and neither message nor error, and a
            // successful sign-in whose customer fetch returns null.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // If the view is gone, only the loader is hidden, as in the Facebook task.
            if (getView() == null) {
                activity.showLoader(false);
                return;
            }

            // Hidden before the dialog or popup so it never covers them.
            SSPanierConnexionFragment.this.activity.showLoader(false);

            // Errors are logged under the account-creation path tag whether the user signed in or
            // signed up.
            if (errorMessage.length() > 0) {
                SSPanierConnexionFragment.this.activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible),errorMessage, "compte/connexion/inscription");
            } else {
                checkRgpd();
            }
        }
    }

    /**
     * Mirrors GoogleLoginTask step for step, with the Facebook access token sent to the Facebook
     * sign-in service.
     */
    private class FacebookLoginTask extends SSAsyncTask {

        private String facebookToken;
        private String reCaptchaToken;
        private String errorMessage = "";

        private FacebookLoginTask() {
        }

        private void setFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Same order of checks as the Google task: connectionStatus, then message, then
                // error, with a retry message as the fallback.
                final JSONObject signin = SSWebServices.signinFacebook(SSPanierConnexionFragment.this.activity, facebookToken, reCaptchaToken);
                if (signin != null) {
                    final String message = SSJSONUtils.getStringValue(signin, "message");
                    final String error = SSJSONUtils.getStringValue(signin, "error");
                    final boolean connectionStatus = SSJSONUtils.getBooleanValue(signin, "connectionStatus");
                    if (connectionStatus) {
                        customer = SSWebServices.customer(SSPanierConnexionFragment.this.activity);
                        if (customer != null) {
                            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                            if (idCustomer.length() > 0) {
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                            return super.doInBackground(params);
                        }
                    } else if (message.length() > 0) {
                        errorMessage = message;
                        return super.doInBackground(params);
                    } else if (error.length() > 0) {
                        errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                        return super.doInBackground(params);
                    }
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            // Reaching here always leaves a non-empty errorMessage, so onPostExecute shows a
            // dialog instead of continuing.
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // If the view is gone only the loader is hidden; no dialog and no checkRgpd follow.
            if (getView() == null) {
                activity.showLoader(false);
                return;
            }


            SSPanierConnexionFragment.this.activity.showLoader(false);

            // Success continues to checkRgpd, which needs the customer field that doInBackground
            // filled.
            if (!errorMessage.isEmpty()) {
                SSPanierConnexionFragment.this.activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),errorMessage,"compte/connexion/inscription");
            } else {
                checkRgpd();
            }
        }
    }
    /**
     * Checks whether an email is free before account creation; unlike the login tasks it ends
     * doInBackground with a plain null return.
     */
    private class ConnexionTask extends SSAsyncTask {

        private String emailString = "";
        private String errorMessage = "";

        private ConnexionTask() {
        }

        private void setEmailString(String emailString) {
            this.emailString = emailString;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only an explicit true for "exist" blocks the email; a reply without that key
                // leaves errorMessage empty and lets account creation go on.
                final JSONObject email = SSWebServices.emailValidation(SSPanierConnexionFragment.this.activity, emailString);
                if (email != null) {
                    boolean exist = SSJSONUtils.getBooleanValue(email, "exist");
                    // An email already in use stops here with a message; the user has to switch to
                    // the password option to sign in.
                    if (exist) {
                        errorMessage = getString(R.string.l_adresse_email_saisie_est_deja_utilisee_par_un_autre_utilisateur);
                    }
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }


            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SSPanierConnexionFragment.this.activity.showLoader(false);
            // This task does not check getView before showing a dialog or pushing the form.
            if (!errorMessage.isEmpty()) {
                SSPanierConnexionFragment.this.activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),errorMessage,"compte/connexion/inscription");
            } else {
                final SSCompteFormulaireFragment compteFormulaireFragment = new SSCompteFormulaireFragment();
                // The account form is always opened in cart mode, whatever this screen's own
                // fromCart value is.
                compteFormulaireFragment.setFromCart(true);
                compteFormulaireFragment.setEmail(emailString);
                compteFormulaireFragment.setNumero("");
                // The customer returned by the form replaces the shared field before checkRgpd, so
                // the consent check runs on the newly created account.
                compteFormulaireFragment.setOnCompteFormulaireFragmentListener((fragment, customer) -> {
                    SSPanierConnexionFragment.this.customer = customer;
                    checkRgpd();
                });
                // The form is pushed on top of this screen, which stays in the back stack until
                // checkRgpd closes it.
                SSPanierConnexionFragment.this.activity.addFragmentToBackStack(compteFormulaireFragment, true);
            }
        }
    }
}
