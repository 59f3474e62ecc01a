package com.ixdavan.common.fragments.carte.panier;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSAjoutCarteActivity;
import com.ixdavan.common.activities.SSEdenredActivity;
import com.ixdavan.common.adapter.carte.SSPaiementPagerAdapter;
import com.ixdavan.common.dialogs.carte.panier.SSComeInDialog;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSMapUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSCagnotteView;
import com.ixdavan.common.view.carte.panier.SSCommentaireView;
import com.ixdavan.common.view.shop.MarkerShopView;
import com.ixdavan.common.webservices.SSWebServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSFinalisationFragment extends SSFragmentParent {

    private GoogleMap googleMap = null;

    private TextView finalisationTelephoneHintTextView = null;
    private PhoneInputLayout finalisationTelephoneInputLayout = null;
    private EditText finalisationFiscalEditText = null;
    private TextView finalisationMontantAutreTextView = null;

    private HashMap<Integer, Boolean> restrictions = new HashMap<>();

    private JSONObject selectedCarte = null;
    private JSONArray cartesEnregistrees = null;

    private JSONObject customer = null;

    private class EdenredTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Any failure is swallowed, and edenredCustomer keeps its previous value. That
                // value is an empty JSONObject at first, so later getters never receive null from
                // here.
                edenredCustomer = SSWebServices.edenred(activity);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The request may finish after the fragment's view is gone. Refreshing then would
            // touch views that no longer exist.
            if (getView() == null) {
                return;
            }

            reloadGreyView();
        }
    }

    private void loadCustomer(JSONObject customer) {
        try {
            this.customer = customer;

            (new EdenredTask()).startTask();

            String idCustomer = SSJSONUtils.getStringValue(this.customer, "id_customer");
            // A missing, zero or negative id clears the title and skips phone, tax number and
            // cards. A non-numeric id throws and ends in the catch below.
            if (idCustomer.isEmpty() || Integer.parseInt(idCustomer) <= 0) {
                activity.getNavigationBar().setTitle("");
                return;
            }

            comeInStatus = SSComeInStatus.getSSComeInStatus(this.customer);

            String firstname = SSJSONUtils.getStringValue(this.customer, "firstname");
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
                // A saved card is preselected only when nothing is chosen yet and the ticket is
                // off. The first card whose brand is configured and allowed for the current store
                // wins. Without a current address the allowed list stays empty and no card
                // matches.
                if (cartesEnregistrees.length() > 0 && !edenredSwitchOn && selectedPaiement == null && selectedCarte == null) {
                    List<SSMarque> marques = SSSetupDAO.marques(activity);
                    List<Integer> marquesAutorises = new ArrayList<Integer>();

                    JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                    if (currentAdresse != null) {
                        int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
                        marquesAutorises = SSSetupDAO.marquesRestrictions(activity, idStore);
                    }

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

                                        // The brand's payment id is written as the card's payment
                                        // mode, so the card can be sent as the chosen payment.
                                        SSJSONUtils.setValue(carte, "id_payment_mode", marque.getIdPaiement());

                                        selectedCarte = carte;
                                        // This returns from the whole method, so only the first
                                        // matching card is kept.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSFinalisationFragment", "");
        }
    }

    private void setPhoneNumber(String phoneNumber) {
        // With a number present, the hint moves to the separate label above the field. An empty
        // number puts the hint back inside the field.
        if (phoneNumber.length() > 0) {
            finalisationTelephoneInputLayout.getEditText().setHint("");
            finalisationTelephoneHintTextView.setVisibility(View.VISIBLE);
        } else {
            finalisationTelephoneInputLayout.getEditText().setHint(getString(R.string.telephone));
            finalisationTelephoneHintTextView.setVisibility(View.GONE);
        }

        finalisationTelephoneInputLayout.getEditText().setText(phoneNumber);
    }

    private void reloadShopMarkers(SSShop currentShop, boolean isLivraison) {
        if (googleMap != null) {
            // Clearing first removes the previous shop marker, so only one is ever shown.
            googleMap.clear();

            // A zero latitude or longitude is treated as an unknown position. No marker is added,
            // and the camera falls back to a wider zoom.
            if (currentShop.getLatitude() != 0 && currentShop.getLongitude() != 0) {
                MarkerShopView markerView = new MarkerShopView(activity, currentShop, isLivraison);
                Marker shopMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(currentShop.getLatitude(), currentShop.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerView))));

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

    private void reloadShopMarkers(SSShop currentShop) {
        reloadShopMarkers(currentShop, false);
    }

    private void cagnottageAction() {
        double recupValue = Double.parseDouble(SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_"));
        // The configured value is a percentage of the total. Example: total 40 at 5 gives 2.0. A
        // configuration value that isn't a number makes parseDouble throw.
        double cagnottage = total * recupValue / 100;

        (new SSComeInDialog(activity, cagnottage, cartVae)).show();
    }

    private void modifierAction(boolean showHoraires) {
        SSUtils.hideKeyboard(activity);

        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        livraisonFragment.setShowHoraires(showHoraires);
        activity.addFragmentToBackStack(livraisonFragment, true, true);
    }

    private SSPaiement selectedPaiement = null;

    private boolean edenredSwitchOn = false;

    private void cagnotteSwitchAction() {
        // An empty cagnotte shows an alert and logs an error event, and the switch is not toggled.
        if (SSGeolocation.shared().getCagnotteDisponible() == 0) {
            activity.showAlertDialog((isMySushi ? getString(R.string.votre_cagnotte_my_sushi) : getString(R.string.cagnotte_come_in)), getString(R.string.actuellement_votre_cagnotte_est_vide), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", (isMySushi ? getString(R.string.votre_cagnotte_my_sushi) : getString(R.string.cagnotte_come_in)), getString(R.string.actuellement_votre_cagnotte_est_vide), "panier/paiement");
            return;
        }

        cagnotteSwitchOn = !cagnotteSwitchOn;
        finalisationCagnotteSwitchButton.setImageResource(cagnotteSwitchOn ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);

        if (cagnotteSwitchOn) {
            // The cagnotte used is capped at the order total. Example: available 15 and total 10
            // use 10.
            SSGeolocation.shared().setCagnotte(SSGeolocation.shared().getCagnotteDisponible());
            if (SSGeolocation.shared().getCagnotte() > total) {
                SSGeolocation.shared().setCagnotte(total);
            }
        } else {
            // Turning the cagnotte off also drops the selected payment and its CVC, so a mode is
            // chosen again after the reload.
            SSGeolocation.shared().setCagnotte(0);
            selectedPaiement = null;
            cvc = "";
        }

        activity.showLoader(true);
        (new LoadDatasTask()).startTask();
    }

    private void cagnotteAmountAction() {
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
        ticketSwitchAction();
    }

    private void ticketSwitchAction() {
        setEdenredSwitchOn(!edenredSwitchOn);

        // With neither a payment nor a card selected, only the switch state and the order button
        // change. The amounts are not recomputed.
        if (selectedPaiement != null || selectedCarte != null) {
            Double availableAmount = SSJSONUtils.getNullableDoubleValue(edenredCustomer, "availableAmount");

            // A missing Edenred balance leaves both amount labels untouched.
            if (availableAmount != null) {
                double resteDu = total;

                if (edenredSwitchOn) {
                    if (selectedPaiement != null) {
                        // A payment that can't be combined with the ticket is dropped along with
                        // its CVC. This return comes before the amount labels are set, so they
                        // keep their previous values.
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
                            List<SSPaiement> paiements = SSSetupDAO.paiements(activity);

                            for (SSPaiement paiement : paiements) {
                                if (idPaiement == paiement.getIdPaiement()) {
                                    // The saved card's payment mode is looked up by id. A card
                                    // whose mode can't be combined is unselected. An id with no
                                    // matching mode leaves the card selected.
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

                    // When the ticket may pay fees, it covers the whole total up to its balance.
                    // The cagnotte is subtracted only when the balance falls short. If the balance
                    // exceeds the total, nothing remains and the cagnotte is not touched.
                    if (edenredPaiement.isAllowFees()) {
                        if (availableAmount > resteDu) {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                            resteDu = 0;
                        } else {
                            finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                            resteDu = resteDu - availableAmount;
                            resteDu = resteDu - SSGeolocation.shared().getCagnotte();
                        }
                    } else {
                        // When the cagnotte covers the fees, it is taken off the total first and
                        // the ticket pays the rest, up to the available amount. Example: total 30,
                        // fees 2, cagnotte 5, available 20 gives 25, the ticket shows 20, and 5
                        // remains.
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
                            // Fees are taken out before the ticket is applied, so the ticket never
                            // pays them. They are added back afterwards and the cagnotte is taken
                            // off. Example: total 30, fees 2, cagnotte 1, available 20 gives 28,
                            // the ticket shows 20, 8 remains, then 8 + 2 - 1 = 9.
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
                }

                finalisationMontantAutreTextView.setText(SSFormatters.prix(resteDu));
            }
        }

        changeCommanderButton();
    }

    private void ticketConnectAction() {
        // Nothing happens without Edenred data.
        if (edenredCustomer != null) {
            boolean auth = SSJSONUtils.getBooleanValue(edenredCustomer, "auth");
            String authUrl = SSJSONUtils.getStringValue(edenredCustomer, "authUrl");

            // When already linked, the link is removed. Otherwise the Edenred login page opens
            // under request code 97. An empty auth URL does nothing.
            if (auth) {
                activity.showLoader(true);
                (new TicketDisconnectTask()).startTask();
            } else {
                if (authUrl.length() > 0) {
                    Intent intent = new Intent(activity, SSEdenredActivity.class);
                    intent.putExtra("urlString", authUrl);
                    startActivityForResult(intent, 97);
                }
            }
        }
    }

    private void modeAction() {
        ViewPager2 paiementViewPager = new ViewPager2(activity);
        RelativeLayout.LayoutParams paiementViewPagerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        paiementViewPager.setLayoutParams(paiementViewPagerLayoutParams);

        // Saved cards and the restriction map are passed in, so the pager can list and filter
        // them.
        SSPaiementPagerAdapter paiementPagerAdapter = new SSPaiementPagerAdapter(activity, paiementViewPager, cartesEnregistrees, restrictions);

        paiementPagerAdapter.setOnPaiementPagerAdapterListener(new SSPaiementPagerAdapter.OnPaiementPagerAdapterListener() {
            @Override
            public void selectCarte(SSPaiementPagerAdapter paiementPagerAdapter, JSONObject carte, boolean hidePopupView) {
                // The popup is closed only when the pager asks for it.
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
                // The cash amount is stored before the mode changes, so changeMode sees the new
                // value.
                monnaie = monnaieCash;
                changeMode(paiement);
            }

            @Override
            public void selectMarque(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement, SSMarque marque) {
                activity.hidePopupView();

                // Direct-link brands open the card entry screen for the current store under
                // request code 99. Without an address or store id, nothing opens.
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
                            startActivityForResult(intent, 99);
                        }
                    }
                } else {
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

                    // The session card list is replaced, so it holds only this brand entry.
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
     * Message
     */

    private TextView finalisationMessageTextView = null;

    private String commentaire = "";

    public void messageAction() {
        SSCommentaireView commentaireView = new SSCommentaireView(activity);
        RelativeLayout.LayoutParams commentaireViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        commentaireViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        commentaireView.setLayoutParams(commentaireViewLayoutParams);
        // The placeholder text counts as an empty message when the editor opens.
        commentaireView.setMessage(!finalisationMessageTextView.getText().toString().contentEquals(getString(R.string.message_au_shop))
                ? finalisationMessageTextView.getText().toString() : "");

        commentaireView.setOnCommentaireViewListener((commentaireView1, message) -> {
            finalisationMessageTextView.setText(message.length() > 0 ? message : getString(R.string.message_au_shop));

            // commentaire takes the label's text, so an empty message leaves it holding the
            // placeholder string.
            commentaire = finalisationMessageTextView.getText().toString();
        });

        activity.showPopupView(commentaireView);
    }

    private double total = 0;
    private double monnaie = 0;

    private boolean cartVae = true;

    private double fraisGestion = 0;

    private boolean cagnotteSwitchOn = false;
    private ImageButton finalisationCagnotteSwitchButton = null;

    /**
     * Starts as an empty object, so reads before the first Edenred response see defaults rather
     * than null.
     */
    private JSONObject edenredCustomer = new JSONObject();
    private SSPaiement edenredPaiement = null;
    private TextView finalisationMontantTicketTextView = null;

    /**
     * Cleared whenever the selected payment is dropped.
     */
    private String cvc = "";

    private SSComeInStatus comeInStatus = SSComeInStatus.none;
    private boolean isMySushi = false;

}
