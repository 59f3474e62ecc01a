/*
 * Runs a card payment's 3-D Secure step inside a modal WebView. construct loads the HTML passed
 * through setHtmlString and installs a WebViewClient that inspects each navigation. Each URL is
 * compared against the confirmation, error and cancellation prefixes of the SSPaiement given
 * through setPaiement, so both setters must be called before construct runs. A confirmation URL
 * closes the modal and calls the listener's success. An error URL closes the modal and shows a
 * tracked alert, and a cancellation URL just closes it. The fragment's own navigation bar offers a
 * close button that is hidden on the bank's entry pages.
 */
package com.ixdavan.common.fragments.carte.panier;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;

// MODAL
public class SS3DSecureFragment extends SSFragmentParent {
    /**
     * Optional. When it is null, a confirmed payment still closes the modal but notifies nobody.
     */
    private On3DSecureFragmentListener on3DSecureFragmentListener;

    public interface On3DSecureFragmentListener {
        /**
         * Receives the fragment itself, so the caller can tell which 3-D Secure screen reported
         * success.
         */
        void success(SS3DSecureFragment ss3DSecureFragment);
    }

    /**
     * Loaded as markup by reloadDatas, not fetched as a URL.
     */
    private String htmlString;
    public void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }

    /**
     * Supplies the three URL prefixes tested in shouldOverrideUrlLoading. It is read on every
     * navigation, so it must stay set while the page is open.
     */
    private SSPaiement paiement;
    public void setPaiement(SSPaiement paiement) {
        this.paiement = paiement;
    }

    public void setOn3DSecureFragmentListener(On3DSecureFragmentListener on3DSecureFragmentListener) {
        this.on3DSecureFragmentListener = on3DSecureFragmentListener;
    }

    // Views
    private WebView secureWebView;
    /**
     * Kept as a field so the WebViewClient callback can hide its close button.
     */
    private SSNavigationBarView secureNavigationBar;

    // Override
    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.confirmation_de_paiement);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_3dsecure;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_3dsecure, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        // View
        secureNavigationBar = getView().findViewById(R.id.secureNavigationBar);
        secureWebView = getView().findViewById(R.id.secureWebView);

        // NavigationBar
        secureNavigationBar.setTitle(getString(R.string.confirmation_de_paiement));
        secureNavigationBar.showClose();
        secureNavigationBar.hideMenu();

        // WebView
        WebSettings webSettings = secureWebView.getSettings();
        // Both settings apply to every page navigated to from the initial HTML, including the
        // bank's entry pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Change WebClient
        secureWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages de saisie 3DSecure : on masque le bouton fermer
                if (url.contains("test_3D_ACS.asp") || url.contains("ThreeDSecure/Process")) {
                    // Once hidden, the close button is not shown again by this client, even when
                    // later pages load.
                    secureNavigationBar.hideClose();
                }
                else {
                    // Est ce que c'est un url de confirmation ?
                    if (url.startsWith(paiement.getConfirmation())) {
                        // Paiement success, on ferme la fenêtre et on déclenche l'action de success
                        activity.back(true);

                        if (on3DSecureFragmentListener != null) {
                            on3DSecureFragmentListener.success(SS3DSecureFragment.this);
                        }

                        // Returning true stops the WebView from loading the confirmation page
                        // itself.
                        return true;
                    }
                    else if (url.startsWith(paiement.getErreur())) {
                        // Erreur de paiement
                        activity.back(true);

                        // On affiche une boite de dialogue
                        activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.erreur_lors_de_la_validation_de_votre_paiement), getString(R.string.ok), null);

                        // Tracking
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.erreur_lors_de_la_validation_de_votre_paiement), "panier/paiement/3dsecure");
                        // As with confirmation, the error page is never loaded into the WebView.
                        return true;
                    }
                    else if (url.startsWith(paiement.getAnnulation())) {
                        // Annulation de paiement a trigger la fermeture de la fenetre
                        activity.back(true);
                    }
                }

                // A URL matching none of the prefixes loads normally in the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // This override and onPageFinished only defer to the default WebViewClient behaviour.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        reloadDatas();
    }

    // Datas
    private void reloadDatas() {
        // A null base URL and a null MIME type leave those choices to the WebView's defaults.
        // Calling this again restarts the flow from the initial HTML.
        secureWebView.loadDataWithBaseURL(null, htmlString, null, "utf-8", null);
    }

    @Override
    public void onResume() {
        // Only the activity's navigation bar and footer are hidden, since the fragment shows its
        // own bar. The cart visibility is left as it is.
        super.onResume();

        // NavigationBar off
        activity.showNavigationBar(false);

        // Footer off
        activity.showFooter(false);

        // Tracking
        SSTracking.trackScreen(activity, "panier", "paiement/3dsecure", true);
    }
}
