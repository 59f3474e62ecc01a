/*
 * Builds a payment picker popup that lists the customer's saved cards and then the configured
 * payment modes, greying out any that the current store, delivery mode or cart contents don't
 * allow. reloadDatas fills three id lists from SSSetupDAO using the current address's id_store,
 * then rebuilds both sections from scratch; tapping an enabled row passes the card JSON or the
 * SSPaiement to OnPaiementViewListener. Deleting a card goes through SSDeleteCarteDialog and
 * DeleteCarteTask. That task removes the card from the session list or through the web service,
 * fetches the customer again, drops the card from cartesEnregistrees and reruns reloadDatas. The
 * context is cast to BaseActivity for the window, loader, popup and alerts, so it must be one.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.dialogs.carte.panier.SSDeleteCarteDialog;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.formulaire.SSAvertissementTextView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSPaiementView extends LinearLayout {

    /**
     * Cast to BaseActivity in several places (window mode, loader, popup, alerts), so inflating
     * this view from any other kind of context throws ClassCastException.
     */
    private final Context                context;
    private       LinearLayout           paiementCartesLayout;
    private       LinearLayout           paiementCartesContentLayout;
    private       LinearLayout           paiementContentLayout;
    /**
     * May be null; carteAction, paiementAction and the delete task each check it before calling,
     * so selections are silently dropped when no listener is set.
     */
    private OnPaiementViewListener onPaiementViewListener;
    /**
     * Maps a payment id to an eligibility flag for the cart contents; an absent key means no
     * product restriction for that mode. The XML constructor keeps this empty map, and the second
     * constructor swaps a null argument for an empty map, so get() never runs on null.
     */
    private HashMap<Integer, Boolean> restrictions = new HashMap<>();
    /**
     * Saved cards as JSON. reloadDatas writes marque fields into each matched entry, and
     * DeleteCarteTask removes entries from this same array. It stays null with the XML
     * constructor, which hides the cards section.
     */
    private JSONArray                 cartesEnregistrees;
    /**
     * Payment ids the store accepts in the mode given by isVae(); a row is enabled only if its id
     * is here.
     */
    private final List<Integer>       paiementsAutorises      = new ArrayList<>();
    /**
     * Payment ids the store accepts in the opposite mode. Rows whose id is only here are still
     * listed, but greyed with the mode warning.
     */
    private final List<Integer>       paiementsAutorisesOther = new ArrayList<>();
    /**
     * Marque ids the store accepts; a card whose marque is missing here is shown disabled.
     */
    private final List<Integer>       marquesAutorises        = new ArrayList<>();

    /**
     * Constructor used when inflating from XML: no saved cards and an empty restriction map, so
     * only the payment modes section is filled.
     */
    public SSPaiementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * Constructor for code that has the saved cards and per-mode product restrictions in hand;
     * both are stored before construct() runs, because reloadDatas reads them immediately.
     */
    public SSPaiementView(Context context, JSONArray cartes, HashMap<Integer, Boolean> _restrictions) {
        super(context);
        this.context = context;
        cartesEnregistrees = cartes;
        restrictions = _restrictions;
        if (_restrictions == null) restrictions = new HashMap<>();
        construct();
    }

    /**
     * Can be set after construction because the row listeners read the field at click time, not
     * when the rows are built.
     */
    public void setOnPaiementViewListener(OnPaiementViewListener listener) {
        onPaiementViewListener = listener;
    }

    // SERVICES

    private void construct() {
        // If no inflater is returned, the method stops and the outlet fields stay null, so
        // reloadDatas is never reached from here.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        // Attaches the inflated layout to this view. The window is then set to resize for the soft
        // keyboard instead of panning.
        View view = mInflater.inflate(R.layout.view_paiement, this, true);
        ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Outlets

        ImageButton paiementCloseButton = view.findViewById(R.id.paiementCloseButton);
        // These three containers must be assigned before reloadDatas, which shows or hides the
        // first and clears and refills the other two.
        paiementCartesLayout = view.findViewById(R.id.paiementCartesLayout);
        paiementCartesContentLayout = view.findViewById(R.id.paiementCartesContentLayout);
        paiementContentLayout = view.findViewById(R.id.paiementContentLayout);

        // Actions

        paiementCloseButton.setOnClickListener(v -> closeAction());
        // First build of both lists; DeleteCarteTask calls this again after a successful deletion.
        reloadDatas();
    }

    /**
     * Recomputes store restrictions, then rebuilds the card rows and the payment mode rows in that
     * order. Each row is a separator followed by a 55dp line, plus a warning text below when the
     * row is disabled.
     */
    private void reloadDatas() {
        List<SSPaiement> paiements = SSSetupDAO.paiements(context);
        // Selects which restriction set counts as current and whether warnings use the
        // click-and-collect or the delivery string.
        boolean cartVae = SSGeolocation.shared().isVae();
        JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
        if (currentAdresse != null) {
            // The lists are refilled only for a positive id_store. With no address or no store
            // they keep earlier contents, which start empty; then every card is skipped and every
            // payment mode is hidden, except EdenredProvider when the configuration value is "0".
            int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
            if (idStore > 0) {
                paiementsAutorises.clear();
                // Example: with isVae() true, paiementsAutorises gets the store's ids for that
                // mode and paiementsAutorisesOther gets the ids for the other mode.
                paiementsAutorises.addAll(SSSetupDAO.paiementsRestrictions(context, idStore, cartVae));
                paiementsAutorisesOther.clear();
                paiementsAutorisesOther.addAll(SSSetupDAO.paiementsRestrictions(context, idStore, !cartVae));
                marquesAutorises.clear();
                marquesAutorises.addAll(SSSetupDAO.marquesRestrictions(context, idStore));
            }
        }
        // Cartes
        if (cartesEnregistrees != null && cartesEnregistrees.length() > 0) {
            // The cards section is shown only when there is at least one saved card; the else
            // branch hides it.
            paiementCartesLayout.setVisibility(VISIBLE);
            List<SSMarque> marques = SSSetupDAO.marques(context);
            // Each card row carries its JSON object as the view tag, so one listener serves every
            // row.
            OnClickListener carteOnClickListener = v -> {
                JSONObject carte = (JSONObject) v.getTag();
                carteAction(carte);
            };
            // Returning true consumes the long press, so the row's click listener does not also
            // fire and select the card being deleted.
            OnLongClickListener carteOnLongClickListener = v -> {
                JSONObject carte = (JSONObject) v.getTag();
                SSDeleteCarteDialog deleteCarteDialog = new SSDeleteCarteDialog(context);
                deleteCarteDialog.setCarte(carte);
                deleteCarteDialog.setOnDeleteCarteDialogListener((dialog, sscarte) -> {
                    ((BaseActivity) context).showLoader(true);
                    DeleteCarteTask deleteCarteTask = new DeleteCarteTask();
                    deleteCarteTask.setCarte(carte);
                    deleteCarteTask.startTask();
                });
                deleteCarteDialog.show();
                return true;
            };
            // The delete button runs the same confirmation and deletion flow as a long press on
            // the row.
            OnClickListener carteDeleteOnClickListener = v -> {
                JSONObject carte = (JSONObject) v.getTag();
                SSDeleteCarteDialog deleteCarteDialog = new SSDeleteCarteDialog(context);
                deleteCarteDialog.setCarte(carte);
                deleteCarteDialog.setOnDeleteCarteDialogListener((dialog, sscarte) -> {
                    ((BaseActivity) context).showLoader(true);
                    DeleteCarteTask deleteCarteTask = new DeleteCarteTask();
                    deleteCarteTask.setCarte(carte);
                    deleteCarteTask.startTask();
                });
                deleteCarteDialog.show();
            };
            // Cleared first so that a reload after deletion does not append a second copy of every
            // row.
            paiementCartesContentLayout.removeAllViews();
            for (int i = 0; i < cartesEnregistrees.length(); i++) {
                JSONObject carte = SSJSONUtils.getJSONObject(cartesEnregistrees, i);
                if (carte == null) continue;
                String brand = SSJSONUtils.getStringValue(carte, "brand");
                String cardNum = SSJSONUtils.getStringValue(carte, "cardNum");
                // Cards without a brand or card number get no row at all.
                if (brand.isEmpty() || cardNum.isEmpty()) continue;
                // Looks for a marque with the same brand. The authorisation check just below moves
                // on to the next marque, not the next card. The break at the end stops after the
                // first authorised match, so a card whose brand matches no authorised marque gets
                // no row.
                for (SSMarque marque : marques) {
                    if (marque.getBrand().contentEquals(brand)) {
                        // Check Autorisation
                        if (!paiementsAutorises.contains(marque.getIdPaiement()) && !paiementsAutorisesOther.contains(marque.getIdPaiement()))
                            continue;
                        // Marque
                        String marqueImageUrlString = marque.pictureURL(context, SSPictureType.paiement);
                        // Marque data is written into the card JSON itself, so the object handed
                        // to selectCarte carries marque and payment mode ids. This changes the
                        // entry inside cartesEnregistrees.
                        SSJSONUtils.setValue(carte, "marque_id", marque.getIdMarque());
                        SSJSONUtils.setValue(carte, "marque_id_paiement", marque.getIdPaiement());
                        SSJSONUtils.setValue(carte, "marque_image_url", marqueImageUrlString);
                        SSJSONUtils.setValue(carte, "marque_nom", marque.getNom());
                        SSJSONUtils.setValue(carte, "id_payment_mode", marque.getIdPaiement());
                        // Separator
                        View separatorView = new View(context);
                        // A 0.5dp full-width line separates consecutive rows.
                        LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                SSUtils.getValueInDP(context, 0.5f)
                        );
                        separatorView.setLayoutParams(separatorViewLayoutParams);
                        separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_very_light_gray));
                        paiementCartesContentLayout.addView(separatorView);
                        // Carte
                        LinearLayout carteLayout = new LinearLayout(context);
                        // The row is 55dp high and tagged with the card so the click and
                        // long-click listeners can find it.
                        LinearLayout.LayoutParams carteLayoutParams = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                SSUtils.getValueInDP(context, 55)
                        );
                        carteLayout.setLayoutParams(carteLayoutParams);
                        carteLayout.setTag(carte);
                        carteLayout.setOrientation(LinearLayout.HORIZONTAL);
                        carteLayout.setBaselineAligned(false);
                        carteLayout.setGravity(Gravity.CENTER_VERTICAL);
                        carteLayout.setBackgroundColor(Color.WHITE);
                        carteLayout.setOnClickListener(carteOnClickListener);
                        carteLayout.setOnLongClickListener(carteOnLongClickListener);
                        // ImageView
                        ImageView carteImageView = new ImageView(context);
                        // Logo box of 40x24dp with a rounded grey background; an empty or null URL
                        // clears the image instead of calling Glide.
                        LinearLayout.LayoutParams carteImageViewLayoutParams = new LinearLayout.LayoutParams(
                                SSUtils.getValueInDP(context, 40),
                                SSUtils.getValueInDP(context, 24)
                        );
                        carteImageViewLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), 0, 0, 0);
                        carteImageView.setLayoutParams(carteImageViewLayoutParams);
                        SSUtils.setCustomBackground(carteImageView, ContextCompat.getColor(context, R.color.ss_color_gray_light), SSUtils.getValueInDP(context, 4));
                        carteImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        String imageUrlString = marque.pictureURL(context, SSPictureType.paiement);
                        if (imageUrlString == null || imageUrlString.isEmpty()) carteImageView.setImageDrawable(null);
                        else Glide.with(context).load(imageUrlString).into(carteImageView);
                        carteLayout.addView(carteImageView);
                        // TextView
                        SSHelveticaNeueTextView carteTextView = new SSHelveticaNeueTextView(context);
                        // Zero width with weight 1 lets the card number take the remaining width
                        // and pushes the delete button to the right edge.
                        LinearLayout.LayoutParams carteTextViewLayoutParams = new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1.0f
                        );
                        carteTextViewLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), 0, 0, 0);
                        carteTextView.setLayoutParams(carteTextViewLayoutParams);
                        carteTextView.setGravity(Gravity.START);
                        carteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        carteTextView.setTextColor(Color.BLACK);
                        carteTextView.setText(cardNum);
                        carteLayout.addView(carteTextView);
                        // ImageButton
                        ImageButton carteDeleteButton = new ImageButton(context);
                        // The delete button gets its own tag because its listener reads the card
                        // from the button, not from the row. Disabling the row below does not
                        // disable this child, so a refused card can still be deleted.
                        LinearLayout.LayoutParams carteDeleteButtonLayoutParams = new LinearLayout.LayoutParams(
                                SSUtils.getValueInDP(context, 40),
                                SSUtils.getValueInDP(context, 40)
                        );
                        carteDeleteButtonLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), 0, SSUtils.getValueInDP(context, 10), 0);
                        carteDeleteButton.setLayoutParams(carteDeleteButtonLayoutParams);
                        carteDeleteButton.setTag(carte);
                        carteDeleteButton.setBackgroundColor(Color.TRANSPARENT);
                        carteDeleteButton.setImageResource(R.drawable.ss_navigation_close);
                        carteDeleteButton.setOnClickListener(carteDeleteOnClickListener);
                        carteLayout.addView(carteDeleteButton);
                        // Add
                        paiementCartesContentLayout.addView(carteLayout);
                        // Example: restrictions {5: true} with paiementsAutorises [5, 7] gives
                        // false, so the product warning applies; with paiementsAutorises [5] the
                        // flag stays true and the row stays enabled. A missing key gives null and
                        // no product warning.
                        Boolean enabled = restrictions.get(marque.getIdPaiement());
                        if (enabled != null && enabled && paiementsAutorises.size() > 1) enabled = false;
                        // Marque
                        if (!marquesAutorises.contains(marque.getIdMarque())) {
                            carteLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_gray_light));
                            carteLayout.setEnabled(false);
                            // TextView
                            SSAvertissementTextView carteRestrictionTextView = new SSAvertissementTextView(context);
                            LinearLayout.LayoutParams carteRestrictionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            carteRestrictionTextView.setLayoutParams(carteRestrictionLayoutParams);
                            carteRestrictionTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            carteRestrictionTextView.setText(context.getString(cartVae ? R.string.ce_shop_n_accepte_pas_ce_type_de_carte_en_click_collect : R.string.ce_shop_n_accepte_pas_ce_type_de_carte_en_livraison));
                            paiementCartesContentLayout.addView(carteRestrictionTextView);
                        } else if (!paiementsAutorises.contains(marque.getIdPaiement())) {
                            carteLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_gray_light));
                            carteLayout.setEnabled(false);
                            // TextView
                            SSAvertissementTextView carteRestrictionTextView = new SSAvertissementTextView(context);
                            LinearLayout.LayoutParams carteRestrictionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            carteRestrictionTextView.setLayoutParams(carteRestrictionLayoutParams);
                            carteRestrictionTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            carteRestrictionTextView.setText(context.getString(cartVae ? R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_click_collect : R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_livraison));
                            paiementCartesContentLayout.addView(carteRestrictionTextView);
                            // Product restrictions
                        } else if (enabled != null && !enabled) {
                            carteLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_gray_light));
                            carteLayout.setEnabled(false);
                            // TextView
                            SSAvertissementTextView carteRestrictionTextView = new SSAvertissementTextView(context);
                            LinearLayout.LayoutParams carteRestrictionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            carteRestrictionTextView.setLayoutParams(carteRestrictionLayoutParams);
                            carteRestrictionTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            carteRestrictionTextView.setText(context.getString(R.string.au_moins_un_produit_present_dans_votre_panier_n_est_pas_eligible_avec_ce_mode_de_paiement));
                            paiementCartesContentLayout.addView(carteRestrictionTextView);
                        }
                        // Stops the marque search once a row has been built for this card.
                        break;
                    }
                }
            }
        } else paiementCartesLayout.setVisibility(GONE);
        // Paiements
        OnClickListener paiementOnClickListener = v -> {
            // Payment rows are tagged with their SSPaiement, so one listener serves every row.
            SSPaiement paiement = (SSPaiement) v.getTag();
            paiementAction(paiement);
        };
        // Cleared before rebuilding for the same reason as the card list.
        paiementContentLayout.removeAllViews();
        // Compared with "0" below; when it matches, EdenredProvider rows are always listed and
        // always disabled.
        String displayInContext_ = SSSetupDAO.configuration(context, "_EDENRED_DISPLAY_IN_CONTEXT_");
        for (int i = 0; i < paiements.size(); i++) {
            SSPaiement paiement = paiements.get(i);
            // Modes with provider ZeroProvider are never listed.
            if (paiement.getProvider().contentEquals("ZeroProvider")) continue;
            boolean marquesAvailable = true;
            // An OgoneProvider mode is listed only if SSSetupDAO has at least one marque for its
            // id.
            if (paiement.getProvider().contentEquals("OgoneProvider")) {
                // Check if there are marques
                List<SSMarque> marques = SSSetupDAO.marques(context, paiement.getIdPaiement());
                marquesAvailable = !marques.isEmpty();
            }
            // Because && binds tighter than ||, the row is skipped when there are no marques, or
            // when the id is in neither list and the mode is not Edenred with the "0" setting.
            // Example: an Edenred mode in neither list with the setting "0" is still listed.
            if (!marquesAvailable ||
                    (!paiementsAutorises.contains(paiement.getIdPaiement()) &&
                            !paiementsAutorisesOther.contains(paiement.getIdPaiement())) &&
                            !(paiement.getProvider().contentEquals("EdenredProvider") && displayInContext_.contentEquals("0"))) continue;
            // Separator
            View separatorView = new View(context);
            LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    SSUtils.getValueInDP(context, 0.5f)
            );
            separatorView.setLayoutParams(separatorViewLayoutParams);
            separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_very_light_gray));
            paiementContentLayout.addView(separatorView);
            // Paiement
            LinearLayout paiementLayout = new LinearLayout(context);
            // Same 55dp row layout as the cards, but without a delete button; the name is
            // wrap-width since nothing sits to its right.
            LinearLayout.LayoutParams paiementLayoutLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    SSUtils.getValueInDP(context, 55)
            );
            paiementLayout.setLayoutParams(paiementLayoutLayoutParams);
            paiementLayout.setTag(paiement);
            paiementLayout.setOrientation(LinearLayout.HORIZONTAL);
            paiementLayout.setBaselineAligned(false);
            paiementLayout.setGravity(Gravity.CENTER_VERTICAL);
            paiementLayout.setBackgroundColor(Color.WHITE);
            paiementLayout.setOnClickListener(paiementOnClickListener);
            // ImageView
            ImageView paiementImageView = new ImageView(context);
            LinearLayout.LayoutParams paiementImageViewLayoutParams = new LinearLayout.LayoutParams(
                    SSUtils.getValueInDP(context, 40),
                    SSUtils.getValueInDP(context, 24)
            );
            paiementImageViewLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), 0, 0, 0);
            paiementImageView.setLayoutParams(paiementImageViewLayoutParams);
            SSUtils.setCustomBackground(paiementImageView, ContextCompat.getColor(context, R.color.ss_color_gray_light), SSUtils.getValueInDP(context, 4));
            paiementImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Empty or null URL clears the logo rather than loading it.
            String imageUrlString = paiement.pictureURL(context, SSPictureType.paiement);
            if (imageUrlString == null || imageUrlString.isEmpty()) paiementImageView.setImageDrawable(null);
            else Glide.with(context).load(imageUrlString).into(paiementImageView);
            paiementLayout.addView(paiementImageView);
            // TextView
            SSHelveticaNeueTextView paiementTextView = new SSHelveticaNeueTextView(context);
            LinearLayout.LayoutParams paiementTextViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            paiementTextViewLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), 0, 0, 0);
            paiementTextView.setLayoutParams(paiementTextViewLayoutParams);
            paiementTextView.setGravity(Gravity.START);
            paiementTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            paiementTextView.setTextColor(Color.BLACK);
            paiementTextView.setText(paiement.getNom());
            paiementLayout.addView(paiementTextView);
            paiementContentLayout.addView(paiementLayout);
            // Same product restriction rule as for cards: a true entry becomes false when the
            // current mode allows more than one payment id.
            Boolean enabled = restrictions.get(paiement.getIdPaiement());
            if (enabled != null && enabled && paiementsAutorises.size() > 1) enabled = false;
            // Check Autorisation
            if (!paiementsAutorises.contains(paiement.getIdPaiement()) || (paiement.getProvider().contentEquals("EdenredProvider") && displayInContext_.contentEquals("0"))) {
                paiementLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_gray_light));
                paiementLayout.setEnabled(false);
                // TextView
                SSAvertissementTextView paiementRestrictionTextView = new SSAvertissementTextView(context);
                LinearLayout.LayoutParams paiementRestrictionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                paiementRestrictionTextView.setLayoutParams(paiementRestrictionLayoutParams);
                paiementRestrictionTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                paiementRestrictionTextView.setText(context.getString(cartVae ? R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_click_collect : R.string.ce_shop_n_accepte_pas_ce_moyen_de_paiement_en_livraison));
                paiementContentLayout.addView(paiementRestrictionTextView);
                // Product restrictions
            } else if (enabled != null && !enabled) {
                paiementLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_gray_light));
                paiementLayout.setEnabled(false);
                // TextView
                SSAvertissementTextView paiementRestrictionTextView = new SSAvertissementTextView(context);
                LinearLayout.LayoutParams paiementRestrictionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                paiementRestrictionTextView.setLayoutParams(paiementRestrictionLayoutParams);
                paiementRestrictionTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                paiementRestrictionTextView.setText(context.getString(R.string.au_moins_un_produit_present_dans_votre_panier_n_est_pas_eligible_avec_ce_mode_de_paiement));
                paiementContentLayout.addView(paiementRestrictionTextView);
            }
        }
    }

    // ACTIONS

    private void closeAction() {
        ((BaseActivity) context).hidePopupView();
    }

    /**
     * A null card is ignored; a tap selection always reports success true, while deletion reports
     * false with a null card.
     */
    private void carteAction(JSONObject carte) {
        if (carte == null) return;
        if (onPaiementViewListener != null)
            onPaiementViewListener.selectCarte(this, carte, true);
    }

    /**
     * A null tag is ignored, so nothing reaches the listener.
     */
    private void paiementAction(SSPaiement paiement) {
        if (paiement == null) return;
        if (onPaiementViewListener != null)
            onPaiementViewListener.selectPaiement(this, paiement);
    }

    // INTERFACE

    public interface OnPaiementViewListener {
        /**
         * Called with the card and true when a card row is tapped, and with null and false after a
         * card was deleted.
         */
        void selectCarte(SSPaiementView paiementView, JSONObject carte, boolean success);

        /**
         * Called with the tapped payment mode; disabled rows do not fire it.
         */
        void selectPaiement(SSPaiementView paiementView, SSPaiement paiement);
    }

    // Tasks

    private class DeleteCarteTask extends SSAsyncTask {

        /**
         * Must be set before startTask; both doInBackground and onPostExecute read it.
         */
        private JSONObject carte;
        /**
         * Stays null on every failure path; onPostExecute uses null to choose the error alert over
         * the refresh.
         */
        private JSONObject customer;

        public void setCarte(JSONObject carte) {
            this.carte = carte;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception is swallowed here, which leaves customer null and leads to the error
            // alert.
            try {
                boolean found = false;
                // Session cards are matched on id_card. A match is removed from the session list
                // only; no carteRemove request is sent for it.
                for (int i = 0; i < SSGeolocation.shared().getSessionCartes().size(); i++) {
                    JSONObject sessionCarte = SSGeolocation.shared().getSessionCartes().get(i);
                    String idCarte = SSJSONUtils.getStringValue(carte, "id_card");
                    String idCarteSession = SSJSONUtils.getStringValue(sessionCarte, "id_card");
                    if (idCarte.contentEquals(idCarteSession)) {
                        found = true;
                        SSGeolocation.shared().getSessionCartes().remove(i);
                        break;
                    }
                }
                // For a session card, only the customer is fetched again.
                if (found) {
                    customer = SSWebServices.customer(context);
                    return null;
                }
                // API
                String idCard = SSJSONUtils.getStringValue(carte, "id_card");
                // Without an id_card there is nothing to send, so customer stays null and the
                // alert is shown.
                if (idCard.isEmpty()) return null;
                JSONObject carteRemove = SSWebServices.carteRemove(context, idCard);
                // A null reply from carteRemove counts as failure and skips the customer refresh.
                if (carteRemove == null) return null;
                customer = SSWebServices.customer(context);
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after doInBackground and first hides the loader that the dialog callback turned
            // on, on success and on failure.
            super.onPostExecute(aVoid);
            BaseActivity activity = (BaseActivity) context;
            activity.showLoader(false);
            if (customer != null) {
                // Mise à jour
                String carteBrand = SSJSONUtils.getStringValue(carte, "brand");
                String carteNum = SSJSONUtils.getStringValue(carte, "cardNum");
                for (int i = 0; i < cartesEnregistrees.length(); i++) {
                    JSONObject carte = SSJSONUtils.getJSONObject(cartesEnregistrees, i);
                    String brand = SSJSONUtils.getStringValue(carte, "brand");
                    String cardNum = SSJSONUtils.getStringValue(carte, "cardNum");
                    if (carteBrand.contentEquals(brand) && carteNum.contentEquals(cardNum)) {
                        cartesEnregistrees.remove(i);
                        break;
                    }
                }
                // Reload Datas
                reloadDatas();
                // The refreshed customer is posted on the default EventBus after the lists are
                // rebuilt. The listener then learns of the deletion through a null card with
                // success false.
                EventBus.getDefault().post(new SSBusMessage(3, customer));
                if (onPaiementViewListener != null)
                    onPaiementViewListener.selectCarte(SSPaiementView.this, null, false);
            } else {
                // On failure the lists are left untouched; the user gets a retry alert and the
                // error is tracked under the account payment screen.
                activity.showAlertDialog(activity.getString(R.string.action_impossible), activity.getString(R.string.veuillez_reessayer_ulterieurement), activity.getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", activity.getString(R.string.action_impossible), activity.getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/paiement");
            }
        }

    }
}
