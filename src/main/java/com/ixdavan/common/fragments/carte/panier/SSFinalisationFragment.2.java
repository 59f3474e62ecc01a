package com.ixdavan.common.fragments.carte.panier;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.dialogs.carte.panier.SSLivraisonSansContactDialog;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class SSFinalisationFragment extends SSFragmentParent {

    private LinearLayout finalisationModeLayout;
    private TextView finalisationModeTextView;
    private TextView finalisationModeAvertissementTextView;
    private Button finalisationPreModeButton;
    private ImageView finalisationModeImageView;

    private LinearLayout finalisationTicketLayout;
    private Button finalisationPreTicketButton;
    private Button finalisationTicketButton;
    private LinearLayout finalisationTicketEdenredLayout;
    private ImageButton finalisationTicketEdenredSwitchButton;
    private TextView finalisationTicketEdenredTextView;
    private TextView finalisationTicketEdenredSoldeTextView;
    private TextView finalisationTicketAvertissementTextView;

    private LinearLayout finalisationTotalTicketLayout;
    private TextView finalisationMontantTicketTextView;
    private LinearLayout finalisationTotalAutreLayout;
    private TextView finalisationTotalAutreTextView;
    private TextView finalisationMontantAutreTextView;

    private ImageButton finalisationLivraisonSansContactSwitchButton;

    private LinearLayout finalisationCagnotteLayout;
    private TextView finalisationCagnotteTitleTextView;
    private Button finalisationCagnotteAmountButton;
    private TextView finalisationCagnotteBalanceTextView;

    private TextView finalisationCommanderTitleTextView;
    private TextView finalisationCommanderQuantiteTextView;
    private TextView finalisationCommanderPrixTextView;

    /**
     * Keyed by payment id. Read with get(), so an absent id yields null, meaning no restriction.
     */
    private HashMap<Integer, Boolean> restrictions = new HashMap<Integer, Boolean>();

    /**
     * True selects the click-and-collect messages, false the delivery ones. It is also passed to
     * the payment restrictions query.
     */
    private boolean cartVae = true;
    private double total = 0;
    private double monnaie = 0;
    private double fraisGestion = 0;

    private SSPaiement selectedPaiement = null;
    private JSONObject selectedCarte = null;
    private SSPaiement edenredPaiement = null;

    /**
     * Starts as an empty object, so auth reads false until set.
     */
    private JSONObject edenredCustomer = new JSONObject();
    private boolean edenredSwitchOn = false;
    private String cvc = "";

    private JSONObject customer;
    private boolean livraisonSansContactSwitchOn = false;
    private boolean isMySushi = false;

//region privates

    private void livraisonSansContactAction() {

        // An empty configured product id makes the toggle do nothing, with no loader shown.
        String livraisonSansContactId = SSSetupDAO.configuration(activity, "_CONTACTLESS_DELIVERY_PRODUCT_");
        if (livraisonSansContactId.isEmpty()) return;

        activity.showLoader(true);

        LivraisonSansContactTask task = new LivraisonSansContactTask();
        task.setLivraisonSansContactId(livraisonSansContactId);
        // The current state is passed as the remove flag: a switch that is on asks the task to
        // remove the product.
        task.setRemove(livraisonSansContactSwitchOn);
        task.startTask();
    }

    private void livraisonSansContactInfoAction() {

        SSLivraisonSansContactDialog dialog = new SSLivraisonSansContactDialog(activity);
        dialog.show();
    }

    /**
     * Keeps the flag and the switch image in step. Change the flag only through this method.
     */
    private void setLivraisonSansContactSwitchOn(boolean on) {
        livraisonSansContactSwitchOn = on;

        finalisationLivraisonSansContactSwitchButton.setImageResource(on ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }

    /**
     * Same pairing as the contactless switch: flag and image must change together.
     */
    private void setEdenredSwitchOn(boolean on) {
        edenredSwitchOn = on;

        finalisationTicketEdenredSwitchButton.setImageResource(on ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }

    private void changeMode(SSPaiement paiement) {

        // Picking Edenred never becomes the main payment. When logged in it resets the switch and
        // runs the switch action; otherwise it starts the connection. The main selection is then
        // cleared.
        if (paiement.getProvider().contentEquals("EdenredProvider")) {
            if (edenredPaiement != null) {
                if (SSJSONUtils.getBooleanValue(edenredCustomer, "auth")) {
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

            // A payment that cannot be combined with others turns the ticket switch off.
            if (edenredSwitchOn && !selectedPaiement.isCanUseInMultiPayment()) {
                setEdenredSwitchOn(false);
            }
        }

        // A payment and a saved card are mutually exclusive; choosing either clears the other.
        selectedCarte = null;
        reloadGreyView();
        changeCommanderButton();
    }

    private void changeCarte(JSONObject carte) {

        selectedPaiement = null;
        // Any change of mode discards the entered cvc.
        cvc = "";
        selectedCarte = carte;

        if (edenredSwitchOn) {
            // Looks up the card's brand payment to see if it can be combined with the ticket. Only
            // the first matching id counts. A non-positive id leaves the switch unchanged.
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
     * Redraws the cagnotte, ticket, mode and split-total sections. It may clear selectedPaiement
     * or selectedCarte when the store or cart rejects them, so it must run before
     * changeCommanderButton.
     */
    private void reloadGreyView() {
        List<Integer> paiementsAutorises = new ArrayList<>();
        List<Integer> marquesAutorises = new ArrayList<>();

        JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
        // With no current address or no positive store id, both lists stay empty. Every card and
        // every non-Zero payment is then rejected below.
        if (currentAdresse != null) {
            int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
            if (idStore > 0) {
                paiementsAutorises = SSSetupDAO.paiementsRestrictions(activity, idStore, cartVae);
                marquesAutorises = SSSetupDAO.marquesRestrictions(activity, idStore);
            }
        }

        if (SSJSONUtils.getBooleanValue(customer, "comein")) {
            finalisationCagnotteLayout.setVisibility(View.VISIBLE);
            finalisationCagnotteTitleTextView.setText(getString(isMySushi ? R.string.votre_cagnotte_my_sushi : R.string.cagnotte_come_in));
            finalisationCagnotteBalanceTextView.setText(getString(R.string.solde_x).replace("{{0}}", SSFormatters.prix(SSGeolocation.shared().getCagnotteDisponible())));
            // A positive cagnotte is shown as a negative amount to deduct. Otherwise the button
            // invites entering an amount.
            if (SSGeolocation.shared().getCagnotte() > 0) {
                finalisationCagnotteAmountButton.setText(getString(R.string.montant_a_deduire_n).replace("{{0}}", SSFormatters.prix(-SSGeolocation.shared().getCagnotte())));
            } else {
                finalisationCagnotteAmountButton.setText(getString(R.string.saisir_un_autre_montant));
            }
        } else {
            finalisationCagnotteLayout.setVisibility(View.GONE);
        }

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

                // The balance is compared with the total after the cagnotte. Example: total 30,
                // cagnotte 5: a balance of 24 is enough, 24 < 25 is not.
                double totalDu = total - SSGeolocation.shared().getCagnotte();
                Boolean forceIfEmpty = restrictions.get(edenredPaiement.getIdPaiement());
                // A restriction set to true only holds when Edenred is the single authorised
                // payment for the store. With more than one authorised it becomes false and blocks
                // the ticket. Null means no restriction.
                if (forceIfEmpty != null && forceIfEmpty == true && paiementsAutorises.size() > 1) forceIfEmpty = false;

                String displayInContext = SSSetupDAO.configuration(activity, "_EDENRED_DISPLAY_IN_CONTEXT_");

                // A configuration value of "0" disables the ticket even when the store authorises
                // it. The switch is forced off and the row disabled.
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
                finalisationPreTicketButton.setText(getString(R.string.ajouter));
                finalisationTicketButton.setVisibility(View.VISIBLE);
                finalisationTicketEdenredLayout.setVisibility(View.GONE);
                finalisationTicketAvertissementTextView.setVisibility(View.GONE);

                // When not logged in, the whole ticket section is hidden if the store does not
                // authorise Edenred.
                if (!paiementsAutorises.contains(edenredPaiement.getIdPaiement())) {
                    finalisationTicketLayout.setVisibility(View.GONE);
                } else {
                    finalisationTicketLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            finalisationTicketLayout.setVisibility(View.GONE);
        }

        // Reset on every redraw because the ZeroProvider branch makes the row unclickable.
        finalisationModeLayout.setClickable(true);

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
            if (selectedPaiement.getProvider().contentEquals("CashOnDeliveryProvider")) {
                // The change note is only added when cartVae is false. A monnaie of 0 shows the
                // "no change" text instead of an amount.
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

            Boolean forceIfEmpty = restrictions.get(selectedPaiement.getIdPaiement());
            // Same rule as for the ticket: true survives only when exactly one payment is
            // authorised. Otherwise it is read as false and the selection is dropped below.
            if (forceIfEmpty != null && forceIfEmpty == true && paiementsAutorises.size() > 1) forceIfEmpty = false;

            // ZeroProvider is exempt from the store check. Any other payment that is not
            // authorised is deselected, and its cvc is cleared.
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

            int idMarque = SSJSONUtils.getIntValue(selectedCarte, "marque_id");
            int marqueIdPaiement = SSJSONUtils.getIntValue(selectedCarte, "marque_id_paiement");
            String marqueImageUrlString = SSJSONUtils.getStringValue(selectedCarte, "marque_image_url");
            String cardNum = SSJSONUtils.getStringValue(selectedCarte, "cardNum");
            int idPaiement = SSJSONUtils.getIntValue(selectedCarte, "id_payment_mode");
            // A card without cardNum or a positive id_payment_mode leaves the mode row and warning
            // as they were, and the card stays selected.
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
                // The restriction is looked up by id_payment_mode, while the shop check below uses
                // marque_id_paiement.
                if (forceIfEmpty != null && forceIfEmpty == true && paiementsAutorises.size() > 1) forceIfEmpty = false;

                // Checks run in order: card brand, then brand payment, then cart restriction. Only
                // the first failure is shown, and the card is deselected.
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

        // The split is shown only with the ticket row visible, a main mode chosen and a balance
        // present. A missing availableAmount hides it, unlike the 0 default used above.
        Double availableAmount = SSJSONUtils.getNullableDoubleValue(edenredCustomer, "availableAmount");
        if (finalisationTicketEdenredLayout.getVisibility() == View.VISIBLE && (selectedPaiement != null || selectedCarte != null) && availableAmount != null) {
            finalisationTotalTicketLayout.setVisibility(View.VISIBLE);
            finalisationTotalAutreLayout.setVisibility(View.VISIBLE);

            double resteDu = total;
            if (edenredSwitchOn) {

                // With fees allowed, the cagnotte is only subtracted when the balance is short.
                // Example: total 30, balance 20, cagnotte 5 gives 30 − 20 − 5 = 5. If the balance
                // exceeds 30, the ticket shows 30 and nothing is left.
                if (edenredPaiement.isAllowFees()) {
                    if (availableAmount > resteDu) {
                        finalisationMontantTicketTextView.setText(SSFormatters.prix(resteDu));
                        resteDu = 0;
                    } else {
                        finalisationMontantTicketTextView.setText(SSFormatters.prix(availableAmount));
                        resteDu -= availableAmount;
                        resteDu -= SSGeolocation.shared().getCagnotte();
                    }
                } else {
                    // When the cagnotte covers the fees, it is deducted before the ticket.
                    // Example: total 30, cagnotte 5, fees 2, balance 20: 25 is left, the ticket
                    // pays 20 and the other mode shows 5.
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

                        // Fees go back onto the other mode, minus what the cagnotte covers.
                        // Example: total 30, fees 2, cagnotte 1, balance 20: 30 − 2 = 28, the
                        // ticket pays 20 leaving 8, then 8 + (2 − 1) = 9, which is 30 − 20 − 1.
                        resteDu += fraisGestion - SSGeolocation.shared().getCagnotte();
                    }
                }
            } else {
                // Switch off: the ticket pays 0 and only the cagnotte is deducted.
                finalisationMontantTicketTextView.setText(SSFormatters.prix(0));
                resteDu -= SSGeolocation.shared().getCagnotte();
            }

            if (selectedPaiement != null) {
                finalisationTotalAutreTextView.setText(getString(R.string.regle_par_n).replace("{{0}}", selectedPaiement.getNom()));
            } else if (selectedCarte != null) {
                String marqueNom = SSJSONUtils.getStringValue(selectedCarte, "marque_nom");
                finalisationTotalAutreTextView.setText(getString(R.string.regle_par_n).replace("{{0}}", marqueNom));
            }

            finalisationMontantAutreTextView.setText(SSFormatters.prix(resteDu));
        } else {
            finalisationTotalTicketLayout.setVisibility(View.GONE);
            finalisationTotalAutreLayout.setVisibility(View.GONE);
        }
    }

    private void changeCommanderButton() {

        double totalDu = total - SSGeolocation.shared().getCagnotte();
        boolean auth = false;
        double availableAmount = 0;
        if (edenredCustomer != null) {
            auth = SSJSONUtils.getBooleanValue(edenredCustomer, "auth");
            availableAmount = SSJSONUtils.getDoubleValue(edenredCustomer, "availableAmount");
        }

        // Ticket on and logged in, but the balance is short or the fees cannot be paid by ticket,
        // with no other mode chosen: ask for a second mode. isAllowFees is only reached when the
        // balance covers the total due.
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
}
