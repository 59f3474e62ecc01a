/*
 * Shows a payment validation page in a WebView and reports the outcome to the calling activity as
 * an activity result. The launching intent supplies either a JSON "form" (action, method, vars),
 * which is sent as a POST, or a plain "url" to load. The SSPaiement also comes from the intent; if
 * it is absent, the setup DAO is asked for "OgoneProvider" payments and the payment is used only
 * when exactly one is found. On every navigation the WebViewClient checks the URL: some app
 * schemes are handed to other apps, and the payment's confirmation, error and cancel prefixes end
 * the flow.
 */
package com.ixdavan.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.view.navigationbar.SSNavigationBarDefaultView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SSOgoneActivity extends Activity {

    private SSNavigationBarDefaultView ogoneNavigationBar;

    private WebView ogoneWebView;

    /**
     * Supplies the confirmation, error and cancel URL prefixes that end the flow; while it is null
     * those checks are skipped and every page loads normally.
     */
    private SSPaiement paiement;

    // Bundle
    private JSONObject form;

    /**
     * Loaded only when no form was parsed, as the else branch of reloadDatas shows.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ogone);

        ogoneNavigationBar = this.findViewById(R.id.ogoneNavigationBar);

        ogoneWebView = this.findViewById(R.id.ogoneWebView);

        // Récupération du bundle
        Intent intent = getIntent();
        if (intent != null) {
            String formString = intent.getStringExtra("form");
            // A missing or empty "form" extra, or text that is not valid JSON, leaves form null,
            // so reloadDatas falls back to the url extra.
            if (formString != null && formString.length() > 0) {
                try {
                    form = new JSONObject(formString);
                } catch (Exception ignored) {
                }
            }

            url = intent.getStringExtra("url");

            paiement = (SSPaiement) intent.getParcelableExtra("paiement");
        }

        // The fallback lookup fills paiement only on exactly one match; with zero or several
        // matches it stays null and the URL prefix checks below never fire.
        if (paiement == null) {
            List<String> classPaiement = new ArrayList<>();
            classPaiement.add("OgoneProvider");
            List<SSPaiement> paiements = SSSetupDAO.paiements(this, classPaiement, null);
            if (paiements.size() == 1) {
                paiement = paiements.get(0);
            }
        }

        ogoneNavigationBar.setTitle(getString(R.string.validation_de_paiement));
        ogoneNavigationBar.showBack(true);

        // WebView
        WebSettings webSettings = ogoneWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        ogoneWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        ogoneWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // These scheme prefixes are sent out as an ACTION_VIEW intent instead of being
                // loaded here. The method returns true even when no app handles the intent, so the
                // WebView never tries to load the scheme itself.
                if (url.startsWith("BEP://")
                 || url.startsWith("BEPbcmc://")
                 || url.startsWith("bepgenapp11://")
                 || url.startsWith("bepbcmc11://")
                 || url.startsWith("bpcmobile://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                } 
                else if (url.contains("test_3D_ACS.asp")
                      || url.contains("ThreeDSecure/Process")) {
                    // On 3-D Secure pages the close button is hidden, but the URL still loads
                    // normally through the super call at the end.
                    ogoneNavigationBar.hideClose();
                }
                else if (paiement != null && url.startsWith(paiement.getConfirmation())) {
                    Intent intent = new Intent();
                    SSOgoneActivity.this.setResult(RESULT_OK, intent);
                    finish();
                    return true;
                }
                else if (paiement != null && url.startsWith(paiement.getErreur())) {
                    // The dialog cannot be cancelled, so only its OK button finishes the activity.
                    // RESULT_CANCELED is set at once, so the result is already in place when that
                    // finish runs.
                    showAlertDialog(getString(R.string.action_impossible),
                            getString(R.string.erreur_lors_de_la_validation_de_votre_paiement),
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    SSTracking.trackEvent(SSOgoneActivity.this, "erreur", getString(R.string.action_impossible), getString(R.string.erreur_lors_de_la_validation_de_votre_paiement), "panier/paiement/3dsecure");
                    Intent intent = new Intent();
                    SSOgoneActivity.this.setResult(RESULT_CANCELED, intent);
                    return true;
                }
                else if (paiement != null && url.startsWith(paiement.getAnnulation())) {
                    Intent intent = new Intent();
                    SSOgoneActivity.this.setResult(RESULT_CANCELED, intent);
                    finish();
                    return true;
                }
                // Any other URL gets the default handling and loads inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        SSTracking.trackScreen(this, "panier", "paiement/ogone", true);

        // reloadDatas
        reloadDatas();
    }

    // PrivateMethods
    private void showAlertDialog(final String title,
                                 final String message,
                                 final String action,
                                 final DialogInterface.OnClickListener listener) {
        // setCancelable(false) stops the back key or a tap outside from closing the dialog without
        // going through the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(action, listener);
        builder.show();
    }

    /**
     * Sends the form as a URL-encoded POST body. For example, vars {"a":"1 2","b":"x&y"} gives
     * "a=1+2&b=x%26y". Keys are added as they are, without encoding, and their order follows
     * JSONObject key iteration. The method value must be non-empty, but postUrl always sends a
     * POST.
     */
    private void reloadDatas() {
        if (form != null) {
            String action = SSJSONUtils.getStringValue(form, "action");
            String method = SSJSONUtils.getStringValue(form, "method");
            JSONObject vars = SSJSONUtils.getJSONObject(form, "vars");
            if (action.length() > 0 && method.length() > 0 && vars != null) {
                StringBuilder postString = new StringBuilder();
                Iterator<?> varsKeys = vars.keys();
                while (varsKeys.hasNext()) {
                    String key = (String) varsKeys.next();
                    if (postString.length() > 0) {
                        postString.append("&");
                    }
                    postString.append(key);
                    postString.append("=");
                    String stringValue = SSJSONUtils.getStringValue(vars, key);
                    try {
                        postString.append(URLEncoder.encode(stringValue, "utf-8"));
                    } catch (Exception ignore) {
                        // If encoding fails, the key still appears with an empty value, as in
                        // "key=".
                        postString.append("");
                    }
                }
                ogoneWebView.postUrl(action, postString.toString().getBytes());
            }
        }
        else if (url != null && url.length() > 0) {
            ogoneWebView.loadUrl(url);
        }
    }
}
