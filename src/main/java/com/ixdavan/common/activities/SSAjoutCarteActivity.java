/*
 * Screen for adding a payment card, fed by a store id, a save-preference flag, a paiement and a
 * marque taken from the launching Intent. When the marque is a direct link, MarqueTask posts the
 * card request and loads the returned URL into the WebView. The WebViewClient then catches
 * validation URLs and hands them to ValidationTask, which parses the reply, updates the shared
 * session card list and fetches the customer. Otherwise only a confirm button is shown, and
 * ConfirmerTask builds the card from the marque alone. Both paths return the customer and card as
 * JSON strings in the result Intent. The isLoading flag, set through showLoader, blocks the back
 * button while a task runs.
 */
package com.ixdavan.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.navigationbar.SSNavigationBarDefaultView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SSAjoutCarteActivity extends Activity {

    /**
     * Written only by showLoader and read by onBackPressed, so it is true exactly while the loader
     * overlay is shown.
     */
    private boolean isLoading;

    private boolean showSavePreference = false;

    /**
     * Read from the "idShop" extra, falling back to 0, and sent as the "id_store" string in
     * MarqueTask.
     */
    private int idStore;

    private SSPaiement paiement = null;
    /**
     * Starts true and is flipped by saveAction; MarqueTask sends it as "storepermently" with the
     * value "Y" or "N".
     */
    private boolean saveSelected = true;
    /**
     * Read by marqueAction and by all three tasks; saveAction returns early when it is null.
     */
    private SSMarque marque = null;

    private LinearLayout loaderAnimationLayout;
    private AnimationDrawable loaderAnimationDrawable;
    private LinearLayout ajoutSaveLayout;
    private ImageView ajoutSaveImageView;
    private WebView ajoutWebView;
    private Button ajoutConfirmationButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ajout_cb);

        SSNavigationBarDefaultView ajoutNavigationBar = (SSNavigationBarDefaultView)findViewById(R.id.ajoutNavigationBar);
        ajoutSaveLayout = (LinearLayout)findViewById(R.id.ajoutSaveLayout);
        ajoutSaveImageView = (ImageView)findViewById(R.id.ajoutSaveImageView);
        ajoutWebView = (WebView)findViewById(R.id.ajoutWebView);
        ajoutConfirmationButton = (Button)findViewById(R.id.ajoutConfirmationButton);
        loaderAnimationLayout = (LinearLayout)findViewById(R.id.loaderAnimationLayout);
        ImageView loaderImageView = (ImageView)findViewById(R.id.loaderImageView);

        Intent intent = getIntent();
        if (intent != null) {
            // Without an Intent, the fields keep their defaults: store 0, no save preference, and
            // null paiement and marque.
            this.idStore = intent.getIntExtra("idShop", 0);
            this.showSavePreference = intent.getBooleanExtra("showSavePreference", false);
            this.paiement = intent.getParcelableExtra("paiement");
            this.marque = intent.getParcelableExtra("marque");
        }

        // The drawable may be null, and then showLoader does nothing, so isLoading stays false and
        // back presses are never blocked.
        this.loaderAnimationDrawable = SSUtils.getAnimationDrawable(this, loaderImageView, "sprite-spinner.png", 70, 80, 80, 14);

        ajoutNavigationBar.setTitle(getString(R.string.ajouter_une_nouvelle_carte));
        ajoutNavigationBar.showBack(true);

        // Both handlers can start network tasks: saveAction through marqueAction, and
        // confirmationAction directly.
        ajoutSaveLayout.setOnClickListener((View v) -> saveAction());

        ajoutConfirmationButton.setOnClickListener((View v) -> confirmationAction());

        // Runs marqueAction at the end, so for a direct-link marque a MarqueTask starts while the
        // activity is still being created.
        reloadDatas();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a task runs, because only onPostExecute hides the loader; the user
        // cannot leave until the task ends.
        if (!this.isLoading) {
            super.onBackPressed();
        }
    }

    /**
     * Keeps the overlay, the animation and isLoading in step, and ignores the call when no
     * drawable was built.
     */
    private void showLoader(boolean show) {
        if (this.loaderAnimationDrawable != null) {
            if (show) {
                loaderAnimationLayout.setVisibility(View.VISIBLE);
                this.loaderAnimationDrawable.start();
                this.isLoading = true;
            } else {
                this.loaderAnimationDrawable.stop();
                loaderAnimationLayout.setVisibility(View.GONE);
                this.isLoading = false;
            }
        }
    }

    /**
     * Not cancelable and with a null listener, so the single button only dismisses the dialog.
     */
    private void showAlertDialog(String title, String message, String button) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    private void reloadDatas() {
        ajoutSaveLayout.setVisibility(showSavePreference ? View.VISIBLE : View.GONE);
        WebSettings webSettings = ajoutWebView.getSettings();
        // The page loaded by MarqueTask runs in this WebView with JavaScript and DOM storage on;
        // reloadDatas sets them once before any URL is loaded.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        ajoutWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view
                    , String url
                    , String message
                    , final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });

        ajoutWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This check must come first, because "novalidationCB.php" also contains
                // "validationCB.php"; swapped, a rejected entry would start ValidationTask. URLs
                // containing "HostedPage" skip both branches, and after the dialog the WebView
                // still loads the URL through the default handling.
                if (url.contains("novalidationCB.php") && !url.contains("HostedPage")) {
                    showAlertDialog(getString(R.string.action_impossible)
                                    , getString(R.string.veuillez_verifier_les_informations_saisies)
                                    , getString(R.string.ok));
                } else if (url.contains("validationCB.php") && !url.contains("HostedPage")) {
                    showLoader(true);
                    ValidationTask validationTask = new ValidationTask();
                    validationTask.setUrlString(url);
                    validationTask.startTask();
                    // Returning true stops the WebView from loading the validation URL;
                    // ValidationTask fetches it on its own instead.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        marqueAction();
    }

    public void saveAction() {
        if (this.marque == null) {
            return;
        }

        // After the toggle, marqueAction runs again. For a direct-link marque this starts a fresh
        // MarqueTask, so flipping from true to false makes the next request send "N" and loads the
        // new URL it returns.
        this.saveSelected = !this.saveSelected;
        ajoutSaveImageView.setImageResource(this.saveSelected ? R.drawable.ss_navigation_checkbox_on : R.drawable.ss_navigation_checkbox_off);

        marqueAction();
    }

    private void marqueAction() {
        // A direct-link marque gets the web form, with the save option shown only if
        // showSavePreference is set; any other marque gets only the confirm button.
        if (this.marque.isDirectlink()) {
            showLoader(true);
            ajoutSaveLayout.setVisibility(showSavePreference ? View.VISIBLE : View.GONE);
            ajoutWebView.setVisibility(View.VISIBLE);
            ajoutConfirmationButton.setVisibility(View.GONE);
            new MarqueTask().startTask();
        } else {
            ajoutSaveLayout.setVisibility(View.GONE);
            ajoutWebView.setVisibility(View.GONE);
            ajoutConfirmationButton.setVisibility(View.VISIBLE);
        }
    }

    public void confirmationAction() {
        // Shows the loader first, so back presses are blocked until ConfirmerTask's onPostExecute
        // hides it.
        showLoader(true);
        new ConfirmerTask().startTask();
    }

    // AsyncTask

    private class MarqueTask extends SSAsyncTask {

        /**
         * An empty errorMessage marks success; onPostExecute checks its length to choose between
         * the dialog and loading the URL.
         */
        private String errorTitle = "";
        private String errorMessage = "";
        private String urlString;

        @Override
        protected Void doInBackground(Void... _Void) {
            try {

                JSONObject datas = new JSONObject();
                // Both the method and mode fields carry the same paiement id, sent as a string.
                datas.put("id_payment_method", String.valueOf(paiement.getIdPaiement()));
                datas.put("id_payment_mode", String.valueOf(paiement.getIdPaiement()));
                datas.put("cbBrand", marque.getBrand());
                datas.put("id_store", String.valueOf(idStore));
                datas.put("attach_to_cart", "true");
                datas.put("storepermently", saveSelected ? "Y" : "N");

                JSONObject cbAdd = SSWebServices.cbAdd(SSAjoutCarteActivity.this, datas);
                // The error texts are set when the call returns no object or an empty "url".
                // A thrown exception is logged and sets them as well.
                if (cbAdd != null) {
                    this.urlString = SSJSONUtils.getStringValue(cbAdd, "url");
                    // An empty "url" counts as a failure, the same as a null response.
                    if (this.urlString.length() > 0) {
                        // Returning here skips the error texts, so onPostExecute loads urlString
                        // into the WebView.
                        return null;
                    }
                }
                this.errorTitle = getString(R.string.recuperation_des_donnees_impossible);
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);

            } catch (Exception e) {
                SSUtils.log("SSAjoutCarteFragment", "Error MarqueTask : " + e.getMessage());
                this.errorTitle = getString(R.string.recuperation_des_donnees_impossible);
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(_Void);
        }

        @Override
        protected void onPostExecute(Void _Void) {
            super.onPostExecute(_Void);
            // The loader is hidden before either outcome, so the dialog and the loaded page are
            // not covered by it.
            showLoader(false);
            if (this.errorMessage.length() > 0) {
                showAlertDialog(this.errorTitle, this.errorMessage, getString(R.string.ok));
                // The tracked labels are fixed strings, whichever error text was set.
                SSTracking.trackEvent(SSAjoutCarteActivity.this
                        , "erreur"
                        , getString(R.string.recuperation_des_donnees_impossible)
                        , getString(R.string.veuillez_reessayer_ulterieurement)
                        , "compte/profil/paiement/valider");
            } else {
                if (this.urlString.length() > 0) {
                    ajoutWebView.loadUrl(this.urlString);
                }
            }
        }
    }

    /**
     * Confirms a card that needs no web form: the card data comes only from marque and paiement,
     * with no card number.
     */
    private class ConfirmerTask extends SSAsyncTask {

        private String errorTitle = "";
        private String errorMessage = "";
        private JSONObject customer;
        private JSONObject carte;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... _Void) {
            try {

                this.carte = new JSONObject();
                String marqueImageUrlString = marque.pictureURL(SSAjoutCarteActivity.this, SSPictureType.paiement);
                SSJSONUtils.setValue(this.carte, "marque_id", marque.getIdMarque());
                SSJSONUtils.setValue(this.carte, "marque_id_paiement", marque.getIdPaiement());
                SSJSONUtils.setValue(this.carte, "marque_image_url", marqueImageUrlString);
                SSJSONUtils.setValue(this.carte, "marque_nom", marque.getNom());
                SSJSONUtils.setValue(this.carte, "id_payment_mode", paiement.getIdPaiement());
                SSJSONUtils.setValue(this.carte, "id_payment_method_brand", marque.getIdMarque());
                SSJSONUtils.setValue(this.carte, "brand", marque.getBrand());

                // Clearing and then adding leaves this card as the only entry in the shared
                // session list, replacing whatever an earlier add put there.
                SSGeolocation.shared().getSessionCartes().clear();
                SSGeolocation.shared().getSessionCartes().add(this.carte);

                this.customer = SSWebServices.customer(SSAjoutCarteActivity.this);
                // Only a null customer sets the error texts. An exception is only logged, so
                // errorMessage stays empty and onPostExecute finishes without a result unless
                // customer was already set.
                if (this.customer == null) {
                    this.errorTitle = getString(R.string.action_impossible);
                    this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }

            } catch (Exception e) {
                SSUtils.log("SSAjoutCarteFragment", "Error MarqueTask : " + e.getMessage());
            }
            return super.doInBackground(_Void);
        }

        @Override
        protected void onPostExecute(Void _Void) {
            super.onPostExecute(_Void);
            showLoader(false);
            if (this.errorMessage.length() > 0) {
                showAlertDialog(this.errorTitle, this.errorMessage, getString(R.string.ok));
                SSTracking.trackEvent(SSAjoutCarteActivity.this
                        , "erreur"
                        , getString(R.string.recuperation_des_donnees_impossible)
                        , getString(R.string.veuillez_reessayer_ulterieurement)
                        , "compte/profil/paiement/valider");
            } else {
                // The result is set only when a customer was fetched, but the activity finishes on
                // any non-error path.
                if (this.customer != null) {
                    Intent intent = new Intent();
                    intent.putExtra("customer", this.customer.toString());
                    intent.putExtra("carte", this.carte.toString());
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        }
    }

    /**
     * Handles a validation URL caught by the WebViewClient: it fetches that URL's body and reads
     * the card fields from it line by line.
     */
    private class ValidationTask extends SSAsyncTask {

        private String errorMessage = "";
        private String urlString;
        private JSONObject customer;
        private JSONObject carte;

        private void setUrlString(String urlString) {
            this.urlString = urlString;
        }

        @Override
        protected Void doInBackground(Void... parameters) {
            try {
                String validation = SSWebServices.html(SSAjoutCarteActivity.this, this.urlString);
                if (validation != null && validation.length() > 0) {

                    this.carte = new JSONObject();
                    boolean storePermanently = false;
                    // Each line is split on ":" and used only when there are exactly two parts.
                    // The key is trimmed but not unquoted, while the value loses its quotes and
                    // commas. For example, the line brand: "X", gives key "brand" and value X, and
                    // a value holding another ":" is skipped.
                    for (String line : validation.split(Pattern.quote("\n"))) {
                        String[] keyValue = line.split(Pattern.quote(":"));
                        if (keyValue.length == 2) {
                            if (keyValue[0].trim().contentEquals("status")) {
                                // A failure status returns at once, so later lines are ignored and
                                // the session list and customer are left untouched.
                                if (keyValue[1].replace("\"", "").replace(",", "").trim().contentEquals("failure")) {
                                    this.errorMessage = getString(R.string.veuillez_verifier_les_informations_saisies);
                                    return null;
                                }
                            } else if (keyValue[0].trim().contentEquals("cardNum")) {
                                SSJSONUtils.setValue(this.carte, "cardNum", keyValue[1].replace("\"", "").replace(",", "").trim());
                            } else if (keyValue[0].trim().contentEquals("brand")) {
                                SSJSONUtils.setValue(this.carte, "brand", keyValue[1].replace("\"", "").replace(",", "").trim());
                            } else if (keyValue[0].trim().contentEquals("id_card")) {
                                SSJSONUtils.setValue(this.carte, "id_card", keyValue[1].replace("\"", "").replace(",", "").trim());
                            } else if (keyValue[0].trim().contentEquals("storing")) {
                                // Only the value "1" counts as storing; a missing "storing" line
                                // leaves it false.
                                storePermanently = keyValue[1].replace("\"", "").replace(",", "").trim().contentEquals("1");
                            }
                        }
                    }

                    // A stored card clears the session list; any other card is appended to it.
                    if (storePermanently) {
                        SSGeolocation.shared().getSessionCartes().clear();
                    } else {
                        SSGeolocation.shared().getSessionCartes().add(this.carte);
                    }

                    this.customer = SSWebServices.customer(SSAjoutCarteActivity.this);
                    if (this.customer != null) {
                        // The customer is posted on the default EventBus as soon as it is fetched,
                        // before onPostExecute runs.
                        EventBus.getDefault().post(new SSBusMessage(3, this.customer));
                    }

                    // The marque fields are added after parsing, so this brand is written after
                    // any brand read from the reply.
                    String marqueImageUrlString = marque.pictureURL(SSAjoutCarteActivity.this, SSPictureType.paiement);
                    SSJSONUtils.setValue(this.carte, "marque_id", marque.getIdMarque());
                    SSJSONUtils.setValue(this.carte, "marque_id_paiement", marque.getIdPaiement());
                    SSJSONUtils.setValue(this.carte, "marque_image_url", marqueImageUrlString);
                    SSJSONUtils.setValue(this.carte, "marque_nom", marque.getNom());
                    SSJSONUtils.setValue(this.carte, "id_payment_mode", paiement.getIdPaiement());
                    SSJSONUtils.setValue(this.carte, "id_payment_method_brand", marque.getIdMarque());
                    SSJSONUtils.setValue(this.carte, "brand", marque.getBrand());

                } else {
                    // A null or empty body is treated like a failure status and uses the same
                    // message.
                    this.errorMessage = getString(R.string.veuillez_verifier_les_informations_saisies);
                }

            } catch (Exception e) {
                SSUtils.log("SSAjoutCarteFragment", "Error MarqueTask : " + e.getMessage());
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(parameters);
        }

        @Override
        protected void onPostExecute(Void parameters) {
            super.onPostExecute(parameters);
            showLoader(false);
            if (this.errorMessage.length() > 0) {
                // The title is fixed here, and the message tells the user whether to check the
                // entered data or to retry later.
                showAlertDialog(getString(R.string.action_impossible), this.errorMessage, getString(R.string.ok));
                SSTracking.trackEvent(SSAjoutCarteActivity.this
                        , "erreur"
                        , getString(R.string.action_impossible)
                        , this.errorMessage
                        , "compte/profil/paiement/valider");
            } else {
                if (this.customer != null) {
                    Intent intent = new Intent();
                    intent.putExtra("customer", this.customer.toString());
                    intent.putExtra("carte", this.carte.toString());
                    setResult(RESULT_OK, intent);
                }
                // This runs on every success, whether or not a customer was fetched; without one,
                // no result Intent is set.
                finish();
            }
        }
    }
}
