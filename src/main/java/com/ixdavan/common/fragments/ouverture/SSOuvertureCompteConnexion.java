/*
 * Runs the sign-in screen of a modal fragment, where the customer logs in by email and password,
 * by Facebook or by Google, or skips sign-in. Each sign-in path first asks SSRecaptchaHelper for a
 * token, or goes on without one when it reports notActive. It then calls a web service on a
 * background task, loads the customer record into the shared customer field and posts it on the
 * EventBus. After a successful sign-in, checkRgpd asks for missing profile data or consent before
 * CartTask prepares the cart and picks the next screen: a tutorial, a splash screen, or the menu
 * map followed by any pending deep link. Each onResume also compares the installed app version
 * with a required one and shows a blocking update dialog when the installed one is older.
 */
package com.ixdavan.common.fragments.ouverture;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.batch.android.Batch;
import com.batch.android.BatchMessage;
import com.batch.android.BatchUserDataEditor;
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
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.recaptcha.SSRecaptchaHelper;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSRgpdView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The fields below are written by the background tasks and read again on the main thread in their
 * onPostExecute steps and in checkRgpd, so the order of these tasks matters.
 */
public class SSOuvertureCompteConnexion extends SSFragmentModaleFragment {

    /**
     * Image view that carries the sprite animation built in loadDatas.
     */
    private ImageView connexionSpinnerImageView;
    /**
     * Kept so CustomerTask can stop the animation once an email sign-in succeeds; it may be null
     * when no animation could be built.
     */
    private AnimationDrawable connexionAnimationDrawable;
    private SSEditText emailEditText;
    private SSEditText mdpEditText;
    /**
     * Hidden Facebook SDK button; facebookAction clicks it from code so the custom styled layout
     * can start the SDK login.
     */
    private LoginButton facebookLoginButton;
    /**
     * Receives the Facebook login result; it must exist before registerCallback in construct.
     */
    private CallbackManager facebookCallbackManager;
    private GoogleSignInClient googleSignInClient;
    /**
     * Last email sign-in response, written by SignInTask.doInBackground and read in its
     * onPostExecute for the message and error keys.
     */
    private JSONObject signin;
    /**
     * Current customer record. FacebookLoginTask, GoogleLoginTask and CustomerTask set it on a
     * background thread, the RGPD view's listener replaces it, and checkRgpd and CartTask read it;
     * it stays null when the user skips sign-in.
     */
    private JSONObject customer;

    /**
     * Exposes the callback manager so that activity results from the Facebook login can be handed
     * to it; the SDK reaches the callback registered in construct only through that manager.
     */
    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_ouverture_compte_connexion;
    }

    @Override
    protected String getModaleTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getModaleViewLayout returns, without attaching it to the
        // container.
        return inflater.inflate(R.layout.fragment_ouverture_compte_connexion, container, false);
    }

    //Method
    @Override
    public void construct(Bundle bundle) {

        // The base class is set up first, then the view is checked; with no view, no listener is
        // wired and the view fields stay null.
        super.construct(bundle);

        if (getView() == null) {
            return;
        }

        Button ignorerButton = getView().findViewById(R.id.ignorerButton);
        Button mdpOublieButton = getView().findViewById(R.id.mdpOublieButton);
        Button connexionButton = getView().findViewById(R.id.connexionButton);
        Button passerCommandeButton = getView().findViewById(R.id.passerCommandeButton);
        connexionSpinnerImageView = getView().findViewById(R.id.connexionSpinnerImageView);
        emailEditText = getView().findViewById(R.id.emailEditText);
        mdpEditText = getView().findViewById(R.id.mdpEditText);
        facebookLoginButton = getView().findViewById(R.id.facebookLoginButton);
        LinearLayout facebookButtonLayout = getView().findViewById(R.id.facebookButtonLayout);
        LinearLayout googleButtonLayout = getView().findViewById(R.id.googleButtonLayout);

        // Each button delegates to a public action method, so the same flows can also be started
        // from outside the click listeners.
        ignorerButton.setOnClickListener(v -> ignorerAction());

        mdpOublieButton.setOnClickListener(v -> mdpOublieAction());

        connexionButton.setOnClickListener(v -> connexionAction());

        passerCommandeButton.setOnClickListener(v -> passerCommandeAction());

        //Facebook
        facebookLoginButton.setReadPermissions("public_profile", "user_birthday", "email");
        // The manager is created before the callback is registered on it. onSuccess ignores the
        // LoginResult and lets facebookLogin read the current access token instead. Cancel and
        // error leave the screen unchanged and show no alert.
        facebookCallbackManager = CallbackManager.Factory.create();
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

        //Google
        googleSignInClient = GoogleSignIn.getClient(activity,
                activity.getGoogleSignInOptions());

        // The Facebook and Google entries are plain layouts with drawn backgrounds of 2 dp corner
        // radius. Their clicks go to facebookAction and googleAction, not to the SDK buttons
        // directly.
        GradientDrawable facebookButtonLayoutBackgroundDrawable = new GradientDrawable();
        facebookButtonLayoutBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_blue_facebook));
        facebookButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        facebookButtonLayout.setBackground(facebookButtonLayoutBackgroundDrawable);
        facebookButtonLayout.setOnClickListener(v -> facebookAction());

        GradientDrawable googleButtonLayoutBackgroundDrawable = new GradientDrawable();
        googleButtonLayoutBackgroundDrawable.setColor(Color.WHITE);
        googleButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        googleButtonLayout.setBackground(googleButtonLayoutBackgroundDrawable);
        googleButtonLayout.setOnClickListener(v -> googleAction());

        // Starts the spinner animation once the views are bound.
        loadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Navigation bar and footer are hidden on every resume, because other screens may have
        // shown them again.
        activity.showNavigationBar(false);
        activity.showFooter(false);

        // The required-version check runs on every resume, not only the first time.
        new ConfigurationTask().execute();

        //Track
        SSTracking.trackScreen(activity, "connexion", "identification");
    }

    //Method
    private void loadDatas() {

        // getAnimationDrawable can return null, so the animation only starts when a drawable was
        // built.
        connexionAnimationDrawable = SSUtils.getAnimationDrawable(activity, connexionSpinnerImageView, "ss_sprite_logo.png", 70, 80, 80, 28);
        if (connexionAnimationDrawable != null) {
            connexionAnimationDrawable.start();
        }
    }

    /**
     * Reads the required app version from the local setup configuration in the background, then
     * compares it with the installed version on the main thread.
     */
    private class ConfigurationTask extends SSAsyncTask {

        /**
         * Stays null when the configuration lookup throws, since the exception is only logged.
         */
        String version;

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                version = SSSetupDAO.configuration(activity, "_APP_ANDROID_REQUIRED_VERSION_");
            } catch (Exception e) {
                SSUtils.log("SSOuvertureCompteConnexion", "Error ConfigurationTask : " + e.getMessage());
            }

            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The local version joins versionName and versionCode with a dot. For example,
                // name 3.1 and code 45 give 3.1.45. That string is compared with the configured
                // one, and a negative result counts as the installed app being older.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String versionLocale = pInfo.versionName + "." + pInfo.versionCode;
                int compare = SSUtils.versionCompare(versionLocale, version);
                if (compare < 0) {
                    // The dialog cannot be cancelled and has only one button, which opens the
                    // store page for this package and finishes the activity. The user cannot go on
                    // with an older version.
                    new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.version_obsolete))
                            .setCancelable(false)
                            .setMessage(getString(R.string.pour_continuer_d_utiliser_correctement_sushi_shop_android_mandatory))
                            .setPositiveButton(R.string.telecharger_la_mise_a_jour, (dialog, which) -> {

                                // Start the Google Play Store
                                final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                                activity.finish();
                            })
                            .show();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether the customer must complete their profile before going further, then always
     * ends by starting CartTask, either at once or after the RGPD view returns a customer.
     */
    private void checkRgpd() {

        //Check info or check optin
        String firstname = SSJSONUtils.getStringValue(customer, "firstname").trim();
        String lastname = SSJSONUtils.getStringValue(customer, "lastname").trim();
        String birthday = SSJSONUtils.getStringValue(customer, "birthday").trim();
        String phone = SSJSONUtils.getStringValue(customer, "phone").trim();
        boolean rgpdValidation = SSJSONUtils.getBooleanValue(customer, "optin");

        // Any empty first name, last name, birthday or phone, a birthday of 0000-00-00, or a
        // missing optin opens the view. For example, a customer with every field set but optin
        // false still gets it.
        if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty() || !rgpdValidation) {

            SSRgpdView rgpdView = new SSRgpdView(activity, customer);
            RelativeLayout.LayoutParams rgpdViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rgpdViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rgpdView.setLayoutParams(rgpdViewLayoutParams);
            rgpdView.setMandatory(true);
            // The lambda parameter shadows the field, hence this.customer. When the view returns
            // null, CartTask never starts and the flow stops here.
            rgpdView.setOnRgpdViewListener((view, customer) -> {

                if (customer != null) {
                    this.customer = customer;
                    new CartTask().startTask();
                }
            });

            activity.showPopupView(rgpdView);
        } else {

            // Profile complete and consent given: go straight to cart preparation.
            new CartTask().startTask();
        }
    }

    /**
     * Prepares the cart for the current customer, then picks the single next screen: the tutorial
     * once, else one due splash screen, else the map.
     */
    private class CartTask extends SSAsyncTask {

        private Integer resultInt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // resultInt stays null when prepareCart throws or returns null. A null result
                // later makes the deep link token point to the delivery link.
                resultInt = SSGeolocation.shared().prepareCart(activity, customer);
            } catch (Exception e) {
                return super.doInBackground(voids);
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Hides the loader shown by the caller before any navigation, whichever branch
            // follows.
            activity.showLoader(false);

            if (resultInt == null) {
                // Set before the branches below, so the link only opens on the map path at the
                // end. If a tutorial or splash screen is shown instead, the token is left on the
                // activity.
                activity.setDeeplinkToken("ixdavan://livraison");
            }

            // The tutorial is shown at most once per install, through the tutoriel preference
            // flag.
            if (!SSUtils.getSharedPreferenceBooleanValue(activity, "tutoriel")) {
                List<SSTutoriel> tutoriels = SSCmsDAO.tutoriels(activity);
                if (tutoriels.size() > 0) {

                    SSTutorielsFragment tutorielsFragment = new SSTutorielsFragment();
                    tutorielsFragment.setTutoriels(SSCmsDAO.tutoriels(activity));
                    // The flag is saved before the fragment is pushed, so leaving the tutorial
                    // early still counts as seen.
                    SSUtils.setSharedPreferenceValue(activity, "tutoriel", true);
                    activity.addFragmentToBackStack(tutorielsFragment, true);
                    // Returning here skips both the splash screens and the map.
                    return;
                }
            }

            // Splash screens are checked in the order the DAO returns them, and only the first due
            // one is shown.
            List<SSSplashscreen> splashscreens = SSCmsDAO.splashscreens(activity);

            long now = System.currentTimeMillis();

            for (SSSplashscreen splashscreen : splashscreens) {

                // The last display time is stored per banner id in milliseconds; 0 means never
                // shown.
                double lastShow = SSUtils.getSharedPreferenceLongValue(activity, "splascreen_" + splashscreen.getIdBanniere());
                // Due when never shown or when its number of days has passed. For example, with 2
                // days and lastShow 1,000,000, it is due once now exceeds 1,000,000 + 2 ×
                // 86,400,000 = 173,800,000.
                if (lastShow == 0 || (splashscreen.getNbrVisibilityDay() * 86400000.0 + lastShow < now)) {

                    SSSplashscreensFragment splashscreensFragment = new SSSplashscreensFragment();
                    splashscreensFragment.setSplashscreen(splashscreen);
                    // Stores the current time so this banner waits its full period before showing
                    // again.
                    SSUtils.setSharedPreferenceValue(activity, "splascreen_" + splashscreen.getIdBanniere(), now);
                    activity.addFragmentToBackStack(splashscreensFragment, true);
                    return;
                }
            }

            // Selects the map tab in the footer before replacing the fragment, so the footer state
            // matches the screen.
            activity.getNavigationFooterView().selectCarte();

            SSCarteFragment carteFragment = new SSCarteFragment();
            // Only a positive cart result is handed to the map as the info bubble index; 0 and
            // null show the map without it.
            if (resultInt != null && resultInt > 0) {
                carteFragment.setForceInfobulleIndex(resultInt);
            }

            activity.setFragment(carteFragment, true);

            //Deeplink
            if (activity.getDeeplinkToken().length() > 0) {
                // The deep link opens after the map is set, so going back from the linked screen
                // returns to the map.
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
                deepLinkIntent.setData(Uri.parse(activity.getDeeplinkToken()));
                startActivity(deepLinkIntent);

                // Any pending Batch in-app message is shown only on this deep-link path.
                BatchMessage msg = Batch.Messaging.popPendingMessage();
                if (msg != null) {
                    Batch.Messaging.show(activity, msg);
                }
            }
        }
    }

    /**
     * Called after a Facebook SDK login succeeds; it uses the SDK's current access token and shows
     * an alert when there is none.
     */
    private void facebookLogin() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {

            activity.showLoader(true);

            // The helper has three outcomes: success passes a token to the task, failure aborts
            // with an alert, and notActive signs in without a token.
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

                    activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                            getResources().getString(R.string.ok), null);
                }

                @Override
                public void notActive() {
                    activity.showLoader(false);
                    // Runs the task without a reCAPTCHA token, so its reCaptchaToken field keeps
                    // its empty default.
                    FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.startTask();
                }
            });
        } else {
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement),
                    getString(R.string.ok), null);
        }
    }

    /**
     * Exchanges a Facebook access token for a session, loads the customer and reports the result.
     * An empty errorMessage after doInBackground means success.
     */
    private class FacebookLoginTask extends SSAsyncTask {

        private String facebookToken;
        private String idCustomer = "";
        private String errorMessage = "";
        /**
         * Defaults to an empty string, so the web service gets an empty token when reCAPTCHA is
         * not active.
         */
        private String reCaptchaToken = "";

        //Setter
        private void setFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // A null response means the call gave nothing usable; every exception also ends in
                // the generic retry message.
                JSONObject signin = SSWebServices.signinFacebook(activity, this.facebookToken, reCaptchaToken);
                if (signin != null) {
                    String message = SSJSONUtils.getStringValue(signin, "message");
                    String error = SSJSONUtils.getStringValue(signin, "error");

                    // connectionStatus decides first. Without it, a server message is shown as it
                    // is, and a bare error becomes the credentials message.
                    if (SSJSONUtils.getBooleanValue(signin, "connectionStatus")) {

                        // Writes the outer customer field from the background thread; checkRgpd
                        // reads it later on the main thread.
                        customer = SSWebServices.customer(activity);

                        if (customer != null) {
                            idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                            // Only a customer with a non-empty id is posted on the bus.
                            if (idCustomer.length() > 0) {

                                //EVENTBUS
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                        } else {
                            errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                    } else if (message.length() > 0) {

                        errorMessage = message;
                    } else if (error.length() > 0) {

                        errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                    }
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // When the fragment has no view any more, only the loader is hidden: no alert,
            // tracking or checkRgpd.
            if (SSOuvertureCompteConnexion.this.getView() == null) {
                activity.showLoader(false);
                return;
            }
            activity.showLoader(false);
            // The error alert and the error tracking event both use the same message text.
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage
                        , getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), errorMessage, "connexion/identification");
            } else {
                //Track
                if (idCustomer != null && idCustomer.length() > 0) {
                    SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);
                    // The extra Connection event is sent only when NeolaneParams holds a non-empty
                    // account.
                    JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (account.length() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("user_id_customer_neolane", account);
                            bundle.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(activity, "Connection", bundle, idCustomer);
                        }
                    }
                }
                // Success goes on to the profile and consent check, then the cart.
                checkRgpd();
            }
        }
    }

    /**
     * Takes the finished Google sign-in task. getResult with ApiException.class throws when
     * sign-in failed, and that falls into the catch below, which hides the loader shown by
     * googleAction.
     */
    public void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // A missing or empty ID token is treated as a failed sign-in.
            if (account != null && account.getIdToken() != null && account.getIdToken().length() > 0) {

                activity.showLoader(true);

                // Same three reCAPTCHA outcomes as the Facebook path, with the Google reCAPTCHA
                // type.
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

                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);
                    }

                    @Override
                    public void notActive() {
                        activity.showLoader(false);
                        GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                        // Starts without a token, so reCaptchaToken stays null in this task; the
                        // Facebook task sends an empty string instead.
                        googleLoginTask.setGoogleIdToken(account.getIdToken());
                        googleLoginTask.startTask();
                    }
                });

            } else {

                activity.showLoader(false);
                activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
            }
        } catch (Exception e) {

            activity.showLoader(false);
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement),
                    getString(R.string.ok), null);
        }
    }

    /**
     * Does the same steps as FacebookLoginTask with a Google ID token and the Google sign-in
     * service.
     */
    private class GoogleLoginTask extends SSAsyncTask {

        private String googleIdToken;
        private String reCaptchaToken;
        private String idCustomer = "";
        private String errorMessage = "";

        //Setter
        private void setGoogleIdToken(String googleIdToken) {
            this.googleIdToken = googleIdToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                JSONObject signin = SSWebServices.signinGoogle(activity, this.googleIdToken, reCaptchaToken);
                if (signin != null) {
                    String message = SSJSONUtils.getStringValue(signin, "message");
                    String error = SSJSONUtils.getStringValue(signin, "error");

                    if (SSJSONUtils.getBooleanValue(signin, "connectionStatus")) {

                        customer = SSWebServices.customer(activity);

                        if (customer != null) {
                            idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                            if (idCustomer.length() > 0) {

                                //EVENTBUS
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                        } else {
                            errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                    } else if (message.length() > 0) {

                        errorMessage = message;
                    } else if (error.length() > 0) {

                        errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                    }
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Unlike FacebookLoginTask, it does not check for a detached view before showing
            // alerts or going on.
            activity.showLoader(false);
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage
                        , getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), errorMessage, "connexion/identification");
            } else {
                //Track
                if (idCustomer != null && idCustomer.length() > 0) {
                    SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);
                    JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (account.length() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("user_id_customer_neolane", account);
                            bundle.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(activity, "Connection", bundle, idCustomer);
                        }
                    }
                }
                // Success goes on to the profile and consent check, then the cart.
                checkRgpd();
            }
        }
    }

    //Action
    public void ignorerAction() {

        // Skipping sign-in goes straight to cart preparation with whatever customer is currently
        // held, which may be null.
        SSUtils.hideKeyboard(activity);
        activity.showLoader(true);
        new CartTask().startTask();
    }

    public void mdpOublieAction() {

        String email = "";
        if (emailEditText.getText() != null) {
            email = emailEditText.getText().toString().trim();
        }

        // The email is trimmed before validation. An invalid or empty address gets an alert and a
        // tracked error, and no request is sent.
        if (SSUtils.isValidEmail(email)) {

            new OubliePasswordTask().execute(email);
        } else {

            activity.showAlertDialog(getResources().getString(R.string.action_impossible), getResources().getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    getResources().getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), "connexion/identification");
        }
    }

    /**
     * Asks the server to send a password reset for one email and shows the server's answer. It is
     * also started from the need_reset_password dialog in SignInTask.
     */
    private class OubliePasswordTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showLoader(true);
        }

        @Override
        protected JSONObject doInBackground(String... account) {
            // Exactly one argument is expected; any other count returns null, which onPostExecute
            // shows as the retry alert.
            if (account != null && account.length == 1) {
                return SSWebServices.resetPassword(activity, account[0]);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            activity.showLoader(false);
            if (jsonObject != null) {
                // A present message takes precedence over error, and an empty string of either
                // shows nothing. A response with neither key hides the loader silently.
                if (SSJSONUtils.getNullableStringValue(jsonObject, "message") != null) {
                    String message = SSJSONUtils.getStringValue(jsonObject, "message");
                    if (message.length() > 0) {

                        activity.showAlertDialog(getResources().getString(R.string.mot_de_passe_oublie), message, getResources().getString(R.string.ok), null);
                    }
                } else if (SSJSONUtils.getNullableStringValue(jsonObject, "error") != null) {
                    String error = SSJSONUtils.getStringValue(jsonObject, "error");
                    if (error.length() > 0) {

                        activity.showAlertDialog(getResources().getString(R.string.mot_de_passe_oublie), error,
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), error, "connexion/identification");
                    }
                }
            } else {
                activity.showAlertDialog(getResources().getString(R.string.action_impossible),
                        getResources().getString(R.string.veuillez_reessayer_ulterieurement), getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
            }
        }
    }

    /**
     * The email sign-in attempt is tracked before validation, so invalid inputs are counted too.
     */
    public void connexionAction() {

        SSUtils.hideKeyboard(activity);

        SSTracking.trackEvent(activity, "compte", "connexion", "Mail", "connexion/identification");

        String email = "";
        if (emailEditText.getText() != null) {
            email = emailEditText.getText().toString().trim();
        }

        if (SSUtils.isValidEmail(email)) {

            String password = "";
            if (mdpEditText.getText() != null) {
                // The password is trimmed like the email, so surrounding spaces are never sent.
                password = mdpEditText.getText().toString().trim();
            }

            if (!password.isEmpty()) {

                activity.showLoader(true);

                // Effectively final copies for use inside the anonymous listener.
                String finalEmail = email;
                String finalPassword = password;

                SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.LOGIN, new SSRecaptchaHelper.OnRecaptchaHelperListener() {

                    @Override
                    public void success(String recaptchaToken) {
                        // The loader is hidden here and shown again at once by the overload, which
                        // shows it before starting SignInTask.
                        activity.showLoader(false);
                        connexionAction(finalEmail, finalPassword, recaptchaToken);
                    }

                    @Override
                    public void failure() {
                        activity.showLoader(false);

                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
                    }

                    @Override
                    public void notActive() {
                        activity.showLoader(false);
                        // With reCAPTCHA not active, the sign-in goes on with a null token.
                        connexionAction(finalEmail, finalPassword, null);
                    }
                });
            } else {
                activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                        getResources().getString(R.string.tous_les_champs_doivent_etre_renseignes), getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), "connexion/identification");
            }
        } else {
            activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                    getResources().getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    getResources().getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), "connexion/identification");
        }
    }

    /**
     * Shows the loader and runs the sign-in on a background task. SignInTask.onPreExecute shows it
     * again, which does no harm.
     */
    private void connexionAction(String email, String password, String reCaptchaToken) {

        activity.showLoader(true);
        new SignInTask().execute(email, password, reCaptchaToken);
    }

    /**
     * Signs in by email and password. It keeps the email so the reset-password dialog can send a
     * reset to the same address.
     */
    private class SignInTask extends AsyncTask<String, Void, JSONObject> {

        String email;
        String password;
        String reCaptchaToken;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showLoader(true);
        }

        @Override
        protected JSONObject doInBackground(String... account) {

            // Arguments are read in the order email, password, reCAPTCHA token. The response is
            // also stored in the outer signin field, which onPostExecute reads for message and
            // error.
            if (account.length >= 2) {
                email = account[0];
                password = account[1];
                reCaptchaToken = account[2];
                signin = SSWebServices.signin(activity, email, password, reCaptchaToken);
                return signin;
            } else {
                try {
                    // The exception is thrown and caught at once, only to print a stack trace; the
                    // null return leads to the retry alert.
                    throw new Exception("Two parameters expected, " + account.length + " found.");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            if (jsonObject != null) {

                // connectionStatus true means the session is open, and the customer record is
                // fetched next.
                boolean connectionStatus = SSJSONUtils.getBooleanValue(jsonObject, "connectionStatus");

                if (connectionStatus) {

                    try {
                        // The Batch attribute is saved before CustomerTask starts, and the loader
                        // stays up until CustomerTask finishes. If the Batch call throws,
                        // CustomerTask never starts and the retry alert shows instead.
                        BatchUserDataEditor userDataEditor = Batch.User.editor();
                        userDataEditor.setAttribute("first_connexion", 1L);
                        userDataEditor.save();
                        new CustomerTask().execute();
                    } catch (Exception e) {
                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);

                        SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
                        activity.showLoader(false);
                    }

                } else if (SSJSONUtils.getNullableStringValue(signin, "message") != null) {

                    // The need_reset_password error offers a second button that sends a reset
                    // email for the same address; any other error with a message shows it with OK
                    // only.
                    if (SSJSONUtils.getStringValue(signin, "error").contentEquals("need_reset_password")) {

                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), SSJSONUtils.getNullableStringValue(signin, "message"),
                                getString(R.string.annuler), null, getString(R.string.ok), (dialog, which) -> {

                                    // The loader comes back while the reset request runs;
                                    // OubliePasswordTask hides it when done.
                                    activity.showLoader(true);
                                    new OubliePasswordTask().execute(email);
                                });
                    } else {
                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), SSJSONUtils.getNullableStringValue(signin, "message"),
                                getResources().getString(R.string.ok), null);
                    }
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), SSJSONUtils.getNullableStringValue(signin, "message"), "connexion/identification");
                    activity.showLoader(false);
                } else {
                    // No status and no message: the sign-in is treated as wrong credentials.
                    activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_verifier_vos_identifiants),
                            getResources().getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.veuillez_verifier_vos_identifiants), "connexion/identification");
                    activity.showLoader(false);
                }
            } else {
                activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                        getResources().getString(R.string.ok), null);

                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
                activity.showLoader(false);
            }
        }
    }

    /**
     * Loads the signed-in customer after an email sign-in, then tracks the login, posts it on the
     * bus and runs checkRgpd.
     */
    private class CustomerTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            // Writes the shared customer field; onPostExecute reads the field rather than its own
            // argument, which holds the same object.
            customer = SSWebServices.customer(activity);
            if (customer != null) {
                return customer;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            if (customer != null) {

                String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");

                // Only an id that is non-empty and parses to a positive number counts as signed
                // in. For example, "0" falls through to the credentials alert.
                if (idCustomer.length() > 0 && Integer.parseInt(idCustomer) > 0) {

                    //Track
                    SSTracking.trackAdjust(activity,"Login", new Bundle(), idCustomer);
                    JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (account.length() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("user_id_customer_neolane", account);
                            bundle.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(activity,"Connection", bundle, idCustomer);
                        }
                    }

                    //EVENTBUS
                    EventBus.getDefault().post(new SSBusMessage(3, customer));

                    // checkRgpd may open the RGPD view or start CartTask, and the spinner
                    // animation is stopped just after that.
                    checkRgpd();

                    if (connexionAnimationDrawable != null) {
                        connexionAnimationDrawable.stop();
                    }
                } else {

                    activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                            getResources().getString(R.string.veuillez_verifier_vos_identifiants), getResources().getString(R.string.ok),
                            null);
                }
            } else {

                activity.showAlertDialog(activity.getResources().getString(R.string.recuperation_des_donnees_impossible), activity.getResources().getString(R.string.veuillez_reessayer_ulterieurement), activity.getResources().getString(R.string.ok), null);
            }

            // Hides the loader on every path, ending the loader state that SignInTask left shown.
            activity.showLoader(false);
        }
    }

    /**
     * Goes to the map without signing in and without CartTask, so no cart is prepared and no
     * tutorial or splash screen is checked.
     */
    public void passerCommandeAction() {
        activity.getNavigationFooterView().selectCarte();
        activity.setFragment(new SSCarteFragment(), true);
    }

    public void facebookAction() {

        SSTracking.trackEvent(activity, "compte", "connexion", "Facebook", "connexion/identification");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A still-valid token is logged out first, so clicking the SDK button always starts a new
        // Facebook login and not a reuse of the old session.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }
        activity.saveLastExitAppDate();
        // Clicks the hidden SDK button, whose result comes back through facebookCallbackManager.
        facebookLoginButton.performClick();
    }

    public void googleAction() {

        //Track
        SSTracking.trackEvent(activity, "compte", "connexion", "Google", "connexion/identification");

        // The loader stays shown until handleGoogleSignInResult hides it on failure or a login
        // task finishes.
        activity.showLoader(true);

        if (activity.getGoogleApiClient() != null) {
            // Signing out of the activity's Google API client first clears the previously chosen
            // account before the new sign-in.
            Auth.GoogleSignInApi.signOut(activity.getGoogleApiClient());
        }

        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The intent is started from the activity, so the result is delivered to the activity
        // under request code 99 and not to this fragment.
        activity.startActivityForResult(signInIntent, 99);
    }

}
