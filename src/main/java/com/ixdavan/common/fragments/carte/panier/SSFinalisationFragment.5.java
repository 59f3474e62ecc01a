package com.ixdavan.common.fragments.carte.panier;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.commande.SSCommandeSuiviFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.recaptcha.SSRecaptchaHelper;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFiscalUtils;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSCvcView;
import com.ixdavan.common.webservices.SSWebServices;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Final checkout step. An order is sent only after payment method, delivery instructions, fiscal
 * number, option availability, CVC and reCAPTCHA checks all pass in this order.
 */
public class SSFinalisationFragment extends SSFragmentParent {

    private JSONObject customer;

    private EditText finalisationDataEditText;
    private EditText finalisationFiscalEditText;
    private LinearLayout finalisationFiscalLayout;
    private PhoneInputLayout finalisationTelephoneInputLayout;

    private String commentaire = "";

    private JSONArray produits = new JSONArray();

    private String coupon = "";

    private double total = 0;
    private double fraisGestion = 0;

    private boolean stopNotifications = false;

    private SSPaiement selectedPaiement = null;

    private boolean validationDatafield = true;

    private JSONObject selectedCarte = null;

    private SSPaiement edenredPaiement = null;
    private JSONObject edenredCustomer = new JSONObject();
    private boolean edenredSwitchOn = false;

    private String cvc = "";
    private String reCaptchaToken = "";

    /**
     * fromCvc is true only when re-entered from the CVC popup. Each early return leaves the order
     * unsent.
     */
    private void commanderAction(boolean fromCvc) {
        SSUtils.hideKeyboard(activity);

        // The amount due is the cart total minus the cagnotte already applied.
        double totalDu = this.total - SSGeolocation.shared().getCagnotte();

        boolean auth = SSJSONUtils.getBooleanValue(edenredCustomer, "auth");
        double availableAmount = SSJSONUtils.getDoubleValue(edenredCustomer, "availableAmount");

        // Edenred alone cannot settle the order when its available balance is below the amount
        // due, or when it does not allow fees and the fees exceed the cagnotte. In that case a
        // card or another method is required. Example: total 25, cagnotte 5 gives 20 due, so a
        // balance of 15 blocks the order.
        if (this.edenredSwitchOn && auth && (availableAmount < totalDu || (!edenredPaiement.isAllowFees() && this.fraisGestion > SSGeolocation.shared().getCagnotte())) && this.selectedPaiement == null && this.selectedCarte == null) {
            this.activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), "panier/paiement");
            return;
        } else if (!this.edenredSwitchOn && this.selectedPaiement == null && this.selectedCarte == null) {
            this.activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.merci_de_selectionner_une_methode_de_paiement), "panier/paiement");
            return;
        }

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
                // This re-enters through the no-argument overload, so fromCvc is false and the CVC
                // popup still appears for a saved card. validationDatafield stays false for the
                // rest of the fragment's life, so the prompt is not shown again.
                commanderAction();
            });
            alertDialog.show();
            return ;
        }

        if (this.finalisationFiscalLayout.getVisibility() == View.VISIBLE && !SSFiscalUtils.isFiscalNumberValide(this.finalisationFiscalEditText.getText().toString())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this.activity).create();
            alertDialog.setTitle(getString(R.string.action_impossible));
            alertDialog.setMessage(getString(R.string.ce_numero_fiscal_n_est_pas_valide));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (dialog, which) -> {});
            alertDialog.show();
            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.ce_numero_fiscal_n_est_pas_valide), "panier/paiement");
            return ;
        }

        // Orders are refused at the first accompaniment marked not visible. A stock refresh
        // starts, and the user can go back to the cart with that product selected.
        try {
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
                                // The product is selected only if the cart fragment ended up on
                                // top of the history after going back.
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
            // A malformed cart entry is only logged, and ordering carries on to the CVC and
            // reCAPTCHA steps.
            SSUtils.log("SSFinalisationFragment", "Error commanderAction : " + e.getMessage());
        }

        // A saved card needs its CVC first. The popup stores it and calls back with fromCvc true,
        // which skips this step. Every earlier check runs again on that pass.
        if (this.selectedCarte != null && !fromCvc) {
            SSCvcView cvcView = new SSCvcView(this.activity);
            RelativeLayout.LayoutParams cvcViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cvcViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            cvcView.setLayoutParams(cvcViewLayoutParams);
            cvcView.setOnCvcViewListener((cvcView1, cvc) -> {
                this.cvc = cvc;
                commanderAction(true);
            });
            this.activity.showPopupView(cvcView);
            return ;
        }

        // The loader stays up through reCAPTCHA. Only the failure branch hides it here.
        this.activity.showLoader(true);

        SSRecaptchaHelper.start(activity, "_RECAPTCHA_ANDROID_ORDER_", new SSRecaptchaHelper.OnRecaptchaHelperListener() {
            @Override
            public void success(String reCaptchaToken) {
                SSFinalisationFragment.this.reCaptchaToken = reCaptchaToken;

                CommanderTask commanderTask = new CommanderTask();
                commanderTask.setTelephone(SSFinalisationFragment.this.finalisationTelephoneInputLayout.getPhoneNumber());
                commanderTask.setData(SSFinalisationFragment.this.finalisationDataEditText.getText().toString());
                commanderTask.setFiscal(SSFinalisationFragment.this.finalisationFiscalLayout.getVisibility() == View.VISIBLE ? SSFinalisationFragment.this.finalisationFiscalEditText.getText().toString() : "");
                // A WebView is built here only to read the default user agent string sent with the
                // order.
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
                // When reCAPTCHA is not active, the order is still placed, just without a token.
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

    private void commanderAction() {
        commanderAction(false);
    }

    private class LoadDatasTask extends SSAsyncTask {
        private JSONObject cartJSON;
        private boolean taskResult = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cartJSON = SSWebServices.cart(activity);
                if (cartJSON != null) {
                    // The fresh cart is broadcast as message type 1 before the UI step. Any
                    // exception leaves taskResult false and shows the retrieval error.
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
                // The fresh cart is reported as checkout step 3.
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

                    // Once the customer is fetched, the order counts as placed. Notifications
                    // stop, and the session cards and cagnotte are reset before the cart is
                    // rebuilt.
                    stopNotifications = true;

                    SSGeolocation.shared().getSessionCartes().clear();
                    SSGeolocation.shared().setCagnotte(0);
                    SSGeolocation.shared().setCagnotteDisponible(0);

                    // The refreshed customer is broadcast as message type 3.
                    EventBus.getDefault().post(new SSBusMessage(3, customer));

                    SSGeolocation.shared().getUnavailableProductsInCart().clear();
                    SSGeolocation.shared().prepareCart(activity, customer);

                    ordering = SSJSONUtils.getJSONArray(customer, "ordering");
                    if (ordering != null && ordering.length() > 0) {
                        commande = ordering.getJSONObject(0);
                        idOrder = SSJSONUtils.getStringValue(commande, "id_order");
                        // Order details are fetched only for a positive id. A non-numeric id
                        // throws, leaving commande set and order null, so navigation happens
                        // without purchase tracking.
                        if (Integer.parseInt(idOrder) > 0) {
                            order = SSWebServices.order(activity, idOrder);
                        }
                        // Returning here skips the error message. It is set only when the customer
                        // or its ordering list is missing.
                        return null;
                    }
                }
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
                    activity.getNavigationFooterView().selectCommandes();
                    // The orders list becomes the base screen, and the tracking screen for the new
                    // order is pushed on top with a close button.
                    activity.setFragment(new SSCommandesFragment());

                    SSCommandeSuiviFragment commandeSuiviFragment = new SSCommandeSuiviFragment();
                    commandeSuiviFragment.setParent(getParent(activity));
                    commandeSuiviFragment.setCommande(commande);
                    commandeSuiviFragment.setShowCloseButton(true);
                    activity.addFragmentToBackStack(commandeSuiviFragment, true);

                    // Ask for a review at most about every six months
                    long lastReviewRequest = SSUtils.getSharedPreferenceLongValue(activity, "last_review_request");
                    // 15778800000 ms is 182.625 days, half of a 365.25-day year.
                    if (System.currentTimeMillis() - lastReviewRequest > 15778800000L) {
                        ReviewManager manager = ReviewManagerFactory.create(activity);
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // The timestamp is stored only once the review request succeeds,
                                // before the flow is launched. A failed request is retried after
                                // the next order.
                                SSUtils.setSharedPreferenceValue(activity, "last_review_request", System.currentTimeMillis());
                                ReviewInfo reviewInfo = task.getResult();

                                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                                flow.addOnCompleteListener(task1 -> {

                                });
                            }
                        });
                    }

                    SSTracking.trackEvent(activity, "commander", "paiement", "OK", "panier/paiement");

                    if (order != null) {
                        Bundle parameters = new Bundle();
                        parameters.putString("transaction_id", idOrder);
                        String total_paid_real = SSJSONUtils.getStringValue(order, "total_paid_real");
                        // The paid value falls back from total_paid_real to total_paid, then to
                        // "0.0" when both are empty.
                        if (total_paid_real.length() == 0) {
                            total_paid_real = SSJSONUtils.getStringValue(order, "total_paid");
                        }
                        parameters.putString("value", total_paid_real.length() > 0 ? total_paid_real : "0.0");
                        SSTracking.trackAdjust(activity, "Purchase", parameters);

                        int commandesCount = 0;
                        if (ordering != null) {
                            commandesCount = ordering.length();
                        }

                        JSONArray orders = SSJSONUtils.getJSONArray(SSFinalisationFragment.this.customer, "orders");
                        if (orders != null) {
                            commandesCount = commandesCount + orders.length();
                        }

                        // The bundle is reused, so it is cleared to keep the Purchase "value" out
                        // of First-Order.
                        parameters.clear();
                        parameters.putString("transaction_id", idOrder);
                        // The count adds the current ordering list from the fresh customer to the
                        // orders of the customer loaded earlier. Example: 1 + 0 = 1 gives "1"; 1 +
                        // 2 = 3 gives "0".
                        parameters.putString("first-Order", commandesCount > 1 ? "0" : "1");
                        SSTracking.trackAdjust(activity, "First-Order", parameters);

                        try {
                            boolean livraison = true;
                            String vae = SSJSONUtils.getStringValue(commande, "vae");
                            // vae "1" marks a non-delivery order, and it is reported back as vae
                            // "1".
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
                                // If the value does not parse, revenue stays 0 while the raw
                                // string is still sent as "value".
                                try {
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
                            // Product ids are joined with ", ", for example "12, 45". It is empty
                            // when the detail list is missing.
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
}
