/*
 * Runs the sign-in screen of the orders section, offering email and password, Facebook and Google
 * sign-in, each gated by SSRecaptchaHelper before a background web service call. A successful
 * sign-in fetches the customer into the shared customer field, posts it on the EventBus, sends
 * tracking events and then calls checkRgpd. checkRgpd either shows a mandatory SSRgpdView popup
 * for missing profile data or goes straight to CartTask, which switches to SSCommandesFragment.
 * construct must run before any action method, since it assigns the edit texts, the Facebook
 * button and callback manager, and the Google client. Facebook results come back through
 * getFacebookCallbackManager and Google results through handleGoogleSignInResult.
 */
package com.ixdavan.common.fragments.commande.connexion;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.batch.android.Batch;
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
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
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

public class SSCommandeConnexionFragment extends SSFragmentParent {

    /**
     * Assigned in construct and read by connexionAction and mdpOublieAction; both fields stay null
     * when construct returns early.
     */
    private SSEditText emailEditText;
    private SSEditText mdpEditText;
    /**
     * Shared by every login path: the Facebook, Google and customer tasks write it from their
     * background threads, and the RGPD popup listener replaces it. checkRgpd and the onPostExecute
     * methods read it on the main thread afterwards.
     */
    private JSONObject customer;
    /**
     * Holds the last email sign-in response, written in SignInTask.doInBackground. It is the same
     * object that SignInTask.onPostExecute receives, so reading its message and error keys there
     * gives the same values.
     */
    private JSONObject signin;

    /**
     * Created in construct. The Facebook SDK only calls the FacebookCallback registered below when
     * the host forwards its activity results to this manager, so the getter must be used for
     * Facebook sign-in to finish.
     */
    private CallbackManager facebookCallbackManager;
    private LoginButton facebookLoginButton;
    /**
     * Built in construct from the options the activity supplies. googleAction uses it to create
     * the sign-in intent.
     */
    private GoogleSignInClient googleSignInClient;

    @Override
    protected int getViewLayout() {
        // Same layout that onCreateView inflates.
        return R.layout.fragment_commande_connexion;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.commandes);
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to container (false), so the fragment
        // machinery adds it to the hierarchy itself.
        return inflater.inflate(R.layout.fragment_commande_connexion, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // With no view, none of the widgets can be looked up, so all listeners, the Facebook
        // callback and the Google client stay unset.
        if (getView() == null) {
            return;
        }

        final Button mdpOublieButton = (Button) getView().findViewById(R.id.mdpOublieButton);
        final Button connexionButton = (Button) getView().findViewById(R.id.connexionButton);
        final RelativeLayout connexionFacebookLayout = (RelativeLayout) getView().findViewById(R.id.connexionFacebookLayout);
        final RelativeLayout connexionGoogleLayout = (RelativeLayout) getView().findViewById(R.id.connexionGoogleLayout);
        emailEditText = (SSEditText) getView().findViewById(R.id.emailEditText);
        mdpEditText = (SSEditText) getView().findViewById(R.id.mdpEditText);
        facebookLoginButton = (LoginButton) getView().findViewById(R.id.facebookLoginButton);
        final LinearLayout facebookButtonLayout = (LinearLayout) getView().findViewById(R.id.facebookButtonLayout);
        final LinearLayout googleButtonLayout = (LinearLayout) getView().findViewById(R.id.googleButtonLayout);
        final Button passerCommandeButton = (Button) getView().findViewById(R.id.passerCommandeButton);

        // Each control only forwards to a public action method, so those methods can also be
        // called directly once construct has run.
        mdpOublieButton.setOnClickListener(view -> mdpOublieAction());
        connexionButton.setOnClickListener(view -> connexionAction());
        connexionFacebookLayout.setOnClickListener(view -> facebookAction());
        connexionGoogleLayout.setOnClickListener(view -> googleAction());

        // Facebook asks for these read permissions when the login button runs; facebookAction
        // triggers that button programmatically with performClick.
        facebookLoginButton.setReadPermissions("public_profile", "user_birthday", "email");
        facebookCallbackManager = CallbackManager.Factory.create();
        // Only onSuccess continues, into facebookLogin. Cancel and error leave the screen
        // unchanged, which is consistent because facebookAction shows no loader that would need
        // hiding.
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

        googleSignInClient = GoogleSignIn.getClient(activity,
                activity.getGoogleSignInOptions());

        // Both sign-in buttons get a filled background with the same 2 dp corner radius, converted
        // through SSUtils.getValueInDP, in the Facebook colour and in white.
        GradientDrawable facebookButtonLayoutBackgroundDrawable = new GradientDrawable();
        facebookButtonLayoutBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_blue_facebook));
        facebookButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        facebookButtonLayout.setBackground(facebookButtonLayoutBackgroundDrawable);

        GradientDrawable googleButtonLayoutBackgroundDrawable = new GradientDrawable();
        googleButtonLayoutBackgroundDrawable.setColor(Color.WHITE);
        googleButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        googleButtonLayout.setBackground(googleButtonLayoutBackgroundDrawable);

        // The underline span runs from 0 to the text length, so it covers the whole label; a
        // 16-character label is underlined over indices 0 to 16.
        SpannableString passerCommandeSpannableString = new SpannableString(passerCommandeButton.getText().toString());
        passerCommandeSpannableString.setSpan(new UnderlineSpan(), 0, passerCommandeSpannableString.length(), 0);
        passerCommandeButton.setText(passerCommandeSpannableString);
        passerCommandeButton.setOnClickListener(view -> passerCommandeAction());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the shared navigation bar, title and footer return to this
        // screen's state each time the fragment comes back to the foreground.
        activity.showNavigationBar(true);
        activity.getNavigationBar().setTitle(getString(R.string.commandes));
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.getNavigationBar().showBack(false);
        activity.showFooter(true, true);

        // Screen tracking also fires on every resume, not only on the first display.
        SSTracking.trackScreen(activity, "mes commandes", "connexion");
    }

    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    /**
     * Final gate before leaving the screen. A customer passes only when firstname, lastname,
     * birthday and phone are non-empty after trimming, birthday is not the zero date 0000-00-00
     * and optin is true. For example, optin true with phone "  " trims to "" and opens the popup,
     * while all fields filled with optin true goes straight to CartTask.
     */
    private void checkRgpd() {
        String firstname = SSJSONUtils.getStringValue(customer, "firstname").trim();
        String lastname = SSJSONUtils.getStringValue(customer, "lastname").trim();
        String birthday = SSJSONUtils.getStringValue(customer, "birthday").trim();
        String phone = SSJSONUtils.getStringValue(customer, "phone").trim();
        boolean rgpdValidation = SSJSONUtils.getBooleanValue(customer, "optin");

        if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty() || !rgpdValidation) {
            SSRgpdView rgpdView = new SSRgpdView(activity, customer);

            // The popup fills the width, wraps its height and, through ALIGN_PARENT_BOTTOM, sits
            // at the bottom of its parent. The value -1 equals RelativeLayout.TRUE.
            RelativeLayout.LayoutParams rgpdViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rgpdViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            rgpdView.setLayoutParams(rgpdViewLayoutParams);
            rgpdView.setMandatory(true);
            // The lambda parameter customer shadows the field, hence this.customer. A null result
            // leaves the user on this screen with no navigation; a non-null one replaces the
            // stored customer and continues to CartTask.
            rgpdView.setOnRgpdViewListener((rgpdView1, customer) -> {
                if (customer != null) {
                    this.customer = customer;
                    new CartTask().startTask();
                }
            });
            activity.showPopupView(rgpdView);

        } else {
            new CartTask().startTask();
        }
    }

    /**
     * Reads the token the Facebook SDK stored after onSuccess. When it is null, only the alert is
     * shown, because no loader was switched on yet.
     */
    private void facebookLogin() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            activity.showLoader(true);

            // The three reCAPTCHA outcomes are handled as follows: success passes its token to the
            // task, failure hides the loader and alerts, and notActive hides the loader and runs
            // the task with no reCAPTCHA token, so reCaptchaToken stays null.
            SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.FACEBOOK, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                @Override
                public void success(String recaptchaToken) {
                    FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.setReCaptchaToken(recaptchaToken);
                    facebookLoginTask.startTask();
                }

                @Override
                public void failure() {
                    activity.showLoader(false);
                    activity.showAlertDialog(SSCommandeConnexionFragment.this.getResources().getString(R.string.connexion_impossible),
                            SSCommandeConnexionFragment.this.getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                            SSCommandeConnexionFragment.this.getResources().getString(R.string.ok), null);
                }

                @Override
                public void notActive() {
                    activity.showLoader(false);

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
     * Expects the completed Google sign-in task. getResult(ApiException.class) throws the
     * ApiException of a failed sign-in, and the catch block turns that, and any other exception,
     * into the loader being hidden plus the generic retry alert. The loader was switched on by
     * googleAction, so every failure path here must hide it.
     */
    public void handleGoogleSignInResult(final Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // An account is usable only with a non-empty ID token, since that token is what
            // signinGoogle sends; a null or empty token is handled like a failed sign-in.
            if (account != null && account.getIdToken() != null && account.getIdToken().length() > 0) {
                activity.showLoader(true);

                // Same three-outcome reCAPTCHA handling as the Facebook path, with
                // RECAPTCHA_TYPE.GOOGLE. notActive sends no reCAPTCHA token.
                SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.GOOGLE, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                    @Override
                    public void success(String recaptchaToken) {
                        GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                        googleLoginTask.setGoogleIdToken(account.getIdToken());
                        googleLoginTask.setReCaptchaToken(recaptchaToken);
                        googleLoginTask.startTask();
                    }

                    @Override
                    public void failure() {
                        activity.showLoader(false);
                        activity.showAlertDialog(SSCommandeConnexionFragment.this.getResources().getString(R.string.connexion_impossible),
                                SSCommandeConnexionFragment.this.getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                SSCommandeConnexionFragment.this.getResources().getString(R.string.ok), null);
                    }

                    @Override
                    public void notActive() {
                        activity.showLoader(false);

                        GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                        googleLoginTask.setGoogleIdToken(account.getIdToken());
                        googleLoginTask.startTask();
                    }
                });

            } else {
                activity.showLoader(false);
                activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }

        } catch (Exception e) {
            activity.showLoader(false);
            activity.showAlertDialog(getString(R.string.connexion_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
        }
    }

    /**
     * Facebook path. It signs in, then fetches the customer, all in the background. With
     * connectionStatus true, idCustomer comes from the fetched customer. Otherwise a non-empty
     * server message is shown as is, and a non-empty error shows the generic credentials message.
     * If the response has neither, or the customer fetch returns null, the generic retry message
     * is shown.
     */
    private class FacebookLoginTask extends SSAsyncTask {

        private String facebookToken;
        /**
         * idCustomer and errorMessage start as empty strings, so the length checks in
         * onPostExecute work without null handling, and an empty errorMessage means success.
         */
        private String idCustomer = "";
        private String errorMessage = "";
        /**
         * Stays null when the reCAPTCHA helper reports notActive, because the setter is then never
         * called.
         */
        private String reCaptchaToken;

        private void setFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs on the background thread, as does the customer fetch below.
                final JSONObject resultJsonObject = SSWebServices.signinFacebook(activity, facebookToken, reCaptchaToken);
                if (resultJsonObject != null) {
                    final String message = SSJSONUtils.getStringValue(resultJsonObject, "message");
                    final String error = SSJSONUtils.getStringValue(resultJsonObject, "error");
                    final boolean connectionStatus = SSJSONUtils.getBooleanValue(resultJsonObject, "connectionStatus");
                    // Once the server reports a connection, its message and error fields are
                    // ignored.
                    if (connectionStatus) {
                        // Written to the shared field from the background thread; onPostExecute
                        // and checkRgpd read it afterwards on the main thread.
                        customer = SSWebServices.customer(activity);
                        if (customer != null) {
                            idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                            // The customer event is posted only for a non-empty id. A fetched
                            // customer whose id_customer is "" produces no event and no error, so
                            // onPostExecute skips the tracking and still calls checkRgpd.
                            if (idCustomer.length() > 0) {
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                        } else {
                            errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                    } else if (message.length() > 0) {
                        errorMessage = message;
                    } else if (error.length() > 0) {
                        errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                    } else {
                        errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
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

            // When the view is gone, the loader is still hidden, but no dialog, tracking or
            // navigation follows.
            if (getView() == null) {
                activity.showLoader(false);
                return;
            }

            activity.showLoader(false);

            // Each failure branch of doInBackground leaves a non-empty message here, which is both
            // shown and sent as an error event.
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), errorMessage, "connexion/identification");

            } else {
                // A "Login" event goes out for every non-empty id. A second "Connection" event
                // goes out only when NeolaneParams holds a non-empty account, for example account
                // "A1" adds user_id_customer_neolane "A1" with method "connexion".
                if (idCustomer != null && idCustomer.length() > 0) {
                    SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);

                    final JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (account.length() > 0) {
                            Bundle parameters = new Bundle();
                            parameters.putString("user_id_customer_neolane", account);
                            parameters.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(activity, "Connection", parameters, idCustomer);
                        }
                    }
                }

                // Reached whenever errorMessage is empty, including the case of an empty
                // idCustomer.
                checkRgpd();
            }
        }
    }

    /**
     * Google counterpart of FacebookLoginTask, with the same response handling, tracking and
     * checkRgpd step, but calling signinGoogle with the Google ID token. Its onPostExecute hides
     * the loader before checking the view rather than inside that check.
     */
    private class GoogleLoginTask extends SSAsyncTask {

        private String googleIdToken;
        private String idCustomer = "";
        private String errorMessage = "";
        private String reCaptchaToken;

        private void setGoogleIdToken(String googleIdToken) {
            this.googleIdToken = googleIdToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                final JSONObject resultJsonObject = SSWebServices.signinGoogle(activity, googleIdToken, reCaptchaToken);
                if (resultJsonObject != null) {
                    final String message = SSJSONUtils.getStringValue(resultJsonObject, "message");
                    final String error = SSJSONUtils.getStringValue(resultJsonObject, "error");
                    final boolean connectionStatus = SSJSONUtils.getBooleanValue(resultJsonObject, "connectionStatus");
                    // As on the Facebook path, a true connectionStatus takes precedence over
                    // message and error, and only a fetched customer with a non-empty id triggers
                    // the EventBus post.
                    if (connectionStatus) {
                        customer = SSWebServices.customer(activity);
                        if (customer != null) {
                            idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                            if (idCustomer.length() > 0) {
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                        } else {
                            errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                    } else if (message.length() > 0) {
                        errorMessage = message;
                    } else if (error.length() > 0) {
                        errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                    } else {
                        errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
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

            // Hidden first, so the loader is off on every path, including the one where the view
            // is gone.
            activity.showLoader(false);

            if (getView() == null) {
                return;
            }

            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.connexion_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible), errorMessage, "connexion/identification");

            } else {
                if (idCustomer != null && idCustomer.length() > 0) {
                    SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);

                    final JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (account.length() > 0) {
                            Bundle parameters = new Bundle();
                            parameters.putString("user_id_customer_neolane", account);
                            parameters.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(activity, "Connection", parameters, idCustomer);
                        }
                    }
                }

                checkRgpd();
            }
        }
    }

    /**
     * Email sign-in. It takes its arguments in the order email, password, reCAPTCHA token, as
     * passed by the three-argument connexionAction. The loader it shows stays on through
     * CustomerTask on success and is hidden on every failure branch.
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
        protected JSONObject doInBackground(String... strings) {
            // With fewer than two arguments, an exception is built and caught only to print a
            // stack trace; null is returned, which onPostExecute turns into the generic retry
            // alert.
            if (strings.length >= 2) {
                email = strings[0];
                password = strings[1];
                reCaptchaToken = strings[2];

                // Stored in the field as well as returned, because the failure branches of
                // onPostExecute read it from the field.
                signin = SSWebServices.signin(activity, email, password, reCaptchaToken);
                return signin;

            } else {
                try {
                    throw new Exception("Two parameters expected, " + strings.length + " found.");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                final boolean connectionStatus = SSJSONUtils.getBooleanValue(jsonObject, "connectionStatus");
                // On success a Batch user attribute first_connexion is set to 1 and saved, then
                // CustomerTask runs. The loader is deliberately left on here because CustomerTask
                // hides it at the end.
                if (connectionStatus) {
                    try {
                        BatchUserDataEditor editor = Batch.User.editor();
                        editor.setAttribute("first_connexion", 1L);
                        editor.save();

                        new CustomerTask().execute();
                    } catch (Exception e) {
                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                                getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
                        activity.showLoader(false);
                    }

                } else {
                    // A server message takes precedence over the generic credentials text. The
                    // error code need_reset_password adds a second button whose handler requests a
                    // reset for the email typed in this attempt; other codes show the message with
                    // OK only.
                    if (SSJSONUtils.getNullableStringValue(signin, "message") != null) {
                        if (SSJSONUtils.getStringValue(signin, "error").contentEquals("need_reset_password")) {
                            activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                                    SSJSONUtils.getNullableStringValue(signin, "message"),
                                    getString(R.string.annuler), null,
                                    getString(R.string.ok), (dialog, which) -> {
                                        // The loader is shown before OubliePasswordTask starts,
                                        // and that task's onPreExecute shows it again and its
                                        // onPostExecute hides it.
                                        activity.showLoader(true);
                                        new OubliePasswordTask().execute(email);
                                    });

                        } else {
                            activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                                    SSJSONUtils.getNullableStringValue(signin, "message"),
                                    getResources().getString(R.string.ok), null);
                        }

                        SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible),
                                SSJSONUtils.getNullableStringValue(signin, "message"), "connexion/identification");
                        activity.showLoader(false);
                    } else {
                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                                getResources().getString(R.string.veuillez_verifier_vos_identifiants),
                                getResources().getString(R.string.ok), null);
                        activity.showLoader(false);
                    }
                }
            } else {
                activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                        getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                        getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
                activity.showLoader(false);
            }
        }
    }

    /**
     * Fetches the signed-in customer after an email login. doInBackground stores it in the shared
     * field as well as returning it, and onPostExecute reads the field.
     */
    private class CustomerTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            customer = SSWebServices.customer(activity);
            if (customer != null) {
                return customer;

            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject customerJSON) {
            super.onPostExecute(customerJSON);

            if (customer != null) {
                String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                // The id must be non-empty and parse to a positive integer: "42" passes and leads
                // to tracking, the EventBus post and checkRgpd, while "0" shows the credentials
                // alert and stays on this screen.
                if (idCustomer.length() > 0 && Integer.parseInt(idCustomer) > 0) {
                    SSTracking.trackAdjust(activity, "Login", new Bundle(), idCustomer);

                    final JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (account.length() > 0) {
                            Bundle parameters = new Bundle();
                            parameters.putString("user_id_customer_neolane", account);
                            parameters.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(activity, "Connection", parameters, idCustomer);
                        }
                    }

                    // The customer is posted only here, after both checks, so no event is sent for
                    // an unusable id.
                    EventBus.getDefault().post(new SSBusMessage(3, customer));
                    checkRgpd();

                } else {
                    activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                            getResources().getString(R.string.veuillez_verifier_vos_identifiants),
                            getResources().getString(R.string.ok), null);
                }

            } else {
                // A null customer means the fetch itself failed, so a data-retrieval title is
                // shown rather than a sign-in one.
                activity.showAlertDialog(activity.getResources().getString(R.string.recuperation_des_donnees_impossible),
                        activity.getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                        activity.getResources().getString(R.string.ok), null);
            }

            // Runs after every branch. It balances the loader left on by SignInTask, and it also
            // runs after checkRgpd has opened the popup or started CartTask.
            activity.showLoader(false);
        }
    }

    /**
     * Requests a password reset for exactly one email argument; any other argument count skips the
     * call and yields null.
     */
    private class OubliePasswordTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showLoader(true);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            if (strings != null && strings.length == 1) {
                return SSWebServices.resetPassword(activity, strings[0]);

            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            activity.showLoader(false);

            if (jsonObject != null) {
                // A present message key takes precedence over error. A message or error that is
                // present but empty shows nothing, and a response with neither key also shows
                // nothing, without any tracking.
                if (SSJSONUtils.getNullableStringValue(jsonObject, "message") != null) {
                    String message = SSJSONUtils.getStringValue(jsonObject, "message");
                    if (message.length() > 0) {
                        activity.showAlertDialog(getResources().getString(R.string.mot_de_passe_oublie),
                                message,
                                getResources().getString(R.string.ok), null);
                    }
                } else if (SSJSONUtils.getNullableStringValue(jsonObject, "error") != null) {
                    String error = SSJSONUtils.getStringValue(jsonObject, "error");
                    if (error.length() > 0) {
                        activity.showAlertDialog(getResources().getString(R.string.mot_de_passe_oublie),
                                error,
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible),
                                error, "connexion/identification");
                    }
                }

            } else {
                // Only a null response, from the web service or from a wrong argument count, gives
                // the retry alert and error event.
                activity.showAlertDialog(getResources().getString(R.string.action_impossible),
                        getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                        getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
            }
        }
    }

    /**
     * The email is trimmed and validated before the reset request. This path does not use
     * reCAPTCHA, and an invalid format shows an alert and is tracked as an error.
     */
    public void mdpOublieAction() {
        final String email = emailEditText.getText().toString().trim();

        if (SSUtils.isValidEmail(email)) {
            new OubliePasswordTask().execute(email);

        } else {
            activity.showAlertDialog(getResources().getString(R.string.action_impossible),
                    getResources().getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    getResources().getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible),
                    getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), "connexion/identification");
        }
    }

    /**
     * Shows the loader and starts SignInTask with the arguments in the order SignInTask expects:
     * email, password, token.
     */
    private void connexionAction(String email, String password, String reCaptchaToken) {
        activity.showLoader(true);
        new SignInTask().execute(email, password, reCaptchaToken);
    }

    /**
     * Hides the keyboard and tracks the attempt before validation, so rejected attempts are
     * counted as well. The email is checked first, then the trimmed password for emptiness, so
     * surrounding spaces are never sent.
     */
    public void connexionAction() {
        SSUtils.hideKeyboard(activity);
        SSTracking.trackEvent(activity, "compte", "connexion", "Mail", "connexion/identification");

        final String email = emailEditText.getText().toString().trim();

        if (SSUtils.isValidEmail(email)) {
            final String password = mdpEditText.getText().toString().trim();

            if (!password.isEmpty()) {
                // success and notActive both hide the loader and then let the overload show it
                // again before SignInTask starts. notActive passes a null token, and failure stops
                // with an alert and an error event.
                SSRecaptchaHelper.start(activity, SSRecaptchaHelper.RECAPTCHA_TYPE.LOGIN, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                    @Override
                    public void success(String recaptchaToken) {
                        activity.showLoader(false);
                        connexionAction(email, password, recaptchaToken);
                    }

                    @Override
                    public void failure() {
                        activity.showLoader(false);
                        activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                                getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
                    }

                    @Override
                    public void notActive() {
                        activity.showLoader(false);
                        connexionAction(email, password, null);
                    }
                });

            } else {
                activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                        getResources().getString(R.string.tous_les_champs_doivent_etre_renseignes),
                        getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible),
                        getString(R.string.tous_les_champs_doivent_etre_renseignes), "connexion/identification");
            }
        } else {
            activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                    getResources().getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    getResources().getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.connexion_impossible),
                    getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), "connexion/identification");
        }
    }

    /**
     * Selects the map tab in the footer before swapping in SSCarteFragment, so the footer and the
     * displayed screen stay in step.
     */
    public void passerCommandeAction() {
        activity.getNavigationFooterView().selectCarte();
        activity.setFragment(new SSCarteFragment(), false);
    }

    /**
     * An existing, unexpired Facebook session is logged out first, so the programmatic click on
     * the LoginButton starts a new login; with an active session that button acts as a logout
     * control. An expired token is left alone.
     */
    public void facebookAction() {
        SSTracking.trackEvent(activity, "compte", "connexion", "Facebook", "connexion/identification");

        boolean isLoggedIn = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            isLoggedIn = true;
        }

        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }

        activity.saveLastExitAppDate();

        // The click on the LoginButton starts the Facebook flow, whose result comes back through
        // facebookCallbackManager and the callback registered in construct.
        facebookLoginButton.performClick();
    }

    /**
     * The loader shown here stays on until handleGoogleSignInResult or a login task hides it.
     * Signing out the activity's Google API client first, when it has one, clears a previous
     * Google session before the new sign-in intent is started with request code 99.
     */
    public void googleAction() {
        SSTracking.trackEvent(activity, "compte", "connexion", "Google", "connexion/identification");

        activity.showLoader(true);
        if (activity.getGoogleApiClient() != null) {
            Auth.GoogleSignInApi.signOut(activity.getGoogleApiClient());
        }
        final Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 99);
    }

    /**
     * Last step of every successful login path, reached from checkRgpd directly or from the RGPD
     * popup listener. It does no work of its own beyond SSAsyncTask; onPostExecute hides the
     * loader, selects the orders tab and replaces this screen with SSCommandesFragment.
     */
    private class CartTask extends SSAsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);

            // Hidden here because the Facebook and Google tasks, and CustomerTask via checkRgpd,
            // may still have a loader showing when this task finishes.
            activity.showLoader(false);

            activity.getNavigationFooterView().selectCommandes();
            activity.setFragment(new SSCommandesFragment(), false);
        }
    }
}
