package com.ixdavan.common.fragments.carte.panier;
import android.graphics.Point;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSFinalisationFragment extends SSFragmentParent {

    private LinearLayout finalisationTicketEdenredLayout = null;

    private String commentaire = "";
    private double total = 0;
    private double monnaie = 0;
    private double fraisGestion = 0;

    private SSPaiement selectedPaiement = null;
    private JSONObject selectedCarte = null;

    private SSPaiement edenredPaiement = null;
    private JSONObject edenredCustomer = new JSONObject();

    private boolean edenredSwitchOn = false;

    private String cvc = "";
    private boolean smsAccept = false;
    private String smsCode = "";
    private String reCaptchaToken = "";

    /**
     * Runs the order request off the UI thread. Each exit leaves its outcome in exactly one result
     * field (needCvc, statusHtmlString, form, ogoneUrl, one of the error strings, or status 1),
     * with errorMessage as the fallback.
     */
    private class CommanderTask extends SSAsyncTask {

        private String data;
        private String fiscal;
        private String reCaptchaToken;
        private String telephone;
        private String userAgent;

        /**
         * Stays -1 unless the response carries a status; -1 means the response type below says
         * what to do next, and 1 means the order went through.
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
        protected Void doInBackground(Void... params) {
            try {
                JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();

                if (currentAdresse != null) {
                    boolean VAE = SSJSONUtils.getBooleanValue(currentAdresse, "vae");

                    // Addresses flagged vae are never created or updated here.
                    if (!VAE) {

                        String id_address_delivery = SSJSONUtils.getStringValue(currentAdresse, "id_address_delivery");

                        // "new" marks an address the server does not have yet. It is created and
                        // attached to the cart before paying, and payment is skipped if that
                        // fails.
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
                            // Only "2" is kept; any other or missing source is sent as "1".
                            SSJSONUtils.setValue(adresse, "source", (source.contentEquals("2")) ? "2" : "1");
                            SSJSONUtils.setValue(adresse, "phone", telephone);
                            SSJSONUtils.setValue(adresse, "data", data);
                            SSJSONUtils.setValue(adresse, "attach_to_cart", 1);

                            JSONObject addressCreate = SSWebServices.addressCreate(activity, adresse);
                            if (addressCreate != null) {
                                String id_address = SSJSONUtils.getStringValue(addressCreate, "id_address");
                                // Stored under "idAddressDelivery", not "id_address_delivery", so
                                // the "new" marker above is left as it was. The session address
                                // list is cleared only after a successful create.
                                SSJSONUtils.setValue(SSGeolocation.shared().getCurrentAdresse(), "idAddressDelivery", id_address);
                                SSGeolocation.shared().getSessionAdresses().clear();
                            } else {
                                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                                return null;
                            }
                        } else {
                            String dataB = SSJSONUtils.getStringValue(currentAdresse, "data");

                            // data must be non-null here; a null throws, and the outer catch
                            // reports the generic retry message.
                            if (!data.contentEquals(dataB)) {

                                // currentAdresse is the body sent to addressUpdate, so the new
                                // data is written into it before the call.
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

                double availableAmount = SSJSONUtils.getDoubleValue(edenredCustomer, "availableAmount");

                // MultiplePayment : le Layout Edenred doit etre affiche et
                // switche on
                // ET
                // Le montant declare doit etre superieur a 0
                if (finalisationTicketEdenredLayout.getVisibility() == View.VISIBLE && edenredSwitchOn && availableAmount > 0) {
                    // Si Edenred > certaines conditions
                    if (availableAmount > (total - SSGeolocation.shared().getCagnotte()) && (edenredPaiement.isAllowFees() || fraisGestion <= SSGeolocation.shared().getCagnotte())) {
                        // Condition 1 : paiement Edenred seul, le montant dispo couvre le reste a regler apres cagnotte
                        SSJSONUtils.setValue(datas, "use_multiple_payment", "false");
                        SSJSONUtils.setValue(datas, "id_payment_mode", String.valueOf(edenredPaiement.getIdPaiement()));
                    } else {
                        // Condition 2 : MultiplePayment, mais le montant restant a regler n'est pas complete par Edenred
                        SSJSONUtils.setValue(datas, "use_multiple_payment", "true");
                        SSJSONUtils.setValue(datas, "multiple_payment_available_amount", String.valueOf(availableAmount));
                        SSJSONUtils.setValue(datas, "multiple_id_payment_mode", String.valueOf(edenredPaiement.getIdPaiement()));

                        // prepare le montant restant a regler
                        if (selectedPaiement != null) {

                            // selectedPaiement wins over selectedCarte. With neither set, no
                            // id_payment_mode is sent for the remainder.
                            SSJSONUtils.setValue(datas, "id_payment_mode", String.valueOf(selectedPaiement.getIdPaiement()));
                            if (selectedPaiement.getProvider().contentEquals("PaytabsProvider")) {
                                // For Paytabs the payment id doubles as the brand id.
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

                // Color depth and Java support are fixed values. Only time zone, language, screen
                // size and user agent come from the device.
                SSJSONUtils.setValue(datas, "extraParams[browserJavaEnabled]", "true");
                TimeZone tz = TimeZone.getDefault();
                // Offset in minutes for the instant 15 ms after the epoch, so it follows that
                // date's zone rules, not today's. An offset of 3,600,000 ms gives 60; zones west
                // of UTC give negative values.
                SSJSONUtils.setValue(datas, "extraParams[browserTimeZone]", String.valueOf(((tz.getOffset(15L) / 1000) / 60)));
                SSJSONUtils.setValue(datas, "extraParams[browserColorDepth]", "32");
                // Language and country become a tag such as "fr-FR".
                SSJSONUtils.setValue(datas, "extraParams[browserLanguage]", SSUtils.getSSAppLanguage(activity).toLowerCase() + "-" + SSUtils.getSSAppCountry(activity).toUpperCase());

                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;

                // Screen size is sent in dp, not pixels.
                SSJSONUtils.setValue(datas, "extraParams[browserScreenWidth]", String.valueOf(SSUtils.getValueInDPFromPixels(activity, screenWidth)));
                SSJSONUtils.setValue(datas, "extraParams[browserScreenHeight]", String.valueOf(SSUtils.getValueInDPFromPixels(activity, screenHeight)));

                SSJSONUtils.setValue(datas, "extraParams[browserUserAgent]", userAgent);

                if (cvc.length() > 0) {
                    SSJSONUtils.setValue(datas, "params[cvc]", cvc);
                }

                if (selectedCarte != null) {
                    String id_card = SSJSONUtils.getStringValue(selectedCarte, "id_card");

                    String id_payment_method_brand = SSJSONUtils.getStringValue(selectedCarte, "id_payment_method_brand");
                    String brand = SSJSONUtils.getStringValue(selectedCarte, "brand");

                    // A saved card id takes precedence. Brand fields are used only when both
                    // id_payment_method_brand and brand are non-empty.
                    if (id_card.length() > 0) {
                        SSJSONUtils.setValue(datas, "params[id_card]", id_card);
                        SSJSONUtils.setValue(datas, "params[used]", "true");
                    } else if (id_payment_method_brand.length() > 0 && brand.length() > 0) {
                        SSJSONUtils.setValue(datas, "params[id_payment_method_brand]", id_payment_method_brand);
                        SSJSONUtils.setValue(datas, "params[brand]", brand);
                        // Runs after the payment-mode blocks, so these brand keys replace any
                        // Paytabs params set above when both a payment and a card are selected.
                        SSJSONUtils.setValue(datas, "params[directlink]", "0");
                    }
                }

                // Amount due after the cagnotte, rounded to cents. For example, 23.456 - 3 =
                // 20.456, then ×100 = 2045.6, rounded to 2046, then /100 = 20.46.
                SSJSONUtils.setValue(datas, "total_price_ttc", String.valueOf(Math.round((total - SSGeolocation.shared().getCagnotte()) * 100.0) / 100.0));

                // Spaces are stripped here but not in the address phone above. A null telephone
                // throws and yields the generic message.
                SSJSONUtils.setValue(datas, "phone", telephone.replace(" ", ""));

                SSJSONUtils.setValue(datas, "useasphonecustomer", "1");

                // The placeholder text counts as no comment.
                SSJSONUtils.setValue(datas, "informations", (commentaire.contentEquals(getString(R.string.message_au_shop))) ? "" : commentaire);
                // The cagnotte goes out under both "cagnotte" and "amountReduce".
                SSJSONUtils.setValue(datas, "cagnotte", String.valueOf(SSGeolocation.shared().getCagnotte()));
                SSJSONUtils.setValue(datas, "amountReduce", String.valueOf(SSGeolocation.shared().getCagnotte()));
                SSJSONUtils.setValue(datas, "return_money", String.valueOf(monnaie));

                // An empty fiscal number is left out, the same as null.
                if (fiscal != null) {
                    if (fiscal.length() > 0) {
                        SSJSONUtils.setValue(datas, "tax_identification_number", fiscal);
                    }
                }

                if (smsAccept) {
                    SSJSONUtils.setValue(datas, "sms_accept", "1");
                    // The SMS flags are one-shot. They are cleared once copied into the request,
                    // even if the call then fails, so a retry does not resend them.
                    smsAccept = false;
                }

                if (smsCode.length() > 0) {
                    SSJSONUtils.setValue(datas, "sms_code", smsCode);
                    // Cleared here so an old code is never sent with a later attempt.
                    smsCode = "";
                }

                // This reads the task's own reCaptchaToken, which hides the fragment field of the
                // same name.
                if (reCaptchaToken != null && reCaptchaToken.length() > 0) {
                    SSJSONUtils.setValue(datas, "token", reCaptchaToken);
                }

                JSONObject paiementJSON = SSWebServices.paiement(activity, datas);

                if (paiementJSON != null) {

                    this.status = SSJSONUtils.getIntValue(paiementJSON, "status");
                    this.needCvc = SSJSONUtils.getIntValue(paiementJSON, "need_cvc");

                    // A CVC request ends the task before any error is read, leaving errorMessage
                    // empty.
                    if (this.needCvc == 1) {
                        return null;
                    }

                    String error = SSJSONUtils.getStringValue(paiementJSON, "error");

                    if (error.contentEquals("NoValidAddress")) {
                        this.errorMessage = getString(R.string.merci_de_nous_indiquer_votre_adresse_de_facturation_pour_proceder_au_paiement_en_ligne);
                        return null;
                    }

                    // Only status -1 is checked against the action types. An unknown type falls
                    // through to the status and error checks.
                    if (this.status == -1) {

                        String type = SSJSONUtils.getStringValue(paiementJSON, "type");
                        if (type.contentEquals("Print")) {
                            JSONObject print = SSJSONUtils.getJSONObject(paiementJSON, "print");
                            if (print != null) {
                                String content = SSJSONUtils.getStringValue(print, "content");

                                // Empty print content falls through to the error handling below.
                                if (content.length() > 0) {
                                    // This local data hides the field of the same name; the
                                    // decoded bytes are read as UTF-8 HTML.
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
                            if (this.crossSellingError.length() > 0 && cross_selling_products_errors != null) {
                                if (cross_selling_products_errors.length() > 0) {
                                    // Only the first listed cart product id is kept.
                                    this.crossSellingIdCartProduct = cross_selling_products_errors.getString(0);

                                    if (currentAdresse != null) {
                                        String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");

                                        // This refresh is repeated for the three stock-related
                                        // errors. The unavailable list is cleared only when a
                                        // products array comes back, so a failed fetch keeps the
                                        // old list.
                                        JSONObject stockout = SSWebServices.stockoutproduct(activity, idStore);
                                        if (stockout != null) {
                                            JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                                            if (products != null) {
                                                SSGeolocation.shared().getUnavailableProducts().clear();
                                                for (int i = 0; i < products.length(); i++) {
                                                    String idproduit = SSJSONUtils.getStringValue(products, i);
                                                    try {
                                                        // Ids that do not parse as integers are logged and
                                                        // skipped, and the rest are still added.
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

                    // Success returns with every message empty.
                    if (this.status == 1) {
                        return null;
                    }

                    // The server's own error text is shown as is.
                    if (error.length() > 0) {
                        this.errorMessage = error;
                        return null;
                    }
                }
                // Reached when the payment call returns null, or when nothing above matched and
                // there was no error text.
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            } catch (Exception ignored) {
                // Any failure, JSON or otherwise, ends in the same retry message.
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return null;
        }
    }

}
