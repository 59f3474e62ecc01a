package com.ixdavan.common.fragments.carte.panier;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFiscalUtils;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSMapUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSFilArianeView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payment step of the cart flow. It collects delivery and address choices, the contactless option,
 * phone, tax number, balance, meal tickets, payment mode and message, then leads to the order
 * button.
 */
public class SSFinalisationFragment extends SSFragmentParent {

    /**
     * These request codes must stay distinct from each other and from the literal 98 handled in
     * onActivityResult, or one result would be routed to the wrong branch.
     */
    private static final int FINALISATION_DELIVERY_REQUEST_CODE = 99;
    private static final int FINALISATION_EDENRED_REQUEST_CODE = 97;

    private static final String _LOG_ = "SSFinalisationFragment";

    /**
     * The object set here is the one later passed to setValue by the phone and tax listeners and
     * to the profile update.
     */
    public void setCustomer(JSONObject customer) {
        this.customer = customer;
    }

    private JSONObject customer;

    private HashMap<Integer, Boolean> restrictions = new HashMap<>();

    private String commentaire = "";
    private boolean cartVae = true;

    private JSONArray produits = new JSONArray();

    private SSProduit contactLessProduit = new SSProduit();

    private String coupon = "";


    private double total = 0., monnaie = 0., fraisGestion = 0;

    private boolean preventInfobulle = false;

    private boolean stopNotifications = false;

    private boolean fiscalVisible = false;
    /**
     * Only read in construct, so this must be called before construct runs to take effect.
     */
    public void setFiscalVisible(boolean fiscalVisible) {
        this.fiscalVisible = fiscalVisible;
    }

    private boolean cagnotteSwitchOn = false;

    private SSPaiement selectedTicketRestaurant = null;

    private SSPaiement selectedPaiement = null;

    private boolean validationDatafield = true;

    private JSONObject selectedCarte = null;
    private JSONArray cartesEnregistrees = null;

    private SSPaiement zeroPaiement = null;
    private SSPaiement edenredPaiement = null;

    private JSONObject edenredCustomer = new JSONObject();

    private boolean edenredSwitchOn = false;

    private String cvc = "";

    private boolean livraisonSansContactSwitchOn = false;

    private boolean smsAccept = false;

    private String smsCode = "";

    private String reCaptchaToken = "";

    private SSComeInStatus comeInStatus = SSComeInStatus.none;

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

    private GoogleMap googleMap;

    private PhoneInputLayout finalisationTelephoneInputLayout;

    private LinearLayout finalisationFiscalLayout, finalisationCagnotteLayout;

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
        // Inflates the same layout that getViewLayout returns; keep the two in sync.
        return inflater.inflate(R.layout.fragment_finalisation, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        // Without an inflated view nothing is looked up or wired, and no data load starts.
        if (getView() == null)
            return;

        // The flag is on only when the configuration value is exactly "1".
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
        // Only these two providers are requested. Each match is kept in its own field, and the
        // last one wins if several share a provider. A provider with no match leaves its field
        // null.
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
                // Goes back one screen per step and passes true only on the final call. For steps
                // = 3 the calls are back(false), back(false), back(true). Zero or negative steps
                // does nothing.
                for (int i = 0; i < steps; i++) {
                    activity.back(i == (steps - 1));
                }
            }

            // Forward navigation from the breadcrumb does nothing on this screen.
            @Override
            public void next(int steps) {

            }
        });

        // The delivery block opens the modification flow with true, the address block with false.
        finalisationLivraisonLayout.setOnClickListener(v -> modifierAction(true));
        finalisationAdresseLayout.setOnClickListener(v -> modifierAction(false));

        // The map fragment is looked up in the activity's fragment manager, not the child one. If
        // it is absent, map setup is skipped and googleMap stays null.
        SupportMapFragment supportMapFragment = (SSSupportMapFragment) activity.
                getSupportFragmentManager().findFragmentById(R.id.finalisationMapFragment);
        if (supportMapFragment != null) {
            // This callback may run after construct has returned, so googleMap is null until then.
            supportMapFragment.getMapAsync(gMap -> {
                googleMap = gMap;

                // Every gesture and control is turned off so the map acts as a static preview.
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(false);

                // The location dot is shown only when fine location is already granted; no
                // permission is requested here.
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

        String livraisonSansContact = SSSetupDAO.configuration(activity,"_CONTACTLESS_DELIVERY_ENABLED_");
        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        int idSansContact;
        // A missing or non-numeric product id falls back to 0, which the visibility check below
        // treats as disabled.
        try {
            idSansContact = Integer.parseInt(SSSetupDAO.configuration(activity,"_CONTACTLESS_DELIVERY_PRODUCT_"));
        } catch (Exception ignored) {
            idSansContact = 0;
        }
        SSProduit produitContactLess = SSCarteDAO.produit(activity,idSansContact,currentJour,currentHeure,currentDate);
        // The option is shown only when the flag is exactly "1", the id is positive and the
        // product exists at the current day, hour and date. Otherwise contactLessProduit keeps its
        // empty default.
        if (livraisonSansContact.contentEquals("1") &&
                idSansContact > 0 &&
                produitContactLess != null) {
            contactLessProduit = produitContactLess;
            finalisationLivraisonSansContactLayout.setVisibility(View.VISIBLE);
        } else {
            finalisationLivraisonSansContactLayout.setVisibility(View.GONE);
        }
        // Listeners are wired even when the layout is hidden.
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
        finalisationTelephoneInputLayout.setDefaultCountry(SSFormatters.getLocaleCountry());
        // On focus the inline hint is cleared and the separate label is shown. On blur the label
        // stays only if something was typed. In both cases the current number is written into
        // customer.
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

        // fiscalVisible is read once, here.
        finalisationFiscalLayout.setVisibility(fiscalVisible ?
                View.VISIBLE : View.GONE);
        finalisationFiscalEditText.setOnFocusChangeListener((view, b) -> {

            // The tax number is stored and a profile update started only when focus leaves the
            // field, the number passes validation, and a customer is set. Input that fails
            // validation stays in the field without being stored.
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

        // Both buttons trigger the same connect action.
        finalisationPreTicketButton.setOnClickListener(v -> ticketConnectAction());
        finalisationTicketButton.setOnClickListener(v -> ticketConnectAction());
        finalisationTicketEdenredLayout.setOnClickListener(v -> ticketAction());
        finalisationTicketEdenredSwitchButton.setOnClickListener(v -> ticketSwitchAction());

        finalisationPreModeButton.setOnClickListener(v -> modeAction());
        finalisationModeLayout.setOnClickListener(v -> modeAction());
        SSUtils.setCustomBackground(finalisationModeImageView,ContextCompat.getColor(activity,R.color.ss_color_gray_light), SSUtils.getValueInDP(activity,4));

        finalisationMessageLayout.setOnClickListener(v -> messageAction());

        finalisationCommanderLayout.setOnClickListener(v -> commanderAction());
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

        // These first draws use the initial field values. LoadDatasTask then loads the real data
        // while the loader is shown.
        reloadGreyView();
        changeCommanderButton();

        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so bus events reach this fragment only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onBusEventReceived(SSBusMessage busMessage) {

        // While stopNotifications is set, every bus event is ignored.
        if (stopNotifications)
            return;

        // type 1: cart datas, type 3: customer datas
        if (busMessage != null &&
                (busMessage.getType() == 1 || busMessage.getType() == 3) &&
                (busMessage.getObject() instanceof JSONObject)) {

            if (busMessage.getType() == 1) {
                JSONObject cartJSON = (JSONObject) busMessage.getObject();
                // With the default posting mode the subscriber runs on the sender's thread, so
                // view updates are posted to the UI thread.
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

        activity.showNavigationBar(true);
        activity.showFooter(false);

        // tracking
        SSTracking.trackScreen(activity, "panier", "paiement", true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment is held by the activity's fragment manager and would outlive this view.
        // Removing it keeps a second inflation of the layout from meeting an existing fragment
        // with the same id. Only a resumed fragment is removed.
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

        // Only RESULT_OK with non-null data is processed; any other return changes nothing.
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == FINALISATION_DELIVERY_REQUEST_CODE) {
                String customerString = data.getStringExtra("customer");
                // The customer and carte extras are handled independently. Either may be absent,
                // and a parse failure of one is logged without blocking the other.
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

                // edenredCustomer is replaced only when the extra parses; on failure the previous
                // value stays. The grey view is redrawn to reflect the new value.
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

}
