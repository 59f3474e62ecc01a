/*
 * Shows an Edenred web page whose address comes from the "urlString" extra. Every navigation the
 * page attempts is also fetched separately by GetHtmlTask. When that HTML contains
 * "<code>success</code>", the task fetches Edenred data, returns it as a JSON string with
 * RESULT_OK and closes the screen. The screen view is tracked on each resume.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.navigationbar.SSNavigationBarDefaultView;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSEdenredActivity extends Activity {

    private boolean isLoading;

    /**
     * Null when the extra is absent; the page is then never loaded.
     */
    private String urlString;

    private LinearLayout edenredLoaderAnimationLayout;
    private AnimationDrawable loaderAnimationDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edenred);

        SSNavigationBarDefaultView edenredNavigationBar = (SSNavigationBarDefaultView)findViewById(R.id.edenredNavigationBar);
        WebView edenredWebView = (WebView)findViewById(R.id.edenredWebView);
        this.edenredLoaderAnimationLayout = (LinearLayout)findViewById(R.id.edenredLoaderAnimationLayout);
        ImageView edenredLoaderImageView = (ImageView)findViewById(R.id.edenredLoaderImageView);

        Intent intent = getIntent();
        if (intent != null) {
            this.urlString = intent.getStringExtra("urlString");
        }

        this.loaderAnimationDrawable = SSUtils.getAnimationDrawable(this, edenredLoaderImageView, "sprite-spinner.png", 70, 80, 80, 14);

        edenredNavigationBar.setTitle("Edenred");
        edenredNavigationBar.showBack(true);

        WebSettings webSettings = edenredWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        edenredWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view
                    , String url
                    , String message
                    , final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        edenredWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation starts its own GetHtmlTask, and the WebView still loads the URL
                // itself, so the page and the task run side by side.
                GetHtmlTask getHtmlTask = new GetHtmlTask();
                getHtmlTask.setUrl(url);
                getHtmlTask.startTask();
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        if (this.urlString != null && this.urlString.length() > 0) {
            edenredWebView.loadUrl(this.urlString);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracked on each resume, so returning to this screen records it again.
        SSTracking.trackScreen(this, "panier", "paiement/edenred", true);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while isLoading is true; only showLoader changes that flag.
        if (!this.isLoading) {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when the spinner drawable could not be built, leaving isLoading false.
     */
    private void showLoader(boolean show) {
        if (this.loaderAnimationDrawable != null) {
            if (show) {
                this.edenredLoaderAnimationLayout.setVisibility(View.VISIBLE);
                this.loaderAnimationDrawable.start();
                this.isLoading = true;
            } else {
                this.loaderAnimationDrawable.stop();
                this.edenredLoaderAnimationLayout.setVisibility(View.GONE);
                this.isLoading = false;
            }
        }
    }

    /**
     * Not cancelable; the single button only dismisses the dialog.
     */
    private void showAlertDialog(String title, String message, String button) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    private class GetHtmlTask extends SSAsyncTask {

        private String url;
        private JSONObject edenred;

        private void setUrl(String url) {
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                String html = SSWebServices.html(SSEdenredActivity.this, this.url);
                // Any exception, including a null html, is swallowed, and edenred then stays null.
                if (html.contains("<code>success</code>")) {
                    this.edenred = SSWebServices.edenred(SSEdenredActivity.this);
                }
            } catch (Exception e) { ; }
            // Returns null directly, without calling the SSAsyncTask base method.
            return null;
        }

        @Override
        protected void onPostExecute(Void parameters) {
            super.onPostExecute(parameters);
            // Only a fetched edenred object sets the result and closes the screen; otherwise the
            // user stays on the page.
            if (this.edenred != null) {
                Intent intent = new Intent();
                intent.putExtra("edenred", this.edenred.toString());
                setResult(RESULT_OK, intent);
                SSEdenredActivity.this.finish();
            }
        }
    }
}
