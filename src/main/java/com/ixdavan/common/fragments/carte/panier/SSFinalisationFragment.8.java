package com.ixdavan.common.fragments.carte.panier;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSOgoneActivity;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireBisFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSRechercheFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.view.carte.panier.SSCvcView;
import com.ixdavan.common.view.carte.panier.SSSmsCodeView;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSFinalisationFragment extends SSFragmentParent {

    private JSONArray produits =  new JSONArray();

    // Paiement
    private SSPaiement selectedPaiement = null;
    private JSONObject selectedCarte = null;
    private String cvc = "";
    private boolean smsAccept = false;
    private String smsCode = "";

    private JSONObject customer;

    /**
     * Populated by the order request; onPostExecute acts on only the first outcome that is set, in
     * a fixed priority order: CVC, 3-D Secure, Ogone form, Ogone URL, cross-selling, stockout,
     * missing favourite, SMS acceptance, SMS code, error, success.
     */
    private class CommanderTask extends SSAsyncTask {
        /**
         * -1 means no status was received; only 1 leads to SuccessTask, and only when every
         * message and redirect field is still at its empty default.
         */
        private int status = -1;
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
        private int codeSize = 0;
        private String errorMessage = "";

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The fragment is detached, so no dialog or fragment can be shown; the loader is not
            // hidden on this path.
            if (getView() == null)
                return;

            // A CVC request outranks every other outcome; the entered value is kept on the
            // fragment and the whole order is sent again.
            if (needCvc == 1) {
                SSCvcView cvcView = new SSCvcView(activity);
                RelativeLayout.LayoutParams cvcViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cvcViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                cvcView.setLayoutParams(cvcViewLayoutParams);
                cvcView.setOnCvcViewListener((cvcView1, cvc) -> {
                    // Stored on the fragment, not the task, so that the next commanderAction,
                    // which runs in a new task, sends it.
                    SSFinalisationFragment.this.cvc = cvc;
                    commanderAction();
                });
                activity.showPopupView(cvcView);
            } else if (statusHtmlString.length() > 0) {
                SS3DSecureFragment secureFragment = new SS3DSecureFragment();
                secureFragment.setParent(getParent(activity));
                secureFragment.setHtmlString(statusHtmlString);
                // An explicitly chosen payment wins. For a saved card, the mode is looked up from
                // its id_payment_mode and set only when exactly one row matches; otherwise the 3-D
                // Secure fragment gets no payment.
                if (selectedPaiement != null)
                    secureFragment.setPaiement(selectedPaiement);
                else if (selectedCarte != null) {
                    int idPayementMode = SSJSONUtils.getIntValue(selectedCarte, "id_payment_mode");
                    if (idPayementMode > 0) {
                        List<SSPaiement> paiements = SSSetupDAO.paiements(activity, null, idPayementMode);
                        if (paiements.size() == 1)
                            secureFragment.setPaiement(paiements.get(0));
                    }
                }
                secureFragment.setOn3DSecureFragmentListener(secureFragment1 -> {
                    activity.showLoader(true);
                    SuccessTask successTask = new SuccessTask();
                    successTask.startTask();
                });
                activity.addFragmentToBackStack(secureFragment, true, true);
            } else if (form != null){
                Intent ogoneIntent = new Intent(activity, SSOgoneActivity.class);
                ogoneIntent.putExtra("form", form.toString());
                // Both Ogone launches use request code 98, so the activity result cannot tell a
                // form launch from a URL launch.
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
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.modifier), (dialog, which) -> {
                    // Only the first cart line whose id_cart_product matches is reopened; the loop
                    // stops there even when the catalogue lookup returns null.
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
                                // These keys are removed from the shared produits entry itself
                                // before it is passed as the product to delete, so produits
                                // changes too.
                                produit.remove("quantity");
                                produit.remove("deposit");
                                // Custom boxes reopen in their own editor and do not get the
                                // selected accompagnements; other products keep them.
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
                String message = stockoutProductError + "\n";
                // The question is singular only for exactly one product; for zero or several, the
                // plural wording is used.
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
                // Cancel here is not a no-op: it still runs FavoriteProductMissingTask, with
                // cancel set to true.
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
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> {
                    smsAccept = true;
                    commanderAction();
                });
                alertDialog.show();

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), acceptSmsConfirmationCodeMessage, "panier/paiement");
            } else if (smsConfirmationMessage.length() > 0) {
                // codeSize comes from the response and is passed through unchanged to size the
                // code entry.
                SSSmsCodeView smsCodeView = new SSSmsCodeView(activity, smsConfirmationMessage, codeSize);
                RelativeLayout.LayoutParams cvcViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cvcViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                smsCodeView.setLayoutParams(cvcViewLayoutParams);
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
                // The billing-address case is recognised by exact text match against the localised
                // string, so the server message must equal this resource in the current locale.
                if (errorMessage.contentEquals(getString(R.string.merci_de_nous_indiquer_votre_adresse_de_facturation_pour_proceder_au_paiement_en_ligne))) {
                    activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), (dialog, which) -> {
                        // The configured autocomplete mode picks the address flow: "manual" opens
                        // a form, any other value opens the search screen.
                        String addressAutoCompleteMode = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
                        if (addressAutoCompleteMode.contentEquals("manual")) {
                            // This package uses the alternative address form; all other packages
                            // use the standard form in manual mode.
                            if (activity.getPackageName().contentEquals("com.ixdavan.ae")) {
                                SSAdresseFormulaireBisFragment adresseFormulaireBisFragment = new SSAdresseFormulaireBisFragment();
                                adresseFormulaireBisFragment.setOnAdresseFormulaireBisFragmentForCreationListener((adresseFormulaireBisFragment1, adresse) -> {
                                    activity.showLoader(true);
                                    UpdateProfilTask updateProfilTask = new UpdateProfilTask();
                                    updateProfilTask.setInformations(customer);
                                    // The three address flows build the same task;
                                    // mustValidateCommand makes the profile update carry on with
                                    // the order once the address is saved.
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
                    // Generic errors are tracked twice: once as the error text and once as a KO
                    // payment.
                    activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/paiement");
                    SSTracking.trackEvent(activity, "commander", "paiement", "KO", "panier/paiement");
                }
            } else if (status == 1) {
                activity.showLoader(true);
                SuccessTask successTask = new SuccessTask();
                successTask.startTask();
                // Returns early so the loader stays visible while SuccessTask runs; each of its
                // starters turns the loader on first.
                return;
            }

            // Reached by every branch except success, including when no field was set at all.
            activity.showLoader(false);
        }
    }
}
