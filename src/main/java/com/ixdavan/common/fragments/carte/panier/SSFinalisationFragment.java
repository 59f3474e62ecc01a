/*
 * Runs the payment step of checkout. It fetches the cart, shows the pickup or delivery slot and
 * address on a small map, and lets the user pick a payment mode or saved card, apply loyalty
 * credit (the cagnotte) and a restaurant-ticket balance, then submit the order. construct wires
 * the views and starts LoadDatasTask, whose cart comes back through the EventBus into loadCart;
 * customer data arrives through loadCustomer, and both paths end in reloadGreyView and
 * changeCommanderButton, which read the shared fields total, fraisGestion, restrictions,
 * selectedPaiement, selectedCarte and edenredSwitchOn. commanderAction validates the form and
 * starts CommanderTask, whose single outcome decides the next screen: a CVC or SMS prompt, a 3-D
 * Secure page, an external payment activity, an error dialog, or SuccessTask. The applied credit
 * lives in the shared SSGeolocation singleton rather than in this class, so other screens see the
 * same value.
 */
package com.ixdavan.common.fragments.carte.panier;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSAjoutCarteActivity;
import com.ixdavan.common.activities.SSEdenredActivity;
import com.ixdavan.common.activities.SSOgoneActivity;
import com.ixdavan.common.adapter.carte.SSPaiementPagerAdapter;
import com.ixdavan.common.dialogs.carte.panier.SSComeInDialog;
import com.ixdavan.common.dialogs.carte.panier.SSLivraisonSansContactDialog;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.commande.SSCommandeSuiviFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireBisFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSRechercheFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.recaptcha.SSRecaptchaHelper;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFiscalUtils;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSMapUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.panier.SSCagnotteView;
import com.ixdavan.common.view.carte.panier.SSCommentaireView;
import com.ixdavan.common.view.carte.panier.SSCvcView;
import com.ixdavan.common.view.carte.panier.SSSmsCodeView;
import com.ixdavan.common.view.shop.MarkerShopView;
import com.ixdavan.common.webservices.SSWebServices;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSFinalisationFragment extends SSFragmentParent {

    /**
     * Request code for SSAjoutCarteActivity; onActivityResult uses it to read back the customer
     * and carte extras that the card screen returns.
     */
    private static final int FINALISATION_CARTE_REQUEST_CODE = 99;
    /**
     * Request code for SSEdenredActivity; its result carries the refreshed ticket account JSON
     * under the edenred extra, which replaces edenredCustomer.
     */
    private static final int FINALISATION_EDENRED_REQUEST_CODE = 97;

    /**
     * Tag for SSUtils.log calls; several log calls in this class pass the class name as a literal
     * instead.
     */
    private static final String _LOG_ = "SSFinalisationFragment";

    /**
     * Must be called before the view is built for the first cart load to also apply the customer:
     * LoadDatasTask.onPostExecute calls loadCustomer only when this field is non-null.
     */
    public void setCustomer(JSONObject customer) {
        this.customer = customer;
    }

    /**
     * Customer profile JSON, possibly null until set. loadCustomer and UpdateProfilTask replace
     * it, and the phone and tax-number focus listeners write into it in place, so the next
     * UpdateProfilTask sends those edits.
     */
    private JSONObject customer;

    /**
     * Maps a payment id to the restriction flag of the cart's restricted products; rebuilt by
     * loadCart. A true flag is turned into false when the shop authorises more than one payment
     * id, and a false flag marks the mode as not eligible. Ids missing from the map carry no
     * restriction.
     */
    private HashMap<Integer, Boolean> restrictions = new HashMap<>();

    /**
     * Text of the message to the shop as shown in its label; it holds the placeholder string after
     * the user clears the message, and CommanderTask sends that placeholder as an empty value.
     */
    private String commentaire = "";

    /**
     * Order mode from the cart's vae flag: true selects the click-and-collect wording and
     * restriction lists, false the delivery ones. Starts true until the first cart arrives.
     */
    private boolean cartVae = true;

    /**
     * Cart products enriched with local catalogue names, pictures and deposit; only products found
     * in the local catalogue are kept. Read by commanderAction for hidden side dishes and by the
     * cross-selling dialog.
     */
    private JSONArray produits = new JSONArray();

    /**
     * Catalogue product for the contactless-delivery option; stays an empty SSProduit unless
     * construct finds the option enabled in setup and the product present locally.
     */
    private SSProduit contactLessProduit = new SSProduit();

    /**
     * Name of the first discount in the cart; only used for purchase tracking after the order
     * succeeds.
     */
    private String coupon = "";


    /**
     * total is the cart price including tax before credit, monnaie the change the customer asks
     * for with cash payment, and fraisGestion the management fee from the cart's single extraPrice
     * entry. loadCart resets fraisGestion to 0 on each cart, so a cart without a priced fee clears
     * the previous one.
     */
    private double total = 0., monnaie = 0., fraisGestion = 0;

    private boolean preventInfobulle = false;

    /**
     * Set by SuccessTask once the order is placed, so bus messages posted afterwards, including
     * the customer it broadcasts itself, no longer redraw this checkout.
     */
    private boolean stopNotifications = false;

    /**
     * Read only in construct, so it has to be set before the view is built; it decides whether the
     * tax-number field is shown and validated.
     */
    private boolean fiscalVisible = false;
    /**
     * Takes effect only if called before construct runs, because the visibility is applied there
     * once.
     */
    public void setFiscalVisible(boolean fiscalVisible) {
        this.fiscalVisible = fiscalVisible;
    }

    /**
     * Mirrors the credit switch image. Turning it off also sets the applied credit to 0 and drops
     * selectedPaiement.
     */
    private boolean cagnotteSwitchOn = false;

    private SSPaiement selectedTicketRestaurant = null;

    /**
     * Plain payment mode picked in the picker, or zeroPaiement when nothing is due. changeMode
     * clears selectedCarte and changeCarte clears this field, so at most one of the two is set by
     * those paths.
     */
    private SSPaiement selectedPaiement = null;

    /**
     * Whether to warn about empty delivery instructions; the no-thanks answer sets it to false so
     * the retried order passes that check for the rest of this screen's life.
     */
    private boolean validationDatafield = true;

    /**
     * Card JSON, either a saved card or a synthetic one built from a brand, enriched with the
     * marque_* keys and id_payment_mode. null when a plain mode is chosen or when reloadGreyView
     * rejects the card.
     */
    private JSONObject selectedCarte = null;
    /**
     * Saved cards from the customer's card array, handed to the payment picker; stays null until a
     * customer with a card array is loaded.
     */
    private JSONArray cartesEnregistrees = null;

    /**
     * Setup payment modes for the zero-total provider and the ticket provider, resolved once in
     * construct; either stays null when setup has no such provider.
     */
    private SSPaiement zeroPaiement = null;
    private SSPaiement edenredPaiement = null;

    /**
     * Ticket account JSON read for auth, login, availableAmount and authUrl. Starts as an empty
     * object; EdenredTask may store a null result, which hides the ticket block in reloadGreyView.
     */
    private JSONObject edenredCustomer = new JSONObject();

    /**
     * Mirrors the ticket switch image; only setEdenredSwitchOn writes it, so the flag and the
     * image stay in step.
     */
    private boolean edenredSwitchOn = false;

    /**
     * Card security code from SSCvcView; cleared whenever the payment choice changes so a code
     * typed for one card is not sent with another. CommanderTask sends it only when non-empty.
     */
    private String cvc = "";

    /**
     * On when the contactless product is in the cart; LivraisonSansContactTask removes the product
     * when this is on and adds it when off.
     */
    private boolean livraisonSansContactSwitchOn = false;

    /**
     * One-shot flag set by the SMS dialogs; CommanderTask sends sms_accept once and clears it
     * before the request.
     */
    private boolean smsAccept = false;

    /**
     * SMS confirmation code typed by the user; CommanderTask sends it once and empties it, so a
     * later retry needs a new code.
     */
    private String smsCode = "";

    /**
     * Last reCAPTCHA outcome, set on success and emptied on failure or when inactive; the token
     * actually sent is the copy handed to CommanderTask.
     */
    private String reCaptchaToken = "";

    /**
     * Loyalty status derived from the customer in loadCustomer; only used to pick the navigation
     * bar title.
     */
    private SSComeInStatus comeInStatus = SSComeInStatus.none;

    /**
     * Configuration flag read in construct; when set it switches the loyalty wording in titles and
     * alerts and hides the earn-credit line in loadCart.
     */
    private boolean isMySushi = false;

    // view
    private LinearLayout finalisationLivraisonSansContactLayout,
            finalisationTicketLayout, finalisationTicketEdenredLayout, finalisationModeLayout,
            finalisationTotalTicketLayout, finalisationTotalAutreLayout;
    private ImageView finalisationModeImageView;
    private TextView finalisationLivraisonTitleTextView,
            finalisationTelephoneHintTextView, finalisationCagnotteTitleTextView,
            finalisationLivraisonTextView, finalisationAdresseTextView,
            finalisationCagnottageTextView, finalisationCagnotteBalanceTextView,
            finalisationTicketEdenredTextView, finalisationTicketEdenredSoldeTextView,
            finalisationTicketAvertissementTextView, finalisationModeTextView,
            finalisationModeAvertissementTextView, finalisationMontantTextView,
            finalisationMontantTicketTextView, finalisationTotalAutreTextView,
            finalisationMontantAutreTextView, finalisationMessageTextView,
            finalisationCommanderQuantiteTextView, finalisationCommanderTitleTextView,
            finalisationCommanderPrixTextView;
    private EditText finalisationDataEditText, finalisationFiscalEditText;
    private Button finalisationPreModeButton, finalisationCagnotteAmountButton,
            finalisationPreTicketButton, finalisationTicketButton;
    private ImageButton finalisationLivraisonSansContactSwitchButton,
            finalisationCagnotteSwitchButton, finalisationTicketEdenredSwitchButton;

    /**
     * Filled asynchronously by the getMapAsync callback in construct; null until then, in which
     * case reloadShopMarkers does nothing.
     */
    private GoogleMap googleMap;

    /**
     * Phone field whose parsed number is copied into the customer on focus changes and sent with
     * the order.
     */
    private PhoneInputLayout finalisationTelephoneInputLayout;

    private LinearLayout finalisationFiscalLayout, finalisationCagnotteLayout;

    /**
     * Empty; loadCustomer sets the navigation bar title itself once the customer is known.
     */
    @Override
    protected String getNavigationBarTitle() {
        return "";
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_finalisation;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finalisation, container, false);
    }

    /**
     * Binds the views, wires all listeners, reads the feature flags from setup, then shows the
     * loader and starts LoadDatasTask. Returns early without a view, leaving every view field
     * null.
     */
    @Override
    public void construct(Bundle savedInstanceState) {

        if (getView() == null)
            return;

        // contentEquals needs exactly "1"; any other configured value leaves the flag off.
        isMySushi = SSSetupDAO.configuration(activity,"_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");

        SSFilArianeView finalisationFilArianeView = getView().findViewById(R.id.finalisationFilArianeView);

        LinearLayout finalisationLivraisonLayout = getView().findViewById(R.id.finalisationLivraisonLayout);
        finalisationLivraisonTitleTextView = getView().findViewById(R.id.finalisationLivraisonTitleTextView);
        finalisationLivraisonTextView = getView().findViewById(R.id.finalisationLivraisonTextView);
        finalisationAdresseTextView = getView().findViewById(R.id.finalisationAdresseTextView);
        finalisationCagnottageTextView = getView().findViewById(R.id.finalisationCagnottageTextView);
        finalisationCagnotteTitleTextView = getView().findViewById(R.id.finalisationCagnotteTitleTextView);
        LinearLayout finalisationAdresseLayout = getView().findViewById(R.id.finalisationAdresseLayout);

        finalisationDataEditText = getView().findViewById(R.id.finalisationDataEditText);

        finalisationLivraisonSansContactLayout = getView().findViewById(R.id.finalisationLivraisonSansContactLayout);
        finalisationLivraisonSansContactSwitchButton = getView().findViewById(R.id.finalisationLivraisonSansContactSwitchButton);
        TextView finalisationLivraisonSansContactTextView = getView().findViewById(R.id.finalisationLivraisonSansContactTextView);
        ImageView finalisationLivraisonSansContactImageView = getView().findViewById(R.id.finalisationLivraisonSansContactImageView);

        finalisationTelephoneInputLayout = getView().findViewById(R.id.finalisationTelephoneInputLayout);
        finalisationTelephoneHintTextView = getView().findViewById(R.id.finalisationTelephoneHintTextView);

        finalisationFiscalLayout = getView().findViewById(R.id.finalisationFiscalLayout);
        finalisationFiscalEditText = getView().findViewById(R.id.finalisationFiscalEditText);

        finalisationCagnotteLayout = getView().findViewById(R.id.finalisationCagnotteLayout);
        finalisationCagnotteBalanceTextView = getView().findViewById(R.id.finalisationCagnotteBalanceTextView);
        finalisationCagnotteAmountButton = getView().findViewById(R.id.finalisationCagnotteAmountButton);
        finalisationCagnotteSwitchButton = getView().findViewById(R.id.finalisationCagnotteSwitchButton);

        finalisationTicketLayout = getView().findViewById(R.id.finalisationTicketLayout);
        finalisationTicketButton = getView().findViewById(R.id.finalisationTicketButton);
        finalisationTicketEdenredLayout = getView().findViewById(R.id.finalisationTicketEdenredLayout);
        finalisationTicketEdenredTextView = getView().findViewById(R.id.finalisationTicketEdenredTextView);
        finalisationTicketEdenredSoldeTextView = getView().findViewById(R.id.finalisationTicketEdenredSoldeTextView);
        finalisationTicketEdenredSwitchButton = getView().findViewById(R.id.finalisationTicketEdenredSwitchButton);
        finalisationTicketAvertissementTextView = getView().findViewById(R.id.finalisationTicketAvertissementTextView);
        finalisationPreTicketButton = getView().findViewById(R.id.finalisationPreTicketButton);

        finalisationPreModeButton = getView().findViewById(R.id.finalisationPreModeButton);
        finalisationModeLayout = getView().findViewById(R.id.finalisationModeLayout);
        finalisationModeImageView = getView().findViewById(R.id.finalisationModeImageView);
        finalisationModeTextView = getView().findViewById(R.id.finalisationModeTextView);
        finalisationModeAvertissementTextView = getView().findViewById(R.id.finalisationModeAvertissementTextView);

        finalisationMontantTextView = getView().findViewById(R.id.finalisationMontantTextView);

        finalisationTotalTicketLayout = getView().findViewById(R.id.finalisationTotalTicketLayout);
        finalisationMontantTicketTextView = getView().findViewById(R.id.finalisationMontantTicketTextView);
        finalisationTotalAutreLayout = getView().findViewById(R.id.finalisationTotalAutreLayout);
        finalisationTotalAutreTextView = getView().findViewById(R.id.finalisationTotalAutreTextView);
        finalisationMontantAutreTextView = getView().findViewById(R.id.finalisationMontantAutreTextView);

        LinearLayout finalisationMessageLayout = getView().findViewById(R.id.finalisationMessageLayout);
        finalisationMessageTextView = getView().findViewById(R.id.finalisationMessageTextView);

        RelativeLayout finalisationCommanderLayout = getView().findViewById(R.id.finalisationCommanderLayout);
        finalisationCommanderQuantiteTextView = getView().findViewById(R.id.finalisationCommanderQuantiteTextView);
        finalisationCommanderTitleTextView = getView().findViewById(R.id.finalisationCommanderTitleTextView);
        finalisationCommanderPrixTextView = getView().findViewById(R.id.finalisationCommanderPrixTextView);

        // chargement datas
        List<String> providers = new ArrayList<>();
        providers.add("EdenredProvider");
        providers.add("ZeroProvider");
        List<SSPaiement> paiements = SSSetupDAO.paiements(activity,providers);
        for (SSPaiement paiement : paiements) {
            if (paiement.getProvider().contentEquals("EdenredProvider")) {
                edenredPaiement = paiement;
            } else if (paiement.getProvider().contentEquals("ZeroProvider")) {
                zeroPaiement = paiement;
            }
        }

        finalisationFilArianeView.load(getString(R.string.paiement), 3, 2);
        finalisationFilArianeView.setOnFilArianeViewListener(new SSFilArianeView.OnFilArianeViewListener() {
            @Override
            public void back(int steps) {
                // Pops one screen per step and passes true only on the last pop; for example steps
                // 2 gives back(false) then back(true), so whatever that flag triggers in the
                // activity happens once.
                for (int i = 0; i < steps; i++) {
                    activity.back(i == (steps - 1));
                }
            }

            @Override
            public void next(int steps) {

            }
        });

        // The slot row opens SSLivraisonFragment with its schedule part shown, the address row
        // opens it without; both go through modifierAction.
        finalisationLivraisonLayout.setOnClickListener(v -> modifierAction(true));
        finalisationAdresseLayout.setOnClickListener(v -> modifierAction(false));

        // The map fragment is declared in this layout and looked up in the activity's fragment
        // manager; the cast expects an SSSupportMapFragment. All map setup waits for the
        // getMapAsync callback.
        SupportMapFragment supportMapFragment = (SSSupportMapFragment) activity.
                getSupportFragmentManager().findFragmentById(R.id.finalisationMapFragment);
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(gMap -> {
                googleMap = gMap;

                // Every gesture and control is disabled, so the map acts as a fixed preview that
                // only reloadShopMarkers moves.
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(false);

                // The my-location layer is enabled only when fine location was already granted; no
                // permission request is made here.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }

                // init map
                googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(
                        48.854997,
                        2.347949,
                        12
                ));
            });
        }

        // The contactless option shows only when its flag is "1", the product id setting parses to
        // a positive int and that product exists in the local catalogue for the current day, hour
        // and date. loadCart may hide it again for the cart's order mode.
        String livraisonSansContact = SSSetupDAO.configuration(activity,"_CONTACTLESS_DELIVERY_ENABLED_");
        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        int idSansContact;
        // A missing or non-numeric product id setting falls back to 0, which keeps the option
        // hidden.
        try {
            idSansContact = Integer.parseInt(SSSetupDAO.configuration(activity,"_CONTACTLESS_DELIVERY_PRODUCT_"));
        } catch (Exception ignored) {
            idSansContact = 0;
        }
        // The catalogue lookup runs even when the id is 0; the condition below discards its result
        // in that case.
        SSProduit produitContactLess = SSCarteDAO.produit(activity,idSansContact,currentJour,currentHeure,currentDate);
        if (livraisonSansContact.contentEquals("1") &&
                idSansContact > 0 &&
                produitContactLess != null) {
            contactLessProduit = produitContactLess;
            finalisationLivraisonSansContactLayout.setVisibility(View.VISIBLE);
        } else {
            finalisationLivraisonSansContactLayout.setVisibility(View.GONE);
        }
        // The switch toggles the product in the cart through the webservice, while the label and
        // icon only open the explanatory dialog.
        finalisationLivraisonSansContactSwitchButton.setOnClickListener(v -> livraisonSansContactAction());
        finalisationLivraisonSansContactTextView.setOnClickListener(v -> livraisonSansContactInfoAction());
        finalisationLivraisonSansContactImageView.setOnClickListener(v -> livraisonSansContactInfoAction());

        finalisationTelephoneInputLayout.setTextColor(Color.WHITE);
        finalisationTelephoneInputLayout.getEditText().setHint(getString(R.string.telephone));
        finalisationTelephoneInputLayout.getEditText().setTextColor(Color.WHITE);
        finalisationTelephoneInputLayout.getEditText().setHintTextColor(ContextCompat.getColor(
                activity,
                R.color.ss_mid_gray
        ));
        // Default country for parsing the phone number comes from the locale country, so numbers
        // typed without a prefix are read in that country.
        finalisationTelephoneInputLayout.setDefaultCountry(SSFormatters.getLocaleCountry());
        // While focused the inline hint is replaced by the floating hint view; after focus leaves
        // the floating hint stays only if text was typed. Each focus change copies the parsed
        // number into the customer JSON under phone.
        finalisationTelephoneInputLayout.getEditText().setOnFocusChangeListener((view,focus) -> {
            if (focus) {
                finalisationTelephoneInputLayout.getEditText().setHint("");
                finalisationTelephoneHintTextView.setVisibility(View.VISIBLE);
            } else {
                finalisationTelephoneInputLayout.getEditText().setHint(getString(R.string.telephone));
                finalisationTelephoneHintTextView.setVisibility(finalisationTelephoneInputLayout.getEditText().
                        getText().length() > 0 ? View.VISIBLE : View.GONE);
            }
            SSJSONUtils.setValue(customer,"phone",finalisationTelephoneInputLayout.getPhoneNumber());
        });

        // Applied once from fiscalVisible; commanderAction also checks this visibility to decide
        // whether the tax number must be valid and whether it is sent.
        finalisationFiscalLayout.setVisibility(fiscalVisible ?
                View.VISIBLE : View.GONE);
        // On losing focus with a valid tax number and a known customer, the number goes into the
        // profile JSON and UpdateProfilTask saves the whole profile. Invalid numbers are not saved
        // here; commanderAction blocks the order for them.
        finalisationFiscalEditText.setOnFocusChangeListener((view, b) -> {

            if (!b &&
                    SSFiscalUtils.isFiscalNumberValide(finalisationFiscalEditText.getText().toString()) &&
                    customer != null) {
                SSJSONUtils.setValue(customer, "tax_indentification_number", finalisationFiscalEditText.getText().toString());
                UpdateProfilTask updateProfilTask = new UpdateProfilTask();
                updateProfilTask.setInformations(customer);
                updateProfilTask.startTask();
            }
        });

        finalisationCagnotteAmountButton.setOnClickListener(v -> cagnotteAmountAction());
        finalisationCagnotteSwitchButton.setOnClickListener(v -> cagnotteSwitchAction());

        // Both ticket buttons go to ticketConnectAction, which logs out when the account is signed
        // in and opens the login page otherwise; tapping the account row only toggles the ticket
        // switch.
        finalisationPreTicketButton.setOnClickListener(v -> ticketConnectAction());
        finalisationTicketButton.setOnClickListener(v -> ticketConnectAction());
        finalisationTicketEdenredLayout.setOnClickListener(v -> ticketAction());
        finalisationTicketEdenredSwitchButton.setOnClickListener(v -> ticketSwitchAction());

        finalisationPreModeButton.setOnClickListener(v -> modeAction());
        finalisationModeLayout.setOnClickListener(v -> modeAction());
        // Gives the payment icon a light gray background with 4dp rounded corners, visible while
        // an icon is loaded or empty.
        SSUtils.setCustomBackground(finalisationModeImageView,ContextCompat.getColor(activity,R.color.ss_color_gray_light), SSUtils.getValueInDP(activity,4));

        finalisationMessageLayout.setOnClickListener(v -> messageAction());

        finalisationCommanderLayout.setOnClickListener(v -> commanderAction());
        // Dark pill behind the item count on the order button, 16dp corner radius.
        GradientDrawable finalisationCommanderQuantiteTextViewBackgroundDrawable = new GradientDrawable();
        finalisationCommanderQuantiteTextViewBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_dark));
        finalisationCommanderQuantiteTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity,16));
        finalisationCommanderQuantiteTextView.setBackground(finalisationCommanderQuantiteTextViewBackgroundDrawable);

        // buttons texte taille
        if (SSUtils.isSmallScreen(activity)) {
            finalisationCommanderTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            finalisationCommanderPrixTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            finalisationCommanderTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            finalisationCommanderPrixTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        // Draws the state before any data arrives: no mode chosen and total 0, so the order button
        // asks for a payment mode.
        reloadGreyView();
        changeCommanderButton();

        // The loader is hidden again in LoadDatasTask.onPostExecute, whether or not the cart was
        // fetched.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onStart() {
        // Registered only between onStart and onStop, so cart or customer messages posted while
        // the fragment is stopped are not delivered here.
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the posting thread by default, and the tasks post from
     * doInBackground, so the work is moved to the UI thread before any view is touched. Other
     * message types and non-JSON payloads are ignored.
     */
    @Subscribe
    public void onBusEventReceived(SSBusMessage busMessage) {

        // After an order succeeds SuccessTask posts the new customer; this guard keeps that
        // message and any later one from redrawing the finished checkout.
        if (stopNotifications)
            return;

        // type 1: cart datas, type 3: customer datas
        if (busMessage != null &&
                (busMessage.getType() == 1 || busMessage.getType() == 3) &&
                (busMessage.getObject() instanceof JSONObject)) {

            if (busMessage.getType() == 1) {
                JSONObject cartJSON = (JSONObject) busMessage.getObject();
                activity.runOnUiThread(() -> loadCart(cartJSON));
            } else {
                JSONObject customerJSON = (JSONObject) busMessage.getObject();
                activity.runOnUiThread(() -> loadCustomer(customerJSON));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the navigation bar and hides the footer each time the screen comes back, then
        // records the payment screen view.
        activity.showNavigationBar(true);
        activity.showFooter(false);

        // tracking
        SSTracking.trackScreen(activity, "panier", "paiement", true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager()
                    .findFragmentById(R.id.finalisationMapFragment);
            if (fragment != null && fragment.isResumed()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && resultCode == Activity.RESULT_OK) {
            // Card addition may return an updated customer and the new card; the customer is
            // applied first so changeCarte then redraws with it. Either extra may be missing or
            // empty and is then skipped.
            if (requestCode == FINALISATION_CARTE_REQUEST_CODE) {
                String customerString = data.getStringExtra("customer");
                if (customerString != null && customerString.length() > 0) {
                    try {
                        loadCustomer(new JSONObject(customerString));
                    } catch (Exception e) {
                        SSUtils.log(_LOG_, "Error onActivityResult : " + e.getMessage());
                    }
                }

                String carteString = data.getStringExtra("carte");
                if (carteString != null && carteString.length() > 0) {
                    try {
                        changeCarte(new JSONObject(carteString));
                    } catch (Exception e) {
                        SSUtils.log(_LOG_, "Error onActivityResult : " + e.getMessage());
                    }
                }

            }  else if (requestCode == 98) {
                activity.showLoader(true);
                SuccessTask successTask = new SuccessTask();
                successTask.startTask();
            } else if (requestCode == FINALISATION_EDENRED_REQUEST_CODE) {

                // The ticket login returns the account JSON as a string; it replaces
                // edenredCustomer and the ticket block is redrawn. A string that does not parse is
                // only logged.
                String edenredString = data.getStringExtra("edenred");
                if (edenredString != null && edenredString.length() > 0) {
                    try {
                        edenredCustomer = new JSONObject(edenredString);
                        reloadGreyView();
                    } catch (Exception e) {
                        SSUtils.log(_LOG_, "Error onActivityResult : " + e.getMessage());
                    }
                }
            }
        }
    }

//region privates

    private void livraisonSansContactAction() {

        // Toggles the contactless product in the cart: when the switch is on the product is
        // removed, otherwise added. The switch image changes only after the webservice succeeds,
        // in LivraisonSansContactTask.onPostExecute.
        String livraisonSansContactId = SSSetupDAO.configuration(activity, "_CONTACTLESS_DELIVERY_PRODUCT_");
        // Without a configured product id there is nothing to add or remove, so the tap does
        // nothing and no loader is shown.
        if (livraisonSansContactId.isEmpty()) return;

        activity.showLoader(true);

        LivraisonSansContactTask task = new LivraisonSansContactTask();
        task.setLivraisonSansContactId(livraisonSansContactId);
        task.setRemove(livraisonSansContactSwitchOn);
        task.startTask();
    }

    private void livraisonSansContactInfoAction() {

        // Only explains the option; it changes nothing in the cart.
        SSLivraisonSansContactDialog dialog = new SSLivraisonSansContactDialog(activity);
        dialog.show();
    }

    /**
     * Keeps livraisonSansContactSwitchOn and the switch image together, since the flag decides
     * whether the next tap adds or removes.
     */
    private void setLivraisonSansContactSwitchOn(boolean on) {
        livraisonSansContactSwitchOn = on;

        finalisationLivraisonSansContactSwitchButton.setImageResource(on ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }

    /**
     * Only updates the flag and its image; callers redraw the totals themselves with
     * reloadGreyView, ticketSwitchAction or changeCommanderButton.
     */
    private void setEdenredSwitchOn(boolean on) {
        edenredSwitchOn = on;

        finalisationTicketEdenredSwitchButton.setImageResource(on ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }

    /**
     * Applies a plain mode chosen in the picker. The ticket provider is never kept as the main
     * mode: when signed in it switches the ticket on, otherwise it opens the ticket login, and in
     * both cases selectedPaiement ends null. Any other mode becomes selectedPaiement and turns the
     * ticket switch off if the mode cannot be combined. The selected card is always dropped and
     * the screen redrawn.
     */
    private void changeMode(SSPaiement paiement) {

        if (paiement.getProvider().contentEquals("EdenredProvider")) {
            if (edenredPaiement != null) {
                if (SSJSONUtils.getBooleanValue(edenredCustomer, "auth")) {
                    // Forcing the switch off first makes the toggle inside ticketSwitchAction end
                    // in the on state whatever it was before.
                    setEdenredSwitchOn(false);
                    ticketSwitchAction();
                } else {
                    ticketConnectAction();
                }
            }

            selectedPaiement = null;
            cvc = "";
        } else {

            selectedPaiement = paiement;
            cvc = "";

            // A mode whose isCanUseInMultiPayment is false cannot share the order with the ticket,
            // so the ticket switch is turned off rather than the mode refused.
            if (edenredSwitchOn && !selectedPaiement.isCanUseInMultiPayment()) {
                setEdenredSwitchOn(false);
            }
        }

        selectedCarte = null;
        reloadGreyView();
        changeCommanderButton();
    }

    /**
     * Selects a card and clears any plain mode and its CVC. With the ticket switch on, the card's
     * brand payment id is looked up in setup and the switch is turned off when that mode cannot be
     * combined; an id of 0 or an id missing from setup leaves the switch as it is.
     */
    private void changeCarte(JSONObject carte) {

        selectedPaiement = null;
        cvc = "";
        selectedCarte = carte;

        if (edenredSwitchOn) {
            int idPaiement = SSJSONUtils.getIntValue(selectedCarte, "marque_id_paiement");
            if (idPaiement > 0) {
                List<SSPaiement> paiements = SSSetupDAO.paiements(activity);
                Iterator<SSPaiement> iterator = paiements.iterator();
                while (iterator.hasNext()) {
                    SSPaiement paiement = iterator.next();
                    if (idPaiement == paiement.getIdPaiement()) {
                        if (!paiement.isCanUseInMultiPayment()) setEdenredSwitchOn(false);
                        break;
                    }
                }
            }
        }

        reloadGreyView();
        changeCommanderButton();
    }

    /**
     * Recomputes everything that depends on the shop, the customer and the chosen payment: the
     * credit block, the ticket block and its warning, the chosen mode row and the split between
     * ticket and other payment. It may clear selectedPaiement or selectedCarte when the shop or
     * cart rules reject them, so most callers follow it with changeCommanderButton.
     */
    private void reloadGreyView() {
        // Both lists start empty, so without a current address or a positive store id no payment
        // id or brand counts as authorised and every choice other than the zero mode is rejected
        // below.
        List<Integer> paiementsAutorises = new ArrayList<>();
        List<Integer> marquesAutorises = new ArrayList<>();

        JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
        if (currentAdresse != null) {
            int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
            if (idStore > 0) {
                paiementsAutorises = SSSetupDAO.paiementsRestrictions(activity, idStore, cartVae);
                marquesAutorises = SSSetupDAO.marquesRestrictions(activity, idStore);
            }
        }

        // The credit block shows only for customers flagged comein; its balance and button come
        // from SSGeolocation, which cagnotteSwitchAction and the amount popup update.
        if (SSJSONUtils.getBooleanValue(customer, "comein")) {
            finalisationCagnotteLayout.setVisibility(View.VISIBLE);
            finalisationCagnotteTitleTextView.setText(getString(isMySushi ? R.string.votre_cagnotte_my_sushi : R.string.cagnotte_come_in));
            finalisationCagnotteBalanceTextView.setText(getString(R.string.solde_x).replace("{{0}}", SSFormatters.prix(SSGeolocation.shared().getCagnotteDisponible())));
            // The applied credit is shown as a negative price, for example an applied 5 is
            // formatted as the price of -5; with none applied the button offers to enter an
            // amount.
            if (SSGeolocation.shared().getCagnotte() > 0) {
                finalisationCagnotteAmountButton.setText(getString(R.string.montant_a_deduire_n).replace("{{0}}", SSFormatters.prix(-SSGeolocation.shared().getCagnotte())));
            } else {
                finalisationCagnotteAmountButton.setText(getString(R.string.saisir_un_autre_montant));
            }
        } else {
            finalisationCagnotteLayout.setVisibility(View.GONE);
        }

        // The ticket block needs both a ticket provider in setup and an account JSON; a null
        // account from EdenredTask hides it.
        if (edenredPaiement != null && edenredCustomer != null) {
            finalisationTicketLayout.setVisibility(View.VISIBLE);

            if (SSJSONUtils.getBooleanValue(edenredCustomer, "auth")) {

                finalisationPreTicketButton.setText(getString(R.string.modifier));
                finalisationTicketButton.setVisibility(View.GONE);
                finalisationTicketEdenredLayout.setVisibility(View.VISIBLE);
                finalisationTicketEdenredTextView.setText(SSJSONUtils.getStringValue(edenredCustomer, "login"));

                double availableAmount = SSJSONUtils.getDoubleValue(edenredCustomer, "availableAmount");
                String soldeString = getString(R.string.solde_n).replace("{{0}}", SSFormatters.prix(availableAmount));
                finalisationTicketEdenredSoldeTextView.setText(soldeString);

                // Amount due after credit, compared below with the ticket balance; for example
                // total 30 with 5 credit gives 25.
                double totalDu = total - SSGeolocation.shared().getCagnotte();
                Boolean forceIfEmpty = restrictions.get(edenredPaiement.getIdPaiement());
                // A true restriction flag counts as eligible only when the shop authorises at most
                // one payment id; with more it becomes false and the ticket is then blocked as not
                // eligible. For example flag true with two authorised ids gives the not-eligible
                // warning, with one authorised id no warning.
                if (forceIfEmpty != null && forceIfEmpty == true && paiementsAutorises.size() > 1) forceIfEmpty = false;

                // Setting read each redraw; the value "0" refuses the ticket even when the shop
                // authorises it.
                String displayInContext = SSSetupDAO.configuration(activity, "_EDENRED_DISPLAY_IN_CONTEXT_");

                // A ticket the shop does not authorise, or that the setting refuses, is switched
                // off and its row disabled so it cannot be turned back on from this screen.
                if (!paiementsAutorises.contains(edenredPaiement.getIdPaiement()) || displayInContext.contentEquals("0")) {
                    finalisationTicketAvertissementTextView.setVisibility(View.VISIBLE);
                    finalisationTicketAvertissementTextView.setText(getString(R.string.vous_ne_pouvez_pas_utiliser_le_ticket_restaurant));
                    setEdenredSwitchOn(false);
                    finalisationTicketEdenredLayout.setEnabled(false);
                } else {

                    if (forceIfEmpty != null && forceIfEmpty == false) {
                        finalisationTicketAvertissementTextView.setVisibility(View.VISIBLE);
                        finalisationTicketAvertissementTextView.setText(getString(R.string.au_moins_un_produit_present_dans_votre_panier_n_est_pas_eligible_avec_ce_mode_de_paiement));
                        setEdenredSwitchOn(false);
                        finalisationTicketEdenredLayout.setEnabled(false);
                    } else if (availableAmount < totalDu) {
                        finalisationTicketAvertissementTextView.setVisibility(View.VISIBLE);
                        finalisationTicketAvertissementTextView.setText(getString(R.string.solde_insuffisant_pour_passer_la_commande));
                    } else if (!edenredPaiement.isAllowFees() && fraisGestion > SSGeolocation.shared().getCagnotte()) {
                        finalisationTicketAvertissementTextView.setVisibility(View.VISIBLE);
                        finalisationTicketAvertissementTextView.setText(getString(R.string.les_frais_de_gestion_ne_peuvent_pas_etre_regles_avec_ce_moyen_de_paiement));
                    } else {
                        finalisationTicketAvertissementTextView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Signed out: the add button and login row are shown instead of the account, and
                // the whole ticket block is hidden when the shop does not authorise the ticket id.
                finalisationPreTicketButton.setText(getString(R.string.ajouter));
                finalisationTicketButton.setVisibility(View.VISIBLE);
                finalisationTicketEdenredLayout.setVisibility(View.GONE);
                finalisationTicketAvertissementTextView.setVisibility(View.GONE);

                if (!paiementsAutorises.contains(edenredPaiement.getIdPaiement())) {
                    finalisationTicketLayout.setVisibility(View.GONE);
                } else {
                    finalisationTicketLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            finalisationTicketLayout.setVisibility(View.GONE);
        }

        // The mode row is clickable by default; only the zero-total mode makes it inert below, so
        // it is reset on every redraw.
        finalisationModeLayout.setClickable(true);

        // Nothing chosen: show the add button and the gray invitation text in the smaller regular
        // font.
        if (selectedPaiement == null && selectedCarte == null) {

            finalisationPreModeButton.setText(getString(R.string.ajouter));
            finalisationPreModeButton.setVisibility(View.VISIBLE);
            finalisationModeImageView.setVisibility(View.GONE);
            finalisationModeTextView.setText(getString(R.string.vous_pouvez_ajouter_un_mode_de_paiement));
            finalisationModeTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_half_gray));
            finalisationModeTextView.setTypeface(SSFonts.getHelveticaneue(activity));
            finalisationModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        } else if (selectedPaiement != null) {

            finalisationPreModeButton.setText(getString(R.string.modifier));
            finalisationPreModeButton.setVisibility(View.VISIBLE);

            String nom = selectedPaiement.getNom();
            // Cash payment on delivery appends a note about change: monnaie 0 says no change is
            // needed, otherwise the amount to prepare, for example monnaie 20 adds that amount
            // formatted as a price in parentheses.
            if (selectedPaiement.getProvider().contentEquals("CashOnDeliveryProvider")) {
                if (!cartVae) {
                    nom += " (";
                    if (monnaie == 0) {
                        nom += getString(R.string.pas_de_monnaie_a_prevoir);
                    } else {
                        nom += getString(R.string.monnaie_a_prevoir_x).replace("{{0}}", SSFormatters.prix(monnaie));
                    }
                    nom += ")";
                }
            } else if (selectedPaiement.getProvider().contentEquals("ZeroProvider")) {
                finalisationPreModeButton.setVisibility(View.GONE);
                finalisationModeLayout.setClickable(false);
            }

            finalisationModeImageView.setVisibility(View.VISIBLE);

            // An empty picture URL clears the icon, so the previous mode's picture is not left on
            // screen.
            String imageUrlString = selectedPaiement.pictureURL(activity, SSPictureType.paiement);
            if (imageUrlString != null && imageUrlString.length() > 0) {
                Glide.with(activity)
                        .load(imageUrlString)
                        .into(finalisationModeImageView);
            } else {
                finalisationModeImageView.setImageDrawable(null);
            }

            finalisationModeTextView.setText(nom);
            finalisationModeTextView.setTextColor(Color.BLACK);
            finalisationModeTextView.setTypeface(SSFonts.getHelveticaneueMedium(activity));
            finalisationModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // Same eligibility rule as for the ticket: a true flag survives only when the shop
            // authorises at most one payment id.
            Boolean forceIfEmpty = restrictions.get(selectedPaiement.getIdPaiement());
            if (forceIfEmpty != null && forceIfEmpty == true && paiementsAutorises.size() > 1) forceIfEmpty = false;

            // The zero-total mode skips the shop check. A rejected mode is cleared here after its
            // name was drawn, so the row keeps the name and the warning while the order button
            // falls back to asking for a mode.
            if (!selectedPaiement.getProvider().contentEquals("ZeroProvider") && !paiementsAutorises.contains(selectedPaiement.getIdPaiement())) {
                finalisationModeAvertissementTextView.setVisibility(View.VISIBLE);
                finalisationModeAvertissementTextView.setText(getString(cartVae ? R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_click_collect : R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_livraison));
                selectedPaiement = null;
                cvc = "";
            } else if (forceIfEmpty != null && forceIfEmpty == false) {
                finalisationModeAvertissementTextView.setVisibility(View.VISIBLE);
                finalisationModeAvertissementTextView.setText(getString(R.string.au_moins_un_produit_present_dans_votre_panier_n_est_pas_eligible_avec_ce_mode_de_paiement));
                selectedPaiement = null;
                cvc = "";
            } else {
                finalisationModeAvertissementTextView.setVisibility(View.GONE);
            }

        } else {

            finalisationPreModeButton.setText(getString(R.string.modifier));
            finalisationPreModeButton.setVisibility(View.VISIBLE);

            // Card branch: the brand id decides shop acceptance of the card type, and the brand's
            // payment id decides acceptance of the payment mode.
            int idMarque = SSJSONUtils.getIntValue(selectedCarte, "marque_id");
            int marqueIdPaiement = SSJSONUtils.getIntValue(selectedCarte, "marque_id_paiement");
            String marqueImageUrlString = SSJSONUtils.getStringValue(selectedCarte, "marque_image_url");
            String cardNum = SSJSONUtils.getStringValue(selectedCarte, "cardNum");
            int idPaiement = SSJSONUtils.getIntValue(selectedCarte, "id_payment_mode");
            // Only cards with both a display number and a payment mode id are drawn and checked;
            // otherwise this branch changes only the modify button.
            if (cardNum.length() > 0 && idPaiement > 0) {

                finalisationModeTextView.setText(cardNum);
                finalisationModeTextView.setTextColor(Color.BLACK);
                finalisationModeTextView.setTypeface(SSFonts.getHelveticaneueMedium(activity));
                finalisationModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                finalisationModeImageView.setVisibility(View.VISIBLE);
                if (marqueImageUrlString != null && marqueImageUrlString.length() > 0) {
                    Glide.with(activity)
                            .load(marqueImageUrlString)
                            .into(finalisationModeImageView);
                } else {
                    finalisationModeImageView.setImageDrawable(null);
                }

                Boolean forceIfEmpty = restrictions.get(idPaiement);
                if (forceIfEmpty != null && forceIfEmpty == true && paiementsAutorises.size() > 1) forceIfEmpty = false;

                // Checks run in this order and the first failure clears selectedCarte: brand
                // authorised by the shop, brand payment id authorised, then the cart restriction
                // for the card's payment mode id.
                if (!marquesAutorises.contains(idMarque)) {
                    finalisationModeAvertissementTextView.setVisibility(View.VISIBLE);
                    finalisationModeAvertissementTextView.setText(getString(cartVae ? R.string.ce_shop_n_accepte_pas_ce_type_de_carte_en_click_collect : R.string.ce_shop_n_accepte_pas_ce_type_de_carte_en_livraison));
                    selectedCarte = null;
                } else if (!paiementsAutorises.contains(marqueIdPaiement)) {
                    finalisationModeAvertissementTextView.setVisibility(View.VISIBLE);
                    finalisationModeAvertissementTextView.setText(getString(cartVae ? R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_click_collect : R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_livraison));
                    selectedCarte = null;
                } else if (forceIfEmpty != null && forceIfEmpty == false) {
                    finalisationModeAvertissementTextView.setVisibility(View.VISIBLE);
                    finalisationModeAvertissementTextView.setText(getString(R.string.au_moins_un_produit_present_dans_votre_panier_n_est_pas_eligible_avec_ce_mode_de_paiement));
                    selectedCarte = null;
                } else {
                    finalisationModeAvertissementTextView.setVisibility(View.GONE);
                }
            }
        }

        // The split rows show only when the ticket account row is visible, a main mode or card is
        // still chosen after the checks above, and the account reports a balance. The branches
        // below follow the same arithmetic as ticketSwitchAction.
        Double availableAmount = SSJSONUtils.getNullableDoubleValue(edenredCustomer, "availableAmount");
        if (finalisationTicketEdenredLayout.getVisibility() == View.VISIBLE && (selectedPaiement != null || selectedCarte != null) && availableAmount != null) {
            finalisationTotalTicketLayout.setVisibility(View.VISIBLE);
            finalisationTotalAutreLayout.setVisibility(View.VISIBLE);

            // Starts from the full total; each branch takes off credit and the ticket share, so
            // what is left is what the main mode pays.
            double resteDu = total;
            if (edenredSwitchOn) {

                // With fees allowed, the cagnotte is deducted first and the ticket pays the rest.
                // Example: total 30, balance 20, cagnotte 5 gives 30 − 5 − 20 = 5. If the balance
                // exceeds 25, the ticket shows 25 and nothing is left.
                if (edenredPaiement.isAllowFees()) {
                    resteDu -= SSGeolocation.shared().getCagnotte();
                    if (availableAmount > resteDu) {
                        finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                        resteDu = 0;
                    } else {
                        finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                        resteDu -= availableAmount;
                    }
                } else {
                    // Fees the ticket may not pay are already covered by the applied credit, so
                    // the credit comes off first exactly as when fees are allowed.
                    if (fraisGestion <= SSGeolocation.shared().getCagnotte()) {
                        resteDu -= SSGeolocation.shared().getCagnotte();

                        if (availableAmount > resteDu) {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                            resteDu = 0;
                        } else {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                            resteDu -= availableAmount;
                        }
                    } else {
                        // management fees cannot be paid by ticket: keep them aside, then add back what the cagnotte does not cover
                        resteDu -= fraisGestion;

                        if (availableAmount > resteDu) {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                            resteDu = 0;
                        } else {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                            resteDu -= availableAmount;
                        }

                        // Example: total 30, fees 3, credit 1, balance 20: 30 − 3 = 27, ticket
                        // pays 20 leaving 7, then 3 − 1 is added back giving 9 for the main mode;
                        // 20 + 9 + 1 = 30.
                        resteDu += fraisGestion - SSGeolocation.shared().getCagnotte();
                    }
                }
            } else {
                // Ticket off: its row shows 0 and the main mode pays the total minus credit, for
                // example 30 − 5 = 25.
                finalisationMontantTicketTextView.setText(SSFormatters.prix(0));
                resteDu -= SSGeolocation.shared().getCagnotte();
            }

            // The main row is labelled with the mode name or the card brand name stored by
            // loadCustomer or the picker under marque_nom.
            if (selectedPaiement != null) {
                finalisationTotalAutreTextView.setText(getString(R.string.regle_par_n).replace("{{0}}", selectedPaiement.getNom()));
            } else if (selectedCarte != null) {
                String marqueNom = SSJSONUtils.getStringValue(selectedCarte, "marque_nom");
                finalisationTotalAutreTextView.setText(getString(R.string.regle_par_n).replace("{{0}}", marqueNom));
            }

            // resteDu is never clamped here, so the displayed remainder follows the arithmetic
            // above exactly.
            finalisationMontantAutreTextView.setText(SSFormatters.prix(resteDu));
        } else {
            finalisationTotalTicketLayout.setVisibility(View.GONE);
            finalisationTotalAutreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the order button caption from the same rule commanderAction enforces. With the ticket
     * on and signed in, a balance below the amount due or fees the ticket cannot pay require a
     * second mode; with the ticket off any mode is required; otherwise the button shows count and
     * price. Example: total 40, no credit, balance 25, nothing chosen asks for the other mode.
     */
    private void changeCommanderButton() {

        double totalDu = total - SSGeolocation.shared().getCagnotte();
        boolean auth = false;
        double availableAmount = 0;
        // A null account leaves auth false and the balance 0, so only the ticket-off rule can
        // apply.
        if (edenredCustomer != null) {
            auth = SSJSONUtils.getBooleanValue(edenredCustomer, "auth");
            availableAmount = SSJSONUtils.getDoubleValue(edenredCustomer, "availableAmount");
        }

        if (edenredSwitchOn && auth && (availableAmount < totalDu || (!edenredPaiement.isAllowFees() && fraisGestion > SSGeolocation.shared().getCagnotte())) && selectedPaiement == null && selectedCarte == null) {

            finalisationCommanderTitleTextView.setText(getString(R.string.choisissez_l_autre_mode_de_paiement));
            finalisationCommanderQuantiteTextView.setVisibility(View.GONE);
            finalisationCommanderPrixTextView.setVisibility(View.GONE);
        } else if (!edenredSwitchOn && selectedPaiement == null && selectedCarte == null) {

            finalisationCommanderTitleTextView.setText(getString(R.string.choisissez_votre_mode_de_paiement));
            finalisationCommanderQuantiteTextView.setVisibility(View.GONE);
            finalisationCommanderPrixTextView.setVisibility(View.GONE);
        } else {

            finalisationCommanderTitleTextView.setText(getString(R.string.finaliser_la_commande));
            finalisationCommanderQuantiteTextView.setVisibility(View.VISIBLE);
            finalisationCommanderPrixTextView.setVisibility(View.VISIBLE);
        }
    }
//endregion


    private void loadCart(JSONObject cartJSON) {

        // Applies a cart JSON from the bus in order: order mode and contactless row, product
        // enrichment from the local catalogue, payment restrictions, coupon, totals and fees,
        // credit capped at the total, zero mode when nothing is due, earn-credit line, slot text
        // and address with map, then reloadGreyView. Any exception is logged and skips the
        // remaining steps.
        try {
            JSONArray products = SSJSONUtils.getJSONArray(cartJSON, "products");

            // now selects the slot wording below: 1 for a delay window from now, 0 for a time
            // today, -1 for a dated slot; other values leave both slot texts empty.
            int now = SSJSONUtils.getIntValue(cartJSON, "now");

            boolean vae = SSJSONUtils.getBooleanValue(cartJSON, "vae");

            String prix = SSJSONUtils.getStringValue(cartJSON, "total_price_ttc");


            String orderDate = SSJSONUtils.getStringValue(cartJSON, "order_date");
            String orderTime = SSJSONUtils.getStringValue(cartJSON, "order_time");

            // cartVae is set before anything else here because later steps and reloadGreyView pick
            // wording and restriction lists from it.
            cartVae = vae;
            boolean contactLessProduitEnabled = false;
            if (vae)
                contactLessProduitEnabled = contactLessProduit.isEnableVae();
            else
                contactLessProduitEnabled = contactLessProduit.isEnableVad();

            // The contactless row is hidden and made inert when the product is not enabled for
            // this order mode, even if construct showed it.
            finalisationLivraisonSansContactLayout.setClickable(contactLessProduitEnabled);
            finalisationLivraisonSansContactLayout.setFocusable(contactLessProduitEnabled);
            finalisationLivraisonSansContactLayout.setVisibility(contactLessProduitEnabled ? View.VISIBLE : View.GONE);

            finalisationLivraisonSansContactSwitchButton.setClickable(contactLessProduitEnabled);
            finalisationLivraisonSansContactSwitchButton.setFocusable(contactLessProduitEnabled);

            // Reset before parsing so a cart whose fee entry is missing, free or unparsable ends
            // with no fee.
            fraisGestion = 0;

            String orderDateTime = orderDate + " " + orderTime;
            // order_date and order_time are joined and parsed with the yyyyMMddHHmmss template;
            // the result is used for the today and dated slot texts.
            Date cartDate = SSFormatters.date(activity, orderDateTime, SSFormattersTemplate.yyyyMMddHHmmss);

            int totalQuantity = 0;
            JSONArray idsProduit = new JSONArray();
            // First pass: sums quantities for the order button and gathers product ids, side-dish
            // ids included, for a single catalogue lookup.
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);

                int quantity = SSJSONUtils.getIntValue(product, "quantity");
                totalQuantity += quantity;

                String idProduct = SSJSONUtils.getStringValue(product, "id_product");
                idsProduit.put(idProduct);

                int idProductInt = 0;
                try {
                    idProductInt = Integer.parseInt(idProduct);
                } catch (Exception ignored) {
                }
                // The contactless switch is set on only while its row is clickable for this order
                // mode; a non-numeric product id is compared as 0.
                if (idProductInt == contactLessProduit.getIdProduit()) {
                    setLivraisonSansContactSwitchOn(finalisationLivraisonSansContactLayout.isClickable());
                }

                // On récupère les accompagnements
                JSONArray accompagnements = SSJSONUtils.getJSONArray(product, "accompagnements");
                if (accompagnements != null) {
                    for (int j = 0; j < accompagnements.length(); j++) {
                        JSONObject accompagnement = accompagnements.getJSONObject(j);

                        String idProductAccompagnement = SSJSONUtils.getStringValue(accompagnement, "id_product");
                        idsProduit.put(idProductAccompagnement);
                    }
                }
            }

            // Second pass rebuilds produits with only products found in the catalogue. Side dishes
            // unknown locally are dropped from the product's side-dish array, and products that
            // have a side-dish array are also marked as synced, not deleted and of type products.
            produits = new JSONArray();
            if (idsProduit.length() > 0) {
                HashMap<String, SSProduit> produitsFromCache = SSCarteDAO.produitsWithIds(activity, idsProduit);

                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    String idProduct = SSJSONUtils.getStringValue(product, "id_product");
                    if (idProduct.length() > 0) {
                        SSProduit produit = produitsFromCache.get(idProduct);
                        if (produit != null) {
                            SSJSONUtils.setValue(product, "nom", produit.getNom());
                            SSJSONUtils.setValue(product, "picture", produit.pictureURL(activity, SSPictureType.produitListe));
                            SSJSONUtils.setValue(product, "deposit", produit.getDeposit());

                            JSONArray accompagnements = SSJSONUtils.getJSONArray(product, "accompagnements");
                            if (accompagnements != null) {
                                JSONArray sidedish = new JSONArray();
                                for (int j = 0; j < accompagnements.length(); j++) {
                                    JSONObject accompagnement = accompagnements.getJSONObject(j);

                                    String idAccompagnementProduct = SSJSONUtils.getStringValue(accompagnement, "id_product");
                                    if (idAccompagnementProduct.length() > 0) {
                                        SSProduit accompagnementProduit = produitsFromCache.get(idAccompagnementProduct);
                                        if (accompagnementProduit != null) {

                                            SSJSONUtils.setValue(accompagnement, "type", "accompagnements");
                                            SSJSONUtils.setValue(accompagnement, "nom", accompagnementProduit.getNom());
                                            SSJSONUtils.setValue(accompagnement, "total_price_ttc", accompagnementProduit.prix());

                                            sidedish.put(accompagnement);
                                        }
                                    }
                                }

                                SSJSONUtils.setValue(product, "accompagnements", sidedish);
                                SSJSONUtils.setValue(product, "type", "products");
                                SSJSONUtils.setValue(product, "sync", true);
                                SSJSONUtils.setValue(product, "deleted", false);
                            }

                            produits.put(product);
                        }
                    }
                }
            }


            // Looks up the same ids again and collects those whose product has payment
            // restrictions; the map from SSCarteDAO replaces the cleared one only when at least
            // one such product exists. The local map named produits hides the field of the same
            // name.
            restrictions.clear();
            List<String> idsProduits = new ArrayList<>();
            HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(activity, idsProduit);
            Set<String> keys = produits.keySet();
            for (String key : keys) {
                SSProduit produit = produits.get(key);
                if (produit != null) {
                    if (produit.isHasPaymentRestrictions())
                        idsProduits.add(String.valueOf(produit.getIdProduit()));
                }
            }

            if (idsProduits.size() > 0)
                restrictions = SSCarteDAO.produitsRestrictionsWithIds(activity, idsProduits);

            // On check si on a un coupon dans le panier
            JSONArray discounts = SSJSONUtils.getJSONArray(cartJSON, "discounts");
            // Only the first discount is read; its name is kept for tracking and stays from the
            // previous cart when this one has none.
            if (discounts != null && discounts.length() > 0) {
                JSONObject discount = discounts.getJSONObject(0);
                coupon = SSJSONUtils.getStringValue(discount, "name");
            }

            finalisationCommanderQuantiteTextView.setText(String.valueOf(totalQuantity));

            // A total that does not parse throws and skips the rest of this method.
            total = Double.parseDouble(prix);
            JSONArray extraPrice = SSJSONUtils.getJSONArray(cartJSON, "extraPrice");
            // A fee is taken only from an extraPrice array with exactly one entry that is not
            // free; for example an entry with price_ttc "2.50" gives 2.5, and a value that fails
            // to parse gives 0. The local string fraisGestion hides the field, hence
            // this.fraisGestion.
            if (extraPrice != null) {
                if (extraPrice.length() == 1) {
                    JSONObject extraPriceJSON = SSJSONUtils.getJSONObject(extraPrice, 0);
                    if (extraPriceJSON != null) {
                        String fraisGestion = SSJSONUtils.getStringValue(extraPriceJSON, "price_ttc");
                        boolean free = SSJSONUtils.getBooleanValue(extraPriceJSON, "free");
                        if (fraisGestion.length() > 0 && !free) {
                            try {
                                this.fraisGestion = Double.parseDouble(fraisGestion);
                            } catch (Exception ignored) {
                                this.fraisGestion = 0f;
                            }
                        }
                    }
                }
            }

            // Credit is capped at the total so the amount due never goes below 0; for example
            // credit 50 on a total of 32 becomes 32.
            if (SSGeolocation.shared().getCagnotte() > total) {
                SSGeolocation.shared().setCagnotte(total);
            }

            double totalDu = total - SSGeolocation.shared().getCagnotte();

            finalisationMontantTextView.setText(SSFormatters.prix(totalDu));
            finalisationCommanderPrixTextView.setText(SSFormatters.prix(totalDu));

            // Exactly 0 due selects the zero-total mode and drops any card; if setup has no such
            // mode, selectedPaiement becomes null.
            if (totalDu == 0) {
                selectedPaiement = zeroPaiement;
                selectedCarte = null;
                cvc = "";
            }

            changeCommanderButton();

            finalisationCagnottageTextView.setVisibility(View.GONE);
            JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
            // The earn-credit line is computed only outside the loyalty variant and with a current
            // address; it starts hidden and only becomes visible for a comein store with a
            // positive percentage.
            if (!isMySushi && currentAdresse != null) {
                finalisationCagnottageTextView.setVisibility(View.GONE);

                int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");

                // On récupère la conf pour le COMEIN
                double recupValue = Double.parseDouble(SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_"));

                // On calcul le montant de la cagnotte
                double cagnottage = (total * recupValue) / 100;

                finalisationCagnottageTextView.setVisibility(View.GONE);
                if (idStore > 0 && recupValue > 0) {
                    SSShop store = SSShopDAO.shop(activity, idStore);
                    if (store != null) {
                        if (store.isComein()) {
                            // Click-and-collect says the customer will earn the amount; delivery
                            // says the amount they would have earned in click-and-collect.
                            if (cartVae) {
                                String comeInString = getString(R.string.come_in);
                                String cagnottagePrice = SSFormatters.prix(cagnottage);
                                // The five trailing spaces make room for the info icon, which
                                // replaces the last three of them.
                                String cagnottageString = getString(R.string.en_passant_cette_commande_vous_cagnotterez_n_grace_a_come_in).replace("{{0}}", cagnottagePrice) + "     ";
                                SpannableStringBuilder spannableString = new SpannableStringBuilder(cagnottageString);

                                // The loyalty name and the price are highlighted only when found
                                // in the translated text; indexOf returns the first match.
                                final int comeInStringIndex = cagnottageString.indexOf(comeInString);
                                if (comeInStringIndex >= 0)
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), comeInStringIndex, comeInStringIndex + comeInString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                final int cagnottageStringIndex = cagnottageString.indexOf(cagnottagePrice);
                                if (cagnottageStringIndex >= 0)
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), cagnottageStringIndex, cagnottageStringIndex + cagnottagePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                Drawable infoDrawable = ContextCompat.getDrawable(activity, R.drawable.ss_comein_info);
                                if (infoDrawable != null) {
                                    infoDrawable.setBounds(0, 0, SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20));
                                    infoDrawable.setTint(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                                    ImageSpan imageSpan = new ImageSpan(infoDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
                                    // SPAN_INCLUSIVE_EXCLUSIVE over the last three characters
                                    // draws the tinted 20dp info icon in place of those spaces.
                                    spannableString.setSpan(imageSpan, spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                finalisationCagnottageTextView.setText(spannableString);
                                // Tapping the line opens the dialog with the same percentage
                                // recomputed in cagnottageAction.
                                finalisationCagnottageTextView.setOnClickListener(v -> {
                                    cagnottageAction();
                                });
                            } else {
                                String comeInString = getString(R.string.come_in);
                                String cagnottagePrice = SSFormatters.prix(cagnottage);
                                String cagnottageString = getString(R.string.en_clic_collect_le_montant_cagnotte_pour_cette_commande_aurait_ete_de_n_grace_a_come_in).replace("{{0}}", cagnottagePrice) + "     ";
                                SpannableStringBuilder spannableString = new SpannableStringBuilder(cagnottageString);

                                final int comeInStringIndex = cagnottageString.indexOf(comeInString);
                                if (comeInStringIndex >= 0)
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), comeInStringIndex, comeInStringIndex + comeInString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                final int cagnottageStringIndex = cagnottageString.indexOf(cagnottagePrice);
                                if (cagnottageStringIndex >= 0)
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), cagnottageStringIndex, cagnottageStringIndex + cagnottagePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                Drawable infoDrawable = ContextCompat.getDrawable(activity, R.drawable.ss_comein_info);
                                if (infoDrawable != null) {
                                    infoDrawable.setBounds(0, 0, SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20));
                                    infoDrawable.setTint(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                                    ImageSpan imageSpan = new ImageSpan(infoDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
                                    spannableString.setSpan(imageSpan, spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                finalisationCagnottageTextView.setText(spannableString);
                                finalisationCagnottageTextView.setOnClickListener(v -> {
                                    cagnottageAction();
                                });
                            }

                            finalisationCagnottageTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }


            String livraison = "";
            String livraisonWhite = "";
            // Click-and-collect slot: now 1 shows a window from the current time plus
            // delay_min_vae and delay_max_vae minutes, for example 20 and 35 at 12:00 give 12:20
            // and 12:35. The time format follows the device 12-hour setting.
            if (vae) {
                if (now == 1) {
                    int delayMin = SSJSONUtils.getIntValue(cartJSON, "delay_min_vae");
                    int delayMax = SSJSONUtils.getIntValue(cartJSON, "delay_max_vae");

                    Date dateMin = new Date(System.currentTimeMillis() + delayMin * 1000 * 60);
                    Date dateMax = new Date(System.currentTimeMillis() + delayMax * 1000 * 60);

                    if (SSFormatters.is12HoursFormat(activity)) {
                        livraison = getString(R.string.disponible_entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, dateMin, SSFormattersTemplate.hhmma)).replace("{{1}}", SSFormatters.string(activity, dateMax, SSFormattersTemplate.hhmma));
                    } else {
                        livraison = getString(R.string.disponible_entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, dateMin, SSFormattersTemplate.HHhmm)).replace("{{1}}", SSFormatters.string(activity, dateMax, SSFormattersTemplate.HHhmm));
                    }

                    livraisonWhite = getString(R.string.disponible_entre_blanc);
                } else if (now == 0) {

                    // Lexical comparison of the time string: a value such as 12:30:00 sorts before
                    // 16:00:00 and gives the lunch text, 18:00:00 the evening text.
                    if (orderTime.compareTo("16:00:00") < 0) {

                        if (SSFormatters.is12HoursFormat(activity)) {
                            livraison = getString(R.string.disponible_ce_midi_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.hhmma));
                        } else {
                            livraison = getString(R.string.disponible_ce_midi_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHhmm));
                        }

                        livraisonWhite = getString(R.string.disponible_ce_midi_blanc);
                    } else {
                        if (SSFormatters.is12HoursFormat(activity)) {
                            livraison = getString(R.string.disponible_ce_soir_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.hhmma));
                        } else {
                            livraison = getString(R.string.disponible_ce_soir_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHhmm));
                        }

                        livraisonWhite = getString(R.string.disponible_ce_soir_blanc);
                    }
                } else if (now == -1) {
                    // A later date uses dated templates for the full text and the date-only
                    // prefix.
                    if (SSFormatters.is12HoursFormat(activity)) {
                        livraison = SSFormatters.string(activity, cartDate, SSFormattersTemplate.DisponibleledMMMMahhmma);
                    } else {
                        livraison = SSFormatters.string(activity, cartDate, SSFormattersTemplate.DisponibleledMMMMaHHmm);
                    }

                    livraisonWhite = SSFormatters.string(activity, cartDate, SSFormattersTemplate.DisponibleledMMMM);
                }

                // Pickup shows the shop marker and the shop's name and address. The instructions
                // field is emptied and made INVISIBLE, which commanderAction treats as not needing
                // instructions.
                String idStore = SSJSONUtils.getStringValue(cartJSON, "id_store");
                if (idStore != null) {
                    SSShop shop = SSShopDAO.shop(activity, Integer.parseInt(idStore));
                    if (shop != null) {
                        reloadShopMarkers(shop);
                        String adresseString = shop.getNom() + "\n" + shop.getAdresse() + "\n" + shop.getVille() + " " + shop.getPostcode();
                        finalisationAdresseTextView.setText(adresseString);

                        finalisationDataEditText.setText("");
                        finalisationDataEditText.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Delivery slot: same rules as pickup with the delay_min_vad and delay_max_vad
                // keys and the delivery wording.
                if (now == 1) {
                    int delayMin = SSJSONUtils.getIntValue(cartJSON, "delay_min_vad");
                    int delayMax = SSJSONUtils.getIntValue(cartJSON, "delay_max_vad");

                    Date dateMin = new Date(System.currentTimeMillis() + delayMin * 1000 * 60);
                    Date dateMax = new Date(System.currentTimeMillis() + delayMax * 1000 * 60);

                    if (SSFormatters.is12HoursFormat(activity)) {
                        livraison = getString(R.string.livraison_entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, dateMin, SSFormattersTemplate.hhmma)).replace("{{1}}", SSFormatters.string(activity, dateMax, SSFormattersTemplate.hhmma));
                    } else {
                        livraison = getString(R.string.livraison_entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, dateMin, SSFormattersTemplate.HHhmm)).replace("{{1}}", SSFormatters.string(activity, dateMax, SSFormattersTemplate.HHhmm));
                    }

                    livraisonWhite = getString(R.string.livraison_entre_blanc);
                } else if (now == 0) {
                    if (orderTime.compareTo("16:00:00") < 0) {
                        if (SSFormatters.is12HoursFormat(activity)) {
                            livraison = getString(R.string.livraison_ce_midi_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.hhmma));
                        } else {
                            livraison = getString(R.string.livraison_ce_midi_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHhmm));
                        }

                        livraisonWhite = getString(R.string.livraison_ce_midi_blanc);
                    } else {
                        if (SSFormatters.is12HoursFormat(activity)) {
                            livraison = getString(R.string.livraison_ce_soir_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.hhmma));
                        } else {
                            livraison = getString(R.string.livraison_ce_soir_a_x).replace("{{0}}", SSFormatters.string(activity, cartDate, SSFormattersTemplate.HHhmm));
                        }

                        livraisonWhite = getString(R.string.livraison_ce_soir_blanc);
                    }
                } else if (now == -1) {
                    if (SSFormatters.is12HoursFormat(activity)) {
                        livraison = SSFormatters.string(activity, cartDate, SSFormattersTemplate.LivraisonledMMMMahhmma);
                    } else {
                        livraison = SSFormatters.string(activity, cartDate, SSFormattersTemplate.LivraisonledMMMMaHHmm);
                    }

                    livraisonWhite = SSFormatters.string(activity, cartDate, SSFormattersTemplate.LivraisonledMMMM);
                }

                // Delivery address, first match wins: the saved address whose id matches the
                // cart's id_address_delivery, else the session address matching the current one's
                // session id, else the current address's own coordinates, else a place lookup from
                // the cart's place_id.
                String idAddressDelivery = SSJSONUtils.getStringValue(cartJSON, "id_address_delivery");

                JSONArray adresses = SSJSONUtils.getJSONArray(customer, "address");
                if (idAddressDelivery.length() > 0 && adresses != null) {
                    for (int i = 0; i < adresses.length(); i++) {
                        JSONObject adresse = adresses.getJSONObject(i);

                        String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
                        if (idAddress.contentEquals(idAddressDelivery)) {
                            String placeId = SSJSONUtils.getStringValue(adresse, "place_id");
                            // The marker is placed asynchronously by GetAdresseForMapTask once the
                            // place resolves, while the text and instructions are filled right
                            // away.
                            GetAdresseForMapTask getAdresseForMapTask = new GetAdresseForMapTask();
                            getAdresseForMapTask.setPlaceId(placeId);
                            getAdresseForMapTask.setAdresse(adresse);
                            getAdresseForMapTask.startTask();

                            String adresseString = "";
                            String alias = SSJSONUtils.getStringValue(adresse, "alias");
                            if (alias.length() > 0)
                                adresseString += alias + "\n";

                            String description = SSJSONUtils.getStringValue(adresse, "description");
                            adresseString += description;
                            finalisationAdresseTextView.setText(adresseString);

                            String data = SSJSONUtils.getStringValue(adresse, "data");
                            finalisationDataEditText.setText(data);
                            finalisationDataEditText.setVisibility(View.VISIBLE);

                            // Only the first matching saved address is used.
                            break;
                        }
                    }
                } else {

                    String idAddressSession = SSJSONUtils.getStringValue(currentAdresse, "id_address_session");
                    // Session addresses cover an address chosen in this session that is not yet
                    // saved to the profile.
                    if (currentAdresse != null && idAddressSession.length() > 0) {
                        Iterator<JSONObject> iterator = SSGeolocation.shared().getSessionAdresses().iterator();

                        while (iterator.hasNext()) {
                            JSONObject adresse = iterator.next();

                            String idAddress = SSJSONUtils.getStringValue(adresse, "id_address_session");
                            if (idAddress.contentEquals(idAddressSession)) {
                                String placeId = SSJSONUtils.getStringValue(adresse, "place_id");
                                GetAdresseForMapTask getAdresseForMapTask = new GetAdresseForMapTask();
                                getAdresseForMapTask.setPlaceId(placeId);
                                getAdresseForMapTask.setAdresse(adresse);
                                getAdresseForMapTask.startTask();

                                String adresseString = "";
                                String alias = SSJSONUtils.getStringValue(adresse, "alias");
                                if (alias.length() > 0)
                                    adresseString += alias + "\n";

                                String description = SSJSONUtils.getStringValue(adresse, "description");
                                adresseString += description;
                                finalisationAdresseTextView.setText(adresseString);

                                String data = SSJSONUtils.getStringValue(adresse, "data");
                                finalisationDataEditText.setText(data);
                                finalisationDataEditText.setVisibility(View.VISIBLE);

                                break;
                            }
                        }
                    } else {
                        double lat = SSJSONUtils.getDoubleValue(SSGeolocation.shared().getCurrentAdresse(), "lat");
                        double lng = SSJSONUtils.getDoubleValue(SSGeolocation.shared().getCurrentAdresse(), "lng");
                        // A latitude or longitude of exactly 0 counts as missing, which sends the
                        // lookup to the place service instead.
                        if (lat != 0 && lng != 0) {
                            SSShop shop = new SSShop();
                            shop.setLatitude(lat);
                            shop.setLongitude(lng);
                            reloadShopMarkers(shop, true);

                            String adresseString = "";
                            String alias = SSJSONUtils.getStringValue(SSGeolocation.shared().getCurrentAdresse(), "alias");
                            if (alias.length() > 0)
                                adresseString += alias + "\n";

                            String description = SSJSONUtils.getStringValue(SSGeolocation.shared().getCurrentAdresse(), "description");
                            adresseString += description;
                            finalisationAdresseTextView.setText(adresseString);

                            finalisationDataEditText.setText("");
                            finalisationDataEditText.setVisibility(View.VISIBLE);
                        } else {
                            String placeId = SSJSONUtils.getStringValue(cartJSON, "place_id");
                            GetAdresseForMapTask getAdresseForMapTask = new GetAdresseForMapTask();
                            getAdresseForMapTask.setPlaceId(placeId);
                            getAdresseForMapTask.setAdresse(SSGeolocation.shared().getCurrentAdresse());
                            // The text is filled only when the lookup succeeds with nonzero
                            // coordinates; on failure the address view keeps its previous text.
                            getAdresseForMapTask.setOnGetAdresseForMapTaskListener((task, adresse, latitude, longitude) -> {
                                String adresseString = "";
                                String alias = SSJSONUtils.getStringValue(adresse, "alias");
                                if (alias.length() > 0)
                                    adresseString += alias + "\n";

                                String description = SSJSONUtils.getStringValue(adresse, "description");
                                adresseString += description;
                                finalisationAdresseTextView.setText(adresseString);

                                finalisationDataEditText.setText("");
                                finalisationDataEditText.setVisibility(View.VISIBLE);
                            });

                            getAdresseForMapTask.startTask();
                        }
                    }
                }
            }

            // The prefix text goes in the title view and is removed from the full text, which
            // leaves the variable part for the second view. When either text is empty, as for an
            // unknown now value, both views are cleared.
            if (livraison.length() > 0 && livraisonWhite.length() > 0) {
                finalisationLivraisonTitleTextView.setText(livraisonWhite);
                finalisationLivraisonTextView.setText(livraison.replace(livraisonWhite, ""));
            } else {
                finalisationLivraisonTitleTextView.setText("");
                finalisationLivraisonTextView.setText("");
            }

            // Runs last so the restrictions, total and fee parsed above are used for the checks
            // and the split.
            reloadGreyView();
        } catch (Exception e) {
            Log.d("SSFinalisationFragment", "Error loadCart : " + e.getMessage());
        }
    }

    /**
     * Refreshes the ticket account. An exception keeps the previous account, while a null result
     * is stored and reloadGreyView then hides the ticket block.
     */
    private class EdenredTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                edenredCustomer = SSWebServices.edenred(activity);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The fragment may have lost its view while the request ran, and reloadGreyView needs
            // the view fields.
            if (getView() == null) {
                return;
            }

            reloadGreyView();
        }
    }

    /**
     * Stores the customer, refreshes the ticket account in the background and, for a signed-in
     * customer, sets the title, phone and tax number. If the ticket is off and nothing is chosen,
     * it preselects the first saved card whose brand the shop authorises. It does not redraw;
     * LoadDatasTask and changeCarte do that afterwards.
     */
    private void loadCustomer(JSONObject customer) {
        try {
            this.customer = customer;

            (new EdenredTask()).startTask();

            String idCustomer = SSJSONUtils.getStringValue(this.customer, "id_customer");
            // A missing or non-positive customer id counts as a guest: the title is blanked and
            // nothing else is filled.
            if (idCustomer.isEmpty() || Integer.parseInt(idCustomer) <= 0) {
                activity.getNavigationBar().setTitle("");
                return;
            }

            comeInStatus = SSComeInStatus.getSSComeInStatus(this.customer);

            String firstname = SSJSONUtils.getStringValue(this.customer, "firstname");
            // The loyalty title is used only when the customer is flagged comein and has a status
            // other than none; otherwise the title is just the first name.
            if(SSJSONUtils.getBooleanValue(this.customer, "comein") && comeInStatus != SSComeInStatus.none) {
                if(isMySushi) {
                    activity.getNavigationBar().setMySushiTitle(activity, comeInStatus, firstname, true);
                }
                else {
                    activity.getNavigationBar().setComeInTitle(comeInStatus, firstname, true);
                }
            }
            else {
                activity.getNavigationBar().setTitle(firstname);
            }

            String phone = SSJSONUtils.getStringValue(this.customer, "phone");
            setPhoneNumber(phone);

            String fiscal = SSJSONUtils.getStringValue(customer, "tax_indentification_number");
            finalisationFiscalEditText.setText(fiscal);

            JSONArray cartes = SSJSONUtils.getJSONArray(this.customer, "card");
            if (cartes != null) {
                cartesEnregistrees = cartes;
                // Auto-selection happens only when nothing is chosen yet and the ticket is off, so
                // a choice the user made is never replaced by a reload.
                if (cartesEnregistrees.length() > 0 && !edenredSwitchOn && selectedPaiement == null && selectedCarte == null) {
                    List<SSMarque> marques = SSSetupDAO.marques(activity);
                    List<Integer> marquesAutorises = new ArrayList<Integer>();

                    JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                    if (currentAdresse != null) {
                        int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
                        marquesAutorises = SSSetupDAO.marquesRestrictions(activity, idStore);
                    }

                    // Cards are tried in order against setup brands in order; the first card whose
                    // brand matches and is authorised gets the marque_* keys and id_payment_mode
                    // filled and becomes selectedCarte, which also ends the method.
                    for (int i = 0; i < cartesEnregistrees.length(); i++) {
                        JSONObject carte = SSJSONUtils.getJSONObject(cartesEnregistrees, i);

                        if (carte != null) {
                            String brand = SSJSONUtils.getStringValue(carte, "brand");
                            if (brand.length() > 0) {
                                for (SSMarque marque : marques) {
                                    if (marque.getBrand().contentEquals(brand) && marquesAutorises.contains(marque.getIdMarque())) {
                                        String marqueImageUrlString = marque.pictureURL(activity, SSPictureType.paiement);
                                        SSJSONUtils.setValue(carte, "marque_id", marque.getIdMarque());
                                        SSJSONUtils.setValue(carte, "marque_id_paiement", marque.getIdPaiement());
                                        SSJSONUtils.setValue(carte, "marque_image_url", marqueImageUrlString);
                                        SSJSONUtils.setValue(carte, "marque_nom", marque.getNom());

                                        SSJSONUtils.setValue(carte, "id_payment_mode", marque.getIdPaiement());

                                        selectedCarte = carte;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric customer id, is swallowed and logged without a
            // message.
            SSUtils.log("SSFinalisationFragment", "");
        }
    }

    /**
     * Same hint swap as the focus listener: a non-empty number shows the floating hint instead of
     * the inline one.
     */
    private void setPhoneNumber(String phoneNumber) {
        if (phoneNumber.length() > 0) {
            finalisationTelephoneInputLayout.getEditText().setHint("");
            finalisationTelephoneHintTextView.setVisibility(View.VISIBLE);
        } else {
            finalisationTelephoneInputLayout.getEditText().setHint(getString(R.string.telephone));
            finalisationTelephoneHintTextView.setVisibility(View.GONE);
        }

        finalisationTelephoneInputLayout.getEditText().setText(phoneNumber);
    }

    /**
     * Clears every marker, adds one drawn from MarkerShopView at the shop's position and centres
     * there at zoom 14. A latitude or longitude of 0 counts as no position and centres on the
     * fallback coordinates at zoom 12. Does nothing while the map is not ready.
     */
    private void reloadShopMarkers(SSShop currentShop, boolean isLivraison) {
        if (googleMap != null) {
            googleMap.clear();

            if (currentShop.getLatitude() != 0 && currentShop.getLongitude() != 0) {
                MarkerShopView markerView = new MarkerShopView(activity, currentShop, isLivraison);
                Marker shopMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(currentShop.getLatitude(), currentShop.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerView))));

                // The marker is stored on the shop object passed in, which for delivery is a
                // throwaway SSShop holding only coordinates.
                currentShop.setMarker(shopMarker);
            }

            if (currentShop.getLatitude() != 0 && currentShop.getLongitude() != 0) {
                googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(currentShop.getLatitude(), currentShop.getLongitude(), 14f));
            } else {
                // Paris
                googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(48.854997, 2.347949, 12f));
            }
        }
    }

    /**
     * isLivraison false draws the pickup version of the marker; delivery callers pass true.
     */
    private void reloadShopMarkers(SSShop currentShop) {
        reloadShopMarkers(currentShop, false);
    }

    private void cagnottageAction() {
        // Recomputes the earn amount with the same percentage as loadCart, for example total 40 at
        // 5 gives 2, and shows it with the order mode.
        double recupValue = Double.parseDouble(SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_"));
        double cagnottage = total * recupValue / 100;

        (new SSComeInDialog(activity, cagnottage, cartVae)).show();
    }

    private void modifierAction(boolean showHoraires) {
        // Hides the keyboard before the slot screen is pushed, so a focused instructions or phone
        // field does not keep it open.
        SSUtils.hideKeyboard(activity);

        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        livraisonFragment.setShowHoraires(showHoraires);
        activity.addFragmentToBackStack(livraisonFragment, true, true);
    }

    private void cagnotteSwitchAction() {
        // With no available credit an alert is shown and tracked and the switch is left as it is.
        if (SSGeolocation.shared().getCagnotteDisponible() == 0) {
            activity.showAlertDialog((isMySushi ? getString(R.string.votre_cagnotte_my_sushi) : getString(R.string.cagnotte_come_in)), getString(R.string.actuellement_votre_cagnotte_est_vide), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", (isMySushi ? getString(R.string.votre_cagnotte_my_sushi) : getString(R.string.cagnotte_come_in)), getString(R.string.actuellement_votre_cagnotte_est_vide), "panier/paiement");
            return;
        }

        cagnotteSwitchOn = !cagnotteSwitchOn;
        finalisationCagnotteSwitchButton.setImageResource(cagnotteSwitchOn ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);

        // On applies all available credit capped at the total, for example 50 available on a total
        // of 32 applies 32. Off applies none and drops the chosen mode. Both reload the cart,
        // which reruns loadCart and the redraw with the new amount.
        if (cagnotteSwitchOn) {
            SSGeolocation.shared().setCagnotte(SSGeolocation.shared().getCagnotteDisponible());
            if (SSGeolocation.shared().getCagnotte() > total) {
                SSGeolocation.shared().setCagnotte(total);
            }
        } else {
            SSGeolocation.shared().setCagnotte(0);
            selectedPaiement = null;
            cvc = "";
        }

        activity.showLoader(true);
        (new LoadDatasTask()).startTask();
    }

    private void cagnotteAmountAction() {
        // Same empty-credit guard as the switch; otherwise a bottom popup lets the user enter an
        // amount, loaded with the cart total.
        if (SSGeolocation.shared().getCagnotteDisponible() == 0) {
            activity.showAlertDialog((isMySushi ? getString(R.string.votre_cagnotte_my_sushi) : getString(R.string.cagnotte_come_in)), getString(R.string.actuellement_votre_cagnotte_est_vide), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", (isMySushi ? getString(R.string.votre_cagnotte_my_sushi) : getString(R.string.cagnotte_come_in)), getString(R.string.actuellement_votre_cagnotte_est_vide), "panier/paiement");
            return;
        }

        SSCagnotteView cagnotteView = new SSCagnotteView(activity);
        RelativeLayout.LayoutParams cagnotteViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cagnotteViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        cagnotteView.loadWithCagnotte(total);
        cagnotteView.setLayoutParams(cagnotteViewLayoutParams);

        activity.showPopupView(cagnotteView);
    }

    private void ticketAction() {
        // Tapping the account row behaves exactly like the switch.
        ticketSwitchAction();
    }

    /**
     * Flips the ticket switch. When a main mode or card is chosen and the account reports a
     * balance, the ticket and remaining amounts are written straight to the labels with the same
     * arithmetic as reloadGreyView. Turning it on with a mode or card that cannot be combined
     * drops that choice and redraws instead.
     */
    private void ticketSwitchAction() {
        setEdenredSwitchOn(!edenredSwitchOn);

        if (selectedPaiement != null || selectedCarte != null) {
            Double availableAmount = SSJSONUtils.getNullableDoubleValue(edenredCustomer, "availableAmount");

            if (availableAmount != null) {
                double resteDu = total;

                if (edenredSwitchOn) {
                    if (selectedPaiement != null) {
                        // A mode that cannot share the order with the ticket is dropped rather
                        // than the ticket refused.
                        if (!selectedPaiement.isCanUseInMultiPayment()) {
                            selectedPaiement = null;
                            cvc = "";
                            changeCommanderButton();
                            reloadGreyView();
                            return;
                        }
                    } else if (selectedCarte != null) {
                        int idPaiement = SSJSONUtils.getIntValue(selectedCarte, "marque_id_paiement");

                        if (idPaiement > 0) {
                            // The card's mode is found by its brand payment id; an id missing from
                            // setup or 0 keeps the card.
                            List<SSPaiement> paiements = SSSetupDAO.paiements(activity);

                            for (SSPaiement paiement : paiements) {
                                if (idPaiement == paiement.getIdPaiement()) {
                                    if (!paiement.isCanUseInMultiPayment()) {
                                        selectedCarte = null;
                                        changeCommanderButton();
                                        reloadGreyView();
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // When the ticket may pay fees, the cagnotte is taken off first and the ticket
                    // covers the rest up to its balance. If the balance exceeds that amount,
                    // nothing remains.
                    if (edenredPaiement.isAllowFees()) {
                        resteDu = resteDu - SSGeolocation.shared().getCagnotte();
                        if (availableAmount > resteDu) {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                            resteDu = 0;
                        } else {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                            resteDu = resteDu - availableAmount;
                        }
                    } else {
                        // Example: total 30, credit 5, fees 2, balance 10: the credit covers the
                        // fees, 30 − 5 = 25, the ticket pays 10 and 15 is left for the main mode.
                        if (fraisGestion <= SSGeolocation.shared().getCagnotte()) {
                            resteDu = resteDu - SSGeolocation.shared().getCagnotte();

                            if (availableAmount > resteDu) {
                                finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                                resteDu = 0;
                            } else {
                                finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                                resteDu = resteDu - availableAmount;
                            }
                        } else {
                            // Example: total 20, fees 4, credit 0, balance 30: 20 − 4 = 16, the
                            // balance exceeds 16 so the ticket pays 16, then 4 − 0 is added back
                            // and the main mode pays 4.
                            resteDu = resteDu - fraisGestion;

                            if (availableAmount > resteDu) {
                                finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                                resteDu = 0;
                            } else {
                                finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                                resteDu = resteDu - availableAmount;
                            }

                            resteDu = resteDu + fraisGestion - SSGeolocation.shared().getCagnotte();
                        }
                    }
                } else {
                    finalisationMontantTicketTextView.setText(SSFormatters.prix(0));
                    // Ticket off: its share is 0 and the main mode pays the total minus credit.
                    resteDu = resteDu - SSGeolocation.shared().getCagnotte();
                }

                finalisationMontantAutreTextView.setText(SSFormatters.prix(resteDu));
            }
        }

        // Always refreshes the button, including when nothing is chosen and the labels were not
        // touched.
        changeCommanderButton();
    }

    private void ticketConnectAction() {
        // Signed in: shows the loader and logs out, and TicketDisconnectTask calls back here with
        // the refreshed account to open the login page. Signed out: opens the login page only when
        // an authUrl is present. With no account JSON nothing happens.
        if (edenredCustomer != null) {
            boolean auth = SSJSONUtils.getBooleanValue(edenredCustomer, "auth");
            String authUrl = SSJSONUtils.getStringValue(edenredCustomer, "authUrl");

            if (auth) {
                activity.showLoader(true);
                (new TicketDisconnectTask()).startTask();
            } else {
                if (authUrl.length() > 0) {
                    Intent intent = new Intent(activity, SSEdenredActivity.class);
                    intent.putExtra("urlString", authUrl);
                    startActivityForResult(intent, FINALISATION_EDENRED_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Shows the payment picker as a full-screen ViewPager2 popup built from the saved cards and
     * the current restrictions. Each callback hides the popup, except a card pick where the
     * adapter decides, then applies the choice through changeCarte or changeMode.
     */
    private void modeAction() {
        ViewPager2 paiementViewPager = new ViewPager2(activity);
        RelativeLayout.LayoutParams paiementViewPagerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        paiementViewPager.setLayoutParams(paiementViewPagerLayoutParams);

        SSPaiementPagerAdapter paiementPagerAdapter = new SSPaiementPagerAdapter(activity, paiementViewPager, cartesEnregistrees, restrictions);

        paiementPagerAdapter.setOnPaiementPagerAdapterListener(new SSPaiementPagerAdapter.OnPaiementPagerAdapterListener() {
            @Override
            public void selectCarte(SSPaiementPagerAdapter paiementPagerAdapter, JSONObject carte, boolean hidePopupView) {
                if (hidePopupView) {
                    activity.hidePopupView();
                }

                changeCarte(carte);
            }

            @Override
            public void selectPaiement(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement) {
                activity.hidePopupView();
                changeMode(paiement);
            }

            @Override
            public void selectCash(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement, double monnaieCash) {
                activity.hidePopupView();
                // The change amount is stored before changeMode so the redraw already shows it in
                // the mode label.
                monnaie = monnaieCash;
                changeMode(paiement);
            }

            @Override
            public void selectMarque(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement, SSMarque marque) {
                activity.hidePopupView();

                // A direct-link brand opens SSAjoutCarteActivity for the current store, and the
                // new card arrives through onActivityResult; without a store id nothing opens.
                if (marque.isDirectlink()) {
                    JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();

                    if (currentAdresse != null) {
                        String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");

                        if (!idStore.isEmpty()) {
                            Intent intent = new Intent(activity, SSAjoutCarteActivity.class);
                            intent.putExtra("idShop", Integer.parseInt(idStore));
                            intent.putExtra("showSavePreference", true);
                            intent.putExtra("paiement", paiement);
                            intent.putExtra("marque", marque);
                            startActivityForResult(intent, FINALISATION_CARTE_REQUEST_CODE);
                        }
                    }
                } else {
                    // Other brands become a synthetic card JSON: the brand name stands in for the
                    // card number in the row, and without an id_card CommanderTask sends the brand
                    // fields with directlink 0. It replaces all session cards and is selected at
                    // once.
                    JSONObject carte = new JSONObject();
                    SSJSONUtils.setValue(carte, "id_payment_mode", String.valueOf(paiement.getIdPaiement()));
                    SSJSONUtils.setValue(carte, "cardNum", marque.getNom());
                    SSJSONUtils.setValue(carte, "id_payment_method_brand", String.valueOf(marque.getIdMarque()));
                    SSJSONUtils.setValue(carte, "brand", marque.getBrand());
                    String marqueImageUrlString = marque.pictureURL(activity, SSPictureType.paiement);
                    SSJSONUtils.setValue(carte, "marque_id", marque.getIdMarque());
                    SSJSONUtils.setValue(carte, "marque_id_paiement", marque.getIdPaiement());
                    SSJSONUtils.setValue(carte, "marque_image_url", marqueImageUrlString);
                    SSJSONUtils.setValue(carte, "marque_nom", marque.getNom());

                    SSGeolocation.shared().getSessionCartes().clear();
                    SSGeolocation.shared().getSessionCartes().add(carte);

                    changeCarte(carte);
                }
            }
        });

        paiementViewPager.setAdapter(paiementPagerAdapter);

        activity.showPopupView(paiementViewPager);
    }

    /**
     * Opens the comment popup prefilled with the current text unless it is the placeholder. An
     * empty reply restores the placeholder, and commentaire always copies whatever the label then
     * shows.
     */
    public void messageAction() {
        SSCommentaireView commentaireView = new SSCommentaireView(activity);
        RelativeLayout.LayoutParams commentaireViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        commentaireViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        commentaireView.setLayoutParams(commentaireViewLayoutParams);
        commentaireView.setMessage(!finalisationMessageTextView.getText().toString().contentEquals(getString(R.string.message_au_shop))
                ? finalisationMessageTextView.getText().toString() : "");

        commentaireView.setOnCommentaireViewListener((commentaireView1, message) -> {
            finalisationMessageTextView.setText(message.length() > 0 ? message : getString(R.string.message_au_shop));

            commentaire = finalisationMessageTextView.getText().toString();
        });

        activity.showPopupView(commentaireView);
    }


    /**
     * Validation chain before the order; each failed check shows a dialog and returns. Order: a
     * payment is chosen under the same rule as changeCommanderButton, delivery instructions typed
     * or waived, tax number valid when shown, no hidden side dish, a CVC for a card unless fromCvc
     * says one was just typed, then reCAPTCHA and CommanderTask.
     */
    private void commanderAction(boolean fromCvc) {
        SSUtils.hideKeyboard(activity);

        double totalDu = this.total - SSGeolocation.shared().getCagnotte();

        boolean auth = SSJSONUtils.getBooleanValue(edenredCustomer, "auth");
        double availableAmount = SSJSONUtils.getDoubleValue(edenredCustomer, "availableAmount");

        // Uses edenredCustomer directly; reloadGreyView and changeCommanderButton apply the same
        // balance and fee rule, so the button caption and this check agree.
        if (this.edenredSwitchOn && auth && (availableAmount < totalDu || (!edenredPaiement.isAllowFees() && this.fraisGestion > SSGeolocation.shared().getCagnotte())) && this.selectedPaiement == null && this.selectedCarte == null) {
            this.activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), "panier/paiement");
            return;
        } else if (!this.edenredSwitchOn && this.selectedPaiement == null && this.selectedCarte == null) {
            this.activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), "panier/paiement");
            return;
        }

        // Only a VISIBLE instructions field is checked, so pickup, where the field is INVISIBLE,
        // never asks. The no-thanks answer turns the check off and retries the whole chain.
        if (this.validationDatafield && this.finalisationDataEditText.getVisibility() == View.VISIBLE && this.finalisationDataEditText.getText().length() == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(this.activity).create();
            alertDialog.setTitle(getString(R.string.action_impossible));
            alertDialog.setMessage(getString(R.string.vous_n_avez_saisi_aucune_instruction_de_livraison));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.modifier), (dialog, which) -> {
                finalisationDataEditText.requestFocus();
                SSUtils.showKeyboard(activity);
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.non_merci), (dialog, which) -> {
                validationDatafield = false;
                commanderAction();
            });
            alertDialog.show();
            return ;
        }

        // Checked only while the tax field is shown; the dialog offers no way to skip it.
        if (this.finalisationFiscalLayout.getVisibility() == View.VISIBLE && !SSFiscalUtils.isFiscalNumberValide(this.finalisationFiscalEditText.getText().toString())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this.activity).create();
            alertDialog.setTitle(getString(R.string.action_impossible));
            alertDialog.setMessage(getString(R.string.ce_numero_fiscal_n_est_pas_valide));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (dialog, which) -> {});
            alertDialog.show();
            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.ce_numero_fiscal_n_est_pas_valide), "panier/paiement");
            return ;
        }

        try {
            // A side dish not flagged visible stops the order: the store's unavailable list is
            // refreshed in the background and the modify answer returns to the cart and opens that
            // product there.
            for (int i = 0; i < this.produits.length(); i++) {
                JSONObject produit = this.produits.getJSONObject(i);
                JSONArray accompagnements = SSJSONUtils.getJSONArray(produit, "accompagnements");
                if (accompagnements != null) {
                    for (int j = 0; j < accompagnements.length(); j++) {
                        boolean visible = SSJSONUtils.getBooleanValue(accompagnements.getJSONObject(j), "visible");
                        if (!visible) {
                            UpdateStockoutProductTask updateStockoutProductTask = new UpdateStockoutProductTask();
                            updateStockoutProductTask.startTask();

                            this.activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.certaines_options_de_produits_de_votre_panier_ne_sont_pas_disponibles), getString(R.string.annuler), null, getString(R.string.modifier), (dialog, which) -> {
                                activity.backToFragment(SSPanierFragment.class.getName(), true);
                                if (activity.historyFragment != null && activity.historyFragment.size() > 0 && activity.historyFragment.get(activity.historyFragment.size()-1) instanceof SSPanierFragment) {
                                    SSPanierFragment panierFragment = (SSPanierFragment)activity.historyFragment.get(activity.historyFragment.size()-1);
                                    panierFragment.selectProduit(produit);
                                }
                            });
                            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.certaines_options_de_produits_de_votre_panier_ne_sont_pas_disponibles), "panier/total");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSFinalisationFragment", "Error commanderAction : " + e.getMessage());
        }

        // With a card, the CVC popup comes first; its answer is stored and the chain re-enters
        // with fromCvc true so it is not asked twice in a row.
        if (this.selectedCarte != null && !fromCvc) {
            SSCvcView cvcView = new SSCvcView(this.activity);
            RelativeLayout.LayoutParams cvcViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is the value of RelativeLayout.TRUE, anchoring the popup to the bottom as the
            // other popups do.
            cvcViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            cvcView.setLayoutParams(cvcViewLayoutParams);
            cvcView.setOnCvcViewListener((cvcView1, cvc) -> {
                this.cvc = cvc;
                commanderAction(true);
            });
            this.activity.showPopupView(cvcView);
            return ;
        }

        this.activity.showLoader(true);

        // success sends the token with the order, failure hides the loader and shows a retry
        // alert, and notActive submits without a token.
        SSRecaptchaHelper.start(activity, "_RECAPTCHA_ANDROID_ORDER_", new SSRecaptchaHelper.OnRecaptchaHelperListener() {
            @Override
            public void success(String reCaptchaToken) {
                SSFinalisationFragment.this.reCaptchaToken = reCaptchaToken;

                CommanderTask commanderTask = new CommanderTask();
                commanderTask.setTelephone(SSFinalisationFragment.this.finalisationTelephoneInputLayout.getPhoneNumber());
                commanderTask.setData(SSFinalisationFragment.this.finalisationDataEditText.getText().toString());
                commanderTask.setFiscal(SSFinalisationFragment.this.finalisationFiscalLayout.getVisibility() == View.VISIBLE ? SSFinalisationFragment.this.finalisationFiscalEditText.getText().toString() : "");
                // A WebView is created only to read its default user agent for the browser fields
                // of the payment request.
                commanderTask.setUserAgent(new WebView(activity).getSettings().getUserAgentString());
                commanderTask.setReCaptchaToken(reCaptchaToken);
                commanderTask.startTask();
            }

            @Override
            public void failure() {
                SSFinalisationFragment.this.reCaptchaToken = "";

                activity.showLoader(false);
                activity.showAlertDialog(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_reessayer_ulterieurement), getResources().getString(R.string.ok), null);
            }

            @Override
            public void notActive() {
                SSFinalisationFragment.this.reCaptchaToken = "";

                CommanderTask commanderTask = new CommanderTask();
                commanderTask.setTelephone(SSFinalisationFragment.this.finalisationTelephoneInputLayout.getPhoneNumber());
                commanderTask.setData(SSFinalisationFragment.this.finalisationDataEditText.getText().toString());
                commanderTask.setFiscal(SSFinalisationFragment.this.finalisationFiscalLayout.getVisibility() == View.VISIBLE ? SSFinalisationFragment.this.finalisationFiscalEditText.getText().toString() : "");
                commanderTask.setUserAgent(new WebView(activity).getSettings().getUserAgentString());
                commanderTask.startTask();
            }
        });
    }

    /**
     * Entry used by the order button and by retries from dialogs and tasks; with a card selected
     * it asks for the CVC again.
     */
    private void commanderAction() {
        commanderAction(false);
    }

    /**
     * Fetches the cart and posts it as a type-1 bus message, so loadCart runs through
     * onBusEventReceived rather than in this task. onPostExecute then hides the loader, tracks
     * checkout step 3, reapplies the stored customer and redraws; without a cart it shows a retry
     * alert.
     */
    private class LoadDatasTask extends SSAsyncTask {
        private JSONObject cartJSON;
        private boolean taskResult = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cartJSON = SSWebServices.cart(activity);
                if (cartJSON != null) {
                    // Posted from doInBackground; onBusEventReceived moves loadCart to the UI
                    // thread, queued separately from onPostExecute.
                    EventBus.getDefault().post(new SSBusMessage(1, cartJSON));
                    taskResult = true;
                }
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (taskResult) {
                SSTracking.trackCheckout(activity, cartJSON, 3, "");

                if (customer != null) {
                    loadCustomer(customer);
                }

                reloadGreyView();
                changeCommanderButton();
            } else {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "panier/paiement");
            }
        }
    }

    /**
     * After payment, reloads the customer. On success it stops this screen's bus handling, clears
     * session cards and credit, broadcasts the customer, clears unavailable items, prepares a new
     * cart and fetches the newest order. onPostExecute opens the order list with tracking for that
     * order, may ask for a store review and sends the purchase tracking.
     */
    private class SuccessTask extends SSAsyncTask {
        private JSONObject commande = null;
        private JSONObject order = null;
        private String idOrder = "";
        private String marque = "";
        private String errorMessage = "";
        private JSONArray ordering;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject customer = SSWebServices.customer(activity);
                if (customer != null) {
                    if (commentaire != null && commentaire.length() > 0) {
                        SSTracking.trackEvent(activity, "Message shop", "clic", "", "panier/paiement");
                    }

                    // Set before the type-3 post below so this fragment ignores its own broadcast.
                    stopNotifications = true;

                    SSGeolocation.shared().getSessionCartes().clear();
                    SSGeolocation.shared().setCagnotte(0);
                    SSGeolocation.shared().setCagnotteDisponible(0);

                    EventBus.getDefault().post(new SSBusMessage(3, customer));

                    SSGeolocation.shared().getUnavailableProductsInCart().clear();
                    SSGeolocation.shared().prepareCart(activity, customer);

                    ordering = SSJSONUtils.getJSONArray(customer, "ordering");
                    if (ordering != null && ordering.length() > 0) {
                        // The first element of ordering is taken as the order just placed; its
                        // full detail is fetched only for a positive id.
                        commande = ordering.getJSONObject(0);
                        idOrder = SSJSONUtils.getStringValue(commande, "id_order");
                        if (Integer.parseInt(idOrder) > 0) {
                            order = SSWebServices.order(activity, idOrder);
                        }
                        return null;
                    }
                }
                // Reached when no customer came back or the customer has no orders; the message is
                // shown in onPostExecute.
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/paiement");
            } else {
                if (commande != null) {
                    // Switches to the orders tab, sets the order list as the base screen and
                    // pushes the tracking screen for the new order with a close button.
                    activity.getNavigationFooterView().selectCommandes();
                    activity.setFragment(new SSCommandesFragment());

                    SSCommandeSuiviFragment commandeSuiviFragment = new SSCommandeSuiviFragment();
                    commandeSuiviFragment.setParent(getParent(activity));
                    commandeSuiviFragment.setCommande(commande);
                    commandeSuiviFragment.setShowCloseButton(true);
                    activity.addFragmentToBackStack(commandeSuiviFragment, true);

                    // Ask for a review at most about every six months
                    long lastReviewRequest = SSUtils.getSharedPreferenceLongValue(activity, "last_review_request");
                    if (System.currentTimeMillis() - lastReviewRequest > 15778800000L) {
                        ReviewManager manager = ReviewManagerFactory.create(activity);
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        // The timestamp is saved only when the review info is obtained, so a
                        // failed request is tried again after the next order.
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                SSUtils.setSharedPreferenceValue(activity, "last_review_request", System.currentTimeMillis());
                                ReviewInfo reviewInfo = task.getResult();

                                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                                flow.addOnCompleteListener(task1 -> {

                                });
                            }
                        });
                    }

                    SSTracking.trackEvent(activity, "commander", "paiement", "OK", "panier/paiement");

                    // Tracking needs the order detail; the paid value falls back from
                    // total_paid_real to total_paid, then to "0.0".
                    if (order != null) {
                        Bundle parameters = new Bundle();
                        parameters.putString("transaction_id", idOrder);
                        String total_paid_real = SSJSONUtils.getStringValue(order, "total_paid_real");
                        if (total_paid_real.length() == 0) {
                            total_paid_real = SSJSONUtils.getStringValue(order, "total_paid");
                        }
                        parameters.putString("value", total_paid_real.length() > 0 ? total_paid_real : "0.0");
                        SSTracking.trackAdjust(activity, "Purchase", parameters);

                        // Counts the fresh ordering array plus the orders of the customer held
                        // before this task; more than 1 reports a repeat order. For example 1 + 0
                        // sends first-Order 1.
                        int commandesCount = 0;
                        if (ordering != null) {
                            commandesCount = ordering.length();
                        }

                        JSONArray orders = SSJSONUtils.getJSONArray(SSFinalisationFragment.this.customer, "orders");
                        if (orders != null) {
                            commandesCount = commandesCount + orders.length();
                        }

                        parameters.clear();
                        parameters.putString("transaction_id", idOrder);
                        parameters.putString("first-Order", commandesCount > 1 ? "0" : "1");
                        SSTracking.trackAdjust(activity, "First-Order", parameters);

                        try {
                            boolean livraison = true;
                            // vae "1" marks a click-and-collect order, sent as vae 1; any other
                            // value counts as delivery.
                            String vae = SSJSONUtils.getStringValue(commande, "vae");
                            if (vae.contentEquals("1")) {
                                livraison = false;
                            }

                            List<String> idsProduct = new ArrayList<>();
                            JSONArray detail = SSJSONUtils.getJSONArray(order, "detail");
                            if (detail != null) {
                                for (int i = 0; i < detail.length(); i++) {
                                    JSONObject produit = detail.getJSONObject(i);

                                    String idProduct = SSJSONUtils.getStringValue(produit, "id_product");
                                    if (idProduct.length() > 0) {
                                        idsProduct.add(idProduct);
                                    }
                                }
                            }

                            String value = SSJSONUtils.getStringValue(order, "total_paid_real");
                            if (value.length() == 0) {
                                value = SSJSONUtils.getStringValue(order, "total_paid");
                            }

                            double revenue = 0;
                            if (value.length() > 0) {
                                try {
                                    // A value that does not parse leaves revenue at 0 while the
                                    // string value is still sent.
                                    revenue = Double.parseDouble(value);
                                } catch (Exception e) {
                                }
                            }

                            parameters.clear();
                            parameters.putString("transaction_id", idOrder);
                            parameters.putString("cid", idOrder);
                            parameters.putString("value", value.length() > 0 ? value : "0.0");
                            parameters.putString("currency", SSUtils.getSSAppCurrency(activity));
                            parameters.putString("affiliation", SSJSONUtils.getStringValue(order, "id_store"));
                            parameters.putString("coupon", coupon);
                            // Product ids are joined with comma and space, for example 12 and 40
                            // give "12, 40".
                            StringBuilder idsProductString = new StringBuilder();
                            for (String idProduct : idsProduct) {
                                if (idsProductString.length() > 0) {
                                    idsProductString.append(", ");
                                }
                                idsProductString.append(idProduct);
                            }
                            parameters.putString("products_ID", idsProductString.toString());
                            parameters.putString("vae", !livraison ? "1" : "0");
                            SSTracking.trackAdjust(activity, "Order-Details", parameters, null, revenue);
                        } catch (Exception e) {
                            SSUtils.log("SSFinalisationFragment", "Error SuccessTask : " + e.getMessage());
                        }

                        SSTracking.trackPurchase(activity, order, coupon, SSGeolocation.shared().getCagnotte(), marque);
                    }
                }
            }
        }
    }


    // - Inner classes

    private class LivraisonSansContactTask extends SSAsyncTask {
        /**
         * Product id string from setup; sent as id_product, and as id_cart_product when removing.
         */
        private String livraisonSansContactId;
        private boolean remove = false;
        private boolean taskResult = false;

        private void setLivraisonSansContactId(String livraisonSansContactId) {
            this.livraisonSansContactId = livraisonSansContactId;
        }

        public void setRemove(boolean remove) {
            this.remove = remove;
        }

        /**
         * Removing sends a zero-priced line keyed by the product id with no side dishes; adding
         * sends a quantity of 1. A returned cart is broadcast as type 1 so loadCart refreshes
         * totals and the row.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject product = new JSONObject();
                SSJSONUtils.setValue(product, "id_product", livraisonSansContactId);
                if (remove) {
                    SSJSONUtils.setValue(product, "id_cart_product", livraisonSansContactId);
                    SSJSONUtils.setValue(product, "id_cart_discount", 0);
                    SSJSONUtils.setValue(product, "total_price_ttc", "0");
                    SSJSONUtils.setValue(product, "total_cart_price_ht_without_accompagnements", "0");
                    SSJSONUtils.setValue(product, "total_cart_price_ttc_without_accompagnements", "0");
                    SSJSONUtils.setValue(product, "price_ttc", "0.00");
                    SSJSONUtils.setValue(product, "is_product_express", false);
                    SSJSONUtils.setValue(product, "total_price_ht", "0");
                    SSJSONUtils.setValue(product, "accompagnements", new JSONArray());
                } else {
                    SSJSONUtils.setValue(product, "quantity", 1);
                }

                JSONObject cartJSON;
                if (remove) {
                    cartJSON = SSWebServices.cartDelete(activity, product);
                } else {
                    cartJSON = SSWebServices.cartAdd(activity, product);
                }

                if (cartJSON != null) {
                    EventBus bus = EventBus.getDefault();
                    bus.post(new SSBusMessage(1, cartJSON));
                    taskResult = true;
                } else {
                    taskResult = false;
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            // On success the switch shows the new state, on for an add and off for a removal, and
            // an Add-To-Cart event is sent in both cases.
            if (taskResult) {
                setLivraisonSansContactSwitchOn(!remove);

                Bundle parameters = new Bundle();
                parameters.putString("product_ID", livraisonSansContactId);
                SSTracking.trackAdjust(activity, "Add-To-Cart", parameters);
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }

    /**
     * Resolves coordinates for an address through the place webservice and, when both are nonzero,
     * draws a delivery marker and calls the listener. Failures leave the map and the address text
     * as they were.
     */
    private class GetAdresseForMapTask extends SSAsyncTask {
        private double lat = 0, lng = 0;
        private String placeId;
        private JSONObject adresse;
        private OnGetAdresseForMapTaskListener onGetAdresseForMapTaskListener;

        private void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        private void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        private void setOnGetAdresseForMapTaskListener(OnGetAdresseForMapTaskListener onGetAdresseForMapTaskListener) {
            this.onGetAdresseForMapTaskListener = onGetAdresseForMapTaskListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String description = "";
                String descriptionString = SSJSONUtils.getStringValue(adresse, "description");
                String formattedAddress = SSJSONUtils.getStringValue(adresse, "formatted_address");
                String formatedAddress = SSJSONUtils.getStringValue(adresse, "formated_address");
                // The text sent with the place id is the first non-empty of description,
                // formatted_address and formated_address; all three keys are checked.
                if (descriptionString.length() > 0) {
                    description = descriptionString;
                } else if (formattedAddress.length() > 0) {
                    description = formattedAddress;
                } else if (formatedAddress.length() > 0) {
                    description = formatedAddress;
                }

                JSONObject details = SSWebServices.place(activity, placeId, description);
                if (details != null) {
                    lat = SSJSONUtils.getDoubleValue(details, "lat");
                    lng = SSJSONUtils.getDoubleValue(details, "lng");
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (lat != 0 && lng != 0) {
                SSShop shop = new SSShop();
                shop.setLatitude(lat);
                shop.setLongitude(lng);
                reloadShopMarkers(shop, true);
                if (onGetAdresseForMapTaskListener != null) {
                    onGetAdresseForMapTaskListener.success(this, adresse, lat, lng);
                }
            }
        }
    }

    /**
     * Called only after a successful lookup with nonzero coordinates, after the marker is drawn.
     */
    private interface OnGetAdresseForMapTaskListener {
        void success(GetAdresseForMapTask task, JSONObject adresse, double lat, double lng);
    }

    /**
     * Logs out of the ticket account and fetches the account again only when the logout reports
     * status success.
     */
    private class TicketDisconnectTask extends SSAsyncTask {
        private JSONObject edenred;
        private boolean taskResult = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject logout = SSWebServices.logoutEdenred(activity);
                if ((logout != null) && (SSJSONUtils.getStringValue(logout, "status").contentEquals("success"))) {
                    edenred = SSWebServices.edenred(activity);
                    taskResult = true;
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            // Replaced only when logout succeeded; a failed logout keeps the previous Edenred
            // state.
            if (taskResult) edenredCustomer = edenred;
            reloadGreyView();

            if (taskResult) {
                // After a successful logout ticketConnectAction runs with the refreshed account,
                // which opens the login page when an authUrl is present.
                ticketConnectAction();
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }

    /**
     * Replaces the shared unavailable-product ids with the store's stockout list. The list is
     * cleared only when a products array comes back; non-numeric entries are logged and skipped.
     */
    private class UpdateStockoutProductTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                if (currentAdresse != null) {
                    String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");
                    JSONObject stockout = SSWebServices.stockoutproduct(activity, idStore);
                    if (stockout != null) {
                        JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                        if (products != null) {
                            SSGeolocation.shared().getUnavailableProducts().clear();
                            for (int i = 0; i < products.length(); i++) {
                                String product = SSJSONUtils.getStringValue(products, i);
                                try {
                                    int idProduit = Integer.parseInt(product);
                                    SSGeolocation.shared().getUnavailableProducts().add(idProduit);
                                } catch (Exception e) {
                                    SSUtils.log("SSFinalisationFragment", "Error UpdateStockoutProductTask : " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Saves the profile. With mustValidateCommand, the new address is first set as primary. It
     * then reloads the customer and, only when both calls return a customer id, stores it,
     * broadcasts it as type 3 and, with mustValidateCommand, restarts commanderAction.
     */
    private class UpdateProfilTask extends SSAsyncTask {
        private JSONObject informations;
        private boolean mustValidateCommand = false;
        private JSONObject createdAddress;
        private boolean taskResult = false;

        private void setInformations(JSONObject informations) {
            this.informations = informations;
        }

        public void setMustValidateCommand(boolean mustValidateCommand) {
            this.mustValidateCommand = mustValidateCommand;
        }

        public void setCreatedAddress(JSONObject createdAddress) {
            this.createdAddress = createdAddress;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The created address id becomes the primary address before saving, which lets the
                // retried order pass the billing-address check.
                if (mustValidateCommand) {
                    if (createdAddress != null) {
                        SSJSONUtils.setValue(informations, "id_address_primary", SSJSONUtils.getStringValue(createdAddress, "id_address"));
                    }
                }
                JSONObject current = SSWebServices.current(activity, informations);
                if (current != null) {
                    String idCustomer = SSJSONUtils.getStringValue(current, "id_customer");
                    if (idCustomer.length() > 0) {
                        JSONObject updateCustomer = SSWebServices.customer(activity);
                        if (updateCustomer != null) {
                            String updateIdCustomer = SSJSONUtils.getStringValue(updateCustomer, "id_customer");
                            if (updateIdCustomer.length() > 0) {
                                customer = updateCustomer;
                                taskResult = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            if (taskResult) {
                EventBus.getDefault().post(new SSBusMessage(3, customer));
                if (mustValidateCommand) {
                    commanderAction();
                }
            }
        }
    }

    /**
     * Removes the cart's first discount when it has a name and a positive id. An error string from
     * the removal is shown; otherwise the removal response is broadcast as a cart, the app returns
     * to the cart screen and, unless cancelled, the cart screen reopens the discount entry for
     * that name.
     */
    private class FavoriteProductMissingTask extends SSAsyncTask {
        private boolean cancel = false;
        private String error = "";
        private String name;
        private JSONObject discountRemove;

        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject cart = SSWebServices.cart(activity);
                if (cart != null) {
                    JSONArray discounts = SSJSONUtils.getJSONArray(cart, "discounts");
                    if (discounts != null && discounts.length() > 0) {
                        JSONObject discount = SSJSONUtils.getJSONObject(discounts, 0);
                        if (discount != null) {
                            name = SSJSONUtils.getStringValue(discount, "name");
                            int idDiscount = SSJSONUtils.getIntValue(discount, "id_cart_discount");
                            if (name.length() > 0 && idDiscount > 0) {
                                discountRemove = SSWebServices.discountRemove(activity, idDiscount);
                                if (discountRemove != null) {
                                    error = SSJSONUtils.getStringValue(discountRemove, "error");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            if (error.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), error, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), error, "panier/total");
            } else {
                {
                    EventBus bus = EventBus.getDefault();
                    bus.post(new SSBusMessage(1, discountRemove));
                }

                activity.backToFragment(SSPanierFragment.class.getName(), true);
                if (!cancel) {
                    if (activity.historyFragment != null && activity.historyFragment.size() > 0 && activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSPanierFragment) {
                        SSPanierFragment panierFragment = (SSPanierFragment) activity.historyFragment.get(activity.historyFragment.size() - 1);
                        panierFragment.reductionAction(null, name);
                    }
                }
            }
        }
    }

    /**
     * For each product id the order reported out of stock, finds its line in the cart's
     * unavailable_products, strips quantity and deposit, deletes it and broadcasts each returned
     * cart; every pair of ids is compared, so n flagged ids and m lines give n times m checks.
     */
    private class StockoutProductTask extends SSAsyncTask {
        private JSONArray stockoutProducts;

        private void setStockoutProducts(JSONArray stockoutProducts) {
            this.stockoutProducts = stockoutProducts;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject cart = SSWebServices.cart(activity);
                if (cart != null) {
                    JSONArray indisponibles = SSJSONUtils.getJSONArray(cart, "unavailable_products");
                    if ((indisponibles != null) && (stockoutProducts != null)) {
                        for (int i = 0; i < stockoutProducts.length(); i++) {
                            int stockoutProduct = SSJSONUtils.getIntValue(stockoutProducts, i);
                            for (int j = 0; j < indisponibles.length(); j++) {
                                JSONObject produit = SSJSONUtils.getJSONObject(indisponibles, j);
                                if (produit != null) {
                                    int idProduct = SSJSONUtils.getIntValue(produit, "id_product");
                                    if (idProduct == stockoutProduct) {
                                        produit.remove("quantity");
                                        produit.remove("deposit");
                                        JSONObject cartDelete = SSWebServices.cartDelete(activity, produit);
                                        if (cartDelete != null) {
                                            EventBus bus = EventBus.getDefault();
                                            bus.post(new SSBusMessage(1, cartDelete));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);
            if (getView() == null) {
                return;
            }
        }
    }

    /**
     * Runs the order request off the UI thread. Each exit leaves its outcome in exactly one result
     * field (needCvc, statusHtmlString, form, ogoneUrl, one of the error strings, or status 1),
     * with errorMessage as the fallback.
     *
     * Populated by the order request; onPostExecute acts on only the first outcome that is set, in
     * a fixed priority order: CVC, 3-D Secure, Ogone form, Ogone URL, cross-selling, stockout,
     * missing favourite, SMS acceptance, SMS code, error, success.
     */
    private class CommanderTask extends SSAsyncTask {
        /**
         * Copied in before startTask. reCaptchaToken hides the fragment field of the same name and
         * stays null when reCAPTCHA is not active, which leaves the token out of the request.
         */
        private String telephone, data, fiscal, userAgent, reCaptchaToken;
        /**
         * Status starts at -1 and the message fields start empty, so an unset result reads as -1
         * or an empty string.
         *
         * Stays -1 unless the response carries a status; -1 means the response type below says
         * what to do next, and 1 means the order went through.
         *
         * -1 means no status was received; only 1 leads to SuccessTask, and only when every
         * message and redirect field is still at its empty default.
         */
        private int status = -1;
        /**
         * need_cvc 1 from the response; it has the highest priority and reopens the CVC popup.
         */
        private int needCvc = 0;
        private String statusHtmlString = "";
        private JSONObject form = null;
        private String ogoneUrl = "";
        private String crossSellingError = "";
        private String crossSellingIdCartProduct = "";
        private String stockoutProductError = "";
        private JSONArray stockoutProducts = null;
        private String favoriteProductMissingError = "";
        private String acceptSmsConfirmationCodeMessage = "";
        private String smsConfirmationMessage = "";
        /**
         * Number of digits the SMS code view expects, from code_size.
         */
        private int codeSize = 0;
        private String errorMessage = "";

        private void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        private void setData(String data) {
            this.data = data;
        }

        private void setFiscal(String fiscal) {
            this.fiscal = fiscal;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Two phases: sync the delivery address, then build and send the payment request and
            // map the response to one result field. Any exception sets the generic retry message.
            try {
                JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();

                if (currentAdresse != null) {
                    boolean VAE = SSJSONUtils.getBooleanValue(currentAdresse, "vae");

                    // Pickup orders skip the address sync entirely.
                    if (!VAE) {

                        String id_address_delivery = SSJSONUtils.getStringValue(currentAdresse, "id_address_delivery");

                        // The "new" marker means an address chosen this session and not yet saved;
                        // it is created with the phone and instructions and attached to the cart.
                        // If creation fails the order stops with the retry message.
                        if (id_address_delivery.contentEquals("new")) {

                            JSONObject adresse = new JSONObject();
                            SSJSONUtils.setValue(adresse, "deleted", "0");

                            String type = SSJSONUtils.getStringValue(currentAdresse, "type");
                            if (type.length() == 0) {
                                type = SSAliasType.defaut.toString();
                            }
                            SSJSONUtils.setValue(adresse, "type", type);
                            SSJSONUtils.setValue(adresse, "alias", SSJSONUtils.getStringValue(currentAdresse, "alias"));
                            SSJSONUtils.setValue(adresse, "place_id", SSJSONUtils.getStringValue(currentAdresse, "place_id"));
                            SSJSONUtils.setValue(adresse, "description", SSJSONUtils.getStringValue(currentAdresse, "formatted_address"));
                            SSJSONUtils.setValue(adresse, "formatted_address", SSJSONUtils.getStringValue(currentAdresse, "formatted_address"));
                            SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(currentAdresse, "id_postcode"));
                            SSJSONUtils.setValue(adresse, "id_district", SSJSONUtils.getStringValue(currentAdresse, "id_district"));
                            SSJSONUtils.setValue(adresse, "number", SSJSONUtils.getStringValue(currentAdresse, "number"));
                            SSJSONUtils.setValue(adresse, "street", SSJSONUtils.getStringValue(currentAdresse, "street"));
                            SSJSONUtils.setValue(adresse, "postcode", SSJSONUtils.getStringValue(currentAdresse, "postcode"));
                            SSJSONUtils.setValue(adresse, "city", SSJSONUtils.getStringValue(currentAdresse, "city"));

                            String source = SSJSONUtils.getStringValue(currentAdresse, "source");
                            // A source of "2" is kept and any other value is sent as "1".
                            SSJSONUtils.setValue(adresse, "source", (source.contentEquals("2")) ? "2" : "1");
                            SSJSONUtils.setValue(adresse, "phone", telephone);
                            SSJSONUtils.setValue(adresse, "data", data);
                            SSJSONUtils.setValue(adresse, "attach_to_cart", 1);

                            JSONObject addressCreate = SSWebServices.addressCreate(activity, adresse);
                            if (addressCreate != null) {
                                String id_address = SSJSONUtils.getStringValue(addressCreate, "id_address");
                                // Stored under "idAddressDelivery", and the "new" marker above is
                                // replaced so a retry does not create the address again. The
                                // session address list is cleared only after a successful create.
                                SSJSONUtils.setValue(SSGeolocation.shared().getCurrentAdresse(), "idAddressDelivery", id_address);
                                SSJSONUtils.setValue(SSGeolocation.shared().getCurrentAdresse(), "id_address_delivery", id_address);
                                SSJSONUtils.setValue(SSGeolocation.shared().getCurrentAdresse(), "id_address", id_address);
                                SSGeolocation.shared().getSessionAdresses().clear();
                            } else {
                                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                                return null;
                            }
                        } else {
                            // For an existing address only changed instructions are saved; a
                            // failed update stops the order with the retry message.
                            String dataB = SSJSONUtils.getStringValue(currentAdresse, "data");

                            if (!data.contentEquals(dataB)) {

                                SSJSONUtils.setValue(currentAdresse, "data", data);

                                String id_address_delivery2 = SSJSONUtils.getStringValue(currentAdresse, "id_address");

                                JSONObject addressUpdate = SSWebServices.addressUpdate(activity, id_address_delivery2, currentAdresse);
                                if (addressUpdate != null) {
                                    SSJSONUtils.setValue(SSGeolocation.shared().getCurrentAdresse(), "data", data);
                                } else {
                                    this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                                    return null;
                                }
                            }
                        }
                    }
                }

                JSONObject datas = new JSONObject();

                // The balance reads as 0 when the account has none, which sends the request
                // without multiple payment.
                double availableAmount = SSJSONUtils.getDoubleValue(edenredCustomer, "availableAmount");

                // MultiplePayment : le Layout Edenred doit etre affiche et
                // switche on
                // ET
                // Le montant declare doit etre superieur a 0
                if (finalisationTicketEdenredLayout.getVisibility() == View.VISIBLE && edenredSwitchOn && availableAmount > 0) {
                    // Si Edenred > certaines conditions
                    if (availableAmount >= (total - SSGeolocation.shared().getCagnotte()) && (edenredPaiement.isAllowFees() || fraisGestion <= SSGeolocation.shared().getCagnotte())) {
                        // Condition 1 : paiement Edenred seul, le montant dispo couvre le reste a regler apres cagnotte
                        SSJSONUtils.setValue(datas, "use_multiple_payment", "false");
                        SSJSONUtils.setValue(datas, "id_payment_mode", String.valueOf(edenredPaiement.getIdPaiement()));
                    } else {
                        // Condition 2 : MultiplePayment, mais le montant restant a regler n'est pas complete par Edenred
                        SSJSONUtils.setValue(datas, "use_multiple_payment", "true");
                        // Example: due 25 after credit, balance 10: multiple payment with 10
                        // declared on the ticket mode and the rest on the chosen mode or card.
                        SSJSONUtils.setValue(datas, "multiple_payment_available_amount", String.valueOf(availableAmount));
                        SSJSONUtils.setValue(datas, "multiple_id_payment_mode", String.valueOf(edenredPaiement.getIdPaiement()));

                        // prepare le montant restant a regler
                        if (selectedPaiement != null) {

                            SSJSONUtils.setValue(datas, "id_payment_mode", String.valueOf(selectedPaiement.getIdPaiement()));
                            // For this one provider, the mode id is also sent as the brand id,
                            // with a fixed brand name and directlink 0.
                            if (selectedPaiement.getProvider().contentEquals("PaytabsProvider")) {
                                SSJSONUtils.setValue(datas, "params[id_payment_method_brand]", String.valueOf(selectedPaiement.getIdPaiement()));
                                SSJSONUtils.setValue(datas, "params[brand]", "Paytabs");
                                SSJSONUtils.setValue(datas, "params[directlink]", "0");
                            }
                        } else if (selectedCarte != null) {
                            SSJSONUtils.setValue(datas, "id_payment_mode", SSJSONUtils.getStringValue(selectedCarte, "id_payment_mode"));
                        }
                    }
                } else {
                    // aucun multiplePayment
                    SSJSONUtils.setValue(datas, "use_multiple_payment", "false");

                    if (selectedPaiement != null) {
                        SSJSONUtils.setValue(datas, "id_payment_mode", String.valueOf(selectedPaiement.getIdPaiement()));
                        if (selectedPaiement.getProvider().contentEquals("PaytabsProvider")) {
                            SSJSONUtils.setValue(datas, "params[id_payment_method_brand]", String.valueOf(selectedPaiement.getIdPaiement()));
                            SSJSONUtils.setValue(datas, "params[brand]", "Paytabs");
                            SSJSONUtils.setValue(datas, "params[directlink]", "0");
                        }
                    } else if (selectedCarte != null) {
                        SSJSONUtils.setValue(datas, "id_payment_mode", SSJSONUtils.getStringValue(selectedCarte, "id_payment_mode"));
                    }
                }

                // Browser description fields sent with the payment; Java enabled and colour depth
                // are fixed values, the rest come from the device.
                SSJSONUtils.setValue(datas, "extraParams[browserJavaEnabled]", "true");
                TimeZone tz = TimeZone.getDefault();
                // Offset in minutes for the current instant, so it follows today's zone rules.
                // An offset of 3,600,000 ms gives 60; zones west of UTC give negative values.
                SSJSONUtils.setValue(datas, "extraParams[browserTimeZone]", String.valueOf(((tz.getOffset(System.currentTimeMillis()) / 1000) / 60)));
                SSJSONUtils.setValue(datas, "extraParams[browserColorDepth]", "32");
                // Lowercase language and uppercase country joined by a dash; for example "FR" and
                // "fr" give "fr-FR".
                SSJSONUtils.setValue(datas, "extraParams[browserLanguage]", SSUtils.getSSAppLanguage(activity).toLowerCase() + "-" + SSUtils.getSSAppCountry(activity).toUpperCase());

                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;

                // Screen size is read in pixels and sent converted to dp.
                SSJSONUtils.setValue(datas, "extraParams[browserScreenWidth]", String.valueOf(SSUtils.getValueInDPFromPixels(activity, screenWidth)));
                SSJSONUtils.setValue(datas, "extraParams[browserScreenHeight]", String.valueOf(SSUtils.getValueInDPFromPixels(activity, screenHeight)));

                SSJSONUtils.setValue(datas, "extraParams[browserUserAgent]", userAgent);

                if (cvc.length() > 0) {
                    SSJSONUtils.setValue(datas, "params[cvc]", cvc);
                }

                // A saved card is sent by id_card with used true; a synthetic brand card has no
                // id_card and is sent by brand id and brand name with directlink 0.
                if (selectedCarte != null) {
                    String id_card = SSJSONUtils.getStringValue(selectedCarte, "id_card");

                    String id_payment_method_brand = SSJSONUtils.getStringValue(selectedCarte, "id_payment_method_brand");
                    String brand = SSJSONUtils.getStringValue(selectedCarte, "brand");

                    if (id_card.length() > 0) {
                        SSJSONUtils.setValue(datas, "params[id_card]", id_card);
                        SSJSONUtils.setValue(datas, "params[used]", "true");
                    } else if (id_payment_method_brand.length() > 0 && brand.length() > 0) {
                        SSJSONUtils.setValue(datas, "params[id_payment_method_brand]", id_payment_method_brand);
                        SSJSONUtils.setValue(datas, "params[brand]", brand);
                        SSJSONUtils.setValue(datas, "params[directlink]", "0");
                    }
                }

                // Amount due rounded to cents, for example 30 − 7.126 = 22.874 gives 2287.4,
                // rounded to 2287, then 22.87.
                SSJSONUtils.setValue(datas, "total_price_ttc", String.valueOf(Math.round((total - SSGeolocation.shared().getCagnotte()) * 100.0) / 100.0));

                // Spaces are removed from the phone number; telephone must be non-null for this
                // call.
                SSJSONUtils.setValue(datas, "phone", telephone.replace(" ", ""));

                SSJSONUtils.setValue(datas, "useasphonecustomer", "1");

                // The placeholder text counts as no message.
                SSJSONUtils.setValue(datas, "informations", (commentaire.contentEquals(getString(R.string.message_au_shop))) ? "" : commentaire);
                // The applied credit is sent under both cagnotte and amountReduce.
                SSJSONUtils.setValue(datas, "cagnotte", String.valueOf(SSGeolocation.shared().getCagnotte()));
                SSJSONUtils.setValue(datas, "amountReduce", String.valueOf(SSGeolocation.shared().getCagnotte()));
                SSJSONUtils.setValue(datas, "return_money", String.valueOf(monnaie));

                if (fiscal != null) {
                    if (fiscal.length() > 0) {
                        SSJSONUtils.setValue(datas, "tax_identification_number", fiscal);
                    }
                }

                // Both SMS values are sent once and reset, so a later submission needs the user to
                // confirm again.
                if (smsAccept) {
                    SSJSONUtils.setValue(datas, "sms_accept", "1");
                    smsAccept = false;
                }

                if (smsCode.length() > 0) {
                    SSJSONUtils.setValue(datas, "sms_code", smsCode);
                    smsCode = "";
                }

                if (reCaptchaToken != null && reCaptchaToken.length() > 0) {
                    SSJSONUtils.setValue(datas, "token", reCaptchaToken);
                }

                JSONObject paiementJSON = SSWebServices.paiement(activity, datas);

                if (paiementJSON != null) {

                    this.status = SSJSONUtils.getIntValue(paiementJSON, "status");
                    this.needCvc = SSJSONUtils.getIntValue(paiementJSON, "need_cvc");

                    // A CVC request wins over everything else in the response and ends processing
                    // here.
                    if (this.needCvc == 1) {
                        return null;
                    }

                    String error = SSJSONUtils.getStringValue(paiementJSON, "error");

                    // This error gets a fixed translated message; onPostExecute recognises it by
                    // comparing that text and opens the address flow.
                    if (error.contentEquals("NoValidAddress")) {
                        this.errorMessage = getString(R.string.merci_de_nous_indiquer_votre_adresse_de_facturation_pour_proceder_au_paiement_en_ligne);
                        return null;
                    }

                    // Without a final status, the response type decides the next step; each
                    // handled type sets its own field and returns.
                    if (this.status == -1) {

                        String type = SSJSONUtils.getStringValue(paiementJSON, "type");
                        if (type.contentEquals("Print")) {
                            JSONObject print = SSJSONUtils.getJSONObject(paiementJSON, "print");
                            if (print != null) {
                                String content = SSJSONUtils.getStringValue(print, "content");

                                if (content.length() > 0) {
                                    // The print content is base64 HTML decoded as UTF-8, later
                                    // shown by SS3DSecureFragment.
                                    byte[] data = Base64.decode(content, Base64.DEFAULT);
                                    this.statusHtmlString = new String(data, StandardCharsets.UTF_8);

                                    return null;
                                }
                            }
                        } else if (type.contentEquals("SubmitForm")) {
                            this.form = SSJSONUtils.getJSONObject(paiementJSON, "form");
                            return null;
                        } else if (type.contentEquals("Redirect")) {
                            this.ogoneUrl = SSJSONUtils.getStringValue(paiementJSON, "redirect");
                            return null;
                        } else if (type.contentEquals("CrossSellingError")) {
                            this.crossSellingError = SSJSONUtils.getStringValue(paiementJSON, "error");
                            JSONArray cross_selling_products_errors = SSJSONUtils.getJSONArray(paiementJSON, "cross_selling_products_errors");
                            // Only the first cart line id from the error list is kept for the
                            // modify button; the store's unavailable list is refreshed at the same
                            // time.
                            if (this.crossSellingError.length() > 0 && cross_selling_products_errors != null) {
                                if (cross_selling_products_errors.length() > 0) {
                                    this.crossSellingIdCartProduct = cross_selling_products_errors.getString(0);

                                    if (currentAdresse != null) {
                                        String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");

                                        JSONObject stockout = SSWebServices.stockoutproduct(activity, idStore);
                                        if (stockout != null) {
                                            JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                                            if (products != null) {
                                                SSGeolocation.shared().getUnavailableProducts().clear();
                                                for (int i = 0; i < products.length(); i++) {
                                                    String idproduit = SSJSONUtils.getStringValue(products, i);
                                                    try {
                                                        int idProduct = Integer.parseInt(idproduit);
                                                        SSGeolocation.shared().getUnavailableProducts().add(idProduct);
                                                    } catch (Exception e) {
                                                        SSUtils.log("SSFinalisationFragment", "Error CommanderTask : " + e.getMessage());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return null;
                        } else if (type.contentEquals("StockoutProductError")) {
                            // The flagged ids are kept for StockoutProductTask, and the store's
                            // unavailable list is refreshed.
                            this.stockoutProductError = SSJSONUtils.getStringValue(paiementJSON, "error");
                            this.stockoutProducts = SSJSONUtils.getJSONArray(paiementJSON, "stockout_products");

                            if (currentAdresse != null) {
                                String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");

                                JSONObject stockout = SSWebServices.stockoutproduct(activity, idStore);
                                if (stockout != null) {
                                    JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                                    if (products != null) {
                                        SSGeolocation.shared().getUnavailableProducts().clear();
                                        for (int i = 0; i < products.length(); i++) {
                                            String idproduit = SSJSONUtils.getStringValue(products, i);
                                            try {
                                                int idProduct = Integer.parseInt(idproduit);
                                                SSGeolocation.shared().getUnavailableProducts().add(idProduct);
                                            } catch (Exception e) {
                                                SSUtils.log("SSFinalisationFragment", "Error CommanderTask : " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                            return null;
                        } else if (type.contentEquals("FavoriteProductMissingError")) {
                            // Only the message is kept; FavoriteProductMissingTask deals with the
                            // cart discount when the user answers.
                            this.favoriteProductMissingError = SSJSONUtils.getStringValue(paiementJSON, "error");

                            if (currentAdresse != null) {
                                String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");

                                JSONObject stockout = SSWebServices.stockoutproduct(activity, idStore);
                                if (stockout != null) {
                                    JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                                    if (products != null) {
                                        SSGeolocation.shared().getUnavailableProducts().clear();
                                        for (int i = 0; i < products.length(); i++) {
                                            String idproduit = SSJSONUtils.getStringValue(products, i);
                                            try {
                                                int idProduct = Integer.parseInt(idproduit);
                                                SSGeolocation.shared().getUnavailableProducts().add(idProduct);
                                            } catch (Exception e) {
                                                SSUtils.log("SSFinalisationFragment", "Error CommanderTask : " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                            return null;
                        } else if (type.contentEquals("AcceptSmsConfirmationCode")) {
                            this.acceptSmsConfirmationCodeMessage = SSJSONUtils.getStringValue(paiementJSON, "error");
                            return null;
                        } else if (type.contentEquals("NeedSmsConfirmationCode") || type.contentEquals("InvalidSmsConfirmationCode")) {
                            this.smsConfirmationMessage = SSJSONUtils.getStringValue(paiementJSON, "error");
                            this.codeSize = SSJSONUtils.getIntValue(paiementJSON, "code_size");
                            return null;
                        }
                    }

                    // Status 1 with no field set above leaves everything empty, which
                    // onPostExecute reads as success.
                    if (this.status == 1) {
                        return null;
                    }

                    // Any other error text is shown as received; a response with neither error nor
                    // status falls through to the generic retry message.
                    if (error.length() > 0) {
                        this.errorMessage = error;
                        return null;
                    }
                }
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            } catch (Exception ignored) {
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Nothing is shown once the view is gone.
            if (getView() == null)
                return;

            // The CVC answer is stored and the whole validation chain runs again.
            if (needCvc == 1) {
                SSCvcView cvcView = new SSCvcView(activity);
                RelativeLayout.LayoutParams cvcViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cvcViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                cvcView.setLayoutParams(cvcViewLayoutParams);
                cvcView.setOnCvcViewListener((cvcView1, cvc) -> {
                    SSFinalisationFragment.this.cvc = cvc;
                    commanderAction();
                });
                activity.showPopupView(cvcView);
            } else if (statusHtmlString.length() > 0) {
                SS3DSecureFragment secureFragment = new SS3DSecureFragment();
                secureFragment.setParent(getParent(activity));
                secureFragment.setHtmlString(statusHtmlString);
                // The 3-D Secure screen receives the chosen mode, or for a card the mode found by
                // its id_payment_mode when exactly one setup mode matches.
                if (selectedPaiement != null)
                    secureFragment.setPaiement(selectedPaiement);
                else if (selectedCarte != null) {
                    int idPaymentMode = SSJSONUtils.getIntValue(selectedCarte, "id_payment_mode");
                    if (idPaymentMode > 0) {
                        List<SSPaiement> paiements = SSSetupDAO.paiements(activity, null, idPaymentMode);
                        if (paiements.size() == 1)
                            secureFragment.setPaiement(paiements.get(0));
                    }
                }
                // When the 3-D Secure screen reports completion, SuccessTask loads the resulting
                // order.
                secureFragment.setOn3DSecureFragmentListener(secureFragment1 -> {
                    activity.showLoader(true);
                    SuccessTask successTask = new SuccessTask();
                    successTask.startTask();
                });
                activity.addFragmentToBackStack(secureFragment, true, true);
            } else if (form != null){
                // The form goes as a JSON string; the result comes back to onActivityResult under
                // request 98, which starts SuccessTask.
                Intent ogoneIntent = new Intent(activity, SSOgoneActivity.class);
                ogoneIntent.putExtra("form", form.toString());
                startActivityForResult(ogoneIntent, 98);
            } else if (ogoneUrl != null && ogoneUrl.length() > 0) {
                Intent ogoneIntent = new Intent(activity, SSOgoneActivity.class);
                ogoneIntent.putExtra("url", ogoneUrl);
                ogoneIntent.putExtra("paiement", selectedPaiement);
                startActivityForResult(ogoneIntent, 98);
            } else if (crossSellingError != null && crossSellingError.length() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(getString(R.string.action_impossible));
                alertDialog.setMessage(crossSellingError);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {
                });
                // Modify finds the cart line with the flagged cart product id and opens the custom
                // box editor or the product editor with that line to delete and its side dishes
                // preselected.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.modifier), (dialog, which) -> {
                    for (int i = 0; i < produits.length(); i++) {
                        JSONObject produit = SSJSONUtils.getJSONObject(produits, i);
                        String idProductCart = SSJSONUtils.getStringValue(produit, "id_cart_product");
                        int idProduct = SSJSONUtils.getIntValue(produit, "id_product");
                        JSONArray selectedAccompagnements = SSJSONUtils.getJSONArray(produit, "accompagnements");
                        if (idProductCart.contentEquals(crossSellingIdCartProduct) && idProduct > 0 && selectedAccompagnements != null) {
                            int currentJour = SSGeolocation.shared().currentJour(activity);
                            int currentHeure = SSGeolocation.shared().currentHeure(activity);
                            Date currentDate = SSGeolocation.shared().currentDate(activity);
                            SSProduit element = SSCarteDAO.produit(activity, idProduct, currentJour, currentHeure, currentDate);
                            if (element != null) {
                                produit.remove("quantity");
                                produit.remove("deposit");
                                if (SSCarteDAO.isCustomBox(activity, idProduct)) {
                                    SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                                    customBoxFragment.setProduit(element);
                                    customBoxFragment.setCategorie(null);
                                    customBoxFragment.setProduitToDelete(produit);
                                    activity.addFragmentToBackStack(customBoxFragment, true, true);
                                } else {
                                    SSProduitFragment produitFragment = new SSProduitFragment();
                                    produitFragment.setProduit(element);
                                    produitFragment.setCategorie(null);
                                    produitFragment.setSelectedAccompagnements(selectedAccompagnements);
                                    produitFragment.setProduitToDelete(produit);
                                    activity.addFragmentToBackStack(produitFragment, true, true);
                                }
                                SSTracking.trackViewItem(activity, element, null);
                            }
                            break;
                        }
                    }
                });
                alertDialog.show();

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), crossSellingError, "panier/paiement");
            } else if (stockoutProductError != null && stockoutProductError.length() > 0 && stockoutProducts != null) {
                // The question is singular for one flagged product and plural otherwise; the
                // remove answer starts StockoutProductTask.
                String message = stockoutProductError + "\n";
                if (stockoutProducts.length() == 1)
                    message += getString(R.string.souhaitez_vous_retirer_le_produit_du_panier);
                else
                    message += getString(R.string.souhaitez_vous_les_retirer_du_panier);
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(getString(R.string.action_impossible));
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.supprimer), (dialog, which) -> {
                    activity.showLoader(true);
                    StockoutProductTask stockoutProductTask = new StockoutProductTask();
                    stockoutProductTask.setStockoutProducts(stockoutProducts);
                    stockoutProductTask.startTask();
                });
                alertDialog.show();

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), stockoutProductError, "panier/paiement");
            } else if (favoriteProductMissingError != null && favoriteProductMissingError.length() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(getString(R.string.action_impossible));
                alertDialog.setMessage(favoriteProductMissingError);
                // Both answers remove the cart discount; cancel only returns to the cart, while
                // verify also reopens the discount entry there.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {
                    activity.showLoader(true);
                    FavoriteProductMissingTask favoriteProductMissingTask = new FavoriteProductMissingTask();
                    favoriteProductMissingTask.setCancel(true);
                    favoriteProductMissingTask.startTask();
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.verifier), (dialog, which) -> {
                    activity.showLoader(true);
                    FavoriteProductMissingTask favoriteProductMissingTask = new FavoriteProductMissingTask();
                    favoriteProductMissingTask.setCancel(false);
                    favoriteProductMissingTask.startTask();
                });
                alertDialog.show();

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), favoriteProductMissingError, "panier/paiement");
            } else if (acceptSmsConfirmationCodeMessage.length() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(getString(R.string.action_impossible));
                alertDialog.setMessage(acceptSmsConfirmationCodeMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.modifier), (dialog, which) -> {
                });
                // OK resubmits with sms_accept; modify only closes the dialog.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> {
                    smsAccept = true;
                    commanderAction();
                });
                alertDialog.show();

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), acceptSmsConfirmationCodeMessage, "panier/paiement");
            } else if (smsConfirmationMessage.length() > 0) {
                SSSmsCodeView smsCodeView = new SSSmsCodeView(activity, smsConfirmationMessage, codeSize);
                RelativeLayout.LayoutParams cvcViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cvcViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                smsCodeView.setLayoutParams(cvcViewLayoutParams);
                // askCode resubmits with sms_accept to get a new code; validateCode resubmits with
                // the typed code.
                smsCodeView.setOnSmsCodeViewListener(new SSSmsCodeView.OnSmsCodeViewListener() {
                    @Override
                    public void askCode(SSSmsCodeView smsCodeView) {
                        smsAccept = true;
                        commanderAction();
                    }

                    @Override
                    public void validateCode(SSSmsCodeView smsCodeView, String smsCode) {
                        SSFinalisationFragment.this.smsCode = smsCode;
                        commanderAction();
                    }
                });
                activity.showPopupView(smsCodeView);
            } else if (errorMessage.length() > 0) {
                // The billing-address message opens an address form chosen by setup: a manual
                // form, in a variant for one application package, or the search screen. Each
                // created address runs UpdateProfilTask with mustValidateCommand, which saves it
                // as primary and resubmits.
                if (errorMessage.contentEquals(getString(R.string.merci_de_nous_indiquer_votre_adresse_de_facturation_pour_proceder_au_paiement_en_ligne))) {
                    activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), (dialog, which) -> {
                        String addressAutoCompleteMode = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
                        if (addressAutoCompleteMode.contentEquals("manual")) {
                            if (activity.getPackageName().contentEquals("com.ixdavan.ae")) {
                                SSAdresseFormulaireBisFragment adresseFormulaireBisFragment = new SSAdresseFormulaireBisFragment();
                                adresseFormulaireBisFragment.setOnAdresseFormulaireBisFragmentForCreationListener((adresseFormulaireBisFragment1, adresse) -> {
                                    activity.showLoader(true);
                                    UpdateProfilTask updateProfilTask = new UpdateProfilTask();
                                    updateProfilTask.setInformations(customer);
                                    updateProfilTask.setMustValidateCommand(true);
                                    updateProfilTask.setCreatedAddress(adresse);
                                    updateProfilTask.startTask();
                                });
                                activity.addFragmentToBackStack(adresseFormulaireBisFragment, true, true);
                            } else {
                                SSAdresseFormulaireFragment fragment = new SSAdresseFormulaireFragment();
                                fragment.setManualMode(true);
                                fragment.setOnAdresseFormulaireFragmentForCreationListener((adresseFormulaireFragment, adresse) -> {
                                    activity.showLoader(true);
                                    UpdateProfilTask updateProfilTask = new UpdateProfilTask();
                                    updateProfilTask.setInformations(customer);
                                    updateProfilTask.setMustValidateCommand(true);
                                    updateProfilTask.setCreatedAddress(adresse);
                                    updateProfilTask.startTask();
                                });
                                activity.addFragmentToBackStack(fragment, true, true);
                            }
                        } else {
                            SSRechercheFragment rechercheFragment = new SSRechercheFragment();
                            rechercheFragment.setOnRechercheFragmentForCreationListener((rechercheFragment1, address) -> {
                                activity.showLoader(true);
                                UpdateProfilTask updateProfilTask = new UpdateProfilTask();
                                updateProfilTask.setInformations(customer);
                                updateProfilTask.setMustValidateCommand(true);
                                updateProfilTask.setCreatedAddress(address);
                                updateProfilTask.startTask();
                            });
                            activity.addFragmentToBackStack(rechercheFragment, true, true);
                        }
                    });
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/paiement");
                    SSTracking.trackEvent(activity, "commander", "paiement", "KO", "panier/paiement");
                }
            } else if (status == 1) {
                activity.showLoader(true);
                SuccessTask successTask = new SuccessTask();
                successTask.startTask();
                return;
            }

            // Every other outcome has already opened its popup, screen or dialog, so the loader is
            // hidden here.
            activity.showLoader(false);
        }
    }
}
