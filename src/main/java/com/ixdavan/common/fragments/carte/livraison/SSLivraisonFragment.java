/*
 * Lets the user choose between delivery to an address and pickup at a shop, pick a time slot, and
 * send that choice to the cart. construct binds the views, sets up the address list, the shop
 * carousel and the map, then reloadDatas starts LoadDatasTask. That task fetches store closures,
 * the cart and the account addresses in the background, then fills the list, picks the mode from
 * the cart's vae flag, preselects an address and rebuilds the shop buttons. Selecting an address
 * runs SelectAdresseTask, which asks the delivery-options service for a store id and stores it in
 * cartShop. Validating runs ValiderTask, which submits cartNow, cartDate and a store id, then
 * either closes the screen or shows an error dialog offering a follow-up action. The tasks and the
 * UI callbacks share cartNow, cartDate, cartShop and the adresses list, where the chosen entry
 * carries a "selected" flag.
 */
package com.ixdavan.common.fragments.carte.livraison;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSLivraisonAdapter;
import com.ixdavan.common.custom.SSCustomHorizontalPagingScrollView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireBisFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSRechercheFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSMapUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSShopButton;
import com.ixdavan.common.view.carte.livraison.SSDateHeureBlurView;
import com.ixdavan.common.view.carte.livraison.SSDateHeureView;
import com.ixdavan.common.view.shop.MarkerShopView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.ArcMotion;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.TransitionManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers that use setPreorderProduit, setShowHoraires or setCartToken must call them before
 * construct runs, because reloadDatas and LoadDatasTask read those fields during construct. The
 * visibility of livraisonLivraisonContentLayout is the mode flag for the whole screen: VISIBLE
 * means delivery, GONE means shop pickup.
 */
public class SSLivraisonFragment extends SSFragmentParent {
    
    //region Attributes
    
    private int cartNow;
    /**
     * Slot date for the order, used together with cartNow: 1 means as soon as possible, 0 means a
     * time today and -1 means another day (see refreshHeureLivraison). LoadDatasTask parses it
     * from the cart's order_date and order_time and may move it forward for a preorder. The time
     * picker and the defer action in ValiderTask replace it later.
     */
    private Date cartDate;
    /**
     * Store id for the order; 0 means none yet, and onClickHoraire refuses to open the picker
     * until this is above 0. It is set from the cart's id_store, from the delivery-options
     * id_store in SelectAdresseTask, or from a tapped shop button.
     */
    private int cartShop = 0;
    /**
     * When true, a successful validation also calls activity.cartAction() after going back.
     */
    private boolean cartToken = false;
    /**
     * Once true, each SelectAdresseTask that finishes goes straight on to validation instead of
     * only hiding the loader. Tapping an address or the proximity row sets it, and no shown code
     * sets it back to false.
     */
    private boolean selectToken = false;
    /**
     * Closure entries from the storesClosure service, each with id_store and closed. The
     * background task writes it and loadShops reads it to mark shop buttons; a null or empty array
     * leaves every shop open.
     */
    private JSONArray shopsClosure;
    
    //endregion
    
    //region Attributes PRIVATE
    
    private TextView livraisonValidateButton;
    /**
     * Container whose spike image is moved between START and END gravity, with an animated
     * transition, so it sits under the active mode tab.
     */
    private FrameLayout livraisonSpikeLayout;
    private LinearLayout livraisonCagnotteLayout;
    private TextView livraisonCagnotteTextView;
    private ImageView livraisonLivraisonImageView;
    private TextView livraisonLivraisonTextView;
    private ImageView livraisonShopImageView;
    private TextView livraisonShopTextView;
    private ImageView livraisonSpikeLeftImageView;
    private LinearLayout livraisonLivraisonLayout;
    private LinearLayout livraisonShopLayout;
    private RelativeLayout livraisonLivraisonContentLayout;
    private ListView livraisonAdressesListView;
    private TextView livraisonHoraireTitleTextView;
    private TextView livraisonHoraireLabelTextView;
    private LinearLayout livraisonShopContentLayout;
    private EditText livraisonChooseShopEditText;
    private SSCustomHorizontalPagingScrollView livraisonShopsHorizontalScrollView;
    private LinearLayout livraisonShopsContentLayout;
    /**
     * Sprite animations for the two mode icons. The active mode's animation is started and the
     * other is stopped; either can be null, so each use checks it first.
     */
    private AnimationDrawable livraisonAnimationDrawable;
    private AnimationDrawable clickCollectAnimationDrawable;
    
    /**
     * Views of the proximity row in the list header. SelectAdresseTask and ValiderTask recolor
     * them to show whether the current location is the chosen address.
     */
    private ImageView livraisonProximiteImageView;
    private TextView livraisonProximiteTextView;
    private TextView livraisonProximiteLabelTextView;
    
    /**
     * Adapter over adresses; every change to that list or to an entry's "selected" flag must be
     * followed by notifyDataSetChanged.
     */
    private SSLivraisonAdapter adresseAdapter;
    /**
     * Session addresses plus the account addresses not marked deleted, in the order LoadDatasTask
     * sorts them. Code that preselects an address swaps it to index 0 and then selects index 0.
     */
    private final List<JSONObject> adresses = new ArrayList<>();
    /**
     * Shops in carousel order. An index here equals the tag of the matching SSShopButton and the
     * carousel page number.
     */
    private final List<SSShop> shops = new ArrayList<>();
    /**
     * Buttons kept in the same order as shops, each tagged with its Integer index; loadShops
     * rebuilds both lists together.
     */
    private final List<SSShopButton> shopButtons = new ArrayList<>();
    
    /**
     * Null until the getMapAsync callback runs, so every map call checks it first.
     */
    private GoogleMap googleMap;
    /**
     * Blocks the delayed time tooltip. ajout sets it for two seconds and a successful validation
     * sets it for good.
     */
    private boolean preventInfobulle = false;
    
    /**
     * Blurred overlay added to the activity's main layout by loadInfobulle; it stays non-null
     * until removeInfobulle clears it.
     */
    private SSDateHeureBlurView dateHeureBlurView;
    /**
     * When set, the preorder type forces the mode, cartDate is moved into the product's visibility
     * windows, and the time picker opens after loading.
     */
    private SSProduit preorderProduit = null;
    /**
     * One-shot request to open the time picker once loading finishes; LoadDatasTask resets it to
     * false after using it.
     */
    private boolean showHoraires = false;
    
    /**
     * Set to false around programmatic edits of the search field, so the TextWatcher does not
     * reload the shops for that change.
     */
    private boolean autoReloadShops = true;
    
    //endregion
    
    //region Overrides PUBLIC
    
    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.choisissez_votre_mode_de_livraison);
    }
    
    @Override
    protected int getViewLayout() {
        return R.layout.fragment_livraison;
    }
    
    @Override
    public boolean isChildren() {
        return true;
    }
    
    @Override
    public boolean isModale() {
        return true;
    }
    
    /**
     * Inflates the same layout that getViewLayout returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_livraison, container, false);
    }
    
    /**
     * Builds the screen once the view exists. The order matters: views, then listeners and
     * sprites, then the list and carousel setup, and only then the data load, because
     * LoadDatasTask's onPostExecute uses the adapter, the shop views and the map.
     */
    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a root view none of the lookups below can succeed, so nothing is built.
        if (getView() == null) {
            return;
        }
        
        ///////////////
        // Initialiser les instances cachées
        ///////////////
        
        livraisonCagnotteLayout = getView().findViewById(R.id.livraisonCagnotteLayout);
        // Each field is looked up once here and reused by the tasks and callbacks below.
        livraisonCagnotteTextView = getView().findViewById(R.id.livraisonCagnotteTextView);
        livraisonLivraisonImageView = getView().findViewById(R.id.livraisonLivraisonImageView);
        livraisonLivraisonTextView = getView().findViewById(R.id.livraisonLivraisonTextView);
        livraisonShopImageView = getView().findViewById(R.id.livraisonShopImageView);
        livraisonShopTextView = getView().findViewById(R.id.livraisonShopTextView);
        livraisonSpikeLayout = getView().findViewById(R.id.livraisonSpikeLayout);
        livraisonValidateButton = getView().findViewById(R.id.livraisonValidateButton);
        livraisonSpikeLeftImageView = getView().findViewById(R.id.livraisonSpikeLeftImageView);
        livraisonLivraisonLayout = getView().findViewById(R.id.livraisonLivraisonLayout);
        livraisonShopLayout = getView().findViewById(R.id.livraisonShopLayout);
        livraisonLivraisonContentLayout = getView().findViewById(R.id.livraisonLivraisonContentLayout);
        livraisonAdressesListView = getView().findViewById(R.id.livraisonAdressesListView);
        livraisonHoraireTitleTextView = getView().findViewById(R.id.livraisonHoraireTitleTextView);
        livraisonHoraireLabelTextView = getView().findViewById(R.id.livraisonHoraireLabelTextView);
        livraisonShopContentLayout = getView().findViewById(R.id.livraisonShopContentLayout);
        livraisonChooseShopEditText = getView().findViewById(R.id.livraisonChooseShopEditText);
        livraisonShopsHorizontalScrollView = getView().findViewById(R.id.livraisonShopsHorizontalScrollView);
        livraisonShopsContentLayout = getView().findViewById(R.id.livraisonShopsContentLayout);
        // This view is only needed to attach its click listener, so it stays a local variable.
        LinearLayout livraisonHoraireLayout = getView().findViewById(R.id.livraisonHoraireLayout);
        
        ///////////////
        // Listeners
        ///////////////
        
        livraisonLivraisonLayout.setOnClickListener(view -> SSLivraisonFragment.this.onClickLivraison());
        // The parameterless click handlers record tracking; programmatic mode switches call the
        // boolean overloads instead.
        livraisonShopLayout.setOnClickListener(view -> SSLivraisonFragment.this.onClickShop());
        livraisonHoraireLayout.setOnClickListener(view -> SSLivraisonFragment.this.onClickHoraire());
        livraisonValidateButton.setOnClickListener(view -> SSLivraisonFragment.this.onClickValidate());
        
        // Builds frame animations from sprite sheet assets; the numeric arguments are passed
        // exactly as SSUtils.getAnimationDrawable expects them.
        livraisonAnimationDrawable = SSUtils.getAnimationDrawable(activity, livraisonLivraisonImageView, "ss_sprite_livraison.png", 24, 140, 140);
        clickCollectAnimationDrawable = SSUtils.getAnimationDrawable(activity, livraisonShopImageView, "ss_sprite_clickcollect.png", 20, 120, 120);
        
        // Starts in delivery mode without tracking so the screen has a consistent state before the
        // data arrives; LoadDatasTask switches to the mode the cart asks for.
        onClickLivraison(false);
        
        // The list header must be added before the adapter is set, which initLivraison does in
        // that order.
        this.initLivraison();
        this.initShop();
        
        // Starts the background load and shows the loader; everything that depends on the cart is
        // applied when that task finishes.
        this.reloadDatas();
    }
    
    /**
     * Removes the map fragment that the layout declares by id, but only while it is resumed, and
     * does it through the activity's fragment manager.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.livraisonShopsMapFragment);
            if (fragment != null && fragment.isResumed()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
    }
    
    //endregion 
    
    //region Overrides & Init
    
    private void initLivraison() {
        // Position 0 is the header row, so i - 1 is the index in adresses. The header was added as
        // not selectable, so taps on it go to its own rows' listeners instead.
        livraisonAdressesListView.setOnItemClickListener((adapterView, view, i, l) -> {
            selectToken = true;
            selectAdresseAtIndex(i - 1);
        });
        
        // Header
        
        View adressesHeaderView = activity.getLayoutInflater().inflate(R.layout.list_header_livraison_view, livraisonAdressesListView, false);
        // The header carries the "add address" and "current location" rows; addHeaderView runs
        // before setAdapter below.
        livraisonAdressesListView.addHeaderView(adressesHeaderView, null, false);
        
        LinearLayout livraisonAjoutLayout = adressesHeaderView.findViewById(R.id.livraisonAjoutLayout);
        livraisonAjoutLayout.setOnClickListener(view -> SSLivraisonFragment.this.ajout());
        
        LinearLayout livraisonProximiteLayout = adressesHeaderView.findViewById(R.id.livraisonProximiteLayout);
        livraisonProximiteLayout.setOnClickListener(view -> proximite());
        livraisonProximiteImageView = adressesHeaderView.findViewById(R.id.livraisonProximiteImageView);
        livraisonProximiteTextView = adressesHeaderView.findViewById(R.id.livraisonProximiteTextView);
        livraisonProximiteLabelTextView = adressesHeaderView.findViewById(R.id.livraisonProximiteLabelTextView);
        
        // The adapter holds the same list object that LoadDatasTask refills, so the list is
        // cleared and refilled in place and never reassigned.
        adresseAdapter = new SSLivraisonAdapter(activity, adresses);
        livraisonAdressesListView.setAdapter(adresseAdapter);
    }
    
    /**
     * Wires shop search, carousel paging and the map. The map callback may run after LoadDatasTask
     * has already filled shops, which is why it draws the markers on load.
     */
    private void initShop() {
        livraisonChooseShopEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            
            }
            
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                // The text is upper-cased, then accents are removed by NFD decomposition followed
                // by dropping non-ASCII characters, so "Étoile" becomes "ETOILE"; Œ and Æ become
                // OE and AE first. The result is trimmed before the shop search.
                String keywords = Normalizer.normalize(editable.toString().toUpperCase(Locale.getDefault()), Normalizer.Form.NFD).replace("\u0152", "OE").replace("\u00c6", "AE").replaceAll("[^\\p{ASCII}]", "");
                // Collapses each pair of spaces once, so a run of four spaces becomes two; the
                // trim then removes spaces at either end.
                keywords = keywords.replace("  ", " ").trim();
                
                // Each keyword change rebuilds the carousel with no preselected shop, so shop 0 of
                // the filtered list becomes selected.
                if (autoReloadShops) {
                    loadShops(0, keywords);
                }
            }
            
        });
        
        livraisonShopsHorizontalScrollView.setSmoothScrollingEnabled(true);
        // Runs when the carousel settles. It turns the scroll offset into a page number and snaps
        // to it. Pages are 235 dp wide after a 20 dp leading margin, so a scroll of 490 dp gives
        // round((490 - 20) / 235) = 2.
        livraisonShopsHorizontalScrollView.setOnCustomHorizontalPagingScrollViewListener(customHorizontalScrollView -> {
            int index = Math.round((SSUtils.getValueInDPFromPixels(activity, livraisonShopsHorizontalScrollView.getScrollX()) - 20.0f) / 235.0f);
            // The index is clamped to [0, size - 1]. With no shops the second clamp turns 0 into
            // -1, which the range check below filters out.
            if (index < 0) {
                index = 0;
            }
            if (index >= shops.size()) {
                index = shops.size() - 1;
            }
            // Snaps to the exact page offset: page 2 sits at 235 * 2 + 20 = 490 dp.
            livraisonShopsHorizontalScrollView.smoothScrollTo((SSUtils.getValueInDP(activity, 235) * index) + (SSUtils.getValueInDP(activity, 20)), 0);
            
            // Only the centered page is fully opaque; this changes alpha only and leaves the
            // selected state, which decides the validated shop, as it was.
            for (SSShopButton shopButton : shopButtons) {
                shopButton.setAlpha(((Integer) shopButton.getTag()) == index ? 1 : 0.4f);
            }
            
            if (index >= 0 && index < shops.size()) {
                SSShop shop = shops.get(index);
                // A latitude or longitude of exactly 0 is treated as "no coordinates", and the
                // camera stays where it is.
                if (shop.getLatitude() != 0 && shop.getLongitude() != 0 && googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(shop.getLatitude(), shop.getLongitude()), 14));
                }
            }
        });
        
        ///////////////
        // Map
        ///////////////
        
        SupportMapFragment supportMapFragment = (SSSupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.livraisonShopsMapFragment);
        // The lookup uses the activity's fragment manager; if the map fragment is not found, the
        // map stays null and every map feature is skipped.
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(gMap -> {
                googleMap = gMap;
                // The map is a passive preview: compass, zoom gestures, zoom buttons, toolbar and
                // the my-location button are all off.
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                
                // The blue location dot is turned on only when fine location permission is already
                // granted; no permission is requested here.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
                
                // Markers can only be drawn once the map is ready. This draws them for whatever
                // shops are loaded at that point and centers on the first shop, or on the fallback
                // position when there is none.
                googleMap.setOnMapLoadedCallback(() -> reloadShopMarkers(shops.size() > 0 ? shops.get(0) : null));
                
                // Matches the tapped marker to a shop by marker id, then scrolls the carousel to
                // that shop's page and highlights it. This does not change which button is
                // selected.
                googleMap.setOnMarkerClickListener(marker -> {
                    for (int i = 0; i < shops.size(); i++) {
                        SSShop shop = shops.get(i);
                        if (shop.getMarker() != null && shop.getMarker().getId().contentEquals(marker.getId())) {
                            livraisonShopsHorizontalScrollView.smoothScrollTo((SSUtils.getValueInDP(activity, 235) * i) + (SSUtils.getValueInDP(activity, 20)), 0);
                            
                            for (SSShopButton shopButton : shopButtons) {
                                shopButton.setAlpha(((Integer) shopButton.getTag()) == i ? 1 : 0.4f);
                            }
                            break;
                        }
                    }
                    // Returning false keeps the map's default marker handling, which moves the
                    // camera to the marker and shows its info window.
                    return false;
                });
                
            });
        }
    }
    
    /**
     * Runs on every resume, so returning from the address or zone screens restores this screen's
     * chrome: navigation bar with title and no menu, and no footer or cart.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // The title is set here as well as through getNavigationBarTitle.
        activity.showNavigationBar(true);
        activity.getNavigationBar().setTitle(getString(R.string.choisissez_votre_mode_de_livraison));
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);
        activity.showCart(false);
    }
    
    //endregion
    
    //region Methods
    
    private void reloadDatas() {
        // The cashback banner appears only when the tooltip setting equals "1" and the value
        // setting parses to a number above 0; a parse failure leaves 0 and hides the banner. With
        // a value of 3, "{{0}}" in the text becomes "3".
        String recup = SSSetupDAO.configuration(activity, "_COMEIN_TOOLTIP_ON_AUTOCOMPLETE_");
        if (recup.contentEquals("1")) {
            int valeurCagnotte = 0;
            try {
                valeurCagnotte = Integer.parseInt(SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_"));
            } catch (Exception e) {
            }
            
            if (valeurCagnotte > 0) {
                livraisonCagnotteLayout.setVisibility(View.VISIBLE);
                livraisonCagnotteTextView.setText(getString(R.string.cagnottez_n_en_click_collect).replace("{{0}}", String.valueOf(valeurCagnotte)));
            } else {
                livraisonCagnotteLayout.setVisibility(View.GONE);
            }
        } else {
            livraisonCagnotteLayout.setVisibility(View.GONE);
        }
        
        // Reverse-geocodes the last known location to label the proximity row. A null location, a
        // null result or an empty formatted_address shows the "geolocation impossible" text
        // instead.
        Location userLocation = SSGeolocation.shared().getUserLocation();
        if (userLocation != null) {
            SSGeolocation.shared().adresseWithCoordinate(activity, userLocation, (latLng, adresseJSON) -> {
                if (adresseJSON == null) {
                    livraisonProximiteLabelTextView.setText(getString(R.string.geolocalisation_impossible));
                    return;
                }
                
                String formatedAddress = SSJSONUtils.getStringValue(adresseJSON, "formatted_address");
                if (formatedAddress.length() > 0) {
                    livraisonProximiteLabelTextView.setText(formatedAddress);
                } else {
                    livraisonProximiteLabelTextView.setText(getString(R.string.geolocalisation_impossible));
                }
            });
        } else {
            livraisonProximiteLabelTextView.setText(getString(R.string.geolocalisation_impossible));
        }
        
        // For a preorder the mode is forced: VADONLY switches to delivery and disables the shop
        // tab, VAEONLY does the reverse. Any other type keeps both tabs. The explanation dialog is
        // shown for every preorder type.
        if (preorderProduit != null) {
            String precisionsString = getString(R.string.il_vous_suffit_de_choisir_un_creneau_auquel_vous_souhaitez_vous_faire_livrer_ou_retirer_votre_commande);
            
            // Switching here with tracking is followed by LoadDatasTask switching again, to the
            // same mode for these types, since the task forces vae the same way.
            if (preorderProduit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                onClickLivraison();
                
                livraisonShopLayout.setEnabled(false);
                livraisonShopLayout.setAlpha(0.3f);
                
                precisionsString = getString(R.string.il_vous_suffit_de_choisir_un_creneau_auquel_vous_souhaitez_vous_faire_livrer_votre_commande_pour_ce_produit_disponible_en_livraison_uniquement);
            } else if (preorderProduit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                onClickShop();
                
                livraisonLivraisonLayout.setEnabled(false);
                livraisonLivraisonLayout.setAlpha(0.3f);
                
                precisionsString = getString(R.string.il_vous_suffit_de_choisir_un_creneau_auquel_vous_souhaitez_retirer_votre_commande_pour_ce_produit_disponible_en_click_collect_uniquement);
            }
            activity.showAlertDialog(getString(R.string.precommandez_c_est_facile), precisionsString, getString(R.string.ok), null);
        }
        
        // The loader stays up until LoadDatasTask's onPostExecute hides it.
        activity.showLoader(true);
        
        // Tracking is on for this first load, so the mode switch in onPostExecute records a screen
        // view; reloads after adding an address pass false.
        LoadDatasTask loadDatasTask = new LoadDatasTask();
        loadDatasTask.setTracking(true);
        loadDatasTask.startTask();
    }
    
    /**
     * Rebuilds the shop list and carousel for the given search keywords. When idShopSelected is
     * above 0, that shop is put first so it becomes the selected button.
     */
    private void loadShops(int idShopSelected, String keywords) {
        // The DAO gets the user location (possibly null) and the keywords; the final true is
        // passed through as the DAO expects it.
        List<SSShop> shops = SSShopDAO.shops(activity, SSGeolocation.shared().getUserLocation(), keywords, true);
        
        this.shops.clear();
        this.shops.addAll(shops);
        
        // The selected shop is moved to the front even when the keyword filter left it out. For
        // example, ids [5, 8, 12] with idShopSelected 12 become [12, 5, 8].
        if (idShopSelected > 0) {
            SSShop shop = SSShopDAO.shop(activity, idShopSelected);
            
            // Removing inside the for-each loop is followed straight away by break, so the
            // iterator is not used again after the removal.
            for (SSShop s : this.shops) {
                if (s.getIdShop() == shop.getIdShop()) {
                    this.shops.remove(s);
                    break;
                }
            }
            this.shops.add(0, shop);
        }
        // Buttons are created from scratch on each call, and shopButtons is cleared with them, so
        // tags and indices always match the new shops list.
        livraisonShopsContentLayout.removeAllViews();
        shopButtons.clear();
        
        // The carousel is 135 dp tall on small screens and 185 dp otherwise.
        livraisonShopsHorizontalScrollView.getLayoutParams().height = (SSUtils.getValueInDP(activity, SSUtils.isSmallScreen(activity) ? 135 : 185));
        
        // Tapping a shop makes it the store, selects only that button and validates at once; the
        // button's tag gives its index in shops.
        View.OnClickListener shopOnClickListener = view -> {
            int index = (int) view.getTag();
            SSShop shop = SSLivraisonFragment.this.shops.get(index);
            cartShop = shop.getIdShop();
            
            for (SSShopButton shopButton : shopButtons) {
                shopButton.setSelected(shopButton == view);
            }
            // performValiderAction reads the selected button just set, so the order of these steps
            // matters.
            performValiderAction();
        };
        
        for (int i = 0; i < this.shops.size(); i++) {
            SSShop shop = this.shops.get(i);
            
            boolean closed = false;
            
            // Uses the first closure entry whose id_store matches; a shop with no entry stays
            // open.
            if (shopsClosure != null && shopsClosure.length() > 0) {
                for (int n = 0; n < shopsClosure.length(); n++) {
                    JSONObject jsonObject = SSJSONUtils.getJSONObject(shopsClosure, n);
                    int idStore = SSJSONUtils.getIntValue(jsonObject, "id_store");
                    if (idStore == shop.getIdShop()) {
                        closed = SSJSONUtils.getBooleanValue(jsonObject, "closed");
                        break;
                    }
                }
            }
            
            SSShopButton shopButton = new SSShopButton(activity);
            LinearLayout.LayoutParams shopButtonLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 235), ViewGroup.LayoutParams.MATCH_PARENT);
            // A 20 dp margin before the first button matches the offset in the paging math. A 300
            // dp margin after the last one lets the scroll reach the last page's snap offset.
            shopButtonLayoutParams.setMargins(i == 0 ? SSUtils.getValueInDP(activity, 20) : 0, 0, i == this.shops.size() - 1 ? SSUtils.getValueInDP(activity, 300) : 0, 0);
            shopButton.setLayoutParams(shopButtonLayoutParams);
            // The first button starts selected, so validating in shop mode without tapping uses
            // shops[0].
            shopButton.setSelected(i == 0);
            shopButton.setTag(i);
            shopButton.setAlpha(i == 0 ? 1 : 0.4f);
            // The button shows the shop and its closed state; closed shops still get the same
            // click listener.
            shopButton.loadShop(shop, closed);
            shopButton.setLabelSize(SSUtils.isSmallScreen(activity));
            shopButton.setOnClickListener(shopOnClickListener);
            livraisonShopsContentLayout.addView(shopButton);
            
            shopButtons.add(shopButton);
        }
        
        // Markers are redrawn 200 ms later, centered on the first shop, and skipped if the view is
        // gone by then. If the map is not ready yet, its loaded callback draws them.
        new Handler().postDelayed(() -> {
            if (getView() == null) {
                return;
            }
            reloadShopMarkers(SSLivraisonFragment.this.shops.size() > 0 ? SSLivraisonFragment.this.shops.get(0) : null);
        }, 200);
    }
    
    /**
     * Clears the map and adds one marker per shop that has coordinates, storing each Marker on its
     * shop so the marker-click listener can match it. The camera goes to currentShop at zoom 14,
     * or to a fixed fallback position at zoom 12. Nothing happens before the map is ready.
     */
    private void reloadShopMarkers(SSShop currentShop) {
        if (googleMap != null) {
            googleMap.clear();
            
            for (SSShop shop : shops) {
                if (shop.getLatitude() != 0 && shop.getLongitude() != 0) {
                    MarkerShopView markerView = new MarkerShopView(activity, shop);
                    Marker shopMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(shop.getLatitude(), shop.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerView))));
                    // Shops without coordinates keep whatever marker they already had; only shops
                    // given a marker here are updated.
                    shop.setMarker(shopMarker);
                }
            }
            
            if (currentShop != null && currentShop.getLatitude() != 0 && currentShop.getLongitude() != 0) {
                googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(currentShop.getLatitude(), currentShop.getLongitude(), 14f));
            } else {
                googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(48.854997, 2.347949, 12f));
            }
        }
    }
    
    private void loadInfobulle() {
        // Shows the tooltip 200 ms later on the main thread, unless the view is gone or
        // preventInfobulle was set in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getView() == null) {
                return;
            }
            if (preventInfobulle) {
                return;
            }
            // Blurs the main layout behind the overlay; both the overlay's tap handler and
            // removeInfobulle must delete this blur again.
            Blurry.with(activity).radius(25).sampling(2).animate(300).onto(activity.getMainLayout());
            
            dateHeureBlurView = new SSDateHeureBlurView(activity);
            RelativeLayout.LayoutParams dateHeureBlurViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dateHeureBlurView.setLayoutParams(dateHeureBlurViewLayoutParams);
            dateHeureBlurView.setText(getString(R.string.choisissez_votre_heure_de_livraison));
            dateHeureBlurView.setDateHeureTitle(livraisonHoraireTitleTextView.getText().toString());
            dateHeureBlurView.setDateHeureLabel(livraisonHoraireLabelTextView.getText().toString());
            // Tapping the overlay stores the "seen" preference, so LoadDatasTask will not show the
            // tooltip again, then removes the overlay and the blur.
            dateHeureBlurView.setOnClickListener(view1 -> {
                SSUtils.setSharedPreferenceValue(activity, "infobulle5_livraison", true);
                activity.getMainLayout().removeView(view1);
                Blurry.delete(activity.getMainLayout());
            });
            // The overlay is added on top of the whole activity layout, outside this fragment's
            // view hierarchy.
            activity.getMainLayout().addView(dateHeureBlurView);
            
        }, 200);
    }
    
    private void removeInfobulle() {
        // Same cleanup as the overlay's tap handler, also marking it as seen; any exception is
        // only logged.
        try {
            if (dateHeureBlurView != null) {
                SSUtils.setSharedPreferenceValue(activity, "infobulle5_livraison", true);
                activity.getMainLayout().removeView(dateHeureBlurView);
                Blurry.delete(activity.getMainLayout());
                dateHeureBlurView = null;
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteFragment", "Error removeInfobulle: " + e.getMessage());
        }
    }
    
    /**
     * Dims the delivery tab and makes it unclickable and unfocusable; this fragment never turns it
     * back on.
     */
    public void disableLivraison() {
        livraisonLivraisonLayout.setAlpha(0.3f);
        livraisonLivraisonLayout.setClickable(false);
        livraisonLivraisonLayout.setFocusable(false);
    }
    
    /**
     * Called when a form returns a saved address. It reloads the data without tracking and then
     * preselects the new address. The address is matched by id_address, or by id_address_session
     * when it has none, and is swapped to index 0. If no match is found, the current location is
     * selected instead.
     */
    private void addAdresse(final JSONObject address) {
        LoadDatasTask loadDatasTask = new LoadDatasTask();
        loadDatasTask.setTracking(false);
        loadDatasTask.setOnLoadDatasTaskListener(loadDatasTask1 -> {
            // Delivery mode is forced after the reload, even when the cart asked for shop pickup.
            onClickLivraison(false);
            
            // Empty ids are skipped on both sides, so an address without an id never matches. For
            // example, new id "42" found at position 3 is swapped with position 0.
            String idNewAddress = SSJSONUtils.getStringValue(address, "id_address");
            if (idNewAddress.length() > 0) {
                int index = -1;
                for (int i = 0; i < adresses.size(); i++) {
                    JSONObject adresse = adresses.get(i);
                    String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
                    if (idAddress.length() > 0) {
                        if (idNewAddress.contentEquals(idAddress)) {
                            index = i;
                            break;
                        }
                    }
                }
                if (index > -1) {
                    if (index > 0) {
                        Collections.swap(adresses, index, 0);
                        adresseAdapter.notifyDataSetChanged();
                    }
                    // The 500 ms delay lets the adapter update its rows before the selection task
                    // runs.
                    new Handler(Looper.getMainLooper()).postDelayed((Runnable) () -> selectAdresseAtIndex(0), 500);
                    return;
                }
            } else {
                // Session-only addresses carry id_address_session instead of id_address.
                idNewAddress = SSJSONUtils.getStringValue(address, "id_address_session");
                if (idNewAddress.length() > 0) {
                    int index = -1;
                    for (int i = 0; i < adresses.size(); i++) {
                        JSONObject adresse = adresses.get(i);
                        String idAddress = SSJSONUtils.getStringValue(adresse, "id_address_session");
                        if (idAddress.length() > 0) {
                            if (idNewAddress.contentEquals(idAddress)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    if (index > -1) {
                        if (index > 0) {
                            Collections.swap(adresses, index, 0);
                            adresseAdapter.notifyDataSetChanged();
                        }
                        new Handler(Looper.getMainLooper()).postDelayed((Runnable) () -> selectAdresseAtIndex(0), 500);
                        return;
                    }
                }
            }
            
            // Reached when no match is found; -1 selects by current location.
            new Handler(Looper.getMainLooper()).postDelayed((Runnable) () -> selectAdresseAtIndex(-1), 500);
        });
        loadDatasTask.startTask();
    }
    
    private void ajout() {
        // Removes any tooltip and blocks new ones for two seconds, which covers the reload that
        // runs when the form returns.
        removeInfobulle();
        preventInfobulle = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getView() == null) {
                return;
            }
            preventInfobulle = false;
        }, 2000);
        
        
        // The "manual" autocomplete setting opens an address form; any other value opens the
        // address search screen.
        String typeRechercheAdresseString = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
        if (typeRechercheAdresseString.contentEquals("manual")) {
            // Picks the alternate form when the app's package name equals this value; both forms
            // report back through addAdresse.
            if (activity.getPackageName().contentEquals("com.ixdavan.ae")) {
                SSAdresseFormulaireBisFragment adresseFormulaireBisFragment = new SSAdresseFormulaireBisFragment();
                adresseFormulaireBisFragment.setOnAdresseFormulaireBisFragmentForLivraisonListener((adresseFormulaireBisFragment1, adresse) -> addAdresse(adresse));
                activity.addFragmentToBackStack(adresseFormulaireBisFragment, true, true);
            } else {
                SSAdresseFormulaireFragment adresseFormulaireFragment = new SSAdresseFormulaireFragment();
                adresseFormulaireFragment.setManualMode(true);
                adresseFormulaireFragment.setOnAdresseFormulaireFragmentForLivraisonListener((adresseFormulaireFragment1, address) -> addAdresse(address));
                activity.addFragmentToBackStack(adresseFormulaireFragment, true, true);
            }
        } else {
            // The search screen's callback runs the same reload-then-select steps as addAdresse,
            // inline.
            SSRechercheFragment rechercheFragment = new SSRechercheFragment();
            rechercheFragment.setParent(getParent(activity));
            rechercheFragment.setOnRechercheFragmentListener((rechercheFragment1, address) -> {
                LoadDatasTask loadDatasTask = new LoadDatasTask();
                loadDatasTask.setTracking(false);
                loadDatasTask.setOnLoadDatasTaskListener(loadDatasTask12 -> {
                    onClickLivraison(false);
                    
                    String idNewAddress = SSJSONUtils.getStringValue(address, "id_address");
                    if (idNewAddress.length() > 0) {
                        int index = -1;
                        for (int i = 0; i < adresses.size(); i++) {
                            JSONObject adresse = adresses.get(i);
                            String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
                            if (idAddress.length() > 0) {
                                if (idNewAddress.contentEquals(idAddress)) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index > -1) {
                            if (index > 0) {
                                Collections.swap(adresses, index, 0);
                                adresseAdapter.notifyDataSetChanged();
                            }
                            new Handler(Looper.getMainLooper()).postDelayed((Runnable) () -> selectAdresseAtIndex(0), 500);
                            return;
                        }
                    } else {
                        idNewAddress = SSJSONUtils.getStringValue(address, "id_address_session");
                        if (idNewAddress.length() > 0) {
                            int index = -1;
                            for (int i = 0; i < adresses.size(); i++) {
                                JSONObject adresse = adresses.get(i);
                                String idAddress = SSJSONUtils.getStringValue(adresse, "id_address_session");
                                if (idAddress.length() > 0) {
                                    if (idNewAddress.contentEquals(idAddress)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index > -1) {
                                if (index > 0) {
                                    Collections.swap(adresses, index, 0);
                                    adresseAdapter.notifyDataSetChanged();
                                }
                                new Handler(Looper.getMainLooper()).postDelayed((Runnable) () -> selectAdresseAtIndex(0), 500);
                                return;
                            }
                        }
                    }
                    
                    new Handler(Looper.getMainLooper()).postDelayed((Runnable) () -> selectAdresseAtIndex(-1), 500);
                });
                loadDatasTask.startTask();
            });
            // Unlike the form screens, the search screen is pushed with a single flag argument.
            activity.addFragmentToBackStack(rechercheFragment, true);
        }
    }
    
    /**
     * Index -1 means "use the current location". It reverse-geocodes the location first and passes
     * the result to SelectAdresseTask. If the location or the geocode result is null, it hides the
     * loader and stops. Any other index selects that entry of adresses directly.
     */
    private void selectAdresseAtIndex(int index) {
        // The loader shown here is hidden by SelectAdresseTask, or by the ValiderTask it chains
        // into.
        activity.showLoader(true);
        
        if (index == -1) {
            Location currentLocation = SSGeolocation.shared().getUserLocation();
            if (currentLocation != null) {
                SSGeolocation.shared().adresseWithCoordinate(activity, currentLocation, (location, adresseJSON) -> {
                    if (adresseJSON == null) {
                        activity.showLoader(false);
                        return;
                    }
                    
                    SelectAdresseTask selectAdresseTask = new SelectAdresseTask();
                    selectAdresseTask.setIndex(index);
                    selectAdresseTask.setCurrentAdresse(adresseJSON);
                    selectAdresseTask.startTask();
                });
            } else {
                activity.showLoader(false);
            }
        } else {
            SelectAdresseTask selectAdresseTask = new SelectAdresseTask();
            selectAdresseTask.setIndex(index);
            selectAdresseTask.startTask();
        }
    }
    
    /**
     * Without a location it offers to open the app's settings page and records an error event.
     * With one it selects the current location, and because selectToken is set, validation
     * follows.
     */
    private void proximite() {
        Location currentLocation = SSGeolocation.shared().getUserLocation();
        if (currentLocation == null) {
            activity.showAlertDialog(getString(R.string.geolocalisation_impossible), getString(R.string.veuillez_verifier_les_reglages_de_votre_appareil), getString(R.string.non_merci), (dialogInterface, i) -> {
            
            }, getString(R.string.acceder_aux_parametres), (dialogInterface, i) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))));
            SSTracking.trackEvent(activity, "erreur", getString(R.string.geolocalisation_impossible), getString(R.string.veuillez_verifier_les_reglages_de_votre_appareil), "livraison/livraison");
            return;
        }
        
        selectToken = true;
        selectAdresseAtIndex(-1);
    }
    
    /**
     * Validates the current choice. It captures the mode and the selected shop index on the UI
     * thread and passes them to ValiderTask, so the background work does not read views.
     */
    private void performValiderAction() {
        SSUtils.hideKeyboard(activity);
        
        activity.showLoader(true);
        
        // Takes the first selected button; -1 when none is selected, which ValiderTask reports as
        // an error in shop mode.
        int shopSelectedIndex = -1;
        for (SSShopButton shopButton : shopButtons) {
            if (shopButton.isSelected()) {
                shopSelectedIndex = shopButtons.indexOf(shopButton);
                break;
            }
        }
        
        ValiderTask validerTask = new ValiderTask();
        validerTask.setLivraisonLivraisonContentVisibility(livraisonLivraisonContentLayout.getVisibility());
        validerTask.setShopSelectedIndex(shopSelectedIndex);
        validerTask.startTask();
    }
    
    /**
     * Formats the time labels the same way LoadDatasTask does. 1 shows "as soon as possible" with
     * an empty label. For 0 the title compares "HH:mm:ss" as text against "16:00:00", so
     * "12:30:00" gives midday and "16:00:00" gives evening. For -1 the title is the date. Any
     * other value leaves the title unchanged but still updates the label.
     */
    private void refreshHeureLivraison() {
        if (cartNow == 1) {
            livraisonHoraireTitleTextView.setText(getString(R.string.des_que_possible));
            livraisonHoraireLabelTextView.setText("");
        } else {
            if (cartNow == 0) {
                if (SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHmmss).compareTo("16:00:00") < 0) {
                    livraisonHoraireTitleTextView.setText(getString(R.string.ce_midi));
                } else {
                    livraisonHoraireTitleTextView.setText(getString(R.string.ce_soir));
                }
            } else if (cartNow == -1) {
                livraisonHoraireTitleTextView.setText(SSFormatters.string(activity, cartDate, SSFormattersTemplate.LedMMMM));
            }
            
            // The time label follows the device's 12-hour or 24-hour setting.
            if (SSFormatters.is12HoursFormat(activity)) {
                livraisonHoraireLabelTextView.setText(SSFormatters.string(activity, cartDate, SSFormattersTemplate.ahhmma));
            } else {
                livraisonHoraireLabelTextView.setText(SSFormatters.string(activity, cartDate, SSFormattersTemplate.aHHhmm));
            }
        }
    }
    
    //endregion
    
    //region Public Methods PUBLIC
    
    public void setCartToken(boolean cartToken) {
        this.cartToken = cartToken;
    }
    
    /**
     * Switches to delivery mode: starts the delivery sprite, stops the pickup sprite, recolors
     * both tabs, and moves the spike to START along an arc over 300 ms. The content visibility set
     * at the end is the mode flag that onClickHoraire and performValiderAction read.
     */
    public void onClickLivraison(boolean tracking) {
        // Screen and event tracking run only when requested, so automatic switches can skip them.
        if (tracking) {
            SSTracking.trackScreen(activity, "livraison", "livraison", true);
            SSTracking.trackEvent(activity, "commander", "livraison", "Livraison", "livraison/click & collect");
        }
        
        if (livraisonAnimationDrawable != null) {
            livraisonAnimationDrawable.start();
        }
        livraisonLivraisonImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_light));
        livraisonLivraisonTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
        
        if (clickCollectAnimationDrawable != null) {
            clickCollectAnimationDrawable.stop();
        }
        livraisonShopImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
        livraisonShopTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
        
        // The transition must start before the layout params change so that the move is animated.
        TransitionManager.beginDelayedTransition(livraisonSpikeLayout, new ChangeBounds().setPathMotion(new ArcMotion()).setDuration(300));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) livraisonSpikeLeftImageView.getLayoutParams();
        params.gravity = GravityCompat.START;
        livraisonSpikeLeftImageView.setLayoutParams(params);
        
        livraisonLivraisonContentLayout.setVisibility(View.VISIBLE);
        livraisonShopContentLayout.setVisibility(View.GONE);
    }
    
    /**
     * Used by the tab click and by the "switch to delivery" dialog button, both of which are
     * recorded.
     */
    public void onClickLivraison() {
        onClickLivraison(true);
    }
    
    /**
     * Mirror of onClickLivraison for shop pickup. The spike moves to END with a straight
     * transition, and the shop content becomes visible.
     */
    public void onClickShop(boolean tracking) {
        if (tracking) {
            SSTracking.trackScreen(activity, "livraison", "click & collect", true);
            SSTracking.trackEvent(activity, "commander", "livraison", "Click&Collect", "livraison/livraison");
        }
        
        if (livraisonAnimationDrawable != null) {
            livraisonAnimationDrawable.stop();
        }
        livraisonLivraisonImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
        livraisonLivraisonTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
        
        if (clickCollectAnimationDrawable != null) {
            clickCollectAnimationDrawable.start();
        }
        livraisonShopImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_light));
        livraisonShopTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
        
        TransitionManager.beginDelayedTransition(livraisonSpikeLayout, new ChangeBounds().setDuration(300));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) livraisonSpikeLeftImageView.getLayoutParams();
        params.gravity = GravityCompat.END;
        livraisonSpikeLeftImageView.setLayoutParams(params);
        
        livraisonLivraisonContentLayout.setVisibility(View.GONE);
        livraisonShopContentLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Used by the tab, by the VAEONLY preorder path and by the "switch to click & collect" dialog
     * button.
     */
    public void onClickShop() {
        onClickShop(true);
    }
    
    /**
     * Opens a 450 dp time picker aligned to the bottom, loaded with cartDate, the store and the
     * current mode. Its callback stores the chosen now value and date, refreshes the labels if
     * asked, and validates if asked. Without a store it shows an error dialog instead and tracks
     * it with the mode's path.
     */
    public void onClickHoraire() {
        if (cartShop > 0) {
            SSDateHeureView dateHeureView = new SSDateHeureView(activity);
            RelativeLayout.LayoutParams dateHeureViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 450));
            dateHeureViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            dateHeureView.setLayoutParams(dateHeureViewLayoutParams);
            dateHeureView.setPreorderProduit(preorderProduit);
            // The last argument is true in delivery mode, read from the content visibility flag.
            dateHeureView.loadWithDate(cartDate, cartShop, livraisonLivraisonContentLayout.getVisibility() == View.VISIBLE);
            // cartNow and cartDate are updated before refreshHeureLivraison and
            // performValiderAction, which both read them.
            dateHeureView.setOnDateHeureViewListener((dateHeureView1, now, cartDate1, refreshCreneauxView, validate) -> {
                cartNow = now;
                cartDate = cartDate1;
                
                if (refreshCreneauxView) {
                    refreshHeureLivraison();
                }
                
                if (validate) {
                    performValiderAction();
                }
            });
            activity.showPopupView(dateHeureView);
        } else {
            // cartShop is still 0 when neither the cart nor an address selection or shop tap has
            // given a store.
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.vous_devez_d_abord_selectionner_une_adresse_ou_un_store), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.vous_devez_d_abord_selectionner_une_adresse_ou_un_store), livraisonLivraisonContentLayout.getVisibility() == View.VISIBLE ? "livraison/livraison" : "livraison/click & collect");
        }
    }
    
    public void onClickValidate() {
        performValiderAction();
    }
    
    public void setPreorderProduit(SSProduit preorderProduit) {
        // reloadDatas reads this during construct, so setting it afterwards does not apply the
        // preorder behavior to the current load.
        this.preorderProduit = preorderProduit;
    }
    
    public void setShowHoraires(boolean showHoraires) {
        // Read once in LoadDatasTask.onPostExecute and then reset, so it opens the picker at most
        // once per call.
        this.showHoraires = showHoraires;
    }
    
    //endregion
    
    //region AsyncTask PRIVATE
    
    private class LoadDatasTask extends SSAsyncTask {
        
        /**
         * Time labels are built in the background and applied in onPostExecute; they stay null
         * when the cart or addresses request fails.
         */
        private String horaireButtonString;
        private String horaireLabelString;
        
        /**
         * Kept for onPostExecute, which reads id_address_delivery from it.
         */
        private JSONObject cartJSON;
        /**
         * True selects shop mode in onPostExecute. It is forced false without a store and forced
         * by the preorder type.
         */
        private boolean vae = false;
        
        /**
         * Called at the very end of onPostExecute, after the list and the shops are updated.
         */
        private OnLoadDatasTaskListener onLoadDatasTaskListener;
        private boolean tracking = false;
        /**
         * New address list built in the background. It is null when the cart or addresses request
         * fails, and then onPostExecute keeps the current list.
         */
        private List<JSONObject> loaded;
        
        public void setTracking(boolean tracking) {
            this.tracking = tracking;
        }
        
        private void setOnLoadDatasTaskListener(OnLoadDatasTaskListener onLoadDatasTaskListener) {
            this.onLoadDatasTaskListener = onLoadDatasTaskListener;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            // Makes three network calls in order: closures, cart, addresses. The later steps run
            // only when both the cart and the addresses are non-null, and any exception is
            // swallowed, so fields set before it keep their new values.
            try {
                // Written straight into the fragment field from this background thread; loadShops
                // reads it afterwards on the UI thread.
                shopsClosure = SSWebServices.storesClosure(activity);
                
                cartJSON = SSWebServices.cart(activity);
                JSONArray addressJSONArray = SSWebServices.address(activity);
                if (cartJSON != null && addressJSONArray != null) {
                    vae = SSJSONUtils.getBooleanValue(cartJSON, "vae");
                    int now = SSJSONUtils.getIntValue(cartJSON, "now");
                    String orderDate = SSJSONUtils.getStringValue(cartJSON, "order_date");
                    String orderTime = SSJSONUtils.getStringValue(cartJSON, "order_time");
                    
                    // cartNow takes the server value first; the preorder adjustment below can
                    // override it.
                    cartNow = now;
                    
                    String idStore = SSJSONUtils.getStringValue(cartJSON, "id_store");
                    
                    // A missing or non-numeric id_store parses as 0, which also turns off vae on
                    // the next check.
                    int idStoreInt = 0;
                    try {
                        idStoreInt = Integer.parseInt(idStore);
                    } catch (Exception e) {
                    }
                    
                    if (idStoreInt == 0) {
                        vae = false;
                    }
                    
                    // Joins the two cart fields into the single date-time pattern that
                    // SSFormatters parses.
                    String orderDateTime = orderDate + " " + orderTime;
                    cartDate = SSFormatters.date(activity, orderDateTime, SSFormattersTemplate.yyyyMMddHHmmss);
                    
                    if (preorderProduit != null) {
                        // Views may only be touched on the UI thread, hence runOnUiThread from
                        // here.
                        activity.runOnUiThread(() -> livraisonValidateButton.setText(getString(R.string.valider_pour_precommander_le_produit)));
                        
                        // The preorder type overrides the cart's mode: VADONLY forces delivery and
                        // VAEONLY forces pickup.
                        if (preorderProduit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                            vae = false;
                        }
                        if (preorderProduit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                            vae = true;
                        }
                        
                        // The slot is never earlier than the product's first available date.
                        if (cartDate.getTime() < preorderProduit.getDateFrom().getTime()) {
                            cartDate = preorderProduit.getDateFrom();
                        }
                        
                        // Finds the first allowed slot at or after cartDate. Each visibility entry
                        // has a jour_id and a window given as HHmm integers in visibility_from and
                        // visibility_to. Entries whose from equals to are skipped. Array order
                        // decides among matches, since the first usable entry wins.
                        JSONArray visibilites = SSCarteDAO.visibilites(activity, preorderProduit.getIdProduit());
                        if (visibilites.length() > 0) {
                            // Trouver un créneau libre
                            
                            int currentJour = SSFormatters.dayOfWeek(cartDate);
                            // HHmm as an integer, so "09:45" becomes 945 and compares directly
                            // with the window bounds.
                            int currentHeure = Integer.parseInt(SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHmm));
                            
                            boolean trouve = false;
                            for (int n = 0; n < visibilites.length(); n++) {
                                JSONObject visibilite = visibilites.getJSONObject(n);
                                if (visibilite.has("jour_id")) {
                                    int idJour = SSJSONUtils.getIntValue(visibilite, "jour_id");
                                    if (idJour == currentJour) {
                                        int visibilityFrom = SSJSONUtils.getIntValue(visibilite, "visibility_from");
                                        int visibilityTo = SSJSONUtils.getIntValue(visibilite, "visibility_to");
                                        if (visibilityFrom != visibilityTo) {
                                            // Before the window on the same day, the slot moves to
                                            // the window start that day. Inside the window, with
                                            // the end included, the slot stays as it is.
                                            if (currentHeure < visibilityFrom) {
                                                // Splits HHmm: 1130 gives heure 11 and minute 30.
                                                int heure = visibilityFrom / 100;
                                                int minute = visibilityFrom - (heure * 100);
                                                
                                                String stringDate = SSFormatters.string(activity, cartDate, SSFormattersTemplate.yyyyMMdd) + " " + String.format(Locale.getDefault(), "%02d", heure) + ":" + String.format(Locale.getDefault(), "%02d", minute) + ":00";
                                                cartDate = SSFormatters.date(activity, stringDate, SSFormattersTemplate.yyyyMMddHHmmss);
                                                trouve = true;
                                                break;
                                            } else if (currentHeure <= visibilityTo) {
                                                trouve = true;
                                                break;
                                            }
                                        }
                                    } else if (idJour > currentJour) {
                                        // For a later day in the same week, the slot moves forward
                                        // by the day difference to that day's window start. For
                                        // example, at day 2, 18:00, with windows [{2, 1100-1400},
                                        // {4, 1100-1400}], the first entry is already over and the
                                        // second gives day 4 at 11:00.
                                        int visibilityFrom = SSJSONUtils.getIntValue(visibilite, "visibility_from");
                                        int visibilityTo = SSJSONUtils.getIntValue(visibilite, "visibility_to");
                                        if (visibilityFrom != visibilityTo) {
                                            // The shift is counted in milliseconds from cartDate;
                                            // the time of day is then replaced by the window
                                            // start, so only the date part of this shifted value
                                            // is used.
                                            Date date = new Date(cartDate.getTime() + ((idJour - currentJour) * 24 * 60 * 60 * 1000));
                                            
                                            int heure = visibilityFrom / 100;
                                            int minute = visibilityFrom - (heure * 100);
                                            
                                            String stringDate = SSFormatters.string(activity, date, SSFormattersTemplate.yyyyMMdd) + " " + String.format(Locale.getDefault(), "%02d", heure) + ":" + String.format(Locale.getDefault(), "%02d", minute) + ":00";
                                            cartDate = SSFormatters.date(activity, stringDate, SSFormattersTemplate.yyyyMMddHHmmss);
                                            trouve = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            // When no window remains this week, the first usable entry is taken in
                            // the following week: current day 5 and entry day 2 give +4 days (2 -
                            // 5 + 7).
                            if (!trouve) {
                                for (int n = 0; n < visibilites.length(); n++) {
                                    JSONObject visibilite = visibilites.getJSONObject(n);
                                    if (visibilite.has("jour_id")) {
                                        int idJour = SSJSONUtils.getIntValue(visibilite, "jour_id");
                                        int visibilityFrom = SSJSONUtils.getIntValue(visibilite, "visibility_from");
                                        int visibilityTo = SSJSONUtils.getIntValue(visibilite, "visibility_to");
                                        if (visibilityFrom != visibilityTo) {
                                            Date date = new Date(cartDate.getTime() + ((idJour - currentJour + 7) * 24 * 60 * 60 * 1000));
                                            
                                            int heure = visibilityFrom / 100;
                                            int minute = visibilityFrom - (heure * 100);
                                            
                                            String stringDate = SSFormatters.string(activity, date, SSFormattersTemplate.yyyyMMdd) + " " + String.format(Locale.getDefault(), "%02d", heure) + ":" + String.format(Locale.getDefault(), "%02d", minute) + ":00";
                                            cartDate = SSFormatters.date(activity, stringDate, SSFormattersTemplate.yyyyMMddHHmmss);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Preorder dates are classified again by comparing the calendar day (year
                        // and day of year) with today's: a match sets 0 (today), otherwise -1
                        // (another day).
                        Calendar today = Calendar.getInstance();
                        Calendar cartDateCalendar = Calendar.getInstance();
                        cartDateCalendar.setTime(cartDate);
                        if (today.get(Calendar.YEAR) == cartDateCalendar.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == cartDateCalendar.get(Calendar.DAY_OF_YEAR)) {
                            cartNow = 0;
                        } else {
                            cartNow = -1;
                        }
                    }
                    
                    // This branch and the later ones test cartNow, which the preorder
                    // adjustment above may already have overwritten.
                    if (cartNow == 1) {
                        horaireButtonString = getString(R.string.des_que_possible);
                        horaireLabelString = "";
                        if (vae) {
                            int delayMinVae = SSJSONUtils.getIntValue(cartJSON, "delay_min_vae");
                            int delayMaxVae = SSJSONUtils.getIntValue(cartJSON, "delay_max_vae");
                            if (delayMinVae > 0 && delayMaxVae > 0) {
                                Date date1 = new Date(System.currentTimeMillis() + (delayMinVae * 1000 * 60));
                                Date date2 = new Date(System.currentTimeMillis() + (delayMaxVae * 1000 * 60));
                                if (SSFormatters.is12HoursFormat(activity)) {
                                    horaireLabelString = getString(R.string.entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, date1, SSFormattersTemplate.hhmma)).replace("{{1}}", SSFormatters.string(activity, date2, SSFormattersTemplate.hhmma));
                                } else {
                                    horaireLabelString = getString(R.string.entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, date1, SSFormattersTemplate.HHhmm)).replace("{{1}}", SSFormatters.string(activity, date2, SSFormattersTemplate.HHhmm));
                                }
                            }
                        } else {
                            int delayMinVad = SSJSONUtils.getIntValue(cartJSON, "delay_min_vad");
                            int delayMaxVad = SSJSONUtils.getIntValue(cartJSON, "delay_max_vad");
                            if (delayMinVad > 0 && delayMaxVad > 0) {
                                Date date1 = new Date(System.currentTimeMillis() + (delayMinVad * 1000 * 60));
                                Date date2 = new Date(System.currentTimeMillis() + (delayMaxVad * 1000 * 60));
                                if (SSFormatters.is12HoursFormat(activity)) {
                                    horaireLabelString = getString(R.string.entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, date1, SSFormattersTemplate.hhmma)).replace("{{1}}", SSFormatters.string(activity, date2, SSFormattersTemplate.hhmma));
                                } else {
                                    horaireLabelString = getString(R.string.entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, date1, SSFormattersTemplate.HHhmm)).replace("{{1}}", SSFormatters.string(activity, date2, SSFormattersTemplate.HHhmm));
                                }
                            }
                        }
                    } else if (cartNow == 0) {
                        // Same midday/evening split at "16:00:00" as refreshHeureLivraison.
                        if (SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHmmss).compareTo("16:00:00") < 0) {
                            horaireButtonString = getString(R.string.ce_midi);
                        } else {
                            horaireButtonString = getString(R.string.ce_soir);
                        }
                        
                        if (SSFormatters.is12HoursFormat(activity)) {
                            horaireLabelString = SSFormatters.string(activity, cartDate, SSFormattersTemplate.ahhmma);
                        } else {
                            horaireLabelString = SSFormatters.string(activity, cartDate, SSFormattersTemplate.aHHhmm);
                        }
                    } else if (cartNow == -1) {
                        // Any other cartNow value leaves both labels null.
                        horaireButtonString = SSFormatters.string(activity, cartDate, SSFormattersTemplate.LedMMMM);
                        
                        if (SSFormatters.is12HoursFormat(activity)) {
                            horaireLabelString = SSFormatters.string(activity, cartDate, SSFormattersTemplate.ahhmma);
                        } else {
                            horaireLabelString = SSFormatters.string(activity, cartDate, SSFormattersTemplate.aHHhmm);
                        }
                    }
                    
                    // Session addresses come first, then the account addresses whose "deleted"
                    // value is the integer 0 or the string "0". JSONObject.get throws when the key
                    // is missing, which ends this method through the catch below with loaded only
                    // partly filled.
                    loaded = new ArrayList<>();
                    
                    loaded.addAll(SSGeolocation.shared().getSessionAdresses());
                    for (int i = 0; i < addressJSONArray.length(); i++) {
                        JSONObject adresse = addressJSONArray.getJSONObject(i);
                        Object deletedObject = adresse.get("deleted");
                        if (deletedObject instanceof Integer) {
                            int deleted = (Integer) deletedObject;
                            if (deleted == 0) {
                                loaded.add(adresse);
                            }
                        } else if (deletedObject instanceof String) {
                            String deleted = (String) deletedObject;
                            if (deleted.contentEquals("0")) {
                                loaded.add(adresse);
                            }
                        }
                    }
                    
                    // Addresses with an alias sort before those without. Those with an alias are
                    // ordered by alias and then by description; the others by description. For
                    // example, aliases ["", "Home", ""] with descriptions "B", -, "A" sort as
                    // Home, A, B. Session addresses are sorted together with the rest.
                    Collections.sort(loaded, (object1, object2) -> {
                        String alias1 = SSJSONUtils.getStringValue(object1, "alias");
                        if (alias1.length() > 0) {
                            String alias2 = SSJSONUtils.getStringValue(object2, "alias");
                            if (alias2.length() > 0) {
                                if (alias1.contentEquals(alias2)) {
                                    String description1 = SSJSONUtils.getStringValue(object1, "description");
                                    String description2 = SSJSONUtils.getStringValue(object2, "description");
                                    return description1.compareTo(description2);
                                } else {
                                    return alias1.compareTo(alias2);
                                }
                            } else {
                                return -1;
                            }
                        } else {
                            String alias2 = SSJSONUtils.getStringValue(object2, "alias");
                            if (alias2.length() > 0) {
                                return 1;
                            } else {
                                String description1 = SSJSONUtils.getStringValue(object1, "description");
                                String description2 = SSJSONUtils.getStringValue(object2, "description");
                                return description1.compareTo(description2);
                            }
                        }
                    });
                    
                    // The cart's store is applied only after every step above has succeeded.
                    cartShop = idStoreInt;
                }
                
                
            } catch (Exception e) {
                
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void jsonArray) {
            super.onPostExecute(jsonArray);
            
            // Hides the loader shown by reloadDatas or selectAdresseAtIndex, then applies
            // everything the background step produced.
            activity.showLoader(false);
            
            livraisonHoraireTitleTextView.setText(horaireButtonString);
            livraisonHoraireLabelTextView.setText(horaireLabelString);
            
            // The list the adapter reads is replaced here, on the UI thread, right before it is
            // notified.
            if (loaded != null) {
                adresses.clear();
                adresses.addAll(loaded);
            }
            // The adapter is notified even when loaded is null, so any flag changes still show.
            adresseAdapter.notifyDataSetChanged();
            
            // Clearing the search field would otherwise trigger a shop reload with empty keywords;
            // the shops are loaded explicitly below.
            autoReloadShops = false;
            livraisonChooseShopEditText.setText("");
            autoReloadShops = true;
            
            // Shop mode puts the cart's store first in the carousel, so it becomes the selected
            // button.
            if (vae) {
                onClickShop(tracking);
                
                loadShops(cartShop, "");
            } else {
                onClickLivraison(tracking);
                
                // Delivery mode preselects the cart's delivery address, matched by id_address, or
                // otherwise the current session address, matched by id_address_session. When
                // neither matches, nothing is selected, and validation later falls back to the
                // current location.
                String idAddressDelivery = SSJSONUtils.getStringValue(cartJSON, "id_address_delivery");
                if (idAddressDelivery.length() > 0) {
                    int index = 0;
                    for (JSONObject adresse : adresses) {
                        String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
                        if (idAddress.contentEquals(idAddressDelivery)) {
                            // The match is swapped to index 0 before selecting, the same
                            // convention addAdresse follows.
                            if (index > 0) {
                                Collections.swap(adresses, index, 0);
                                adresseAdapter.notifyDataSetChanged();
                            }
                            selectAdresseAtIndex(0);
                            break;
                        }
                        index++;
                    }
                } else {
                    JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                    if (currentAdresse != null) {
                        String idAddressSession = SSJSONUtils.getStringValue(currentAdresse, "id_address_session");
                        if (idAddressSession.length() > 0) {
                            int index = 0;
                            for (JSONObject adresse : adresses) {
                                String idAddress = SSJSONUtils.getStringValue(adresse, "id_address_session");
                                if (idAddress.contentEquals(idAddressSession)) {
                                    if (index > 0) {
                                        Collections.swap(adresses, index, 0);
                                        adresseAdapter.notifyDataSetChanged();
                                    }
                                    selectAdresseAtIndex(0);
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                }
                
                // In delivery mode the carousel is still filled, with no preselected shop, so
                // switching tabs shows shops at once.
                loadShops(0, "");
                
                // The tooltip appears once per install, only in delivery mode, and not while
                // preventInfobulle is set.
                if (!SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle5_livraison")) {
                    if (!preventInfobulle) {
                        loadInfobulle();
                    }
                }
            }
            
            // The picker opens only when cartShop is already above 0; otherwise onClickHoraire
            // shows its error dialog.
            if (preorderProduit != null || showHoraires) {
                showHoraires = false;
                onClickHoraire();
            }
            
            // Listeners rely on adresses already being replaced by this point, since they search
            // it for the new address.
            if (onLoadDatasTaskListener != null) {
                onLoadDatasTaskListener.loadDatasTaskFinished(this);
            }
        }
        
    }
    
    /**
     * Resolves the store for the chosen address in the background, then marks the selection in the
     * list. It chains into validation when selectToken is set.
     */
    private class SelectAdresseTask extends SSAsyncTask {
        
        /**
         * -1 means the current location described by currentAdresse; any other value is an index
         * into adresses.
         */
        private int index;
        private JSONObject currentAdresse;
        
        private void setIndex(int index) {
            this.index = index;
        }
        
        private void setCurrentAdresse(JSONObject currentAdresse) {
            this.currentAdresse = currentAdresse;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            // The only state it changes in the background is cartShop, set to the delivery-options
            // id_store. Any missing data, null response or exception leaves cartShop unchanged.
            try {
                
                // The current-location path needs a location, a geocoded address and a non-empty
                // postcode.
                if (index == -1) {
                    Location currentLocation = SSGeolocation.shared().getUserLocation();
                    if (currentLocation != null) {
                        if (currentAdresse != null) {
                            String postcode = SSJSONUtils.getStringValue(currentAdresse, "postcode");
                            if (!postcode.isEmpty()) {
                                int jour = SSFormatters.dayOfWeek(cartDate);
                                String heure = SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHmm);
                                String typeRechercheAdresseString = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
                                
                                double lat = SSJSONUtils.getDoubleValue(currentAdresse, "lat");
                                double lng = SSJSONUtils.getDoubleValue(currentAdresse, "lng");
                                
                                // In manual mode the address is sent even without coordinates;
                                // otherwise both lat and lng must be non-zero. In both cases lat
                                // and lng are copied as strings into latitude and longitude before
                                // the call.
                                if (typeRechercheAdresseString.contentEquals("manual")) {
                                    SSJSONUtils.setValue(currentAdresse, "latitude", String.valueOf(lat));
                                    SSJSONUtils.setValue(currentAdresse, "longitude", String.valueOf(lng));
                                    
                                    JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, currentAdresse, true);
                                    if (deliveryoptionsJSON != null) {
                                        cartShop = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                                    }
                                } else {
                                    if (lat != 0 && lng != 0) {
                                        Location location = new Location("LOCATION");
                                        location.setLatitude(lat);
                                        location.setLongitude(lng);
                                        SSJSONUtils.setValue(currentAdresse, "latitude", String.valueOf(lat));
                                        SSJSONUtils.setValue(currentAdresse, "longitude", String.valueOf(lng));
                                        
                                        JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, currentAdresse, true);
                                        if (deliveryoptionsJSON != null) {
                                            cartShop = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Unlike the -1 path, this modifies the list entry itself, which stays in
                    // adresses.
                    JSONObject adresse = adresses.get(index);
                    
                    // Entries without a postcode are skipped entirely, and cartShop keeps its
                    // previous value.
                    String postcode = SSJSONUtils.getStringValue(adresse, "postcode");
                    String place_id = SSJSONUtils.getStringValue(adresse, "place_id");
                    if (!postcode.isEmpty()) {
                        // The description is the first non-empty value among description,
                        // formatted_address and formated_address.
                        String description = "";
                        String _description = SSJSONUtils.getStringValue(adresse, "description");
                        String formatted_address = SSJSONUtils.getStringValue(adresse, "formatted_address");
                        String formated_address = SSJSONUtils.getStringValue(adresse, "formated_address");
                        if (!_description.isEmpty()) {
                            description = _description;
                        } else if (!formatted_address.isEmpty()) {
                            description = formatted_address;
                        } else if (!formated_address.isEmpty()) {
                            description = formated_address;
                        }
                        
                        int jour = SSFormatters.dayOfWeek(cartDate);
                        String heure = SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHmm);
                        String typeRechercheAdresseString = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
                        
                        double lat = SSJSONUtils.getDoubleValue(adresse, "lat");
                        double lng = SSJSONUtils.getDoubleValue(adresse, "lng");
                        
                        // There are four ways to get the delivery options. Manual mode sends the
                        // entry as it is. Non-zero coordinates send it as it is. A place_id with a
                        // description is first resolved to coordinates through the place service,
                        // and nothing is sent if that fails. Otherwise the entry is sent with
                        // ignore_geo_validation set to "1".
                        if (typeRechercheAdresseString.contentEquals("manual")) {
                            JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, adresse, true);
                            if (deliveryoptionsJSON != null) {
                                cartShop = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                            }
                        } else if (lat != 0 && lng != 0) {
                            JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, adresse, true);
                            if (deliveryoptionsJSON != null) {
                                cartShop = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                            }
                        } else if (!place_id.isEmpty() && !description.isEmpty()) {
                            // Only the resolved place, with latitude and longitude added, is sent;
                            // the list entry keeps no coordinates.
                            JSONObject places = SSWebServices.place(activity, place_id, description);
                            if (places != null) {
                                double latPlaces = SSJSONUtils.getDoubleValue(places, "lat");
                                double lngPlaces = SSJSONUtils.getDoubleValue(places, "lng");
                                if (latPlaces != 0 && lngPlaces != 0) {
                                    SSJSONUtils.setValue(places, "latitude", String.valueOf(latPlaces));
                                    SSJSONUtils.setValue(places, "longitude", String.valueOf(lngPlaces));
                                    
                                    JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, places, true);
                                    if (deliveryoptionsJSON != null) {
                                        cartShop = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                                    }
                                }
                            }
                        } else {
                            // This flag stays on the list entry for later requests.
                            SSJSONUtils.setValue(adresse, "ignore_geo_validation", "1");
                            
                            JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, adresse, true);
                            if (deliveryoptionsJSON != null) {
                                cartShop = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                
            }
            return null;
        }
        
        /**
         * Mirrors the choice in the list. For -1 it highlights the proximity row and clears every
         * "selected" flag; otherwise it grays that row and flags only the chosen index.
         * ValiderTask treats "no entry selected" as the current-location case.
         */
        @Override
        protected void onPostExecute(Void jsonArray) {
            super.onPostExecute(jsonArray);
            
            if (index == -1) {
                livraisonProximiteTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
                livraisonProximiteTextView.setTypeface(SSFonts.getHelveticaneueMedium(activity));
                livraisonProximiteImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
                
                for (JSONObject adresse : adresses) {
                    SSJSONUtils.setValue(adresse, "selected", false);
                }
            } else {
                livraisonProximiteTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
                livraisonProximiteTextView.setTypeface(SSFonts.getHelveticaneue(activity));
                livraisonProximiteImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
                
                for (int i = 0; i < adresses.size(); i++) {
                    JSONObject adresse = adresses.get(i);
                    SSJSONUtils.setValue(adresse, "selected", i == index);
                }
            }
            // Runs after the flags change so the rows show the new selection.
            adresseAdapter.notifyDataSetChanged();
            
            // When validation follows, its task hides the loader; otherwise it is hidden here.
            if (selectToken) {
                performValiderAction();
            } else {
                activity.showLoader(false);
            }
        }
        
    }
    
    /**
     * Submits the choice to the cart in the background. An empty errorMessage in onPostExecute
     * means success, which closes the screen; anything else opens one of three kinds of error UI.
     */
    private class ValiderTask extends SSAsyncTask {
        
        /**
         * Captured visibility of the delivery content; VISIBLE means delivery mode.
         */
        private int livraisonLivraisonContentVisibility;
        /**
         * Index into shops of the selected button, or -1 when none is selected.
         */
        private int shopSelectedIndex;
        
        /**
         * Reset to "" before the server response is read, so only this run's errors count.
         */
        private String errorTitle = "";
        private String errorMessage = "";
        /**
         * Follow-up offered in the error dialog: 0 only acknowledges, 1 defers to the next
         * opening, 2 switches to delivery, 3 switches to click & collect.
         */
        private int postAction = 0;
        /**
         * Next-opening date-time in the same pattern SSFormatters parses; the defer button reads
         * it.
         */
        private String closing = "";
        
        /**
         * Makes onPostExecute offer the device settings instead of a plain alert.
         */
        private boolean geolocationError = false;
        
        private String codePostal = "";
        /**
         * Makes onPostExecute open the zone form for codePostal instead of a plain alert.
         */
        private boolean showZoneFormulaire = false;
        
        private void setLivraisonLivraisonContentVisibility(int livraisonLivraisonContentVisibility) {
            this.livraisonLivraisonContentVisibility = livraisonLivraisonContentVisibility;
        }
        
        private void setShopSelectedIndex(int shopSelectedIndex) {
            this.shopSelectedIndex = shopSelectedIndex;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Stays 0 when no store is resolved, and 0 is then what cartSetBackground
                // receives.
                int idStore = 0;
                
                if (livraisonLivraisonContentVisibility == View.VISIBLE) {
                    // Uses the first entry whose "selected" flag is true, as set by
                    // SelectAdresseTask.
                    int indexPath = -1;
                    for (JSONObject adresse : adresses) {
                        if (SSJSONUtils.getBooleanValue(adresse, "selected")) {
                            indexPath = adresses.indexOf(adresse);
                            break;
                        }
                    }
                    // With no address flagged, the current location is used. Without a location
                    // the task stops with a geolocation error.
                    if (indexPath == -1) {
                        Location currentLocation = SSGeolocation.shared().getUserLocation();
                        if (currentLocation == null) {
                            geolocationError = true;
                            errorTitle = getString(R.string.geolocalisation_impossible);
                            errorMessage = getString(R.string.veuillez_verifier_les_reglages_de_votre_appareil);
                            return null;
                        } else {
                            // The zone counts as deliverable unless delivery options explicitly
                            // return type "no_store_zone". A failed geocode or an empty postcode
                            // therefore goes on to cartSet with idStore 0.
                            boolean shipZone = true;
                            
                            JSONObject currentAdresse = SSGeolocation.shared().getAdresseWithCoordinatesBackground(activity, currentLocation);
                            if (currentAdresse != null) {
                                String postcode = SSJSONUtils.getStringValue(currentAdresse, "postcode");
                                
                                if (!postcode.isEmpty()) {
                                    codePostal = postcode;
                                    
                                    // Stores the coordinates both as numbers under lat and lng and
                                    // as strings under latitude and longitude.
                                    SSJSONUtils.setValue(currentAdresse, "lat", currentLocation.getLatitude());
                                    SSJSONUtils.setValue(currentAdresse, "lng", currentLocation.getLongitude());
                                    SSJSONUtils.setValue(currentAdresse, "latitude", String.valueOf(currentLocation.getLatitude()));
                                    SSJSONUtils.setValue(currentAdresse, "longitude", String.valueOf(currentLocation.getLongitude()));
                                    
                                    // Saved as the session's current address before the
                                    // delivery-options call.
                                    SSGeolocation.shared().setCurrentAdresse(currentAdresse);
                                    JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, currentAdresse, true);
                                    if (deliveryoptionsJSON != null) {
                                        idStore = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                                        shipZone = !SSJSONUtils.getStringValue(deliveryoptionsJSON, "type").contentEquals("no_store_zone");
                                    }
                                }
                            }
                            
                            // For a zone without delivery it registers the postcode through
                            // subscribePostcode, then ends with an error that opens the zone form.
                            if (!shipZone) {
                                showZoneFormulaire = true;
                                SSWebServices.subscribePostcode(activity, "", codePostal);
                                errorTitle = getString(R.string.livraison_impossible);
                                errorMessage = getString(R.string.livraison_impossible_a_cette_adresse);
                                return null;
                            }
                        }
                    } else {
                        JSONObject currentAdresse = adresses.get(indexPath);
                        // The entry is completed through getAdresseWithAdresseBackground before it
                        // is sent. It becomes the current address even when the delivery-options
                        // call returns null.
                        currentAdresse = SSGeolocation.shared().getAdresseWithAdresseBackground(activity, currentAdresse);
                        JSONObject deliveryoptionsJSON = SSWebServices.deliveryoptions(activity, currentAdresse, true);
                        if (deliveryoptionsJSON != null) {
                            idStore = SSJSONUtils.getIntValue(deliveryoptionsJSON, "id_store");
                        }
                        SSGeolocation.shared().setCurrentAdresse(currentAdresse);
                    }
                } else {
                    // Shop mode needs a selected button; with none, the task ends with an error.
                    if (shopSelectedIndex == -1) {
                        errorTitle = getString(R.string.action_impossible);
                        errorMessage = getString(R.string.vous_devez_selectioner_une_boutique);
                        return null;
                    }
                    SSShop shop = shops.get(shopSelectedIndex);
                    idStore = shop.getIdShop();
                }
                
                // The fifth argument is true in shop mode. cartNow and cartDate are read here from
                // the background thread.
                JSONObject cartSet = SSGeolocation.shared().cartSetBackground(activity, cartNow, cartDate, livraisonLivraisonContentVisibility != View.VISIBLE, idStore, true);
                // With no response, the preset address flag is cleared and the task ends without
                // setting a message.
                if (cartSet == null) {
                    SSGeolocation.shared().setPresetAdresse(false);
                    return null;
                }
                
                errorMessage = "";
                postAction = 0;
                closing = "";
                
                // A response with "error" gives the message and the follow-up action from
                // post_alert_action.
                if (cartSet.has("error")) {
                    errorMessage = SSJSONUtils.getStringValue(cartSet, "error");
                    postAction = SSJSONUtils.getIntValue(cartSet, "post_alert_action");
                    
                    String type = SSJSONUtils.getStringValue(cartSet, "type");
                    // For these two types the title is adjusted. require_next_opening with no
                    // action becomes the defer action and uses the server message as title;
                    // store_exceptional_closed uses the exceptional-closure title. Both read
                    // next_opening for the defer date.
                    if (type.contentEquals("require_next_opening") || type.contentEquals("store_exceptional_closed")) {
                        if (type.contentEquals("require_next_opening")) {
                            if (postAction == 0) {
                                postAction = 1;
                                errorTitle = errorMessage;
                            }
                        }
                        if (type.contentEquals("store_exceptional_closed")) {
                            errorTitle = getString(R.string.fermeture_exceptionnelle);
                        }
                        
                        JSONObject nextOpening = SSJSONUtils.getJSONObject(cartSet, "next_opening");
                        if (nextOpening != null) {
                            String orderDate = SSJSONUtils.getStringValue(nextOpening, "order_date");
                            String orderTime = SSJSONUtils.getStringValue(nextOpening, "order_time");
                            if (!orderDate.isEmpty() && !orderTime.isEmpty()) {
                                closing = orderDate + " " + orderTime;
                                // When the date parses, it is formatted with the date and a
                                // 12-hour or 24-hour time. With action 1 the message becomes the
                                // question offering that next slot.
                                Date closingDate = SSFormatters.date(activity, closing, SSFormattersTemplate.yyyyMMddHHmmss, true);
                                if (closingDate != null) {
                                    String prochainCreneau;
                                    if (SSFormatters.is12HoursFormat(activity)) {
                                        prochainCreneau = SSFormatters.string(activity, closingDate, SSFormattersTemplate.LedMMMMahhmma);
                                    } else {
                                        prochainCreneau = SSFormatters.string(activity, closingDate, SSFormattersTemplate.LedMMMMaHHhmm);
                                    }
                                    if (!prochainCreneau.isEmpty() && postAction == 1) {
                                        errorMessage = getString(R.string.souhaitez_vous_que_votre_commande_soit_basculee_sur_le_prochain_creneau_disponible_x).replace("{{0}}", prochainCreneau);
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Any title left empty falls back to "delivery impossible" or "pickup impossible"
                // for the mode. This also runs on success, where the empty message keeps it from
                // being shown.
                errorTitle = !errorTitle.isEmpty() ? errorTitle : getString(livraisonLivraisonContentVisibility == View.VISIBLE ? R.string.livraison_impossible : R.string.retrait_impossible);
            } catch (Exception e) {
                // An exception replaces the error only if none has been set yet, so a message
                // already set survives a later failure.
                if (errorMessage.isEmpty()) {
                    errorTitle = getString(R.string.action_impossible);
                    errorMessage = getString(livraisonLivraisonContentVisibility == View.VISIBLE ? R.string.livraison_impossible : R.string.retrait_impossible);
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void jsonArray) {
            super.onPostExecute(jsonArray);
            
            // Success and every error path first hide the loader shown in performValiderAction.
            activity.showLoader(false);
            
            // Grays the proximity row and its label on any error.
            if (!errorMessage.isEmpty()) {
                livraisonProximiteTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
                livraisonProximiteLabelTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
                livraisonProximiteImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
                
                // The settings button opens this app's details page in the system settings.
                if (geolocationError) {
                    activity.showAlertDialog(errorTitle, errorMessage, getString(R.string.non_merci), (dialogInterface, i) -> {
                    
                    }, getString(R.string.acceder_aux_parametres), (dialogInterface, i) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))));
                    SSTracking.trackEvent(activity, "erreur", "geolocalisation_impossible", getString(R.string.veuillez_verifier_les_reglages_de_votre_appareil), "livraison/livraison");
                } else if (showZoneFormulaire) {
                    // The zone form needs a postcode; without one a plain "delivery impossible at
                    // this address" dialog is shown and tracked.
                    if (codePostal != null && !codePostal.isEmpty()) {
                        SSZoneFormulaireFragment zoneFormulaireFragment = new SSZoneFormulaireFragment();
                        zoneFormulaireFragment.setCodePostal(codePostal);
                        activity.addFragmentToBackStack(zoneFormulaireFragment, true, true);
                    } else {
                        activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.livraison_impossible_a_cette_adresse), getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.livraison_impossible_a_cette_adresse), "livraison/livraison");
                    }
                } else {
                    // The buttons depend on postAction. Any value outside 0 to 3 shows the dialog
                    // with no button.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle(errorTitle);
                    alertDialog.setMessage(errorMessage);
                    
                    if (postAction == 0) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (dialogInterface, i) -> {
                        
                        });
                    } else if (postAction == 1) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialogInterface, i) -> {
                        
                        });
                        // Defer moves the slot to one minute (60000 ms) after the next opening,
                        // for example 18:00:00 becomes 18:01. cartNow becomes 0 if that date is
                        // today and -1 otherwise. It then refreshes the labels and validates
                        // again.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.differer), (dialogInterface, i) -> {
                            // Does nothing when closing is empty or "0".
                            if (closing != null && !closing.isEmpty() && !closing.contentEquals("0")) {
                                Date closingDate = SSFormatters.date(activity, closing, SSFormattersTemplate.yyyyMMddHHmmss);
                                
                                Calendar today = Calendar.getInstance();
                                Calendar closingTime = Calendar.getInstance();
                                closingTime.setTime(closingDate);
                                if (today.get(Calendar.YEAR) == closingTime.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == closingTime.get(Calendar.DAY_OF_YEAR)) {
                                    cartNow = 0;
                                } else {
                                    cartNow = -1;
                                }
                                cartDate = new Date(closingDate.getTime() + 60000);
                                refreshHeureLivraison();
                                
                                performValiderAction();
                            }
                        });
                    } else if (postAction == 2) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialogInterface, i) -> {
                        
                        });
                        // Only switches the tab; the user has to validate again in delivery mode.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.passer_en_livraison), (dialogInterface, i) -> onClickLivraison());
                    } else if (postAction == 3) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialogInterface, i) -> {
                        
                        });
                        // Only switches the tab; the user has to pick a shop or validate again.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.passer_en_click_collect), (dialogInterface, i) -> onClickShop());
                    }
                    alertDialog.show();
                    // Every plain error dialog is tracked under the delivery path, whatever the
                    // mode.
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.livraison_impossible), errorMessage, "livraison/livraison");
                }
            } else {
                // On success the tooltip is removed and blocked for good before leaving. The cart
                // action runs only when the caller asked for it through setCartToken.
                removeInfobulle();
                preventInfobulle = true;
                activity.back(true);
                
                if (cartToken) {
                    activity.cartAction();
                }
            }
        }
        
    }
    
    /**
     * Callback fired at the end of LoadDatasTask.onPostExecute; addAdresse and the search screen's
     * callback use it to preselect a newly added address.
     */
    private interface OnLoadDatasTaskListener {
        
        void loadDatasTaskFinished(LoadDatasTask loadDatasTask);
        
    }
    
    //endregion
    
}
