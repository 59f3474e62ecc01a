package com.ixdavan.common.fragments.carte.panier;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkout screen: shows the item count, the amount left to pay after the shared cagnotte, the
 * pickup or delivery time and address, the Come-in cashback line and the contactless delivery
 * switch.
 */
public class SSFinalisationFragment extends SSFragmentParent {
    private TextView finalisationCommanderQuantiteTextView;
    private TextView finalisationMontantTextView;
    private TextView finalisationCommanderPrixTextView;

    private TextView finalisationLivraisonTitleTextView;
    private TextView finalisationLivraisonTextView;
    private TextView finalisationCagnottageTextView;
    private TextView finalisationAdresseTextView;

    private EditText finalisationDataEditText;

    private LinearLayout finalisationLivraisonSansContactLayout;
    private ImageButton finalisationLivraisonSansContactSwitchButton;

    private JSONObject customer;
    /**
     * Restriction flags by product id, rebuilt on every loadCart.
     */
    private HashMap<Integer, Boolean> restrictions = new HashMap<>();

    private boolean cartVae = true;
    private JSONArray produits = new JSONArray();


    private SSProduit contactLessProduit = new SSProduit();
    private String coupon = "";

    /**
     * Cart total in currency units, including tax, before the cagnotte is deducted. The handling
     * fee is kept separately in fraisGestion.
     */
    private double total = 0f;
    private double fraisGestion = 0;
    private SSPaiement selectedPaiement = null;
    /**
     * Payment method used when the cagnotte covers the whole total.
     */
    private SSPaiement zeroPaiement = null;

    private String cvc = "";

    private boolean isMySushi = false;

    /**
     * Rebuilds all checkout state and views from a cart JSON. Any exception stops it at that point
     * and is only logged, so the views above that point keep their new values and those below keep
     * the old ones.
     */
    private void loadCart(JSONObject cartJSON) {

        try {
            JSONArray products = SSJSONUtils.getJSONArray(cartJSON, "products");

            int now = SSJSONUtils.getIntValue(cartJSON, "now");

            boolean vae = SSJSONUtils.getBooleanValue(cartJSON, "vae");

            String prix = SSJSONUtils.getStringValue(cartJSON, "total_price_ttc");


            String orderDate = SSJSONUtils.getStringValue(cartJSON, "order_date");
            String orderTime = SSJSONUtils.getStringValue(cartJSON, "order_time");

            // Stored in the field so the choice of pickup or delivery survives this call.
            cartVae = vae;
            boolean contactLessProduitEnabled = false;
            if (vae)
                contactLessProduitEnabled = contactLessProduit.isEnableVae();
            else
                contactLessProduitEnabled = contactLessProduit.isEnableVad();

            // These must run before the product loop, which reads isClickable to decide whether
            // the contactless switch may be turned on.
            finalisationLivraisonSansContactLayout.setClickable(contactLessProduitEnabled);
            finalisationLivraisonSansContactLayout.setFocusable(contactLessProduitEnabled);
            finalisationLivraisonSansContactLayout.setVisibility(contactLessProduitEnabled ? View.VISIBLE : View.GONE);

            finalisationLivraisonSansContactSwitchButton.setClickable(contactLessProduitEnabled);
            finalisationLivraisonSansContactSwitchButton.setFocusable(contactLessProduitEnabled);

            // Reset before parsing so a fee from a previously loaded cart does not carry over.
            fraisGestion = 0;

            String orderDateTime = orderDate + " " + orderTime;
            Date cartDate = SSFormatters.date(activity, orderDateTime, SSFormattersTemplate.yyyyMMddHHmmss);

            int totalQuantity = 0;
            JSONArray idsProduit = new JSONArray();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);

                int quantity = SSJSONUtils.getIntValue(product, "quantity");
                totalQuantity += quantity;

                String idProduct = SSJSONUtils.getStringValue(product, "id_product");
                idsProduit.put(idProduct);

                // A non-numeric id is left at 0.
                int idProductInt = 0;
                try {
                    idProductInt = Integer.parseInt(idProduct);
                } catch (Exception ignored) {
                }
                if (idProductInt == contactLessProduit.getIdProduit()) {
                    // The switch is turned on only when contactless is enabled for this cart's
                    // mode (VAE or VAD). A matching product in a mode where it is disabled leaves
                    // the switch as it was.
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

            produits = new JSONArray();
            // idsProduit holds both product and side-dish ids, so a single cache query serves both
            // loops.
            if (idsProduit.length() > 0) {
                HashMap<String, SSProduit> produitsFromCache = SSCarteDAO.produitsWithIds(activity, idsProduit);

                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    String idProduct = SSJSONUtils.getStringValue(product, "id_product");
                    if (idProduct.length() > 0) {
                        // Products missing from the local catalogue are dropped from produits. The
                        // JSON objects inside cartJSON are enriched in place.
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

                                // The side dishes are replaced by the subset found in the cache.
                                // The type, sync and deleted flags are set only when the product
                                // has an accompagnements array.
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


            restrictions.clear();
            List<String> idsProduits = new ArrayList<>();
            // This local map shadows the field produits, which was filled just above. It repeats
            // the lookup with the same ids, side dishes included, so restrictions cover side
            // dishes too.
            HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(activity, idsProduit);
            Set<String> keys = produits.keySet();
            for (String key : keys) {
                SSProduit produit = produits.get(key);
                if (produit != null) {
                    if (produit.isHasPaymentRestrictions())
                        idsProduits.add(String.valueOf(produit.getIdProduit()));
                }
            }

            // The map is replaced only when at least one product has payment restrictions.
            // Otherwise it stays empty from the clear above.
            if (idsProduits.size() > 0)
                restrictions = SSCarteDAO.produitsRestrictionsWithIds(activity, idsProduits);

            // On check si on a un coupon dans le panier
            JSONArray discounts = SSJSONUtils.getJSONArray(cartJSON, "discounts");
            // Only the first discount's name is kept. A cart with no discounts leaves coupon at
            // its previous value.
            if (discounts != null && discounts.length() > 0) {
                JSONObject discount = discounts.getJSONObject(0);
                coupon = SSJSONUtils.getStringValue(discount, "name");
            }

            finalisationCommanderQuantiteTextView.setText(String.valueOf(totalQuantity));

            // If the total is not a number, parseDouble throws. The outer catch then skips every
            // view update below.
            total = Double.parseDouble(prix);
            JSONArray extraPrice = SSJSONUtils.getJSONArray(cartJSON, "extraPrice");
            if (extraPrice != null) {
                if (extraPrice.length() == 1) {
                    JSONObject extraPriceJSON = SSJSONUtils.getJSONObject(extraPrice, 0);
                    if (extraPriceJSON != null) {
                        // This local shadows the field, which is why the field is written through
                        // this. The fee is read only when there is exactly one extraPrice entry
                        // that is not free. Otherwise it stays at the 0 set earlier. It is never
                        // added to total here.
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

            // The shared cagnotte is capped at the cart total, and the capped value is written
            // back. This keeps the amount due from going negative. Example: cagnotte 25.00 and
            // total 18.50 give a stored cagnotte of 18.50 and 0.00 due.
            if (SSGeolocation.shared().getCagnotte() > total) {
                SSGeolocation.shared().setCagnotte(total);
            }

            double totalDu = total - SSGeolocation.shared().getCagnotte();

            finalisationMontantTextView.setText(SSFormatters.prix(totalDu));
            finalisationCommanderPrixTextView.setText(SSFormatters.prix(totalDu));

            // An exact double comparison is enough here because the cap above makes the cagnotte
            // equal to the total. When nothing is due, the zero-amount payment replaces any chosen
            // one and the CVC is cleared.
            if (totalDu == 0) {
                selectedPaiement = zeroPaiement;
                cvc = "";
            }

            changeCommanderButton();

            // The cashback line stays hidden unless the address has a store, the rate is positive,
            // and that store is flagged Come-in.
            finalisationCagnottageTextView.setVisibility(View.GONE);
            JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
            // The cashback line is never shown when isMySushi is set or there is no current
            // address.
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
                            if (cartVae) {
                                String comeInString = getString(R.string.come_in);
                                String cagnottagePrice = SSFormatters.prix(cagnottage);
                                // Five trailing spaces are added because the info icon span
                                // replaces the last three of them. The other two keep a gap before
                                // the icon.
                                String cagnottageString = getString(R.string.en_passant_cette_commande_vous_cagnotterez_n_grace_a_come_in).replace("{{0}}", cagnottagePrice) + "     ";
                                SpannableStringBuilder spannableString = new SpannableStringBuilder(cagnottageString);

                                // indexOf highlights only the first occurrence. The span is
                                // skipped when the text is not found, so a translation without it
                                // still renders.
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
                                    // The icon covers the last three characters of the text built
                                    // above, which are always spaces.
                                    spannableString.setSpan(imageSpan, spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                finalisationCagnottageTextView.setText(spannableString);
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
            if (vae) {
                // now is 1 for as soon as possible, 0 for a time slot today and -1 for a later
                // date. Any other value leaves both texts empty, and the labels are cleared at the
                // end.
                if (now == 1) {
                    int delayMin = SSJSONUtils.getIntValue(cartJSON, "delay_min_vae");
                    int delayMax = SSJSONUtils.getIntValue(cartJSON, "delay_max_vae");

                    // The delay is multiplied in int milliseconds, which holds only for delays
                    // under about 35,791 minutes. Example: 30 minutes gives 1,800,000 ms.
                    Date dateMin = new Date(System.currentTimeMillis() + delayMin * 1000 * 60);
                    Date dateMax = new Date(System.currentTimeMillis() + delayMax * 1000 * 60);

                    if (SSFormatters.is12HoursFormat(activity)) {
                        livraison = getString(R.string.disponible_entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, dateMin, SSFormattersTemplate.hhmma)).replace("{{1}}", SSFormatters.string(activity, dateMax, SSFormattersTemplate.hhmma));
                    } else {
                        livraison = getString(R.string.disponible_entre_x_et_y).replace("{{0}}", SSFormatters.string(activity, dateMin, SSFormattersTemplate.HHhmm)).replace("{{1}}", SSFormatters.string(activity, dateMax, SSFormattersTemplate.HHhmm));
                    }

                    livraisonWhite = getString(R.string.disponible_entre_blanc);
                } else if (now == 0) {

                    // This is a plain string comparison. It orders times correctly only for
                    // zero-padded HH:mm:ss values; for example, "12:30:00" falls before "16:00:00"
                    // and selects the midday text.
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
                    if (SSFormatters.is12HoursFormat(activity)) {
                        livraison = SSFormatters.string(activity, cartDate, SSFormattersTemplate.DisponibleledMMMMahhmma);
                    } else {
                        livraison = SSFormatters.string(activity, cartDate, SSFormattersTemplate.DisponibleledMMMMaHHmm);
                    }

                    livraisonWhite = SSFormatters.string(activity, cartDate, SSFormattersTemplate.DisponibleledMMMM);
                }

                String idStore = SSJSONUtils.getStringValue(cartJSON, "id_store");
                if (idStore != null) {
                    SSShop shop = SSShopDAO.shop(activity, Integer.parseInt(idStore));
                    if (shop != null) {
                        reloadShopMarkers(shop);
                        String adresseString = shop.getNom() + "\n" + shop.getAdresse() + "\n" + shop.getVille() + " " + shop.getPostcode();
                        finalisationAdresseTextView.setText(adresseString);

                        finalisationDataEditText.setText("");
                        // For pickup, the delivery-info field is emptied and made invisible.
                        // Invisible, unlike gone, keeps its space in the layout.
                        finalisationDataEditText.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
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

                String idAddressDelivery = SSJSONUtils.getStringValue(cartJSON, "id_address_delivery");

                JSONArray adresses = SSJSONUtils.getJSONArray(customer, "address");
                // The first customer address whose id matches is shown. The map task sets markers
                // in the background while the text is set right away from the stored address.
                if (idAddressDelivery.length() > 0 && adresses != null) {
                    for (int i = 0; i < adresses.length(); i++) {
                        JSONObject adresse = adresses.getJSONObject(i);

                        String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
                        if (idAddress.contentEquals(idAddressDelivery)) {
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

                    // With no delivery address id, the app falls back to the address saved for the
                    // session, then to the raw coordinates of the current address.
                    String idAddressSession = SSJSONUtils.getStringValue(currentAdresse, "id_address_session");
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
                        // flow to the place_id lookup.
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
                            // No stored delivery notes exist for a coordinate-only address, so the
                            // field is shown empty for input.
                            finalisationDataEditText.setVisibility(View.VISIBLE);
                        } else {
                            String placeId = SSJSONUtils.getStringValue(cartJSON, "place_id");
                            GetAdresseForMapTask getAdresseForMapTask = new GetAdresseForMapTask();
                            getAdresseForMapTask.setPlaceId(placeId);
                            getAdresseForMapTask.setAdresse(SSGeolocation.shared().getCurrentAdresse());
                            // Only in this branch does the text wait for the task result, since no
                            // stored address text exists to show beforehand.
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

            // The title shows the white text, and the body shows the full text with that text
            // removed wherever it occurs. If the white text is not contained in the full text, the
            // body repeats the full text.
            if (livraison.length() > 0 && livraisonWhite.length() > 0) {
                finalisationLivraisonTitleTextView.setText(livraisonWhite);
                finalisationLivraisonTextView.setText(livraison.replace(livraisonWhite, ""));
            } else {
                finalisationLivraisonTitleTextView.setText("");
                finalisationLivraisonTextView.setText("");
            }

            reloadGreyView();
        } catch (Exception e) {
            Log.d("SSFinalisationFragment", "Error loadCart : " + e.getMessage());
        }
    }


}
