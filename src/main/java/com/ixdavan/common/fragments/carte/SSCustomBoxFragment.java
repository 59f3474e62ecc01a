/*
 * Builds a box of side products around one product: the first group's children become segments,
 * and each segment shows its products as buttons with quantity counters. Quantities live in one
 * map keyed by product; in this class they change through addProduct and removeProduct, which also
 * update the visible button, the add button and the box view, and through the clear done by
 * randomAction. construct wires the listeners and calls reloadDatas, which loads the groups and,
 * after a 200 ms delay, adds default and preselected products and builds the segments. The add
 * button's state and addAction apply the same availability rules: out of stock, date window,
 * visibility hours, delivery mode and preorder type. A valid order either moves on to a follow-up
 * fragment when more groups exist, or posts the box to the cart in a background task.
 */
package com.ixdavan.common.fragments.carte;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.dialogs.carte.custombox.SSTutoCustomBoxDialog;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSSegmentedMultipleView;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.custombox.SSCustomBoxView;
import com.ixdavan.common.view.carte.custombox.SSMiniFicheView;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSCustomBoxFragment extends SSFragmentParent {
    // VARIABLES
    private static boolean CUSTOM_BOX_OPEN_TUTO = true;
    private SSNavigationBarView customBoxNavigationBar;
    private SSFilArianeView customBoxFilArianeView;
    private SSCustomBoxView customBoxView;
    private SSSegmentedMultipleView customBoxSegmentedMultipleView;
    private LinearLayout customBoxCrossSellingsLayout;
    /**
     * Holds only the buttons of the sub-group currently shown. reloadCrossSellings rebuilds it,
     * and it is searched by product id when a quantity changes, so products of other sub-groups
     * have no button here.
     */
    private final List<SSCrossSellingButton> crossSellingsButtons = new ArrayList<>();
    private Button customBoxAddButton;
    private SSCategorie categorie; // param
    private SSProduit produit; // param
    /**
     * Preset choices, read as objects with id_product and quantity. They are applied after
     * loading, and randomAction sets this to null so that a random fill starts from the defaults
     * alone.
     */
    private JSONArray selectedAccompagnements; // param
    /**
     * Element 0 is the group this screen edits, and its children (getFils) are the segments. More
     * than one element means further steps follow, and addAction hands those to another fragment.
     */
    private final List<SSAccompagnement> accompagnements = new ArrayList<>();
    /**
     * Cart entry that AddTask deletes only after the new box has been added; AddTask clears it
     * once the delete succeeds.
     */
    private JSONObject produitToDelete;
    private boolean mustReloadAfterPreorder = false;
    /**
     * Count per product across all sub-groups. HashMap lookups rely on SSProduit's equality, while
     * buttons are matched by id. The map is passed to SSMiniFicheView and to the follow-up
     * fragment.
     */
    private final HashMap<SSProduit, Integer> quantites = new HashMap<>();

    // DIVERS
    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    // VIEW
    @Override
    protected int getViewLayout() {
        return R.layout.fragment_custom_box;
    }

    /**
     * Inflates the same layout that getViewLayout reports, without attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_box, container, false);
    }

    // NAVIGATION BAR
    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.carte);
    }

    // SETTERS
    public void setCategorie(SSCategorie categorie) {
        this.categorie = categorie;
    }

    public void setProduit(SSProduit produit) {
        this.produit = produit;
    }

    public void setSelectedAccompagnements(JSONArray selectedAccompagnements) {
        this.selectedAccompagnements = selectedAccompagnements;
    }

    public void setProduitToDelete(JSONObject produitToDelete) {
        this.produitToDelete = produitToDelete;
    }

    // INIT
    @Override
    public void construct(Bundle savedInstanceState) {
        // Views are looked up from the inflated root, so nothing is wired until onCreateView has
        // returned one.
        if (getView() == null) {
            return;
        }
        customBoxNavigationBar = getView().findViewById(R.id.customBoxNavigationBar);
        customBoxFilArianeView = getView().findViewById(R.id.customBoxFilArianeView);
        customBoxView = getView().findViewById(R.id.customBoxView);
        Button customBoxRandomButton = getView().findViewById(R.id.customBoxRandomButton);
        customBoxSegmentedMultipleView = getView().findViewById(R.id.customBoxSegmentedMultipleView);
        customBoxCrossSellingsLayout = getView().findViewById(R.id.customBoxCrossSellingsLayout);
        customBoxAddButton = getView().findViewById(R.id.customBoxAddButton);

        customBoxNavigationBar.showClose();
        customBoxNavigationBar.hideMenu();

        // When a product is tapped inside the box, this finds the sub-group that holds it,
        // switches to that segment and clicks the product's button, which opens its detail sheet.
        // Nothing happens if no sub-group contains the product.
        customBoxView.setOnCustomBoxViewListener((customBoxView, produit) -> {
            int index = -1;

            // data
            if (accompagnements.size() > 0 && accompagnements.get(0).getFils().size() > 0) {
                for (SSAccompagnement fils : accompagnements.get(0).getFils()) {
                    boolean produitFound = false;
                    // immutable
                    for (String idProductString : fils.getProductsImmutable()) {
                        if (idProductString.contentEquals(String.valueOf(produit.getIdProduit()))) {
                            produitFound = true;
                            break;
                        }
                    }
                    if (produitFound) {
                        index = accompagnements.get(0).getFils().indexOf(fils);
                        break;
                    }

                    // multi product
                    for (SSProduit prod : fils.getProduits()) {
                        if (prod.getIdProduit() == produit.getIdProduit()) {
                            produitFound = true;
                            break;
                        }
                    }
                    if (produitFound) {
                        index = accompagnements.get(0).getFils().indexOf(fils);
                        break;
                    }
                }
            }

            // ui
            if (index >= 0) {
                // The button is searched among the buttons currently built; if none has the
                // product's id, only the segment changes.
                customBoxSegmentedMultipleView.itemAction(index);
                for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
                    if (crossSellingButton.getProduit().getIdProduit() == produit.getIdProduit()) {
                        crossSellingButton.performClick();
                        break;
                    }
                }
            }
        });

        SSUtils.setCustomBackground(customBoxRandomButton, 0, SSUtils.getValueInDP(activity, 12), SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_light));
        customBoxRandomButton.setOnClickListener(v -> randomAction());

        // Changing the segment rebuilds the product buttons for that sub-group.
        customBoxSegmentedMultipleView.setOnSegmentedMultipleViewListener((segmentedMultipleView, item) -> reloadCrossSellings(item));

        // reload
        reloadDatas();
    }

    @Override
    public void onResume() {
        // This runs on every resume rather than once in construct, so the hidden bars and the
        // title are reapplied whenever the screen comes back to the front.
        super.onResume();

        activity.showNavigationBar(false);
        activity.showFooter(false);
        activity.showCart(false);

        // navigation bar
        if (produit != null) {
            // The title prefers the product name and falls back to the category name; with neither
            // set, the bar keeps its current title.
            customBoxNavigationBar.setTitle(produit.getNom());
        } else if (categorie != null) {
            customBoxNavigationBar.setTitle(categorie.getNom());
        }

        // tracking
        SSTracking.trackScreen(activity, "carte", "fiche/custom_box", true);
    }

    // METHODS
    private void reloadDatas() {
        // Without a product there is nothing to load, and the views keep their layout defaults.
        if (produit == null) {
            return;
        }

        // Day, hour, date and delivery mode come from SSGeolocation and are passed to every DAO
        // query; heure is also compared with the product's visibility hours below.
        int jour = SSGeolocation.shared().currentJour(activity);
        int heure = SSGeolocation.shared().currentHeure(activity);
        Date now = SSGeolocation.shared().currentDate(activity);
        boolean vae = SSGeolocation.shared().isVae();

        // accompagnements
        accompagnements.clear();
        // This call passes 0; the call further down passes the first group's id, and its result
        // becomes that group's children.
        accompagnements.addAll(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), 0, jour,
                heure, now, vae));
        // The tutorial shows only when the first group asks for it (getTutorial equals 1) and the
        // static flag is still set. The flag is cleared before the dialog is shown, so a later
        // reload does not open it again.
        if (accompagnements.size() > 0 && accompagnements.get(0).getTutorial() == 1 && CUSTOM_BOX_OPEN_TUTO) {
            CUSTOM_BOX_OPEN_TUTO = false;
            SSTutoCustomBoxDialog tutoCustomBoxDialog = new SSTutoCustomBoxDialog(activity);
            tutoCustomBoxDialog.show();
        }
        // The breadcrumb appears only when there are several groups, which means further steps,
        // and it starts at step 0.
        if (accompagnements.size() > 1) {
            customBoxFilArianeView.setVisibility(View.VISIBLE);
            customBoxFilArianeView.load(produit.getNom(), accompagnements.size(), 0);

            // date
            if (now.getTime() >= produit.getDateFrom().getTime() && now.getTime() <= produit.getDateTo().getTime()) {
                if (heure < produit.getVisibiliteFrom() || heure > produit.getVisibiliteTo()) {
                    customBoxFilArianeView.setClickable(false);
                    customBoxFilArianeView.setFocusable(false);
                }
            } else {
                customBoxFilArianeView.setClickable(true);
                customBoxFilArianeView.setFocusable(true);
            }
        } else {
            customBoxFilArianeView.setVisibility(View.GONE);
        }
        // The box view receives the product before any sub-product is added to it.
        customBoxView.loadProduit(produit);
        // template
        if (accompagnements.size() > 0) {
            SSAccompagnement currentAccompagnement = accompagnements.get(0);
            // Segments and defaults are set up only for this template, and only while the children
            // list is still empty, so the children are fetched once for each group object.
            if (currentAccompagnement.getTemplate().contentEquals("custom_box_42") && currentAccompagnement.getFils().size() == 0) {
                currentAccompagnement.setFils(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), currentAccompagnement.getIdAccompagnement(), jour,
                        heure, now, vae));
                // waiting CustomBoxView is refresh
                Handler handler = new Handler();
                // Runs 200 ms later on the thread that created the Handler. randomAction schedules
                // its own fill 1000 ms out, so the defaults added here are already in place when
                // that fill runs.
                handler.postDelayed(() -> {
                    // segments
                    List<String> segments = new ArrayList<>();
                    for (SSAccompagnement accompagnement : currentAccompagnement.getFils()) {
                        // segment
                        segments.add(accompagnement.getNom());
                        // default
                        for (String idProductString : accompagnement.getProductsImmutable()) {
                            for (SSProduit prod : accompagnement.getProduits()) {
                                if (String.valueOf(prod.getIdProduit()).contentEquals(idProductString)) {
                                    boolean produitRupture = SSGeolocation.shared().getUnavailableProducts().contains(prod.getIdProduit());
                                    if (!produitRupture) {
                                        addProduct(prod, accompagnement);
                                    }
                                    break;
                                }
                            }
                        }
                        // preselect
                        if (selectedAccompagnements != null) {
                            for (int i = 0; i < selectedAccompagnements.length(); i++) {
                                JSONObject selectedAccompagnement = SSJSONUtils.getJSONObject(selectedAccompagnements, i);
                                int idProd = SSJSONUtils.getIntValue(selectedAccompagnement, "id_product");
                                for (SSProduit prod: accompagnement.getProduits()) {
                                    if (prod.getIdProduit() == idProd) {
                                        int quantity = SSJSONUtils.getIntValue(selectedAccompagnement, "quantity");
                                        if (quantity <= 0) {
                                            continue;
                                        }
                                        if (accompagnement.getProductsImmutable().contains(String.valueOf(idProd))) {
                                            quantity--;
                                        }
                                        for (int j = 0; j < quantity; j++) {
                                            addProduct(prod, accompagnement);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Segments follow the order of the children, and the first segment's buttons
                    // are shown.
                    customBoxSegmentedMultipleView.loadWithSegments(segments);
                    reloadCrossSellings(0);
                }, 200);
            }
        }
    }

    private void reloadCrossSellings(int index) {
        // An index past the last child, or no group at all, leaves the current buttons untouched.
        if (accompagnements.size() == 0 || index >= accompagnements.get(0).getFils().size()) {
            return;
        }
        customBoxCrossSellingsLayout.removeAllViews();
        crossSellingsButtons.clear();

        SSAccompagnement accompagnement = accompagnements.get(0).getFils().get(index);
        List<SSProduit> produits = accompagnement.getProduits();
        // One listener serves every button. The tapped product comes from the view tag, and the
        // sheet it opens edits the same quantities map through addProduct and removeProduct.
        View.OnClickListener crossSellingOnClickListener = v -> {
            SSProduit prod = (SSProduit) v.getTag();
            int quantiteMax = 0;
            // The per-product cap is the number of times the product's id appears in
            // getProductMax. For example, ["12","12","7"] allows product 12 twice and product 7
            // once, and an id that is not listed gives 0.
            for (String idProd : accompagnement.getProductMax()) {
                if(idProd.contentEquals(String.valueOf(prod.getIdProduit()))) {
                    quantiteMax++;
                }
            }
            SSMiniFicheView miniFicheView = new SSMiniFicheView(activity, accompagnement, prod, quantites, accompagnement.getProductsImmutable().contains(String.valueOf(prod.getIdProduit())), quantiteMax);
            RelativeLayout.LayoutParams miniFicheViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            miniFicheViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            miniFicheView.setLayoutParams(miniFicheViewLayoutParams);
            miniFicheView.setOnMiniFicheViewListener(new SSMiniFicheView.OnMiniFicheViewListener() {
                @Override
                public void moins(SSMiniFicheView miniFicheView, SSProduit produit) {
                    removeProduct(produit, accompagnement);
                }

                @Override
                public void plus(SSMiniFicheView miniFicheView, SSProduit produit) {
                    addProduct(produit, accompagnement);
                }
            });
            activity.showPopupView(miniFicheView);
        };
        for (int i = 0; i < produits.size(); i++) {
            SSProduit prod = produits.get(i);
            SSCrossSellingButton crossSellingButton = new SSCrossSellingButton(activity);
            LinearLayout.LayoutParams crossSellingButtonLayoutParams = new LinearLayout.LayoutParams(
                    SSUtils.getValueInDP(activity, 150),
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Each button has a fixed 150 dp width, and every button except the first gets a 15 dp
            // left gap.
            crossSellingButtonLayoutParams.setMargins(i > 0 ? SSUtils.getValueInDP(activity, 15) : 0, 0, 0, 0);
            crossSellingButton.setLayoutParams(crossSellingButtonLayoutParams);
            crossSellingButton.setTag(prod);
            crossSellingButton.setImmutable(accompagnement.getProductsImmutable().contains(String.valueOf(prod.getIdProduit())));
            crossSellingButton.loadProduit(prod, false, false);
            crossSellingButton.showPlusButton(true);
            crossSellingButton.setAllowQuantityClick(true);
            // The plus button is enabled only while the sub-group total is below its maximum; with
            // a maximum of 4 and 4 chosen, it is disabled.
            crossSellingButton.enablePlusButton(getQuantite(accompagnement) < accompagnement.getQuantiteMax());
            // quantite max
            int quantiteMax = 0;
            for (String idProd : accompagnement.getProductMax()) {
                if(idProd.contentEquals(String.valueOf(prod.getIdProduit()))) {
                    quantiteMax++;
                }
            }
            crossSellingButton.setQuantiteMax(quantiteMax);
            // Buttons rebuilt after a segment change show the counts already stored, or 0 for
            // products never touched.
            Integer quantite = quantites.get(prod);
            crossSellingButton.setQuantite(quantite != null ? quantite : 0, true);
            crossSellingButton.setOnClickListener(crossSellingOnClickListener);
            crossSellingButton.setOnCrossSellingButtonListener(new SSCrossSellingButton.OnCrossSellingButtonListener() {
                @Override
                public void remove(SSCrossSellingButton crossSellingButton) {
                    SSProduit produit = (SSProduit) crossSellingButton.getTag();
                    removeProduct(produit, accompagnement);
                }

                @Override
                public void add(SSCrossSellingButton crossSellingButton) {
                    SSProduit produit = (SSProduit) crossSellingButton.getTag();
                    addProduct(produit, accompagnement);
                }
            });
            customBoxCrossSellingsLayout.addView(crossSellingButton);
            crossSellingsButtons.add(crossSellingButton);
        }
        // The add button is refreshed for the sub-group now displayed.
        refreshAjouterButton(accompagnement);
    }

    /**
     * Decrements but never goes below 0, and an unknown product is stored with 0 rather than left
     * absent, so AddTask may send it with quantity 0. Only the first button with the same id is
     * updated; for a product of a sub-group that is not shown, only the map and the box view
     * change.
     */
    private void removeProduct(SSProduit produit, SSAccompagnement accompagnement) {
        Integer quantite = quantites.get(produit);
        if (quantite != null && quantite > 0) {
            quantite--;
        } else {
            quantite = 0;
        }
        quantites.put(produit, quantite);
        for (SSCrossSellingButton crossSellingButton: crossSellingsButtons) {
            if (crossSellingButton.getProduit().getIdProduit() == produit.getIdProduit()) {
                crossSellingButton.setQuantite(quantite, true);
                break;
            }
        }
        refreshAjouterButton(accompagnement);
        customBoxView.removeSubProduit(produit, accompagnement);
    }

    /**
     * Starts at 1 for a product not yet in the map, and otherwise adds one, so 2 becomes 3. It
     * enforces no maximum itself: default and preselected products are added without a limit
     * check, and randomAction calls canRandomAdd first.
     */
    private void addProduct(SSProduit produit, SSAccompagnement accompagnement) {
        Integer quantite = quantites.get(produit);
        if (quantite != null) {
            quantite++;
        } else {
            quantite = 1;
        }
        quantites.put(produit, quantite);
        for (SSCrossSellingButton crossSellingButton: crossSellingsButtons) {
            if (crossSellingButton.getProduit().getIdProduit() == produit.getIdProduit()) {
                crossSellingButton.setQuantite(quantite, true);
                break;
            }
        }
        // Order matters: the map is updated, then the visible button, the add button and finally
        // the box view. refreshAjouterButton reads the map, so it has to run after the put.
        refreshAjouterButton(accompagnement);
        customBoxView.addSubProduit(produit, accompagnement);
    }

    /**
     * Resets every choice and reloads, and the reload re-adds the defaults after 200 ms. The fill
     * here waits 1000 ms, so it builds on top of those defaults.
     */
    private void randomAction() {
        if (accompagnements.size() == 0) {
            return;
        }
        selectedAccompagnements = null;
        quantites.clear();
        customBoxView.clear();
        reloadDatas();
        // The loader stays up until the delayed fill ends, and it is also hidden if the view is
        // gone by then.
        activity.showLoader(true);

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (getView() == null) {
                activity.showLoader(false);
                return;
            }
            // Sub-groups are filled from last to first, and each addProduct refreshes the add
            // button for the sub-group being filled.
            for (int i = accompagnements.get(0).getFils().size() - 1; i >= 0; i--) {
                SSAccompagnement accompagnement = accompagnements.get(0).getFils().get(i);
                // Picks keep coming until the sub-group total reaches getQuantiteMax or no product
                // can be added. A pick is skipped when the product is out of stock or already at
                // its own cap. A cap of 0 counts as no per-product limit here.
                while (getQuantite(accompagnement) < accompagnement.getQuantiteMax()) {
                    // Scanning every product first ensures that at least one draw can succeed;
                    // without this check, a sub-group where nothing is addable would keep drawing
                    // forever.
                    boolean canAdd = false;
                    for (SSProduit prod : accompagnement.getProduits()) {
                        if (canRandomAdd(prod, accompagnement)) {
                            canAdd = true;
                            break;
                        }
                    }
                    if (!canAdd) {
                        break;
                    }
                    // A draw that lands on a blocked product adds nothing, and the loop draws
                    // again.
                    int random = new Random().nextInt(accompagnement.getProduits().size());
                    SSProduit produit = accompagnement.getProduits().get(random);
                    if (canRandomAdd(produit, accompagnement)) {
                        addProduct(produit, accompagnement);
                    }
                }
            }
            activity.showLoader(false);
        }, 1000);
    }

    /**
     * With a cap of 2 (id listed twice), quantity 2 gives false and quantity 1 gives true. A
     * product in the unavailable list gives false whatever its counts.
     */
    private boolean canRandomAdd(SSProduit produit, SSAccompagnement accompagnement) {
        Integer quantite = quantites.get(produit);
        int quantiteMax = 0;
        for (String idProd : accompagnement.getProductMax()) {
            if (idProd.contentEquals(String.valueOf(produit.getIdProduit()))) {
                quantiteMax++;
            }
        }
        boolean produitRupture = SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit());
        return !produitRupture && (quantiteMax == 0 || quantite == null || quantite < quantiteMax);
    }

    /**
     * Sums the map over the sub-group's products and treats absent ones as 0; a null group gives
     * 0. A product listed in several sub-groups counts toward each of them.
     */
    private int getQuantite(SSAccompagnement accompagnement) {
        int nbProduits = 0;
        if (accompagnement != null) {
            List<SSProduit> produits = accompagnement.getProduits();
            for (SSProduit produit : produits) {
                Integer quantite = quantites.get(produit);
                if (quantite != null) {
                    nbProduits += quantite;
                }
            }
        }
        return nbProduits;
    }

    /**
     * Applies one enabled state to every button of the shown sub-group.
     */
    private void enablePlusButtons(boolean enabled) {
        for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
            crossSellingButton.enablePlusButton(enabled);
        }
    }

    /**
     * Chooses text, colours and click action in the same order that addAction checks: out of
     * stock; inside the date window (outside the hours, mode not enabled, or normal); before the
     * window with a preorder type; otherwise unavailable. The background is reset first, so only
     * the blocked states turn it black.
     */
    private void refreshAjouterButton(SSAccompagnement accompagnement) {
        int nbProduits = getQuantite(accompagnement);
        Date now = SSGeolocation.shared().currentDate(activity);
        int heure = SSGeolocation.shared().currentHeure(activity);

        customBoxAddButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            customBoxAddButton.setText(getString(R.string.victime_de_son_succes));
            customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
            customBoxAddButton.setBackgroundColor(Color.BLACK);
        } else if (now.getTime() >= produit.getDateFrom().getTime() && now.getTime() <= produit.getDateTo().getTime()) {
            // Outside the visibility hours, a preorderable product offers preorder. Otherwise the
            // button shows the product's own message, or a default text when that message is
            // empty.
            if (heure < produit.getVisibiliteFrom() || heure > produit.getVisibiliteTo()) {
                // PRECOMMANDE
                if (produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                    customBoxAddButton.setOnClickListener(v -> addAction(accompagnement));
                    customBoxAddButton.setText(getString(R.string.precommander));
                    customBoxAddButton.setTextColor(Color.WHITE);
                } else { // VISIBILITE MESSAGE
                    customBoxAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                    customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                    customBoxAddButton.setBackgroundColor(Color.BLACK);
                }
                // disponible vad/vae
            } else if ((!produit.isEnableVae()) && SSGeolocation.shared().isVae()) {
                if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                    customBoxAddButton.setOnClickListener(v -> addAction(accompagnement));
                    customBoxAddButton.setText(getString(R.string.precommander));
                    customBoxAddButton.setTextColor(Color.WHITE);
                } else {
                    customBoxAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                    customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                    customBoxAddButton.setBackgroundColor(Color.BLACK);
                }
            } else if ((!produit.isEnableVad()) && !SSGeolocation.shared().isVae()) {
                if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                    customBoxAddButton.setOnClickListener(v -> addAction(accompagnement));
                    customBoxAddButton.setText(getString(R.string.precommander));
                    customBoxAddButton.setTextColor(Color.WHITE);
                } else {
                    customBoxAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                    customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                    customBoxAddButton.setBackgroundColor(Color.BLACK);
                }
            } else { // SUCCESS
                // In the normal case, the plus buttons follow the sub-group maximum and the add
                // button waits for the minimum. With a minimum of 3 and 1 chosen, 2 remain, so the
                // plural text gets {{0}} replaced by 2 and the button has no click action.
                enablePlusButtons(nbProduits < accompagnement.getQuantiteMax());
                if (nbProduits < accompagnement.getQuantiteMin()) {
                    int nbProduitsRemaining = accompagnement.getQuantiteMin() - nbProduits;
                    customBoxAddButton.setText(getString(nbProduitsRemaining > 1 ? R.string.ajoutez_encore_x_produits : R.string.ajoutez_encore_x_produit)
                            .replace("{{0}}", String.valueOf(nbProduitsRemaining)));
                    customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                    customBoxAddButton.setBackgroundColor(Color.BLACK);
                    customBoxAddButton.setOnClickListener(null);
                } else {
                    customBoxAddButton.setText(accompagnement.getButtonOk());
                    customBoxAddButton.setTextColor(Color.WHITE);
                    customBoxAddButton.setOnClickListener(v -> addAction(accompagnement));
                }
            }
        } else if (now.getTime() < produit.getDateFrom().getTime() && produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
            // PRECOMMANDE
            customBoxAddButton.setOnClickListener(v -> addAction(accompagnement));
            customBoxAddButton.setText(getString(R.string.precommander));
            customBoxAddButton.setTextColor(Color.WHITE);
        } else { // VISIBILITE MESSAGE
            // After the date window, or before it without a preorder type, the product cannot be
            // ordered at all.
            customBoxAddButton.setText(getString(R.string.ce_produit_n_est_pas_disponible_actuellement));
            customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
            customBoxAddButton.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Sets mustReloadAfterPreorder, pushes the delivery fragment for this product, and records
     * whether an address was already preset ("oui" or "non").
     */
    private void preorderAction() {
        mustReloadAfterPreorder = true;
        // livraison
        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        livraisonFragment.setPreorderProduit(produit);
        activity.addFragmentToBackStack(livraisonFragment, true, true);

        // tracking
        String content = SSGeolocation.shared().isPresetAdresse() ? "oui" : "non";
        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", content, "carte/fiche/custom_box");
    }

    /**
     * Rechecks the minimum of every sub-group, not only the one passed in, and jumps to the first
     * sub-group that falls short. With minima 1 and 2 and counts 1 and 1, segment 1 is selected,
     * its buttons are rebuilt, and nothing is ordered.
     */
    private void addAction(SSAccompagnement accompagnement) {
        if (produit == null || accompagnements.size() == 0 || accompagnement == null) {
            return;
        }

        // check quantite
        int index = 0;
        for (SSAccompagnement acc : accompagnements.get(0).getFils()) {
            if (getQuantite(acc) < acc.getQuantiteMin()) {
                customBoxSegmentedMultipleView.selectItem(index);
                reloadCrossSellings(index);
                return;
            }
            index++;
        }

        // tracking
        String screen = "carte/fiche/custom_box";
        // The add event is tracked before the availability checks, so it is recorded even when the
        // order is then refused.
        SSTracking.trackEvent(activity, "commander", "ajouter au panier", produit.getNom(), screen);

        Date now = SSGeolocation.shared().currentDate(activity);
        int heure = SSGeolocation.shared().currentHeure(activity);

        // produit rupture
        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            // The branches follow refreshAjouterButton's order, so a button that shows preorder
            // leads to preorderAction here.
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.ce_produit_n_est_pas_disponible_actuellement), getString(R.string.ok), null);
            // tracking
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.ce_produit_n_est_pas_disponible_actuellement), screen);
        } else if (now.getTime() >= produit.getDateFrom().getTime() && now.getTime() <= produit.getDateTo().getTime()) {
            if (heure < produit.getVisibiliteFrom() || heure > produit.getVisibiliteTo()) {
                // precommande
                if (produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                    preorderAction();
                } else { // visibilite message
                    activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
                    // tracking
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
                }
            } else if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                    // precommande
                    preorderAction();
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
                    // tracking
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
                }
            } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                    // precommande
                    preorderAction();
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
                    // tracking
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
                }
            } else {
                // More than one group means further steps: the quantities and the product to
                // replace go to the next fragment at step 1, which calls back(false) when its
                // listener fires. A single group is sent straight to the cart.
                if (accompagnements.size() > 1) {
                    SSProduitAccompagnementFragment produitAccompagnementFragment = new SSProduitAccompagnementFragment();
                    produitAccompagnementFragment.setParent(getParent(activity));
                    produitAccompagnementFragment.setCategorie(categorie);
                    produitAccompagnementFragment.setProduit(produit);
                    produitAccompagnementFragment.setAccompagnements(accompagnements);
                    produitAccompagnementFragment.setCustomBoxQuantites(quantites);
                    produitAccompagnementFragment.setStep(1);
                    produitAccompagnementFragment.setProduitToDelete(produitToDelete);
                    produitAccompagnementFragment.setOnProduitAccompagnementFragmentListener(produitAccompagnementFragment1 -> activity.back(false));
                    activity.addFragmentToBackStack(produitAccompagnementFragment, true);
                } else {
                    // The loader stays up until AddTask's onPostExecute.
                    activity.showLoader(true);
                    AddTask addTask = new AddTask();
                    addTask.setIdProduit(produit.getIdProduit());
                    addTask.startTask();
                }
            }
        } else {
            if (now.getTime() < produit.getDateFrom().getTime() && produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                // PRECOMMANDER
                preorderAction();
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
                // tracking
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
            }
        }
    }

    // TASKS
    private class AddTask extends SSAsyncTask {
        private int idProduit;
        /**
         * Result flags are written in doInBackground and read in onPostExecute. A delete failure
         * takes precedence over a successful add.
         */
        private boolean taskResult = false;
        private boolean cartDeleteError = false;

        public void setIdProduit(int idProduit) {
            this.idProduit = idProduit;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds the cart payload: id_product, quantity 1 and, for the box template, a
            // sidedish object that maps each child group's id to an array of {id, quantity}
            // entries. With any other template nothing is sent, taskResult stays false and the
            // retry alert is shown.
            try {
                this.taskResult = false;

                // produit
                JSONObject produit = new JSONObject();
                SSJSONUtils.setValue(produit, "id_product", String.valueOf(idProduit));
                SSJSONUtils.setValue(produit, "quantity", 1);

                if (accompagnements.size() > 0) {
                    SSAccompagnement currentAccompagnement = accompagnements.get(0);
                    if (currentAccompagnement.getTemplate().contentEquals("custom_box_42")) {
                        // sidedish
                        JSONObject sidedish = new JSONObject();
                        for (SSAccompagnement accompagnement : currentAccompagnement.getFils()) {
                            JSONArray productsJSONArray = new JSONArray();
                            // Map entries are matched to the child group by id, and entries stored
                            // as 0 after removals are still sent. A product found in two child
                            // groups appears in both arrays.
                            for (SSProduit produit1 : quantites.keySet()) {
                                for (SSProduit prod : accompagnement.getProduits()) {
                                    if (produit1.getIdProduit() == prod.getIdProduit()) {
                                        Integer quantity = quantites.get(produit1);
                                        if (quantity != null) {
                                            JSONObject product = new JSONObject();
                                            SSJSONUtils.setValue(product, "id", String.valueOf(produit1.getIdProduit()));
                                            SSJSONUtils.setValue(product, "quantity", quantity.intValue());
                                            productsJSONArray.put(product);
                                        }
                                        break;
                                    }
                                }
                            }
                            SSJSONUtils.setValue(sidedish, String.valueOf(accompagnement.getIdAccompagnement()), productsJSONArray);
                        }

                        // produit
                        SSJSONUtils.setValue(produit, "sidedish", sidedish);

                        // ajout au panier
                        JSONObject cartJSON = SSWebServices.cartAdd(activity, produit);
                        // A non-null response counts as success and is posted on the EventBus with
                        // code 1.
                        if (cartJSON != null) {
                            EventBus.getDefault().post(new SSBusMessage(1, cartJSON));
                            this.taskResult = true;
                        }
                    }
                }
                // suppression produit
                if (produitToDelete != null && this.taskResult) {
                    JSONObject cartDelete = SSWebServices.cartDelete(activity, produitToDelete);
                    if (cartDelete == null) {
                        this.cartDeleteError = true;

                        // tracking
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "carte/fiche/custom_box");
                    } else {
                        produitToDelete = null;
                    }
                }
            } catch (Exception e) {
                // nothing
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread: hides the loader, then shows exactly one outcome. On
            // success it sends the add-to-cart tracking and closes the screen with back(true).
            activity.showLoader(false);

            if (cartDeleteError) {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            } else {
                if (taskResult) {
                    // tracking
                    Bundle bundle = new Bundle();
                    bundle.putString("product_ID", String.valueOf(idProduit));
                    SSTracking.trackAdjust(activity, "Add-To-Cart", bundle);
                    SSTracking.trackQuantityItem(activity, produit, categorie, 1);

                    activity.back(true);
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);

                    // tracking
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "carte/fiche/custom_box");
                }
            }
        }
    }
}
