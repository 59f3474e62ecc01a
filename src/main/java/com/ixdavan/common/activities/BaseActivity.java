/*
 * The activity hosts every screen of the app as fragments kept in the inherited historyFragment
 * list, together with a navigation bar, a sliding side menu, a footer that switches between tabs
 * and a cart bar, a popup area and a loading spinner. onCreate wires the views, Google sign-in,
 * cookies and location. onResume decides from the exit time saved in onPause whether to rerun
 * BackgroundUpdateTask, which refreshes data and picks the first screen. handleIntent turns deep
 * links into fragment stacks. Cart and customer updates arrive as EventBus messages of type 1 and
 * 3, and their JSON is kept in the static mainCart and mainCustomer.
 */
package com.ixdavan.common.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.blogc.android.views.ExpandableTextView;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.SSLocaleManager;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.actualites.SSActualiteDetailFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesTableFragment;
import com.ixdavan.common.fragments.actualites.SSInstagramFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.SSCategorieFragment;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.connexion.SSPanierConnexionFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.commande.connexion.SSCommandeConnexionFragment;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteConnexionFragment;
import com.ixdavan.common.fragments.compte.connexion.SSComptePasswordFragment;
import com.ixdavan.common.fragments.compte.paiement.SSPaiementFragment;
import com.ixdavan.common.fragments.compte.profil.SSProfilFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientDetailFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientSectionFragment;
import com.ixdavan.common.fragments.menu.SSMentionsLegalesFragment;
import com.ixdavan.common.fragments.menu.cgv.SSCgvFragment;
import com.ixdavan.common.fragments.menu.consentement.SSConsentementFragment;
import com.ixdavan.common.fragments.menu.consentement.SSParametreFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageLandingFragment;
import com.ixdavan.common.fragments.menu.recrutement.SSRecrutementFragment;
import com.ixdavan.common.fragments.ouverture.SSBienvenueFragment;
import com.ixdavan.common.fragments.ouverture.SSCountriesFragment;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.fragments.ouverture.SSPaysSwitchFragment;
import com.ixdavan.common.fragments.ouverture.SSResetPasswordFragment;
import com.ixdavan.common.fragments.ouverture.SSSplashscreensFragment;
import com.ixdavan.common.fragments.ouverture.SSTutorielFragment;
import com.ixdavan.common.fragments.ouverture.SSTutorielsFragment;
import com.ixdavan.common.fragments.shop.SSShopFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.models.zendesk.ZDCategorie;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.sqlite.SSZendeskDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSCache;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSLocalization;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.footer.SSNavigationFooterView;
import com.ixdavan.common.view.menu.SSMenuView;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends SSActivity implements Serializable {

    /**
     * onResume compares it with now minus the saved lastExitDate. 20 minutes is 1,200,000 ms, so
     * coming back after 21 minutes reloads the data and returning after 5 minutes does not.
     */
    private static final Integer TIMEOUT_APP = 20; // minutes d'inactivité de l'app avant le rechargement des données

    /**
     * Full-screen popup container. Its click listener closes the popup, so a tap anywhere that the
     * content view does not consume dismisses it.
     */
    private RelativeLayout popupLayout;
    /**
     * The background layer fades and the content layer slides, each under its own transition root.
     */
    private RelativeLayout popupBackgroundLayout;
    private View popupBackgroundView;
    private RelativeLayout popupContentLayout;
    /**
     * Holds the delayed final hide posted by hidePopupView, so that showPopupView can cancel it
     * before showing new content.
     */
    private final Handler popupHandler = new Handler();

    private RelativeLayout mainLayout;

    private LinearLayout loaderAnimationLayout;
    private AnimationDrawable loaderAnimationDrawable;
    /**
     * Mirrors the spinner's visibility as set by showLoader. While it is true, onBackPressed does
     * nothing.
     */
    private boolean isLoading;

    private LinearLayout mainLinearLayout;

    /**
     * isMenuOpened is the menu's current state. isAnimate is a guard that showMenu sets and clears
     * within one call. nextMenuShown is the state that showMenuNavBar will ask for next.
     */
    private boolean isMenuOpened;
    private boolean isAnimate;
    private boolean nextMenuShown;
    private View menuOpenOverlayView;

    /**
     * Menu width in pixels, set by the onMeasured callback. It stays 0 until the menu is measured,
     * so an earlier showMenu call moves nothing.
     */
    private int sizeMenu;
    private SSMenuView menuView;

    private RelativeLayout messageLayout;
    private ExpandableTextView expandableMessageTextView;
    private ImageButton messageCollapseButton;

    private SSNavigationBarView navigationBar;

    private SSNavigationFooterView navigationFooterView;
    private RelativeLayout cartLayout;
    private TextView cartQuantiteTextView;
    private TextView cartTitleTextView;
    private TextView cartPrixTextView;
    /**
     * Starts true, so showFooter shows the tab footer until reloadCart sees a cart with products.
     */
    private boolean cartEmpty = true;
    /**
     * Set by reloadCart. cartAction reads it to choose between the cart screen and the
     * delivery-address screen.
     */
    private boolean canShowPanier = false;

    /**
     * Instance copy of the last customer JSON, set by reloadCustomer. changeAction reads it to
     * title the switch-account dialog.
     */
    private JSONObject customer;

    /**
     * These are static, so every instance of this activity shares them. A null mainCustomer means
     * no customer was fetched yet, and showCompte and showCommandes branch on that.
     */
    public static JSONObject mainCart;
    public static JSONObject mainCustomer;

    /**
     * Kept so that showStoreClosedAlert can tell whether the alert is already showing and can
     * reuse the same dialog.
     */
    private AlertDialog storeClosedAlertDialog;

    /**
     * Set by showBienvenue. BackgroundUpdateTask calls showContent(false) on it before it stacks
     * the chosen first screen.
     */
    private SSBienvenueFragment bienvenueFragment;
    private SSCompteConnexionFragment compteFragment;

    /**
     * The intent that started the activity. BackgroundUpdateTask reads its data to avoid forcing
     * the connection screen for an activation link.
     */
    private Intent externalIntent = null;

    /**
     * Set to true when a background update starts and back to false only after a successful one. A
     * failed update therefore makes the next onResume reload no matter how little time has passed.
     */
    private boolean forceReload = false;
    /**
     * When true, the next showAlertDialog call shows nothing and resets the flag, so exactly one
     * alert is swallowed.
     */
    private boolean autoDeconnexion = false;

    /**
     * Empty by default. BackgroundUpdateTask sets it to the delivery deep link when prepareCart
     * returns null.
     */
    private String deeplinkToken = "";

    public String getDeeplinkToken() {
        return deeplinkToken;
    }

    public void setDeeplinkToken(String deeplinkToken) {
        this.deeplinkToken = deeplinkToken;
    }

    public void setAutoDeconnexion(boolean autoDeconnexion) {
        this.autoDeconnexion = autoDeconnexion;
    }

    /**
     * Built once in onCreate and handed out through the getters below, so every sign-in screen
     * uses the same options and client.
     */
    private GoogleSignInOptions googleSignInOptions;
    private GoogleApiClient googleApiClient;

    public GoogleSignInOptions getGoogleSignInOptions() {
        return googleSignInOptions;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public boolean isCartEmpty() {
        return cartEmpty;
    }

    public SSMenuView getMenuView() {
        return menuView;
    }

    public void setMenuView(SSMenuView menuView) {
        this.menuView = menuView;
    }

    public SSNavigationBarView getNavigationBar() {
        return navigationBar;
    }

    public SSNavigationFooterView getNavigationFooterView() {
        return navigationFooterView;
    }

    public Intent getExternalIntent() {
        return externalIntent;
    }

    public void setExternalIntent(Intent externalIntent) {
        this.externalIntent = externalIntent;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setLocale runs before setContentView so that the inflated layout already resolves
        // strings in the chosen language.
        super.onCreate(savedInstanceState);

        SSLocaleManager.setLocale(this);

        setContentView(R.layout.activity_main);

        // Keeps in-app messages from this push SDK from popping up automatically.
        Batch.Messaging.setDoNotDisturbEnabled(true);

        showLoader(true);

        // Removes lastExitDate among other keys, so the first onResume of a new activity always
        // takes the reload branch.
        deleteSharedPreferences();

        loaderAnimationLayout = (LinearLayout) findViewById(R.id.loaderAnimationLayout);
        ImageView loaderImageView = (ImageView) findViewById(R.id.loaderImageView);

        menuOpenOverlayView = findViewById(R.id.menuOpenOverlayView);
        menuView = (SSMenuView) findViewById(R.id.menuView);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);

        messageLayout = (RelativeLayout) findViewById(R.id.messageLayout);
        expandableMessageTextView = (ExpandableTextView) findViewById(R.id.expandableMessageTextView);
        messageCollapseButton = (ImageButton) findViewById(R.id.messageCollapseButton);

        navigationBar = (SSNavigationBarView) findViewById(R.id.navigationBar);

        // Installs a process-wide in-memory cookie store for java.net URL connections, so session
        // cookies set by one request go out with later ones in this process.
        CookieManager cookieManage = new CookieManager();
        CookieHandler.setDefault(cookieManage);

        // Analytics collection starts switched off for this process.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);

        // The sign-in flow asks for an ID token for the client id in resources and for the e-mail
        // address. requestCode 99 in onActivityResult handles the result.
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // The null argument means no handler for unresolved connection failures.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        expandableMessageTextView.setAnimationDuration(200L);
        // The arrow button toggles the expandable message banner. A click on the navigation bar
        // opens the switch-account dialog.
        messageCollapseButton.setOnClickListener(v -> collapseMessage());
        navigationBar.setOnNavigationBarViewListener(navigationBarView -> changeAction());

        navigationFooterView = (SSNavigationFooterView) findViewById(R.id.navigationFooterView);
        // Each tab handler acts only when history is not empty and the top fragment is not already
        // that tab, so tapping the current tab does not rebuild it.
        navigationFooterView.setOnNavigationFooterViewListener(new SSNavigationFooterView.OnNavigationFooterViewListener() {
            @Override
            public void selectActualites(SSNavigationFooterView navigationFooterView) {
                if (historyFragment != null && historyFragment.size() > 0 && !(historyFragment.get(historyFragment.size() - 1) instanceof SSActualitesFragment)) {
                    setFragment(new SSActualitesFragment());
                }
            }

            @Override
            public void selectShop(SSNavigationFooterView navigationFooterView) {
                if (historyFragment != null && historyFragment.size() > 0 && !(historyFragment.get(historyFragment.size() - 1) instanceof SSShopFragment)) {
                    // Before the shop tab replaces the stack, every fragment in history gets
                    // onDestroyView called directly.
                    for (SSFragmentParent fragmentParent : historyFragment) {
                        fragmentParent.onDestroyView();
                    }

                    setFragment(new SSShopFragment());
                }
            }

            @Override
            public void selectCarte(SSNavigationFooterView navigationFooterView) {
                if (historyFragment != null && historyFragment.size() > 0 && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCarteFragment)) {
                    setFragment(new SSCarteFragment());
                }
            }

            @Override
            public void selectCompte(SSNavigationFooterView navigationFooterView) {
                // The account tab counts as current when either the account screen or its
                // connection screen is on top. showCompte then picks the right one.
                if (historyFragment != null && historyFragment.size() > 0 && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCompteFragment) && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCompteConnexionFragment)) {
                    showCompte();
                }
            }

            @Override
            public void selectCommandes(SSNavigationFooterView navigationFooterView) {
                if (historyFragment != null && historyFragment.size() > 0 && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCommandesFragment)) {
                    showCommandes();
                }
            }
        });

        cartLayout = (RelativeLayout) findViewById(R.id.cartLayout);
        // The cart bar opens either the cart or the delivery-address screen; see cartAction.
        cartLayout.setOnClickListener(view -> cartAction());

        cartQuantiteTextView = (TextView) findViewById(R.id.cartQuantiteTextView);
        cartTitleTextView = (TextView) findViewById(R.id.cartTitleTextView);
        // Quantity badge: a dark background with a 16 dp corner radius, built in code rather than
        // from a drawable resource.
        GradientDrawable cartQuantiteTextViewBackgroundDrawable = new GradientDrawable();
        cartQuantiteTextViewBackgroundDrawable.setColor(ContextCompat.getColor(this, R.color.ss_color_dark));
        cartQuantiteTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this,16));
        cartQuantiteTextView.setBackground(cartQuantiteTextViewBackgroundDrawable);


        cartPrixTextView = (TextView) findViewById(R.id.cartPrixTextView);

        popupLayout = (RelativeLayout) findViewById(R.id.popupLayout);
        popupLayout.setOnClickListener(view -> hidePopupView());
        popupBackgroundLayout = (RelativeLayout) findViewById(R.id.popupBackgroundLayout);
        popupBackgroundView = findViewById(R.id.popupBackgroundView);
        popupContentLayout = (RelativeLayout) findViewById(R.id.popupContentLayout);

        // The overlay is visible only while the menu is open, and tapping it closes the menu with
        // animation.
        menuOpenOverlayView.setOnClickListener(view -> showMenu(false, true));

        // Runs when the menu knows its width: at its first layout, and in a new install's first
        // session again once its rows give a width. The menu is parked off the right edge with a
        // negative margin, and the current open state is reapplied without animation;
        // nextMenuShown is then the other state, for the navigation bar's button.
        menuView.setOnMeasured(width -> {
            menuView.getLayoutParams().width = width;
            sizeMenu = width;

            showMenu(isMenuOpened, false);
            nextMenuShown = !isMenuOpened;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
            params.rightMargin = -sizeMenu;
            menuView.requestLayout();
        });

        // The menu starts closed. The onMeasured callback reapplies this state once the width is
        // known.
        isMenuOpened = false;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        loaderAnimationDrawable = SSUtils.getAnimationDrawable(this, loaderImageView, "sprite-spinner.png", 70, 80, 80, 14);


        // Keeps the launching intent for BackgroundUpdateTask and reports its URI, which may be
        // null, to the attribution SDK. handleIntent is not called from here.
        if (getIntent() != null) {
            externalIntent = getIntent();
            Uri data = getIntent().getData();
            Adjust.appWillOpenUrl(data, getApplicationContext());
        } else {
            externalIntent = null;
        }

        // Asks for location permission through the dispatcher, which runs initLocation once the
        // permission is held.
        BaseActivityPermissionsDispatcher.initLocationWithPermissionCheck(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Batch.onNewIntent(this, intent);
        Uri data = intent.getData();
        Adjust.appWillOpenUrl(data, getApplicationContext());
        handleIntent(intent);
    }

    /**
     * Routes a view intent's URI. For the app's own scheme the host selects a screen: it picks a
     * footer tab, sets a base fragment and pushes detail fragments on top. For http or https links
     * under a known base address, the first universal link that converts the URL starts a new view
     * intent with the converted deep link. Intents without data do nothing.
     */
    public void handleIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Adjust.appWillOpenUrl(intent.getData(), this);
            Uri uri = intent.getData();
            String absolutePath = uri.toString();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();

            // An empty path keeps the startsWith tests of the compte, checkout and news branches
            // from failing on a URI that has no path.
            if (path == null) {
                path = "";
            }

            Log.d("TODO:","TODO: handleIntent scheme : " + scheme + "   host : " + host + "   path : " + path);

            // contentEquals is exact and case-sensitive, so a scheme or host in another letter
            // case matches no branch.
            if (scheme != null && scheme.contentEquals("ixdavan")) {
                if (host != null && host.length() > 0) {
                    // Runs 500 ms later on this thread's handler: it selects the menu tab in the
                    // footer and then sets the menu fragment.
                    if (host.contentEquals("default")) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            navigationFooterView.selectCarte();
                            setFragment(new SSCarteFragment(), false);
                        }, 500L);
                    } else if (host.contentEquals("category")) {
                        // id_category wins. The local database is asked for an id only when that
                        // parameter is missing and link_rewrite is present; for example,
                        // ?link_rewrite=sushi with no id_category looks up the category id for
                        // that slug.
                        String idCategory = uri.getQueryParameter("id_category");
                        String linkRewrite = uri.getQueryParameter("link_rewrite");

                        if ((idCategory == null || idCategory.length() == 0) && (linkRewrite != null && linkRewrite.length() > 0)) {
                            idCategory = SSCarteDAO.idCategorie(this, linkRewrite);
                        }

                        String finalIdCategory = idCategory;
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            navigationFooterView.selectCarte();

                            boolean byDesire = false;

                            // The by-desire mode is used only when the setup flag is exactly "1"
                            // and a category id is known.
                            if (finalIdCategory != null && finalIdCategory.length() > 0 && SSSetupDAO.configuration(this, "_IS_NAVIGATION_BY_DESIRE_ACTIVE_").contentEquals("1")) {
                                byDesire = SSCarteDAO.categorieByDesire(this, finalIdCategory);
                            }

                            SSCarteFragment carteFragment = new SSCarteFragment();
                            carteFragment.setByDesire(byDesire);

                            if (finalIdCategory != null && finalIdCategory.length() > 0) {
                                carteFragment.setSelectedIdCategory(finalIdCategory);
                            }

                            setFragment(carteFragment, false);

                            // The header click is posted another 500 ms after the fragment is set,
                            // so it fires about one second after the intent arrives.
                            if (finalIdCategory != null && finalIdCategory.length() > 0) {
                                Handler h = new Handler();
                                h.postDelayed(carteFragment::clickOnHeader, 500L);
                            }
                        }, 500L);
                    } else if (host.contentEquals("product")) {
                        String idProduct = uri.getQueryParameter("id_product");

                        if (idProduct != null && idProduct.length() > 0) {
                            // The product id must parse as an int. A bad value throws
                            // NumberFormatException, which the catch logs, and nothing is pushed
                            // on top of the menu.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                navigationFooterView.selectCarte();

                                setFragment(new SSCarteFragment(), false);

                                int currentJour = SSGeolocation.shared().currentJour(this);
                                int currentHeure = SSGeolocation.shared().currentHeure(this);
                                Date currentDate = SSGeolocation.shared().currentDate(this);

                                try {
                                    int idProduit = Integer.parseInt(idProduct);

                                    // The product is read for the current day, hour and date from
                                    // the geolocation singleton, so the lookup can differ by time.
                                    // A null result leaves only the menu shown.
                                    SSProduit produit = SSCarteDAO.produit(this, idProduit, currentJour, currentHeure, currentDate);

                                    if (produit != null) {
                                        // Products that the DAO reports as custom boxes open the
                                        // box builder; all others open the plain product screen.
                                        if (SSCarteDAO.isCustomBox(this, produit.getIdProduit())) {
                                            SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                                            customBoxFragment.setProduit(produit);
                                            addFragmentToBackStack(customBoxFragment, true, true);
                                        } else {
                                            SSProduitFragment produitFragment = new SSProduitFragment();
                                            produitFragment.setProduit(produit);
                                            addFragmentToBackStack(produitFragment, true, true);
                                        }
                                    }
                                } catch (Exception e) {
                                    SSUtils.log("BaseActivity", "Error handleIntent : " + e.getMessage());
                                }
                            }, 500L);
                        }
                    } else if (host.contentEquals("livraison")) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            navigationFooterView.selectCarte();

                            SSCarteFragment carteFragment = new SSCarteFragment();
                            // The menu's infobulle is held off for 2 s while the delivery screen
                            // is pushed over it, then allowed again.
                            carteFragment.setPreventInfobulle(true);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> carteFragment.setPreventInfobulle(false),2000);

                            setFragment(carteFragment, false);

                            SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
                            addFragmentToBackStack(livraisonFragment, true, true);

                            SSTracking.trackEvent(this, "adresse de livraison", "recherche", SSGeolocation.shared().isPresetAdresse() ? "oui" : "non", "carte/catégorie");
                        }, 500L);
                    } else if (host.contentEquals("clic_collect")) {
                        // Pops back to an existing delivery screen if one is in history. If that
                        // puts it on top, pickup mode is chosen at once; otherwise the menu and
                        // delivery screens are rebuilt after 3 s.
                        backToFragment(SSLivraisonFragment.class.getName(), true);

                        if (historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSLivraisonFragment) {
                            SSUtils.hideKeyboard(this);

                            SSLivraisonFragment livraisonFragment = (SSLivraisonFragment) historyFragment.get(historyFragment.size() - 1);
                            livraisonFragment.disableLivraison();
                            livraisonFragment.onClickShop();
                        } else {
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                navigationFooterView.selectCarte();

                                SSCarteFragment carteFragment = new SSCarteFragment();
                                carteFragment.setPreventInfobulle(true);
                                new Handler(Looper.getMainLooper()).postDelayed(() -> carteFragment.setPreventInfobulle(false),2000);

                                setFragment(carteFragment, false);

                                SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
                                addFragmentToBackStack(livraisonFragment, true, true);
                            }, 3000L);
                        }
                    } else if (host.contentEquals("news")) {
                        // /liste opens the news list over the news tab. Any other path opens one
                        // item, found by id_news or else by its link_rewrite.
                        if (path.startsWith("/liste")) {
                            navigationFooterView.selectActualites();

                            SSActualitesFragment actualitesFragment = new SSActualitesFragment();
                            actualitesFragment.setFromMenu(true);
                            setFragment(actualitesFragment);

                            SSActualitesTableFragment actualitesTableFragment = new SSActualitesTableFragment();
                            addFragmentToBackStack(actualitesTableFragment, true);
                        } else {
                            String idNews = uri.getQueryParameter("id_news");

                            if (idNews == null || idNews.length() == 0) {
                                String linkRewrite = uri.getQueryParameter("link_rewrite");
                                idNews = SSCmsDAO.idActualite(this, linkRewrite);
                            }

                            if (idNews != null && idNews.length() > 0) {
                                navigationFooterView.selectActualites();

                                SSActualitesFragment actualitesFragment = new SSActualitesFragment();
                                actualitesFragment.setFromMenu(true);
                                setFragment(actualitesFragment);

                                SSActualite actualite = null;

                                try {
                                    actualite = SSCmsDAO.actualite(this, Integer.parseInt(idNews));
                                } catch (NumberFormatException e) {
                                    SSUtils.log("BaseActivity", "Error handleIntent : " + e.getMessage());
                                }

                                if (actualite != null) {
                                    SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                                    actualiteDetailFragment.setCurrentActualite(actualite);
                                    addFragmentToBackStack(actualiteDetailFragment, true);
                                }
                            }
                        }
                    } else if (host.contentEquals("landing")) {
                        // A url parameter is kept only when isAppUrl accepts its host. Otherwise
                        // widgetgroup_link_rewrite is appended to the app base URL. When both are
                        // missing or rejected, nothing opens.
                        String urlString = "";
                        String url = uri.getQueryParameter("url");
                        String linkRewrite = uri.getQueryParameter("widgetgroup_link_rewrite");

                        if (url != null && url.length() > 0) {
                            if (isAppUrl(url)) {
                                urlString = url;
                            }
                        } else if (linkRewrite != null && linkRewrite.length() > 0) {
                            urlString = SSUtils.getSSAppBaseUrl(this) + "/" + linkRewrite;
                        }

                        if (urlString.length() > 0) {
                            // Both parameters are appended with the right separator: base/promo
                            // becomes base/promo?plateform=android&app_version=<version>, and
                            // base/promo?a=1 becomes
                            // base/promo?a=1&plateform=android&app_version=<version>.
                            if (urlString.contains("?")) {
                                urlString += "&plateform=android";
                            } else {
                                urlString += "?plateform=android";
                            }

                            urlString += "&app_version=" + SSUtils.getAppVersionString(this);

                            Intent webIntent = new Intent(this, SSWebActivity.class);
                            webIntent.putExtra("urlString", urlString);
                            startActivity(webIntent);
                        }
                    } else if (host.contentEquals("instagram")) {
                        // The viewer gets only posts that have products attached. index is the
                        // linked post's position in that filtered list and stays 0 if it is not
                        // there.
                        String idPost = uri.getQueryParameter("id_post");

                        if (idPost != null && idPost.length() > 0) {
                            try {
                                int idPostInt = Integer.parseInt(idPost);

                                SSInstagram instagram = SSCmsDAO.instagram(this, idPostInt);

                                List<SSInstagram> instagrams = SSCmsDAO.instagrams(this, 0);
                                List<SSInstagram> instagramsWithProducts = new ArrayList<>();

                                for (SSInstagram insta : instagrams) {
                                    if (insta.getProduits().length() > 0) {
                                        instagramsWithProducts.add(insta);
                                    }
                                }

                                int index = 0;

                                for (SSInstagram insta : instagramsWithProducts) {
                                    if (instagram.getIdPost() == insta.getIdPost()) {
                                        index = instagramsWithProducts.indexOf(insta);
                                        break;
                                    }
                                }

                                if (instagram != null) {
                                    SSInstagramFragment instagramFragment = new SSInstagramFragment();
                                    instagramFragment.setInstagrams(instagramsWithProducts);
                                    instagramFragment.setIndex(index);
                                    addFragmentToBackStack(instagramFragment, true, true);
                                }
                            } catch (Exception e) {
                                SSUtils.log("BaseActivity", "Error handleIntent : " + e.getMessage());
                            }
                        }
                    } else if (host.contentEquals("parrainage-landing")) {
                        SSParrainageLandingFragment parrainageLandingFragment = new SSParrainageLandingFragment();
                        addFragmentToBackStack(parrainageLandingFragment, true, true);
                    } else if (host.contentEquals("parrainage")) {
                        // The referral screen opens only for a connected customer; otherwise the
                        // link does nothing.
                        if (SSGeolocation.shared().isConnected()) {
                            getNavigationFooterView().selectCompte();

                            SSCompteFragment compteFragment = new SSCompteFragment();
                            setFragment(compteFragment);

                            SSParrainageFragment parrainageFragment = new SSParrainageFragment();
                            addFragmentToBackStack(parrainageFragment, true, true);
                        }
                    } else if (host.contentEquals("login")) {
                        // Opens the connection screen only when no one is connected. For a
                        // connected customer the link does nothing.
                        if (!SSGeolocation.shared().isConnected()) {
                            getNavigationFooterView().selectCompte();

                            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                            setFragment(compteConnexionFragment);
                        }
                    } else if (host.contentEquals("reset_password")) {
                        if (!SSGeolocation.shared().isConnected()) {
                            getNavigationFooterView().selectCompte();

                            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                            setFragment(compteConnexionFragment);
                        }

                        // The reset screen is pushed whenever a link parameter is present, whether
                        // or not someone is connected.
                        String link = uri.getQueryParameter("link");

                        if (link != null && link.length() > 0) {
                            SSResetPasswordFragment resetPasswordFragment = new SSResetPasswordFragment();
                            resetPasswordFragment.setLink(link);
                            addFragmentToBackStack(resetPasswordFragment, false);
                        }
                    } else if (host.contentEquals("compte") && path.startsWith("/service_client")) {
                        if (SSGeolocation.shared().isConnected()) {
                            getNavigationFooterView().selectCompte();

                            SSCompteFragment compteFragment = new SSCompteFragment();
                            setFragment(compteFragment);

                            // With the setup flag "0", help opens as a web page:
                            // base/language/support path is wrapped in a landing deep link and
                            // sent back through the intent system. An empty support path opens
                            // nothing.
                            if (SSSetupDAO.configuration(this, "_USE_ZENDESK_CONTACT_").contentEquals("0")) {
                                String supportCenterBaseUrl = SSSetupDAO.configuration(this, "_SUPPORT_CENTER_BASE_URL_");

                                if (supportCenterBaseUrl.length() > 0) {
                                    String supportCenterUrl = SSUtils.getSSAppBaseUrl(this) + "/" + SSUtils.getSSAppLanguage(this) + "/" + supportCenterBaseUrl;

                                    Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
                                    deepLinkIntent.setData(Uri.parse("ixdavan://landing?url=" + supportCenterUrl));
                                    startActivity(deepLinkIntent);
                                }
                            } else {
                                SSServiceClientFragment serviceClientFragment = new SSServiceClientFragment();
                                addFragmentToBackStack(serviceClientFragment, false);

                                String idCategory = uri.getQueryParameter("id_category");
                                String idSection = uri.getQueryParameter("id_section");

                                // A category with exactly one section goes straight to that
                                // section's articles. Any other count, including zero, shows the
                                // section list. Unknown category ids push nothing beyond the help
                                // screen.
                                if (idCategory != null && idCategory.length() > 0) {
                                    List<ZDCategorie> categories = SSZendeskDAO.categories(this);

                                    for (ZDCategorie categorie : categories) {
                                        if (categorie.getIdCategorie().contentEquals(idCategory)) {
                                            ArrayList<ZDSection> sections = SSZendeskDAO.sectionsInCategorie(this, idCategory);

                                            if (sections.size() == 1) {
                                                ZDSection section = sections.get(0);

                                                SSServiceClientDetailFragment serviceClientDetailFragment = new SSServiceClientDetailFragment();
                                                serviceClientDetailFragment.setSection(section);
                                                addFragmentToBackStack(serviceClientDetailFragment, true);
                                            } else {
                                                SSServiceClientSectionFragment serviceClientSectionFragment = new SSServiceClientSectionFragment();
                                                serviceClientSectionFragment.setCategorie(categorie);
                                                serviceClientSectionFragment.setSections(sections);
                                                addFragmentToBackStack(serviceClientSectionFragment, true);
                                            }

                                            break;
                                        }
                                    }
                                } else if (idSection != null && idSection.length() > 0) {
                                    ZDSection section = SSZendeskDAO.section(this, idSection);

                                    if (section != null) {

                                        SSServiceClientDetailFragment serviceClientDetailFragment = new SSServiceClientDetailFragment();
                                        serviceClientDetailFragment.setSection(section);
                                        addFragmentToBackStack(serviceClientDetailFragment, true);
                                    }
                                }
                            }
                        } else {
                            // Not connected: the connection screen replaces the stack, but this
                            // branch does not change the selected footer tab.
                            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                            setFragment(compteConnexionFragment);
                        }
                    } else if (host.contentEquals("compte") && path.startsWith("/profile")) {
                        getNavigationFooterView().selectCompte();

                        if (SSGeolocation.shared().isConnected()) {
                            SSCompteFragment compteFragment = new SSCompteFragment();
                            setFragment(compteFragment);

                            SSProfilFragment profilFragment = new SSProfilFragment();
                            addFragmentToBackStack(profilFragment, true);
                        } else {
                            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                            setFragment(compteConnexionFragment);
                        }
                    } else if (host.contentEquals("compte") && path.startsWith("/activation")) {
                        getNavigationFooterView().selectCompte();

                        if (SSGeolocation.shared().isConnected()) {
                            SSCompteFragment compteFragment = new SSCompteFragment();
                            setFragment(compteFragment);

                            SSComeInFragment comeInFragment = new SSComeInFragment();
                            addFragmentToBackStack(comeInFragment, true);
                        } else {
                            String numeroComeIn = uri.getQueryParameter("come_in");

                            if (numeroComeIn != null && numeroComeIn.length() > 0) {
                                SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                                setFragment(compteConnexionFragment);
                            } else {
                                SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                                setFragment(compteConnexionFragment);
                            }
                        }
                    } else if (host.contentEquals("compte") && path.startsWith("/come_in")) {
                        getNavigationFooterView().selectCompte();

                        if (SSGeolocation.shared().isConnected()) {
                            SSCompteFragment compteFragment = new SSCompteFragment();
                            setFragment(compteFragment);

                            SSComeInFragment comeInFragment = new SSComeInFragment();
                            addFragmentToBackStack(comeInFragment, true);
                        } else {
                            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                            setFragment(compteConnexionFragment);
                        }
                    } else if (host.contentEquals("compte") && path.startsWith("/payment")) {
                        getNavigationFooterView().selectCompte();

                        if (SSGeolocation.shared().isConnected()) {
                            SSCompteFragment compteFragment = new SSCompteFragment();
                            setFragment(compteFragment);

                            SSPaiementFragment paiementFragment = new SSPaiementFragment();
                            addFragmentToBackStack(paiementFragment, true);

                        } else {
                            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                            setFragment(compteConnexionFragment);
                        }
                    } else if (host.contentEquals("compte") && path.startsWith("/orders_history")) {
                        // Order history selects the orders tab and falls back to the
                        // orders-specific connection screen for guests.
                        getNavigationFooterView().selectCommandes();

                        if (SSGeolocation.shared().isConnected()) {
                            SSCommandesFragment commandesFragment = new SSCommandesFragment();
                            setFragment(commandesFragment);
                        } else {
                            SSCommandeConnexionFragment commandeConnexionFragment = new SSCommandeConnexionFragment();
                            setFragment(commandeConnexionFragment);
                        }
                    } else if (host.contentEquals("checkout") && path.startsWith("/confirmation")) {
                        getNavigationFooterView().selectCommandes();

                        if (SSGeolocation.shared().isConnected()) {
                            SSCommandesFragment commandesFragment = new SSCommandesFragment();
                            // After checkout the orders screen is told to open the first order in
                            // progress.
                            commandesFragment.setShowFirstEncours(true);
                            setFragment(commandesFragment);
                        } else {
                            SSCommandeConnexionFragment commandeConnexionFragment = new SSCommandeConnexionFragment();
                            setFragment(commandeConnexionFragment);
                        }
                    } else if (host.contentEquals("compte")) {
                        getNavigationFooterView().selectCompte();

                        if (SSGeolocation.shared().isConnected()) {
                            SSCompteFragment compteFragment = new SSCompteFragment();
                            setFragment(compteFragment);
                        } else {
                            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
                            setFragment(compteConnexionFragment);
                        }
                    } else if (host.contentEquals("recrutement")) {
                        SSRecrutementFragment recrutementFragment = new SSRecrutementFragment();
                        addFragmentToBackStack(recrutementFragment, true, true);
                    } else if (host.contentEquals("cgv")) {
                        SSCgvFragment cgvFragment = new SSCgvFragment();
                        addFragmentToBackStack(cgvFragment, true, true);

                        SSTracking.trackScreen(this, "mentions legales", "cgv");
                    } else if (host.contentEquals("mention")) {
                        SSMentionsLegalesFragment mentionsLegalesFragment = new SSMentionsLegalesFragment();
                        addFragmentToBackStack(mentionsLegalesFragment, true, true);

                        SSTracking.trackScreen(this, "mentions legales", "mentions legales");
                    } else if (host.contentEquals("rgpd")) {
                        SSParametreFragment parametreFragment = new SSParametreFragment();
                        addFragmentToBackStack(parametreFragment, true, true);
                    }
                }
            } else if (scheme != null && (scheme.contentEquals("http") || scheme.contentEquals("https"))) {
                // Only URLs that start with the app base URL, the base_url resource or the fixed
                // third base address are routed. Others are ignored even when they are http.
                if (absolutePath.startsWith(SSUtils.getSSAppBaseUrl(this)) || absolutePath.startsWith(getString(R.string.base_url)) || absolutePath.startsWith("https://www.restaurant.example")) {
                    List<SSUniversalLink> universalLinks = SSSetupDAO.universalLinks(this);

                    for (SSUniversalLink universalLink : universalLinks) {
                        String deeplink = universalLink.matchAndConvert(absolutePath);

                        if (deeplink != null && deeplink.length() > 0) {
                            Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
                            universalLinkIntent.setData(Uri.parse(deeplink));
                            startActivity(universalLinkIntent);
                            break;
                        }
                    }

                }
            }
        }
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();

        if (host == null || scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }

        String[] baseUrls = {SSUtils.getSSAppBaseUrl(this), getString(R.string.base_url), "https://www.restaurant.example"};

        for (String baseUrl : baseUrls) {
            // A base whose host cannot be parsed is skipped rather than compared.
            String baseHost = baseUrl != null ? Uri.parse(baseUrl).getHost() : null;

            if (baseHost != null && baseHost.equalsIgnoreCase(host)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the spinner shows. Otherwise an open popup is closed first. On the
        // account-opening screen, back runs that screen's skip action instead of popping.
        if (!isLoading) {
            if (popupBackgroundView.getVisibility() == View.VISIBLE) {
                hidePopupView();

            } else {
                if (historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1)instanceof SSOuvertureCompteConnexion) {
                    SSOuvertureCompteConnexion ouvertureCompteConnexion = (SSOuvertureCompteConnexion) historyFragment.get(historyFragment.size() - 1);
                    ouvertureCompteConnexion.ignorerAction();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * isLocating is true from the request until the first result arrives. Both callbacks are kept
     * so that a repeated initLocation replaces the earlier registrations and onDestroy can remove
     * them.
     */
    private boolean isLocating = false;
    private long lastLocatingTime = 0;
    private GnssMeasurementsEvent.Callback gnssCallback;
    private LocationCallback locationCallback;

    /**
     * Does nothing without fine location permission. It registers the GNSS callback, seeds the
     * user location from coordinates cached in preferences, then asks for fused updates every 10
     * s. Each update refreshes the cache and the singleton. When location is off or a result has
     * no position, location and address are cleared and the menu or category screen on top is
     * resumed.
     */
    public void initLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (lm != null){
                // Unregistering the previous callback first keeps repeated calls from stacking
                // registrations.
                if (gnssCallback != null) {
                    lm.unregisterGnssMeasurementsCallback(gnssCallback);
                }
                lm.registerGnssMeasurementsCallback(gnssCallback = new GnssMeasurementsEvent.Callback(){
                    @Override
                    public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {
                        super.onGnssMeasurementsReceived(eventArgs);
                    }
                });
            }

            if (SSGeolocation.isLocationActive(this)) {
                float latitude = SSUtils.getSharedPreferenceFloatValue(this, "default_user_location_latitude");
                float longitude = SSUtils.getSharedPreferenceFloatValue(this, "default_user_location_longitude");

                // A cached value of 0 on either axis counts as no cache. The values are floats, so
                // near 48° latitude the stored position is rounded to about half a metre.
                if (latitude != 0 && longitude != 0) {
                    Location location = new Location("LOCATION");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    SSGeolocation.shared().setUserLocation(location);
                }

                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);

                LocationRequest locationRequest = new LocationRequest();
                // High accuracy with both intervals at 10,000 ms. Results are delivered on this
                // thread's looper.
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(10000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                isLocating = true;

                if (locationCallback != null) {
                    client.removeLocationUpdates(locationCallback);
                }
                client.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        isLocating = false;

                        if (locationResult.getLastLocation() != null) {
                            SSUtils.setSharedPreferenceValue(BaseActivity.this, "default_user_location_latitude", (float)locationResult.getLastLocation().getLatitude());
                            SSUtils.setSharedPreferenceValue(BaseActivity.this, "default_user_location_longitude", (float)locationResult.getLastLocation().getLongitude());

                            SSGeolocation.shared().setUserLocation(locationResult.getLastLocation());
                            Batch.User.trackLocation(locationResult.getLastLocation());

                            // The address is preloaded only when none is set yet, so later fixes
                            // do not overwrite an address already chosen.
                            if (SSGeolocation.shared().getCurrentAdresse() == null) {
                                SSGeolocation.shared().preloadLocation(BaseActivity.this);
                            }

                        } else {
                            SSGeolocation.shared().setUserLocation(null);
                            SSGeolocation.shared().setCurrentAdresse(null);

                            resumeFragmentForLocation();
                        }
                    }
                }, Looper.myLooper());
            } else {
                SSGeolocation.shared().setUserLocation(null);
                SSGeolocation.shared().setCurrentAdresse(null);

                resumeFragmentForLocation();
            }
        }
    }

    private void resumeFragmentForLocation() {
        // Calls onResume directly on the top fragment when it is the menu or a category, so it can
        // redraw for the missing location. Any other top fragment is left alone.
        if (historyFragment != null && historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSCarteFragment) {
            SSCarteFragment carteFragment = (SSCarteFragment) historyFragment.get(historyFragment.size() - 1);
            carteFragment.onResume();
        } else if (historyFragment != null && historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSCategorieFragment) {
            SSCategorieFragment categorieFragment = (SSCategorieFragment) historyFragment.get(historyFragment.size() - 1);
            categorieFragment.onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to the permission dispatcher, which runs initLocation if location
        // was granted.
        BaseActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

    }

    private void updateLanguage() {
        cartTitleTextView.setText(getString(R.string.voir_le_panier));
        navigationFooterView.updateLanguage();
    }

    /**
     * Shows the shop message that the DAO picks for these locations and for the current day, hour,
     * date and vae flag, rendered from HTML with clickable anchors. Clicking the text follows its
     * link: base-URL links become deep links through the universal-link table, app-scheme links
     * open as they are, and any other URL does nothing. When no message matches, the banner is
     * hidden.
     */
    public void loadMessage(List<String> locations) {
        int currentJour = SSGeolocation.shared().currentJour(this);
        int currentHeure = SSGeolocation.shared().currentHeure(this);
        Date currentDate = SSGeolocation.shared().currentDate(this);
        boolean isVae = SSGeolocation.shared().isVae();

        SSMessage message = SSShopDAO.message(this, locations, currentJour, currentHeure, currentDate, isVae);

        if (message != null) {
            messageLayout.setVisibility(View.VISIBLE);
            expandableMessageTextView.setText(Html.fromHtml(message.getMessage()));
            expandableMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

            if (message.getLien().length() > 0) {
                expandableMessageTextView.setOnClickListener(v -> {
                    String url = message.getLien();

                    if (url.startsWith(SSUtils.getSSAppBaseUrl(this)) || url.startsWith("https://www.restaurant.example")) {
                        List<SSUniversalLink> universalLinks = SSSetupDAO.universalLinks(this);

                        for (SSUniversalLink universalLink : universalLinks) {
                            String deeplink = universalLink.matchAndConvert(url);

                            if (deeplink != null && deeplink.length() > 0) {
                                Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
                                universalLinkIntent.setData(Uri.parse(deeplink));
                                startActivity(universalLinkIntent);
                                break;
                            }
                        }

                    } else if (url.startsWith("ixdavan://")) {
                        Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
                        universalLinkIntent.setData(Uri.parse(url));
                        startActivity(universalLinkIntent);
                    }
                });
            } else {
                // The view is reused between messages, so the previous message's click handler
                // must be cleared when the new one has no link.
                expandableMessageTextView.setOnClickListener(null);
            }
        } else {
            messageLayout.setVisibility(View.GONE);
        }
    }

    public void collapseMessage() {
        expandableMessageTextView.toggle();
        // The arrow sits at 0° while the text is expanded and at 180° while it is collapsed.
        messageCollapseButton.setRotation(expandableMessageTextView.isExpanded() ? 0 : 180);
    }

    public void hideMessage() {
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Asks before switching account. The title is first and last name only for a customer whose id
     * is a number above 0; for a guest it stays empty. Confirming shows the spinner and runs
     * ChangeTask.
     */
    private void changeAction() {
        String title = "";

        if (customer != null) {
            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");

            if (idCustomer.length() > 0 && Integer.parseInt(idCustomer) > 0) {
                String firstname = SSJSONUtils.getStringValue(customer, "firstname");
                String lastname = SSJSONUtils.getStringValue(customer, "lastname");

                title = firstname + " " + lastname;
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(getResources().getString(R.string.etes_vous_sur_de_vouloir_changer_de_compte));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {});
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.changer), (dialog, which) -> {
            showLoader(true);

            ChangeTask changeTask = new ChangeTask();
            changeTask.startTask();
        });
        alertDialog.show();
    }

    /**
     * Signs out in the background. When the server answers status success, the connected flag is
     * cleared, a fresh customer is fetched, and the cart is fetched only when that customer is not
     * null. Any exception leaves the fields as they were.
     */
    private class ChangeTask extends SSAsyncTask {
        private JSONObject cart;
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject signout = SSWebServices.signout(BaseActivity.this);

                if (signout != null && SSJSONUtils.getStringValue(signout, "status").contentEquals("success")) {
                    SSWebServices.customerConnected = false;

                    customer = SSWebServices.customer(BaseActivity.this);

                    if (customer != null) {
                        cart = SSWebServices.cart(BaseActivity.this);
                    }
                }
            } catch (Exception e) {
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The refreshed customer and cart go out as bus messages 3 and 1, which
            // onBusEventReceived applies. The cart-connection screen is pushed even when sign-out
            // failed.
            super.onPostExecute(result);

            showLoader(false);

            if (customer != null) {
                EventBus.getDefault().post(new SSBusMessage(3, customer));
            }

            if (cart != null) {
                EventBus.getDefault().post(new SSBusMessage(1, cart));
            }

            SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
            panierConnexionFragment.setFromCart(true);
            addFragmentToBackStack(panierConnexionFragment, true, true);
        }
    }

    /**
     * Skipped on the opening, tutorial, splash and reset screens, while the alert is already
     * showing, and within 10 s of the last showing. The time is kept in preferences, so it holds
     * across restarts. Example: last shown at t, now t+5,000 ms, nothing happens; at t+12,000 ms
     * it shows again.
     */
    public void showStoreClosedAlert() {
        if (historyFragment != null && historyFragment.size() > 0 && (historyFragment.get(historyFragment.size() - 1) instanceof SSOuvertureCompteConnexion || historyFragment.get(historyFragment.size() - 1) instanceof SSBienvenueFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSTutorielsFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSTutorielFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSSplashscreensFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSResetPasswordFragment)) {
            return;
        }

        if (storeClosedAlertDialog != null && storeClosedAlertDialog.isShowing()) {
            return;
        }

        long storeClosedLastTime = SSUtils.getSharedPreferenceLongValue(this, "store_closed_last_time");

        if (storeClosedLastTime == 0 || System.currentTimeMillis() - storeClosedLastTime > 10000L) {
            SSUtils.setSharedPreferenceValue(this, "store_closed_last_time", System.currentTimeMillis());

            if (storeClosedAlertDialog == null) {
                storeClosedAlertDialog = new AlertDialog.Builder(this).create();
            }

            // Buttons and text are set again on every showing because the same dialog object is
            // reused. It cannot be dismissed with back.
            storeClosedAlertDialog.setCancelable(false);
            storeClosedAlertDialog.setMessage(getString(R.string.cher_client_malheureusement_votre_shop_a_ferme));
            storeClosedAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {});
            // The later-order button opens the time picker when the delivery screen is on top, and
            // otherwise sends the delivery deep link through the intent system.
            storeClosedAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.passer_une_commande_differee), (dialog, which) -> {

                if (historyFragment != null && historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSLivraisonFragment) {
                    SSLivraisonFragment livraisonFragment = (SSLivraisonFragment) historyFragment.get(historyFragment.size() - 1);
                    livraisonFragment.onClickHoraire();
                } else {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(Uri.parse("ixdavan://livraison"));
                    startActivity(linkIntent);
                }
            });
            storeClosedAlertDialog.show();
        }
    }

    /**
     * Uses the cached mainCustomer. A non-empty id_customer opens the account screen, and an empty
     * one opens the connection screen, which is kept in compteFragment. With no cache, the spinner
     * shows and GetCustomerTask fetches the customer, then makes the same choice.
     */
    public void showCompte() {
        if (mainCustomer != null) {
            String idCustomer = SSJSONUtils.getStringValue(mainCustomer, "id_customer");

            if (idCustomer != null && idCustomer.length() > 0) {
                SSCompteFragment compteFragment = new SSCompteFragment();
                setFragment(compteFragment, false);
            } else {
                compteFragment = new SSCompteConnexionFragment();
                setFragment(compteFragment, false);
            }
        } else {
            showLoader(true);

            GetCustomerTask sGetCustomerTask = new GetCustomerTask();
            sGetCustomerTask.startTask();
        }
    }

    private class GetCustomerTask extends SSAsyncTask {
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer = SSWebServices.customer(BaseActivity.this);

                // Written from the background thread, and a null result is stored too, so a failed
                // fetch leaves showCompte fetching again next time.
                mainCustomer = customer;
            } catch (Exception e) {
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            String idCustomer = "";

            if (customer != null) {
                idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
            }

            if (idCustomer != null && idCustomer.length() > 0) {
                SSCompteFragment compteFragment = new SSCompteFragment();
                setFragment(compteFragment, false);
            } else {
                compteFragment = new SSCompteConnexionFragment();
                setFragment(compteFragment, false);
            }
        }
    }

    /**
     * Same choice as showCompte, except that with no cached customer the orders screen opens
     * directly and nothing is fetched.
     */
    public void showCommandes() {
        if (mainCustomer != null) {
            String idCustomer = SSJSONUtils.getStringValue(mainCustomer, "id_customer");

            if (idCustomer != null && idCustomer.length() > 0) {
                setFragment(new SSCommandesFragment());
            } else {
                setFragment(new SSCommandeConnexionFragment());
            }
        } else {
            setFragment(new SSCommandesFragment());
        }
    }

    /**
     * Does nothing until onCreate has built loaderAnimationDrawable. After that it keeps isLoading
     * in step with the spinner's visibility.
     */
    public void showLoader(boolean show) {
        if (loaderAnimationDrawable != null) {
            if (show) {
                loaderAnimationLayout.setVisibility(View.VISIBLE);
                loaderAnimationDrawable.start();
                isLoading = true;
            } else {
                loaderAnimationDrawable.stop();
                loaderAnimationLayout.setVisibility(View.GONE);
                isLoading = false;
            }
        }
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it starts the system
     * request and returns false; the answer comes back through onRequestPermissionsResult with
     * PERMISSION_CODE.
     */
    public boolean manageLocationPermission(int PERMISSION_CODE) {
        boolean result = false;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            result = true;
        } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_CODE);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_CODE);
        }

        return result;
    }

    /**
     * Fills in defaults for missing keys only: language fr, country fr, currency EUR and the
     * base_url resource. Values already stored are never overwritten.
     */
    private void getDefaultLanguageValues(Context c){
        String SSAppLanguage = SSUtils.getSharedPreferenceValue(c, c.getString(R.string.SSLanguageKey));

        if (SSUtils.isNullOrEmpty(SSAppLanguage)) {
            SSAppLanguage = "fr";
            SSUtils.setSharedPreferenceValue(c, c.getString(R.string.SSLanguageKey), SSAppLanguage);
        }

        String SSAppCountry = SSUtils.getSharedPreferenceValue(c, c.getString(R.string.SSCountryKey));

        if (SSUtils.isNullOrEmpty(SSAppCountry)) {
            SSAppCountry = "fr";
            SSUtils.setSharedPreferenceValue(c, c.getString(R.string.SSCountryKey), SSAppCountry);
        }

        String SSAppCurrency = SSUtils.getSharedPreferenceValue(c, c.getString(R.string.SSCurrencyKey));

        if (SSUtils.isNullOrEmpty(SSAppCurrency)) {
            SSAppCurrency = "EUR";
            SSUtils.setSharedPreferenceValue(c, c.getString(R.string.SSCurrencyKey), SSAppCurrency);
        }

        String SSBaseUrl = SSUtils.getSharedPreferenceValue(c, c.getString(R.string.SSBaseUrlKey));

        if (SSUtils.isNullOrEmpty(SSBaseUrl)) {
            SSBaseUrl = getString(R.string.base_url);
            SSUtils.setSharedPreferenceValue(c, c.getString(R.string.SSBaseUrlKey), SSBaseUrl);
        }
    }

    /**
     * Finishes this activity and starts a fresh one 500 ms later. The handler is not tied to the
     * activity's lifecycle, so the start still runs after finish.
     */
    public void restart() {
        finish();

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Intent intent = new Intent(BaseActivity.this, BaseActivity.class);
            startActivity(intent);
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();

        long nowDate = Calendar.getInstance().getTimeInMillis();
        long lastExitDate = SSUtils.getSharedPreferenceLongValue(this, "lastExitDate");

        // A reload happens when forced, on the first resume after onCreate (lastExitDate was
        // deleted there), or after more than 20 idle minutes. Without a stored base URL the
        // country picker comes first; otherwise the welcome screen shows and the background update
        // starts.
        if (forceReload || lastExitDate == 0 || nowDate - lastExitDate > TimeUnit.MINUTES.toMillis(TIMEOUT_APP)) {
            if (SSUtils.getSSAppBaseUrl(this).length() == 0) {
                SSCountriesFragment fragment = new SSCountriesFragment();
                setFragment(fragment, false);
                SSApplication.loadLibraries(this);
            } else {
                showBienvenue();

                // Infobulles 2 and 4 are reset on every reload. Infobulle 5 is reset only when it
                // was never shown or was last shown more than 30 days ago (2,592,000,000 ms).
                SSUtils.deleteSharedPreferenceValue(this, "infobulle2_carte");
                SSUtils.deleteSharedPreferenceValue(this, "infobulle4_carte");

                long displayTimestamp = SSUtils.getSharedPreferenceLongValue(this, "infobulle5_display");

                if (displayTimestamp == 0 || nowDate - displayTimestamp > TimeUnit.DAYS.toMillis(30)) {
                    SSUtils.deleteSharedPreferenceValue(this, "infobulle5_display");
                    SSUtils.deleteSharedPreferenceValue(this, "infobulle5_carte");
                }

                updateBackgroundDatas();
            }
        }

        SSApplication.loadLibraries(this);
    }

    public void showBienvenue() {
        bienvenueFragment = new SSBienvenueFragment();
        setFragment(bienvenueFragment, false);
    }

    public void updateBackgroundDatas() {
        new BackgroundUpdateTask().startTask();
    }

    /**
     * Runs the startup refresh. It fetches the customer (null means no connection), updates setup,
     * currency and messages, posts the customer on the bus and prepares the cart. It then chooses
     * the first screen in order of priority: the connection screen for guests, the tutorial once,
     * then the first splashscreen that is due. Last it refreshes localized strings. onPostExecute
     * either shows an error alert that retries, or shows the chosen screen or the menu.
     */
    private class BackgroundUpdateTask extends SSAsyncTask {
        private String errorMessage = "";
        private SSFragmentParent fragment = null;
        private Integer resultInt;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                forceReload = true;

                JSONObject customer = SSWebServices.customer(BaseActivity.this);

                if (customer == null) {
                    errorMessage = getString(R.string.l_application_necessite_une_connexion_internet_pour_fonctionner);
                    // Early returns skip the localization refresh. errorMessage then tells
                    // onPostExecute to show the alert.
                    return null;
                } else if (!SSSetupDAO.updateSetup(BaseActivity.this)) {
                    errorMessage = getString(R.string.nous_n_avons_pas_reussi_a_recuperer_les_donnees_de_l_application);
                    return null;
                } else {
                    SSFormatters.refreshDevise(BaseActivity.this);
                    SSShopDAO.updateMessages(BaseActivity.this);

                    String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                    boolean shouldDismiss = true;

                    EventBus.getDefault().post(new SSBusMessage(3, customer));

                    // A null result makes the delivery deep link the pending deeplinkToken. A
                    // value above 0 later becomes the menu's forced infobulle index.
                    resultInt = SSGeolocation.shared().prepareCart(BaseActivity.this, customer);

                    if (resultInt == null) {
                        setDeeplinkToken("ixdavan://livraison");
                    }

                    // A guest is an empty id or "0". Guests get the connection screen unless the
                    // launch link starts with the come_in activation prefix, for example
                    // .../compte/activation?come_in=123.
                    if (idCustomer.length() == 0 || Integer.parseInt(idCustomer) == 0) {
                        boolean showConnexion = true;

                        if (externalIntent != null && externalIntent.getData() != null) {
                            Uri uri = externalIntent.getData();

                            if (uri.toString().startsWith("ixdavan://compte/activation?come_in=")) {
                                showConnexion = false;
                            }
                        }

                        if (showConnexion) {
                            if (fragment == null) {
                                fragment = new SSOuvertureCompteConnexion();
                            }

                            shouldDismiss = false;
                        }
                    }

                    if (shouldDismiss) {
                        // The tutorial flag is set when the tutorial is chosen, so it appears at
                        // most once per install, and only when the CMS has tutorials.
                        if (!SSUtils.getSharedPreferenceBooleanValue(BaseActivity.this, "tutoriel")) {
                            List<SSTutoriel> tutoriels = SSCmsDAO.tutoriels(BaseActivity.this);
                            if (tutoriels.size() > 0) {
                                fragment = new SSTutorielsFragment();
                                ((SSTutorielsFragment) fragment).setTutoriels(SSCmsDAO.tutoriels(BaseActivity.this));

                                SSUtils.setSharedPreferenceValue(BaseActivity.this, "tutoriel", true);

                                shouldDismiss = false;
                            }
                        }
                    }

                    if (shouldDismiss) {
                        List<SSSplashscreen> splashscreens = SSCmsDAO.splashscreens(BaseActivity.this);
                        long now = System.currentTimeMillis();

                        for (SSSplashscreen splashscreen : splashscreens) {
                            // Example: with a visibility of 3 days (259,200,000 ms), a
                            // splashscreen shown 2 days ago is skipped and one shown 4 days ago is
                            // chosen. Never-shown ones have lastShow 0 and are chosen at once.
                            double lastShow =  SSUtils.getSharedPreferenceLongValue(BaseActivity.this, "splascreen_" + splashscreen.getIdBanniere());

                            // Splashscreen déjà affiché et dont la durée de visibilité (en jours) n'est pas écoulée
                            if (lastShow != 0 && !(lastShow + ((splashscreen.getNbrVisibilityDay() * 86400000.0)) < now)) {
                                continue;
                            }

                            fragment = new SSSplashscreensFragment();
                            ((SSSplashscreensFragment) fragment).setSplashscreen(splashscreen);

                            SSUtils.setSharedPreferenceValue(BaseActivity.this, "splascreen_" + splashscreen.getIdBanniere(), now);

                            // Only the first due splashscreen is used, and its show time is
                            // recorded right away.
                            break;
                        }
                    }
                }

                String localizationString = SSWebServices.localization(BaseActivity.this, SSUtils.getSSAppLanguage(BaseActivity.this));

                if (localizationString != null && localizationString.length() > 0) {
                    SSLocalization.refresh(localizationString);
                }
            } catch (Exception e) {
                // Any exception, for example a non-numeric id_customer, becomes the data error, so
                // the alert offers a retry.
                errorMessage = getString(R.string.nous_n_avons_pas_reussi_a_recuperer_les_donnees_de_l_application);
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (errorMessage.length() > 0) {
                    // OK starts a new BackgroundUpdateTask, so the alert comes back until an
                    // update succeeds.
                    showAlertDialog(getString(R.string.app_name), errorMessage, getString(R.string.ok), (dialogInterface, i) -> new BackgroundUpdateTask().startTask());
                    SSTracking.trackEvent(BaseActivity.this, "erreur", "Maki Corner", getString(R.string.l_application_necessite_une_connexion_internet_pour_fonctionner), "connexion/bienvenue");
                } else {
                    if (fragment != null) {
                        bienvenueFragment.showContent(false);

                        // A chosen screen is stacked on the welcome screen only if the welcome
                        // screen is still on top. The consent screen goes on top when privacy
                        // consent was never asked.
                        if (fragment instanceof SSPaysSwitchFragment) {
                            addFragmentToBackStackAndRemoveOther(fragment, true);
                        } else if (historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSBienvenueFragment){
                            addFragmentToBackStack(fragment, true);
                        }

                        if (!SSUtils.getSharedPreferenceBooleanValue(BaseActivity.this, "PRIVACY_ASK")) {
                            SSConsentementFragment consentementFragment = new SSConsentementFragment();
                            addFragmentToBackStack(consentementFragment, false);
                        }
                    } else {
                        // With no screen chosen, the menu tab is selected and the menu replaces
                        // the welcome screen.
                        getNavigationFooterView().selectCarte();

                        SSCarteFragment carteFragment = new SSCarteFragment();

                        if (resultInt != null && resultInt > 0) {
                            carteFragment.setForceInfobulleIndex(resultInt);
                        }

                        setFragment(carteFragment, true);
                    }

                    updateLanguage();

                    // forceReload is cleared only here, after a successful update. The help-center
                    // and news-background tasks then start.
                    forceReload = false;

                    UpdateZendeskTask updateZendeskTask = new UpdateZendeskTask();
                    updateZendeskTask.startTask();

                    LoadActualitesBackgroundsTask loadActualitesBackgroundsTask = new LoadActualitesBackgroundsTask();
                    loadActualitesBackgroundsTask.startTask();
                }
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error BackgroundUpdateTask : " + e.getMessage());
            }
        }
    }

    /**
     * Prepares a blurred background for each news item shown on the home screen and stores it in
     * the cache directory as actualite_blur_image_<id>.jpg at JPEG quality 80. Files that already
     * exist are skipped, so each id is downloaded and blurred once until the cache is cleared.
     * Errors are logged, and one failed file ends the loop only if it throws outside the inner
     * try.
     */
    private class LoadActualitesBackgroundsTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<SSActualite> actualites = SSCmsDAO.actualitesInHome(BaseActivity.this);

                if (actualites.size() > 0) {
                    for (SSActualite actualite : actualites) {
                        File actualiteBlurImageFile = new File(BaseActivity.this.getCacheDir(), "actualite_blur_image_" + actualite.getIdActualite() + ".jpg");

                        if (!actualiteBlurImageFile.exists()) {
                            String url = actualite.picture2URL(BaseActivity.this, SSPictureType.actualiteBackground);
                            Bitmap bitmap = SSUtils.getBitmapFromURL(url);

                            if (bitmap != null) {
                                Bitmap bitmapBlured = SSUtils.fastblur(bitmap, 1.0f, 5);

                                if (bitmapBlured != null) {
                                    try (FileOutputStream out = new FileOutputStream(actualiteBlurImageFile)) {
                                        bitmapBlured.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                    } catch (Exception e) {
                                        SSUtils.log("BaseActivity", "Error LoadActualitesBackgroundsTask : " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error LoadActualitesBackgroundsTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Refreshes the local help-center data in the background. Failures are only logged.
     */
    private class UpdateZendeskTask extends SSAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSZendeskDAO.updateZendesk(BaseActivity.this);
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error UpdateZendeskTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * The first time the image_manager_disk_cache directory is missing, it is created and every
     * file under assets/cache is copied into it in 1,024-byte chunks. One failed file is logged
     * and the rest are still copied. If mkdirs fails, nothing is copied. SSCache.fillCache runs in
     * every case that does not throw.
     */
    private class FillCacheTask extends SSAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File cacheDir = new File(getCacheDir(), "image_manager_disk_cache");

                if (!cacheDir.exists()) {
                    if (cacheDir.mkdirs()) {
                        AssetManager assetManager = getAssets();
                        String[] files = assetManager.list("cache");

                        if (files != null) {
                            for (String file : files) {
                                try {
                                    InputStream in = assetManager.open("cache/" + file);

                                    File outFile = new File(cacheDir, file);
                                    OutputStream out = new FileOutputStream(outFile);

                                    byte[] buffer = new byte[1024];
                                    int read;

                                    while ((read = in.read(buffer)) != -1) {
                                        out.write(buffer, 0, read);
                                    }

                                    in.close();
                                    out.flush();
                                    out.close();
                                } catch (IOException e) {
                                    Log.e("tag", "Failed to copy asset file: " + file, e);
                                }
                            }
                        }
                    }
                }

                SSCache.fillCache(BaseActivity.this);
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error FillCacheTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    public boolean isMenuOpened() {
        return isMenuOpened;
    }

    /**
     * Clears the shop map camera keys and lastExitDate. It runs in both onCreate and onDestroy, so
     * a new activity always starts with a full reload.
     */
    private void deleteSharedPreferences() {
        SSUtils.deleteSharedPreferenceValue(this, "latitudeShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "longitudeShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "zoomShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "tiltShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "bearingShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "lastExitDate");
    }

    /**
     * Called from onPause. onResume measures idle time from this value.
     */
    public void saveLastExitAppDate() {
        Long lastExitDate = Calendar.getInstance().getTimeInMillis();
        SSUtils.setSharedPreferenceValue(this, "lastExitDate", lastExitDate);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is subscribed only between onStart and onStop. Bus messages posted while it
        // is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Adjust.onPause();
        // Turns off the window transition animation for this pause.
        overridePendingTransition(0,0);
        saveLastExitAppDate();
    }

    /**
     * Handles only type 1, a cart, and type 3, a customer, carrying a JSONObject; everything else
     * is ignored. BackgroundUpdateTask posts from its background thread, so the UI update is sent
     * to the main thread.
     */
    @Subscribe
    public void onBusEventReceived(SSBusMessage busMessage) {
        if (busMessage != null && (busMessage.getType() == 1 || busMessage.getType() == 3) && busMessage.getObject() instanceof JSONObject) {
            if (busMessage.getType() == 1) {
                JSONObject cartJSON = (JSONObject) busMessage.getObject();
                runOnUiThread(() -> reloadCart(cartJSON));
            } else {
                JSONObject customerJSON = (JSONObject) busMessage.getObject();
                runOnUiThread(() -> reloadCustomer(customerJSON));
            }
        }
    }

    /**
     * Stores the cart as mainCart and reads it. The badge shows the summed quantities: products
     * with quantities 2 and 1 give "3". It formats the TTC price and decides canShowPanier. In vae
     * mode that needs a store id above 0; otherwise the current address needs a non-empty
     * description. Any parse failure, such as a non-numeric price, marks the cart empty.
     */
    private void reloadCart(JSONObject cartJSON) {
        mainCart = cartJSON;
        SSTracking.refreshCartDatas(this, cartJSON);

        try {
            canShowPanier = false;

            if (cartJSON != null) {
                String prix = SSJSONUtils.getStringValue(cartJSON, "total_price_ttc");

                JSONArray products = SSJSONUtils.getJSONArray(cartJSON, "products");

                // A cart without a products array counts as empty instead of failing.
                if (products == null) {
                    products = new JSONArray();
                }

                int totalQuantity = 0;

                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    int quantity = SSJSONUtils.getIntValue(product, "quantity");

                    totalQuantity += quantity;
                }

                if (products.length() > 0) {
                    cartEmpty = false;
                    cartQuantiteTextView.setText(String.valueOf(totalQuantity));
                    cartPrixTextView.setText(SSFormatters.prix(Double.parseDouble(prix)));
                } else {
                    cartEmpty = true;
                }

                boolean vae = SSJSONUtils.getBooleanValue(cartJSON, "vae");

                if (vae) {
                    String idStore = SSJSONUtils.getStringValue(cartJSON, "id_store");

                    if (idStore.length() > 0 && Integer.parseInt(idStore) > 0) {
                        canShowPanier = true;
                    }
                } else {
                    JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();

                    if (currentAdresse != null) {
                        String description = SSJSONUtils.getStringValue(currentAdresse, "description");

                        if (description.length() > 0) {
                            canShowPanier = true;
                        }
                    }
                }
            } else {
                cartEmpty = true;
            }
        } catch (Exception e) {
            cartEmpty = true;
        }

        // With an empty cart, the tab footer shows only on the menu, category or account screen.
        // With items, on the menu or a category screen the cart bar replaces the footer; elsewhere
        // only the cart bar is hidden and the footer is left as it was.
        if (cartEmpty) {
            if (!(historyFragment.get(historyFragment.size() - 1) instanceof SSCarteFragment) && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCategorieFragment) && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCompteFragment)) {
                showFooter(false);
            } else {
                showFooter(true);
            }

            showCart(false);
        } else {
            if (!(historyFragment.get(historyFragment.size() - 1) instanceof SSCarteFragment) && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCategorieFragment)) {
                showCart(false);
            } else {
                showFooter(false);
                showCart(true);
            }
        }
    }

    /**
     * Applies a customer: it updates both stored copies, the menu, tracking, groups and balance,
     * and the connected flag, which is true for any non-empty id. If an account or orders screen
     * is on top, it is rebuilt so that it switches between its connected and connection variants.
     */
    public void reloadCustomer(JSONObject customerJSON) {
        mainCustomer = customerJSON;
        customer = customerJSON;
        menuView.setComein(SSJSONUtils.getBooleanValue(customer, "comein"));
        menuView.reloadCustomer(customer);
        SSTracking.refreshCustomerDatas(this, customerJSON);
        SSGeolocation.shared().updateGroupes(customer);
        SSGeolocation.shared().updateCagnotte(customer);

        String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");

        SSGeolocation.shared().setConnected(idCustomer.length() > 0);

        menuView.reloadCustomer(customerJSON);

        if ((historyFragment.get(historyFragment.size() - 1) instanceof SSCompteFragment) || historyFragment.get(historyFragment.size() - 1) instanceof SSCompteConnexionFragment) {
            showCompte();
        } else if ((historyFragment.get(historyFragment.size() - 1) instanceof SSCommandesFragment) || historyFragment.get(historyFragment.size() - 1) instanceof SSCommandeConnexionFragment) {
            showCommandes();
        }
    }

    public void cartAction() {
        hideMessage();

        SSFragmentParent currentFragment = historyFragment.get(historyFragment.size() - 1);

        // The cart screen's parent is the current fragment's own parent, or the current fragment
        // when it has none.
        if (canShowPanier) {
            SSPanierFragment panierFragment = new SSPanierFragment();
            panierFragment.setParent(currentFragment.getParent(this));

            if (panierFragment.getParent(this) == null) {
                panierFragment.setParent(currentFragment);
            }

            addFragmentToBackStack(panierFragment, true, true);
        } else {
            // When the cart cannot be shown yet, the delivery-address screen opens in cart mode.
            // If location services are off, the stale user location is cleared first.
            if (!SSGeolocation.isLocationActive(this)) {
                SSGeolocation.shared().setUserLocation(null);
            }

            SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
            livraisonFragment.setCartToken(true);
            addFragmentToBackStack(livraisonFragment, true, true);

            SSTracking.trackEvent(this, "adresse de livraison", "recherche", SSGeolocation.shared().isPresetAdresse() ? "oui" : "non", "carte/catégorie");
        }
    }

    public void showNavigationBar(boolean show) {
        navigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showMenuNavBar() {
        // Asks for the state stored in nextMenuShown, which showMenu flips on each call.
        showMenu(nextMenuShown,true);
    }

    public void showMenu(boolean show, boolean animation) {
        // nextMenuShown flips on every call, including calls that return early below.
        // showMenuNavBar uses it as the next open or close state.
        nextMenuShown = !nextMenuShown;

        // isAnimate is cleared before showMenu returns, so it only stops calls made while this one
        // is still running.
        if (isAnimate) return;

        isAnimate = true;

        int duration;

        if (animation) {
            duration = 300;
        } else {
            duration = 0;
        }

        // The menu moves on translationX: opening goes from sizeMenu to 0, closing from 0 to
        // sizeMenu. With a width of 300 px it slides in from 300 px. A zero duration makes the
        // change immediate.
        int from;
        int to;
        if (show) {
            from = sizeMenu;
            to = 0;
        } else {
            from = 0;
            to = sizeMenu;
        }

        PropertyValuesHolder pvhXMenu = PropertyValuesHolder.ofFloat("translationX", from, to);
        ObjectAnimator animatorMenu = ObjectAnimator.ofPropertyValuesHolder(menuView, pvhXMenu);

        animatorMenu.setDuration(duration);
        animatorMenu.start();

        isMenuOpened = show;

        if (show) {
            menuOpenOverlayView.setVisibility(View.VISIBLE);
            menuView.reloadLangues();
            menuView.reloadDatas();

            // The margin is reset on the next message of the view's queue so that the opened menu
            // is laid out in place.
            menuView.post(() -> {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
                params.rightMargin = 0;
                menuView.requestLayout();
            });

            // The content slides left by 87% of the menu width and shrinks to 80%. With a 300 px
            // menu it moves to -261 px at scale 0.8. Closing plays the reverse.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, (float)-sizeMenu * 0.87f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, 0.30f);
            PropertyValuesHolder psY = PropertyValuesHolder.ofFloat("scaleY", 0.8f);
            PropertyValuesHolder psX = PropertyValuesHolder.ofFloat("scaleX", 0.8f);

            ObjectAnimator animatorContent = ObjectAnimator.ofPropertyValuesHolder(mainLinearLayout, pvhX, psY, psX, pvhY);

            animatorContent.setDuration(duration);
            // An opening still running (begun before the menu knew its width) would undo this slide.
            animatorContent.setAutoCancel(true);
            animatorContent.start();

            // While the menu is open, a tap on the shrunken content closes it. Closing replaces
            // that with an empty listener.
            mainLinearLayout.setOnClickListener(view -> showMenu(false, true));
            menuView.startAnim();
        } else {
            menuOpenOverlayView.setVisibility(View.GONE);

            menuView.post(() -> {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
                params.rightMargin = -sizeMenu;
            });

            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", (float)-sizeMenu * 0.87f, 0f);
            PropertyValuesHolder psY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1.0f);
            PropertyValuesHolder psX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1.0f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0.30f, 0f);

            ObjectAnimator animatorContent = ObjectAnimator.ofPropertyValuesHolder(mainLinearLayout, pvhX, psY, psX, pvhY);

            animatorContent.setDuration(duration);
            animatorContent.start();

            mainLinearLayout.setOnClickListener(view -> {

            });
        }

        menuView.getLayoutParams();
        isMenuOpened = show;

        isAnimate = false;
    }

    /**
     * show=false hides both bars. show=true shows the tab footer when the cart is empty or
     * forceNavigationFooter is set, and the cart bar otherwise. Example: a cart with items and
     * forceNavigationFooter false shows only the cart bar.
     */
    public void showFooter(boolean show, boolean forceNavigationFooter) {
        if (show) {
            if (cartEmpty || forceNavigationFooter) {
                navigationFooterView.setVisibility(View.VISIBLE);
                cartLayout.setVisibility(View.GONE);
            } else {
                navigationFooterView.setVisibility(View.GONE);
                cartLayout.setVisibility(View.VISIBLE);
            }
        } else {
            navigationFooterView.setVisibility(View.GONE);
            cartLayout.setVisibility(View.GONE);
        }
    }

    public void showFooter(boolean show) {
        showFooter(show, false);
    }

    public void showCart(boolean show) {
        cartLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads 0 until the footer has been laid out, and also while it is GONE.
     */
    public int getNavigationFooterHeight() {
        return navigationFooterView.getHeight();
    }

    /**
     * Replaces the popup content with the given view, then fades the background in and slides the
     * content in, each over 200 ms.
     */
    public void showPopupView(View view) {
        // A hide still pending from hidePopupView would take this new popup away.
        popupHandler.removeCallbacksAndMessages(null);
        popupLayout.setVisibility(View.VISIBLE);
        popupContentLayout.removeAllViews();
        popupContentLayout.addView(view);

        Fade fadeTransition = new Fade();
        fadeTransition.setDuration(200L);

        TransitionManager.beginDelayedTransition(popupBackgroundLayout, fadeTransition);
        popupBackgroundView.setVisibility(View.VISIBLE);

        Slide slideTransition = new Slide();
        slideTransition.setDuration(200L);

        TransitionManager.beginDelayedTransition(popupContentLayout, slideTransition);
        popupContentLayout.setVisibility(View.VISIBLE);
    }

    public void hidePopupView() {
        // Restores pan mode for the keyboard and hides the keyboard before the popup closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        SSUtils.hideKeyboard(this);

        Fade fadeTransition = new Fade();
        fadeTransition.setDuration(200L);

        TransitionManager.beginDelayedTransition(popupBackgroundLayout, fadeTransition);
        popupBackgroundView.setVisibility(View.INVISIBLE);

        Slide slideTransition = new Slide();
        slideTransition.setDuration(200L);

        TransitionManager.beginDelayedTransition(popupContentLayout, slideTransition);
        popupContentLayout.setVisibility(View.INVISIBLE);

        // The outer container is hidden only after the 200 ms transitions, so they can play out.
        // showPopupView cancels this if a new popup opens in the meantime.
        popupHandler.postDelayed(() -> popupLayout.setVisibility(View.INVISIBLE), 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears saved keys again, and then removes both location registrations so that no
        // callback reaches a destroyed activity.
        deleteSharedPreferences();

        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
            locationCallback = null;
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (lm != null && gnssCallback != null) {
            lm.unregisterGnssMeasurementsCallback(gnssCallback);
            gnssCallback = null;
        }
    }

    /**
     * Shows a non-cancelable single-button alert unless autoDeconnexion is set. In that case this
     * one alert is skipped and the flag is reset.
     */
    public void showAlertDialog(String title, String message, String button, DialogInterface.OnClickListener listener) {
        if (autoDeconnexion) {
            autoDeconnexion = false;
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(button, listener)
                    .show();
        }
    }

    /**
     * Two-button variant: button1 is the negative action, button2 the positive one. It follows the
     * same one-shot skip rule.
     */
    public void showAlertDialog(String title, String message, String button1, DialogInterface.OnClickListener listener1, String button2, DialogInterface.OnClickListener listener2) {
        if (autoDeconnexion) {
            autoDeconnexion = false;
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton(button1, listener1)
                    .setPositiveButton(button2, listener2)
                    .show();
        }
    }

    /**
     * Pushes a splashscreen and marks it under a boolean splashscreen_<id> key. Null input does
     * nothing.
     */
    public void startSplashscreensFragment(SSSplashscreen splashscreen) {
        if (splashscreen != null) {
            SSSplashscreensFragment fragmentSplashscreens = new SSSplashscreensFragment();
            fragmentSplashscreens.setSplashscreen(splashscreen);
            SSUtils.setSharedPreferenceValue(this, "splashscreen_" + splashscreen.getIdBanniere(), true);
            addFragmentToBackStack(fragmentSplashscreens, false);
        }
    }

    /**
     * Crop settings: guidelines on, fixed aspect ratio, rectangle shape, output resized to fit
     * inside 500×500 and saved as JPEG quality 80.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setOutputCompressQuality(80)
                .setFixAspectRatio(true)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setCropMenuCropButtonTitle(getString(R.string.explorer_les_documents))
                .start(this);
    }

    /**
     * Routes activity results. A picked image is cropped. A crop result goes to the help-article
     * screen. Code 98 returns a file to the recruitment screen. Code 99 passes the Google sign-in
     * result to whichever sign-in screen is on top. Any other code goes to that screen's Facebook
     * callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick starts cropping. A cancelled pick falls through to no branch,
        // because the later branches test other request codes.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            startCropImageActivity(imageUri);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // The cropped image is used only if the help-article screen is still on top when the
            // crop returns.
            if (resultCode == Activity.RESULT_OK && historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSServiceClientDetailFragment) {
                SSServiceClientDetailFragment serviceClientDetailFragment = (SSServiceClientDetailFragment) historyFragment.get(historyFragment.size() - 1);
                Uri resultCropImageUri = result.getUri();
                serviceClientDetailFragment.loadPhotoUri(resultCropImageUri);
            }
        } else if (requestCode == 98) {
            // Sélection d'un fichier pour le recrutement
            if (resultCode == Activity.RESULT_OK) {
                if (historyFragment.get(historyFragment.size() - 1) instanceof SSRecrutementFragment) {
                    Uri selectedFile = data.getData();
                    SSRecrutementFragment recrutementFragment = (SSRecrutementFragment) historyFragment.get(historyFragment.size() - 1);
                    recrutementFragment.loadFileUri(selectedFile);
                }
            }
        } else if(requestCode == 99){
            // Retour de la connexion Google

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            // Only the sign-in screen on top receives the Google result. If a different screen is
            // on top, the result is dropped.
            if (historyFragment.get(historyFragment.size() - 1) instanceof SSOuvertureCompteConnexion) {
                SSOuvertureCompteConnexion ouvertureCompteConnexion = (SSOuvertureCompteConnexion) historyFragment.get(historyFragment.size() - 1);
                ouvertureCompteConnexion.handleGoogleSignInResult(task);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSComptePasswordFragment) {
                SSComptePasswordFragment comptePasswordFragment = (SSComptePasswordFragment) historyFragment.get(historyFragment.size() - 1);
                comptePasswordFragment.handleGoogleSignInResult(task);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSCompteConnexionFragment) {
                SSCompteConnexionFragment compteConnexionFragment = (SSCompteConnexionFragment) historyFragment.get(historyFragment.size() - 1);
                compteConnexionFragment.handleGoogleSignInResult(task);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSPanierConnexionFragment) {
                SSPanierConnexionFragment panierConnexionFragment = (SSPanierConnexionFragment) historyFragment.get(historyFragment.size() - 1);
                panierConnexionFragment.handleGoogleSignInResult(task);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSCommandeConnexionFragment) {
                SSCommandeConnexionFragment commandeConnexionFragment = (SSCommandeConnexionFragment) historyFragment.get(historyFragment.size() - 1);
                commandeConnexionFragment.handleGoogleSignInResult(task);
            }

        }
        else if (historyFragment != null && historyFragment.size() > 0) {
            if (historyFragment.get(historyFragment.size() - 1) instanceof SSOuvertureCompteConnexion) {
                SSOuvertureCompteConnexion ouvertureCompteConnexion = (SSOuvertureCompteConnexion) historyFragment.get(historyFragment.size() - 1);
                ouvertureCompteConnexion.getFacebookCallbackManager().onActivityResult(requestCode,resultCode, data);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSComptePasswordFragment) {
                SSComptePasswordFragment comptePasswordFragment = (SSComptePasswordFragment) historyFragment.get(historyFragment.size() - 1);
                comptePasswordFragment.getFacebookCallbackManager().onActivityResult(requestCode,resultCode, data);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSCompteConnexionFragment) {
                SSCompteConnexionFragment compteConnexionFragment = (SSCompteConnexionFragment) historyFragment.get(historyFragment.size() - 1);
                compteConnexionFragment.getFacebookCallbackManager().onActivityResult(requestCode,resultCode, data);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSPanierConnexionFragment) {
                SSPanierConnexionFragment panierConnexionFragment = (SSPanierConnexionFragment) historyFragment.get(historyFragment.size() - 1);
                panierConnexionFragment.getFacebookCallbackManager().onActivityResult(requestCode,resultCode, data);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSCommandeConnexionFragment) {
                SSCommandeConnexionFragment commandeConnexionFragment = (SSCommandeConnexionFragment) historyFragment.get(historyFragment.size() - 1);
                commandeConnexionFragment.getFacebookCallbackManager().onActivityResult(requestCode,resultCode, data);
            }
        }

    }
}
