/*
 * Drives the account login screen that follows email entry: it shows the email already chosen,
 * then signs the user in with a password, Facebook or Google, or asks for a password reset for
 * that email. Each path may first fetch a reCAPTCHA token, then runs one of four async tasks. The
 * three login tasks store the signed-in customer in the shared customer field and, on success,
 * send tracking events and call checkRgpd. checkRgpd either shows a mandatory popup asking for
 * missing profile data and consent, or goes back and calls the listener's loginSuccess. setEmail
 * must be called before construct runs, because the email label is filled from that field.
 */
package com.ixdavan.common.fragments.compte.connexion;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.ixdavan.common.fragments.SSFragmentParent;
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

public class SSComptePasswordFragment extends SSFragmentParent {

	/**
	 * Callback for the screen that opened this fragment; it runs only after checkRgpd has gone
	 * back, so the receiver sees this fragment already popped.
	 */
	public interface OnComptePasswordFragmentListener {
		void loginSuccess(SSComptePasswordFragment fragment);
	}

	/**
	 * Read-only label showing the email passed in through setEmail; the user cannot edit it here.
	 */
	private TextView comptePasswordEmailTextView;
	/**
	 * Password input; its text is trimmed both for the empty check and for the value sent to the
	 * sign-in web service.
	 */
	private EditText comptePasswordPasswordEditText;

	private OnComptePasswordFragmentListener onComptePasswordFragmentListener;

	/**
	 * Customer JSON shared by all three login tasks and checkRgpd; each login task overwrites it
	 * with the web service result, and the consent popup can replace it with an updated object.
	 */
	private JSONObject customer;
	/**
	 * Email used both for password sign-in and for the reset request; it is null until setEmail is
	 * called.
	 */
	private String email;

	/**
	 * When true, onResume hides the footer and clears the navigation bar title instead of showing
	 * the account title.
	 */
	private boolean fromCart = false;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFromCart(boolean fromCart) {
		this.fromCart = fromCart;
	}

	// Facebook
	private LoginButton comptePasswordFacebookLoginButton;
	/**
	 * Created in construct and returned by getFacebookCallbackManager; the Facebook SDK only
	 * delivers the login result when the host forwards onActivityResult to this manager.
	 */
	private CallbackManager facebookCallbackManager;
	// Google
	private GoogleSignInClient googleSignInClient;

	public CallbackManager getFacebookCallbackManager() {
		return facebookCallbackManager;
	}

	/**
	 * May stay unset; every call site checks it for null before calling loginSuccess.
	 */
	public void setOnComptePasswordFragmentListener(OnComptePasswordFragmentListener onComptePasswordFragmentListener) {
		this.onComptePasswordFragmentListener = onComptePasswordFragmentListener;
	}

	@Override
	protected String getNavigationBarTitle() {
		return this.activity.getString(R.string.compte);
	}

	@Override
	public boolean isChildren() {
		return true;
	}

	@Override
	protected int getViewLayout() {
		return R.layout.fragment_compte_password;
	}

	/**
	 * Inflates the same layout that getViewLayout reports, without attaching it to the container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_compte_password, container, false);
		return view;
	}

	/**
	 * Binds views and wires the four actions once the view exists, returning early otherwise so no
	 * findViewById runs on a null view. The callback manager is created before registerCallback,
	 * and reloadDatas runs last because it writes to the email label bound here.
	 */
	@Override
	public void construct(Bundle savedInstanceState) {

		if (this.getView() == null) {
			return;
		}

		Button comptePasswordOublieButton = (Button) this.getView().findViewById(R.id.comptePasswordOublieButton);
		Button comptePasswordConnexionButton = (Button) this.getView().findViewById(R.id.comptePasswordConnexionButton);
		this.comptePasswordEmailTextView = (TextView) this.getView().findViewById(R.id.comptePasswordEmailTextView);
		this.comptePasswordPasswordEditText = (EditText) this.getView().findViewById(R.id.comptePasswordPasswordEditText);
		this.comptePasswordFacebookLoginButton = (LoginButton) this.getView().findViewById(R.id.comptePasswordFacebookLoginButton);
		LinearLayout comptePasswordFacebookButtonLayout = (LinearLayout) this.getView().findViewById(R.id.comptePasswordFacebookButtonLayout);
		LinearLayout comptePasswordGoogleButtonLayout = (LinearLayout) this.getView().findViewById(R.id.comptePasswordGoogleButtonLayout);

		// set Actions
		comptePasswordOublieButton.setOnClickListener(v -> {
            // set action
			oublieAction();
		});
		// Facebook
		this.comptePasswordFacebookLoginButton.setReadPermissions("public_profile", "user_birthday", "email");
		// The SDK LoginButton reports through this manager; facebookAction clicks that button
		// programmatically, so all Facebook results arrive in the callback registered below.
		this.facebookCallbackManager = CallbackManager.Factory.create();
		this.comptePasswordFacebookLoginButton.registerCallback(this.facebookCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Only success continues; cancel and error do nothing, so the user stays on this
				// screen with no message.
				facebookLogin();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException exception) {

			}
		});
		// google
		this.googleSignInClient = GoogleSignIn.getClient(this.activity, this.activity.getGoogleSignInOptions());
		// color set
		// facebook layout
		GradientDrawable comptePasswordFacebookButtonLayoutBackgroundDrawable = new GradientDrawable();
		// The Facebook and Google entry points are custom layouts with rounded drawables built in
		// code, a 2 dp corner radius converted with SSUtils.getValueInDP.
		comptePasswordFacebookButtonLayoutBackgroundDrawable.setColor(ContextCompat.getColor(this.activity, R.color.ss_color_blue_facebook));
		comptePasswordFacebookButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
		comptePasswordFacebookButtonLayout.setBackground(comptePasswordFacebookButtonLayoutBackgroundDrawable);
		// Set Actions
		comptePasswordFacebookButtonLayout.setOnClickListener(v -> facebookAction());
		// google layout
		GradientDrawable comptePasswordGoogleButtonLayoutBackgroundDrawable = new GradientDrawable();
		comptePasswordGoogleButtonLayoutBackgroundDrawable.setColor(Color.WHITE);
		comptePasswordGoogleButtonLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
		comptePasswordGoogleButtonLayout.setBackground(comptePasswordGoogleButtonLayoutBackgroundDrawable);
		// Action
		comptePasswordGoogleButtonLayout.setOnClickListener(v -> googleAction());
		// Set Actions
		comptePasswordConnexionButton.setOnClickListener(v -> {
            // set action
			connexionAction();
		});

		// Reload Datas
		this.reloadDatas();
	}

	/**
	 * Reapplies the navigation bar and footer each time the fragment becomes visible, and records
	 * a screen view under the password entry path.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.activity.showNavigationBar(true);
		this.activity.getNavigationBar().hideClose();
		this.activity.getNavigationBar().showBack(true);
		// Coming from the cart, the title is empty and the footer is hidden; otherwise the account
		// title is shown and the footer is visible.
		if(this.fromCart) {
			this.activity.getNavigationBar().setTitle("");
			this.activity.showFooter(false);
		} else {
			this.activity.getNavigationBar().setTitle(this.getString(R.string.compte));
			this.activity.showFooter(true, true);
		}
		SSTracking.trackScreen(this.activity, "compte", "connexion", "connexion/mdp/saisie");
	}

	/******************************
	 * Set Datas on Views
	 ******************************/

	private void reloadDatas() {
		// Shows the email as given; if setEmail was never called, the label receives null.
		this.comptePasswordEmailTextView.setText(this.email);
	}

	/******************************
	 * Actions
	 ******************************/

	private void checkRgpd() {

		// Profile completeness check run after every successful login. Example: firstname "Ana",
		// lastname "Lee", birthday "1990-05-01", phone "0600000000" and optin true skip the popup
		// and finish at once, while the same data with optin false, or with a birthday of
		// "0000-00-00", opens the popup.
		String firstname = SSJSONUtils.getStringValue(this.customer, "firstname").trim();
		String lastname = SSJSONUtils.getStringValue(this.customer, "lastname").trim();
		String birthday = SSJSONUtils.getStringValue(this.customer, "birthday").trim();
		String phone = SSJSONUtils.getStringValue(this.customer, "phone").trim();
		boolean rgpdValidation = SSJSONUtils.getBooleanValue(this.customer, "optin");

		// A "0000-00-00" birthday is treated like an empty one, so a placeholder date still forces
		// the popup.
		if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty() || !rgpdValidation) {
			// The popup is anchored to the bottom of its RelativeLayout parent, spans the full
			// width and is marked mandatory.
			SSRgpdView rgpdView = new SSRgpdView(this.activity, customer);
			RelativeLayout.LayoutParams rgpdViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rgpdViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			rgpdView.setLayoutParams(rgpdViewLayoutParams);
			rgpdView.setMandatory(true);
			// Only a non-null customer from the popup completes the login: it replaces the stored
			// customer, goes back, then notifies the listener. A null result leaves the fragment
			// in place and calls nothing.
			rgpdView.setOnRgpdViewListener((view, customer) -> {
                if (customer != null) {
                    SSComptePasswordFragment.this.customer = customer;
                    SSComptePasswordFragment.this.activity.back(true);
                    if (SSComptePasswordFragment.this.onComptePasswordFragmentListener != null) {
                        SSComptePasswordFragment.this.onComptePasswordFragmentListener.loginSuccess(SSComptePasswordFragment.this);
                    }
                }
            });
			this.activity.showPopupView(rgpdView);
		}
		else {
			// Complete profile with consent: same ending as the popup path, going back before
			// loginSuccess so the listener runs after this fragment is gone.
			this.activity.back(true);
			if (this.onComptePasswordFragmentListener != null) {
				this.onComptePasswordFragmentListener.loginSuccess(this);
			}
		}
	}

	/**
	 * Facebook
	 */
	private void facebookLogin() {

		// Runs after the LoginButton reports success and reads the SDK's current token instead of
		// the one inside the LoginResult.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (null != accessToken) {
			this.activity.showLoader(true);
			// The loader stays visible during the reCAPTCHA check and, on success, while the
			// Facebook task runs; FacebookLoginTask hides it when it finishes.
			SSRecaptchaHelper.start(this.activity, SSRecaptchaHelper.RECAPTCHA_TYPE.FACEBOOK, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
				@Override
				public void success(String reCaptchaToken) {
					FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
					facebookLoginTask.setFacebookToken(accessToken.getToken());
					facebookLoginTask.setReCaptchaToken(reCaptchaToken);
					facebookLoginTask.startTask();
				}

				@Override
				public void failure() {
					SSComptePasswordFragment.this.activity.showLoader(false);
					SSComptePasswordFragment.this.activity.showAlertDialog(SSComptePasswordFragment.this.getResources().getString(R.string.connexion_impossible), SSComptePasswordFragment.this.getResources().getString(R.string.veuillez_reessayer_ulterieurement), SSComptePasswordFragment.this.getResources().getString(R.string.ok), null);
				}

				// With reCAPTCHA inactive, the loader is hidden first and the task is started
				// without a reCAPTCHA token, so its field stays null.
				@Override
				public void notActive() {
					SSComptePasswordFragment.this.activity.showLoader(false);
					FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
					facebookLoginTask.setFacebookToken(accessToken.getToken());
					facebookLoginTask.startTask();
				}
			});
		}
		else {
			// No current token: shows the generic failure alert and records an error event,
			// without touching the loader.
			this.activity.showAlertDialog(this.getString(R.string.connexion_impossible), this.getString(R.string.veuillez_reessayer_ulterieurement), this.getString(R.string.ok), null);
			SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.connexion_impossible), this.getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
		}
	}

	/**
	 * Google
	 */
	public void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		// Takes the task from the Google sign-in intent started by googleAction. getResult with
		// ApiException.class throws when sign-in failed, so failures land in the catch block
		// below.
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// An account is usable only with a non-empty ID token; that token, not the email, is
			// what GoogleLoginTask sends.
			if (account != null && account.getIdToken() != null && account.getIdToken().length() > 0) {
				// The loader was already shown by googleAction; it is set again here and stays on
				// until GoogleLoginTask or the reCAPTCHA failure path hides it.
				this.activity.showLoader(true);
				SSRecaptchaHelper.start(this.activity, SSRecaptchaHelper.RECAPTCHA_TYPE.GOOGLE, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
					@Override
					public void success(String reCaptchaToken) {
						GoogleLoginTask googleLoginTask = new GoogleLoginTask();
						googleLoginTask.setGoogleIdToken(account.getIdToken());
						googleLoginTask.setReCaptchaToken(reCaptchaToken);
						googleLoginTask.startTask();
					}

					@Override
					public void failure() {
						SSComptePasswordFragment.this.activity.showLoader(false);
						SSComptePasswordFragment.this.activity.showAlertDialog(SSComptePasswordFragment.this.getResources().getString(R.string.connexion_impossible), SSComptePasswordFragment.this.getResources().getString(R.string.veuillez_reessayer_ulterieurement), SSComptePasswordFragment.this.getResources().getString(R.string.ok), null);
					}

					@Override
					public void notActive() {
						SSComptePasswordFragment.this.activity.showLoader(false);
						GoogleLoginTask googleLoginTask = new GoogleLoginTask();
						googleLoginTask.setGoogleIdToken(account.getIdToken());
						googleLoginTask.startTask();
					}
				});
			} else {
				// Missing account or empty token: hides the loader that googleAction showed, then
				// alerts and tracks the error.
				this.activity.showLoader(false);
				this.activity.showAlertDialog(this.getString(R.string.connexion_impossible), this.getString(R.string.veuillez_reessayer_ulterieurement), this.getString(R.string.ok), null);
				SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.connexion_impossible), this.getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
			}
		} catch (Exception e) {
			// Catches the ApiException from getResult and any other error, giving the same alert
			// and error event as the empty-token case.
			this.activity.showLoader(false);
			this.activity.showAlertDialog(this.getString(R.string.connexion_impossible), this.getString(R.string.veuillez_reessayer_ulterieurement), this.getString(R.string.ok), null);
			SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.connexion_impossible), this.getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
		}
	}

	/***********************************************
	 * Actions
	 ***********************************************/

	private void connexionAction(String reCaptchaToken) {
		// Second step of password login, called only from the reCAPTCHA listener in
		// connexionAction(); a null token means reCAPTCHA was not active.
		this.activity.showLoader(true);
		ConnexionTask connexionTask = new ConnexionTask();
		connexionTask.setEmail(this.email);
		// The password is trimmed here as well, so the value sent matches what the empty check
		// accepted.
		connexionTask.setPassword(this.comptePasswordPasswordEditText.getText().toString().trim());
		connexionTask.setReCaptchaToken(reCaptchaToken);
		connexionTask.startTask();
		// The tracking event is sent as soon as the task starts, before the outcome is known.
		SSTracking.trackEvent(this.activity, "compte", "connexion", "Mail", "compte/connexion/mdp/saisie");
	}

	/**
	 * Public so ConnexionTask can also reach the reset flow; the reset always targets the email
	 * field, not anything typed on screen.
	 */
	public void oublieAction() {
		this.activity.showLoader(true);
		OubliePasswordTask oubliePasswordTask = new OubliePasswordTask();
		oubliePasswordTask.startTask();
	}

	/**
	 * Facebook
	 */
	public void facebookAction() {
		// Tracks the tap, logs out any unexpired Facebook session so the SDK login starts over,
		// then clicks the LoginButton to start its flow.
		SSTracking.trackEvent(this.activity, "compte", "connexion", "Facebook", "compte/connexion/mdp/saisie");
		boolean isLoggedIn = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// An expired token counts as logged out and is not logged out again.
		if (accessToken != null && !accessToken.isExpired()) {
			isLoggedIn = true;
		}
		if (isLoggedIn) {
			LoginManager.getInstance().logOut();
		}
		this.activity.saveLastExitAppDate();
		// The click goes to the SDK LoginButton, whose registered callback then calls
		// facebookLogin on success.
		this.comptePasswordFacebookLoginButton.performClick();
	}

	/**
	 * Google
	 */
	public void googleAction() {
		// Shows the loader before leaving for the Google screen; every failure path in
		// handleGoogleSignInResult hides it again.
		SSTracking.trackEvent(this.activity, "compte", "connexion", "Google", "compte/connexion/mdp/saisie");
		this.activity.showLoader(true);
		// déconnexion du compte courant si existe
		if (this.activity.getGoogleApiClient() != null) {
			// Signs out through the activity's GoogleApiClient only when one exists, so the
			// sign-in intent does not start from an already signed-in account.
			Auth.GoogleSignInApi.signOut(this.activity.getGoogleApiClient());
		}
		Intent signInIntent = this.googleSignInClient.getSignInIntent();
		// The result comes back to the activity with request code 99, and handleGoogleSignInResult
		// turns it into a login.
		this.activity.startActivityForResult(signInIntent, 99);
	}

	/**
	 * Entry point for the connect button: checks for an empty password, gets a reCAPTCHA token,
	 * then hands off to connexionAction(String).
	 */
	public void connexionAction() {
		// The trimmed length is checked, so a password of only spaces is rejected with the
		// all-fields-required alert.
		if(this.comptePasswordPasswordEditText.getText().toString().trim().length() == 0) {
			this.activity.showAlertDialog(this.getString(R.string.activation_impossible), this.getString(R.string.tous_les_champs_doivent_etre_renseignes), this.getString(R.string.ok), null);
			SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.activation_impossible), this.getString(R.string.tous_les_champs_doivent_etre_renseignes), "connexion/identification");
		}
		else {
			// reCaptcha
			this.activity.showLoader(true);
			SSRecaptchaHelper.start(this.activity, SSRecaptchaHelper.RECAPTCHA_TYPE.LOGIN, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
				@Override
				public void success(String reCaptchaToken) {
					// The loader is hidden here and shown again at once by
					// connexionAction(String), which then keeps it on until ConnexionTask ends.
					SSComptePasswordFragment.this.activity.showLoader(false);
					connexionAction(reCaptchaToken);
				}

				@Override
				public void failure() {
					SSComptePasswordFragment.this.activity.showLoader(false);
					SSComptePasswordFragment.this.activity.showAlertDialog(SSComptePasswordFragment.this.getResources().getString(R.string.connexion_impossible), SSComptePasswordFragment.this.getResources().getString(R.string.veuillez_reessayer_ulterieurement), SSComptePasswordFragment.this.getResources().getString(R.string.ok), null);
					SSTracking.trackEvent(SSComptePasswordFragment.this.activity, "erreur", SSComptePasswordFragment.this.getString(R.string.connexion_impossible), SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement), "connexion/identification");
				}

				// With reCAPTCHA inactive, login still goes ahead with a null token.
				@Override
				public void notActive() {
					SSComptePasswordFragment.this.activity.showLoader(false);
					connexionAction(null);
				}
			});
		}
	}

	/*************************************
	 * Tasks
	 *************************************/

	// Connexion Connexion Task
	private class ConnexionTask extends SSAsyncTask {

		/**
		 * Inputs set before startTask; idCustomer and the three error strings are filled by
		 * doInBackground and read by onPostExecute.
		 */
		private String email;
		private String password;
		private String reCaptchaToken;
		private String idCustomer;
		/**
		 * Both error strings start empty; onPostExecute takes the success path only while both are
		 * still empty.
		 */
		private String errorTitle = "";
		private String errorMessage = "";
		/**
		 * Raw error code from the server, kept separately because onPostExecute checks it for
		 * "need_reset_password" whichever message is shown.
		 */
		private String error = "";

		private void setEmail(String email) {
			this.email = email;
		}

		private void setPassword(String password) {
			this.password = password;
		}

		private void setReCaptchaToken(String reCaptchaToken) {
			this.reCaptchaToken = reCaptchaToken;
		}

		/**
		 * Signs in, then fetches the customer. Only a true connectionStatus together with a
		 * customer that has a non-empty id_customer returns with no error; every other outcome
		 * sets a title and message.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Any exception thrown here, including from the customer fetch, is caught below
				// and becomes the generic retry message.
				JSONObject signin = SSWebServices.signin(SSComptePasswordFragment.this.activity, email, password, reCaptchaToken);
				if (signin != null) {
					boolean connectionStatus = SSJSONUtils.getBooleanValue(signin, "connectionStatus");
					String message = SSJSONUtils.getStringValue(signin, "message");
					// Stored before the status is checked, so an error code is kept even when a
					// message is also present.
					this.error = SSJSONUtils.getStringValue(signin, "error");
					if (connectionStatus) {
						// get customer
						customer = SSWebServices.customer(SSComptePasswordFragment.this.activity);
						if (customer != null) {
							this.idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
							if (this.idCustomer.length() > 0) {
								// Posts an SSBusMessage with code 3 carrying the customer, then
								// returns early with both error strings still empty so
								// onPostExecute takes the success path.
								EventBus.getDefault().post(new SSBusMessage(3, customer));
								return null;
							}
						}
						// Signed in, but no account came back: that is an error too.
						this.errorTitle = SSComptePasswordFragment.this.getString(R.string.connexion_impossible);
						this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
					} else if (message.length() > 0) {
						this.errorTitle = SSComptePasswordFragment.this.getString(R.string.connexion_impossible);
						this.errorMessage = message;
					} else if (this.error.length() > 0) {
						this.errorTitle = SSComptePasswordFragment.this.getString(R.string.connexion_impossible);
						this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_verifier_vos_identifiants);
					} else {
						this.errorTitle = SSComptePasswordFragment.this.getString(R.string.connexion_impossible);
						this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
					}
				} else {
					// A null response from the web service gets the same generic retry message.
					this.errorTitle = SSComptePasswordFragment.this.getString(R.string.connexion_impossible);
					this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.errorTitle = SSComptePasswordFragment.this.getString(R.string.connexion_impossible);
				this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
			}

			return super.doInBackground(params);
		}

		/**
		 * Hides the loader, then shows either the error alert or the success tracking and
		 * checkRgpd.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			SSComptePasswordFragment.this.activity.showLoader(false);

			if (this.errorMessage.length() > 0 || this.errorTitle.length() > 0) {
				// Example: connectionStatus false, empty message and error "need_reset_password"
				// produce the check-your-credentials alert with Cancel and OK buttons, and OK
				// starts OubliePasswordTask for the same email.
				if(this.error.contentEquals("need_reset_password")) {
					// The OK handler shows the loader again because OubliePasswordTask hides it
					// when it finishes.
					SSComptePasswordFragment.this.activity.showAlertDialog(this.errorTitle, this.errorMessage, SSComptePasswordFragment.this.getString(R.string.annuler), null, SSComptePasswordFragment.this.getString(R.string.ok), (dialog, which) -> {
                        SSComptePasswordFragment.this.activity.showLoader(true);
                        OubliePasswordTask oubliePasswordTask = new OubliePasswordTask();
                        oubliePasswordTask.startTask();
                    });
				}
				else {
					SSComptePasswordFragment.this.activity.showAlertDialog(this.errorTitle, this.errorMessage, SSComptePasswordFragment.this.getResources().getString(R.string.ok), null);
				}
				// Every failure, the reset offer included, is recorded as an error event with the
				// title and message shown.
				SSTracking.trackEvent(SSComptePasswordFragment.this.activity, "erreur", this.errorTitle, this.errorMessage, "connexion/identification");
			} else {
				// Success: records the Login event with the customer id before the other tracking
				// and the profile check.
				SSTracking.trackAdjust(SSComptePasswordFragment.this.activity, "Login", new Bundle(), this.idCustomer);

				// A second Connection event is sent only when the customer's NeolaneParams object
				// has a non-empty account.
				JSONObject neolaneParams = SSJSONUtils.getJSONObject(SSComptePasswordFragment.this.customer, "NeolaneParams");
				if (neolaneParams != null) {
					String account = SSJSONUtils.getStringValue(neolaneParams, "account");
					if (account.length() > 0) {
						Bundle parameters = new Bundle();
						parameters.putString("user_id_customer_neolane", account);
						parameters.putString("ev_connexion_method", "connexion");
						SSTracking.trackAdjust(SSComptePasswordFragment.this.activity, "Connection", parameters);
					}
				}

				// marque la première connexion de l'utilisateur
				BatchUserDataEditor editor = Batch.User.editor();
				// Sets the first_connexion user attribute to 1 through a Batch editor; save is
				// needed for the change to apply.
				editor.setAttribute("first_connexion", 1L);
				editor.save();

				// Last step, so the listener is notified only after tracking is done and, if
				// needed, the profile popup is answered.
				SSComptePasswordFragment.this.checkRgpd();
			}
		}
	}

	// Oublie password Task
	private class OubliePasswordTask extends SSAsyncTask {

		/**
		 * Alert title and text filled in doInBackground and always shown in onPostExecute, on
		 * success too.
		 */
		private String titleString = "";
		private String messageString = "";
		/**
		 * True only when the response carries a message; it decides whether onPostExecute records
		 * an error event.
		 */
		private boolean resultTask = false;

		@Override
		protected Void doInBackground(Void... params) {

			// Requests a reset for the fragment's email field, which setEmail must have set.
			JSONObject resetPassword = SSWebServices.resetPassword(SSComptePasswordFragment.this.activity, SSComptePasswordFragment.this.email);
			if (resetPassword != null) {
				String message = SSJSONUtils.getStringValue(resetPassword, "message");
				String error = SSJSONUtils.getStringValue(resetPassword, "error");
				// A message means success and is shown under the forgotten-password title; an
				// error string is shown as is; otherwise, or when the response is null, the
				// generic retry text is used.
				if (message.length() > 0) {
					this.titleString = SSComptePasswordFragment.this.getString(R.string.mot_de_passe_oublie);
					this.messageString = message;
					resultTask = true;
				} else if (error.length() > 0) {
					this.titleString = SSComptePasswordFragment.this.getString(R.string.action_impossible);
					this.messageString = error;
				} else {
					this.titleString = SSComptePasswordFragment.this.getString(R.string.action_impossible);
					this.messageString = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
				}
			} else {
				this.titleString = SSComptePasswordFragment.this.getString(R.string.action_impossible);
				this.messageString = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			SSComptePasswordFragment.this.activity.showLoader(false);

			SSComptePasswordFragment.this.activity.showAlertDialog(this.titleString, this.messageString, SSComptePasswordFragment.this.getResources().getString(R.string.ok), null);
			// The alert is shown in every case, but only a failed reset is tracked as an error.
			if(!this.resultTask) {
				SSTracking.trackEvent(SSComptePasswordFragment.this.activity, "erreur", SSComptePasswordFragment.this.getString(R.string.action_impossible), this.messageString, "compte/connexion/mdp/saisie");
			}
		}
	}

	/**
	 * Google sign-in
	 */
	private class GoogleLoginTask extends SSAsyncTask {

		/**
		 * Token from the Google account and optional reCAPTCHA token; a null reCAPTCHA token means
		 * the check was not active.
		 */
		private String googleIdToken;
		private String reCaptchaToken;

		private String idCustomer = "";
		/**
		 * Stays empty on success; onPostExecute uses it alone to choose between the alert and the
		 * success path.
		 */
		private String errorMessage = "";

		private void setGoogleIdToken(String googleIdToken) {
			this.googleIdToken = googleIdToken;
		}

		private void setReCaptchaToken(String reCaptchaToken) {
			this.reCaptchaToken = reCaptchaToken;
		}

		/**
		 * Same flow as ConnexionTask with the Google ID token and a single error string; the alert
		 * title is added in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject signin = SSWebServices.signinGoogle(SSComptePasswordFragment.this.activity, this.googleIdToken, this.reCaptchaToken);
				if (signin != null) {
					String message = SSJSONUtils.getStringValue(signin, "message");
					String error = SSJSONUtils.getStringValue(signin, "error");
					boolean connectionStatus = SSJSONUtils.getBooleanValue(signin, "connectionStatus");
					// With a true status and a customer, the bus message goes out here during the
					// background step, and only when id_customer is non-empty.
					if (connectionStatus) {
						// get customer
						customer = SSWebServices.customer(SSComptePasswordFragment.this.activity);
						if (customer != null) {
							this.idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
							// When the customer has no id_customer, no error is set, so
							// onPostExecute still takes the success path with an empty idCustomer.
							if (this.idCustomer.length() > 0) {
								EventBus.getDefault().post(new SSBusMessage(3, customer));
							}
						} else {
							// A true status with no customer gives the generic retry text.
							this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
						}
					} else if (message.length() > 0) {
						this.errorMessage = message;
					} else if (error.length() > 0) {
						this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_verifier_vos_identifiants);
					} else {
						this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
					}
				} else {
					this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
				}
			} catch (Exception e) {
				// Exceptions from either web service call give the generic retry text, with no
				// stack trace printed.
				this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
			}
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			SSComptePasswordFragment.this.activity.showLoader(false);

			// Any non-empty message means failure: it is shown under the connection-impossible
			// title and tracked on the password entry path.
			if (this.errorMessage.length() > 0) {
				SSComptePasswordFragment.this.activity.showAlertDialog(SSComptePasswordFragment.this.getString(R.string.connexion_impossible), this.errorMessage, SSComptePasswordFragment.this.getString(R.string.ok), null);
				SSTracking.trackEvent(SSComptePasswordFragment.this.activity, "erreur", SSComptePasswordFragment.this.getString(R.string.connexion_impossible), this.errorMessage, "compte/connexion/mdp/saisie");
			} else {
				// Success mirrors ConnexionTask: Login event, optional Connection event, then
				// checkRgpd; there is no Batch attribute update on this path.
				SSTracking.trackAdjust(SSComptePasswordFragment.this.activity, "Login", new Bundle(), this.idCustomer); // identification dans l'analytics
				JSONObject neolaneParams = SSJSONUtils.getJSONObject(SSComptePasswordFragment.this.customer, "NeolaneParams");
				if (neolaneParams != null) {
					String account = SSJSONUtils.getStringValue(neolaneParams, "account");
					if (account.length() > 0) {
						Bundle parameters = new Bundle();
						parameters.putString("user_id_customer_neolane", account);
						parameters.putString("ev_connexion_method", "connexion");
						SSTracking.trackAdjust(SSComptePasswordFragment.this.activity, "Connection", parameters);
					}
				}
				SSComptePasswordFragment.this.checkRgpd();
			}
		}
	}

	/**
	 * Facebook sign-in
	 */
	private class FacebookLoginTask extends SSAsyncTask {

		/**
		 * Facebook access token from the SDK and optional reCAPTCHA token, set before startTask.
		 */
		private String facebookToken;
		private String reCaptchaToken;

		/**
		 * Starts empty; it is filled only when a customer comes back, and onPostExecute needs it
		 * non-empty before posting the bus message.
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
		 * Same branching as GoogleLoginTask, but the background step only records id_customer; the
		 * bus message is posted in onPostExecute instead.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject signin = SSWebServices.signinFacebook(SSComptePasswordFragment.this.activity, this.facebookToken, this.reCaptchaToken);
				if (signin != null) {
					String message = SSJSONUtils.getStringValue(signin, "message");
					String error = SSJSONUtils.getStringValue(signin, "error");
					boolean connectionStatus = SSJSONUtils.getBooleanValue(signin, "connectionStatus");
					if (connectionStatus) {
						// get customer
						customer = SSWebServices.customer(SSComptePasswordFragment.this.activity);
						if (customer != null) {
							this.idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
						} else {
							// A true status with no customer gives the generic retry text.
							this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
						}
					} else if (message.length() > 0) {
						this.errorMessage = message;
					} else if (error.length() > 0) {
						this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_verifier_vos_identifiants);
					} else {
						this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
					}
				} else {
					this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
				}
			} catch (Exception e) {
				this.errorMessage = SSComptePasswordFragment.this.getString(R.string.veuillez_reessayer_ulterieurement);
			}
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If the fragment's view is gone, only the loader is hidden: no bus message, alert,
			// tracking or RGPD check happens.
			if (SSComptePasswordFragment.this.getView() == null) {
				SSComptePasswordFragment.this.activity.showLoader(false);
				return;
			}	
			
			// Posts the code 3 bus message only with no error and a non-empty id_customer; the
			// success path below still runs when the id is empty.
			if (this.errorMessage.length() == 0 && this.idCustomer.length() > 0) {
				EventBus.getDefault().post(new SSBusMessage(3, customer));
			}
			SSComptePasswordFragment.this.activity.showLoader(false);

			// Failure shows the message under the connection-impossible title and records an error
			// event.
			if (this.errorMessage.length() > 0) {
				SSComptePasswordFragment.this.activity.showAlertDialog(SSComptePasswordFragment.this.getString(R.string.connexion_impossible), this.errorMessage, SSComptePasswordFragment.this.getString(R.string.ok), null);
				SSTracking.trackEvent(SSComptePasswordFragment.this.activity, "erreur", SSComptePasswordFragment.this.getString(R.string.connexion_impossible), this.errorMessage, "compte/connexion/mdp/saisie");
			} else {
				// Success: Login event with the id, an optional Connection event from
				// NeolaneParams, then checkRgpd.
				SSTracking.trackAdjust(SSComptePasswordFragment.this.activity, "Login", new Bundle(), this.idCustomer); // identification dans l'analytics
				JSONObject neolaneParams = SSJSONUtils.getJSONObject(SSComptePasswordFragment.this.customer, "NeolaneParams");
				if (neolaneParams != null) {
					String account = SSJSONUtils.getStringValue(neolaneParams, "account");
					if (account.length() > 0) {
						Bundle parameters = new Bundle();
						parameters.putString("user_id_customer_neolane", account);
						parameters.putString("ev_connexion_method", "connexion");
						SSTracking.trackAdjust(SSComptePasswordFragment.this.activity, "Connection", parameters);
					}
				}
				SSComptePasswordFragment.this.checkRgpd();
			}
		}
	}
}
