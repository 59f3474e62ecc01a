/*
 * In-app browser that loads the "urlString" intent extra into a WebView with JavaScript, DOM
 * storage, database storage, pinch zoom and multiple windows enabled. Five buttons drive it: the
 * header buttons close the screen and reload the page, and the footer buttons move back and
 * forward through history or open the current page in an external app. The empty WebViewClient
 * keeps link navigation inside this WebView.
 */
package com.ixdavan.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ixdavan.common.R;

public class SSWebActivity extends Activity {

    // Bundle
    private String urlString;

    // Views
    private WebView webWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ImageButton webNavigationBarBackButton = this.findViewById(R.id.webNavigationBarBackButton);
        ImageButton webNavigationBarReloadButton = this.findViewById(R.id.webNavigationBarReloadButton);
        ImageButton webFooterBarBackButton = this.findViewById(R.id.webFooterBarBackButton);
        ImageButton webFooterBarForwardButton = this.findViewById(R.id.webFooterBarForwardButton);
        ImageButton webFooterBarBrowserButton = this.findViewById(R.id.webFooterBarBrowserButton);

        webWebView = this.findViewById(R.id.webWebView);

        webNavigationBarBackButton.setOnClickListener(v -> navigationBarBackAction());
        webNavigationBarReloadButton.setOnClickListener(v -> navigationBarReloadAction());
        webFooterBarBackButton.setOnClickListener(v -> footerBarBackAction());
        webFooterBarForwardButton.setOnClickListener(v -> footerBarForwardAction());
        webFooterBarBrowserButton.setOnClickListener(v -> footerBarBrowserAction());

        // Récupération du bundle
        Intent intent = getIntent();
        if (intent != null) {
            urlString = intent.getStringExtra("urlString");
        }

        // WebView
        WebSettings webSettings = webWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Zoom stays available by pinch while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);

        webWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Setting any WebViewClient makes clicked links load in this WebView instead of starting
        // an external browser.
        webWebView.setWebViewClient(new WebViewClient() {
        });

        // reloadDatas
        reloadDatas();
    }

    // Datas
    private void reloadDatas() {
        // A null or empty extra leaves the WebView blank.
        if (urlString != null && !urlString.isEmpty()) {
            webWebView.loadUrl(urlString);
        }
    }

    /**
     * The header back button closes the screen; walking back through page history is done by the
     * footer back button.
     */
    public void navigationBarBackAction() {
        finish();
    }

    public void navigationBarReloadAction() {
        webWebView.reload();
    }

    public void footerBarBackAction() {
        // The canGoBack guard turns the button into a no-op on the first page of the history.
        if (webWebView.canGoBack()) {
            webWebView.goBack();
        }
    }

    public void footerBarForwardAction() {
        if (webWebView.canGoForward()) {
            webWebView.goForward();
        }
    }

    public void footerBarBrowserAction() {
        String currentUrl = webWebView.getUrl();
        // getUrl is null before any page has loaded, and the button then does nothing.
        if (currentUrl == null) {
            return;
        }
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(currentUrl));
        startActivity(webIntent);
    }
}
