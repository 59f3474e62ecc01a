/*
 * Renders the shopping-cart screen from two JSON payloads, a customer and a cart, and handles the
 * actions taken on it. When the fragment resumes on top of the history, LoadDatasTask fetches the
 * customer and then the cart in the background and posts each on the EventBus. onBusEventReceived
 * moves each payload to the UI thread, where reloadCustomer builds the advantage tiles and
 * reloadCart rebuilds totals, fees, discount buttons, the points message, stock warnings and the
 * product rows. Quantity edits, deletions, discount removal and free-product picks all end by
 * passing the server's returned cart to reloadCart. The shared fields produits, avantages, total,
 * cartVae and isUserConnected are written by the two reload methods and read by the action
 * handlers, so the customer must be loaded before the cart for discounts to mark their tiles.
 */
package com.ixdavan.common.fragments.carte.panier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSCustomHorizontalPagingScrollView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueButton;
import com.ixdavan.common.dialogs.carte.panier.SSComeInDialog;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.connexion.SSPanierConnexionFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSPagerControlView;
import com.ixdavan.common.view.carte.MySushiWidget;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.SSPanierProduitView;
import com.ixdavan.common.view.carte.panier.SSAvantageTileView;
import com.ixdavan.common.view.carte.panier.SSConnexionPopupView;
import com.ixdavan.common.view.carte.panier.SSQuantityView;
import com.ixdavan.common.view.carte.panier.SSReductionView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Rotate;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSPanierFragment extends SSFragmentParent {

    private LinearLayout panierContentLayout;
    private LinearLayout panierProduitsContentLayout;
    private LinearLayout panierCollapseLayout;
    private Button panierCollapseButton;
    private ImageView panierCollapseImageView;
    private MySushiWidget panierMySushiWidget;
    private LinearLayout panierAvantagesScrollLayout;
    private LinearLayout panierAvantagesContentLayout;
    private SSPagerControlView panierAvantagesPagerControlView;
    private TextView panierAvantageEmptyTextView;
    private LinearLayout panierReductionsContentLayout;
    private Button panierReductionButton;
    private LinearLayout panierReductionLayout;
    private TextView panierReductionTextView;
    private TextView panierFraisTextView;
    private TextView panierPieceTextView;
    private TextView panierTotalTextView;
    private TextView panierCagnottageTextView;
    private TextView panierOrderQuantiteTextView;
    private TextView panierOrderPrixTextView;
    private LinearLayout panierAvantageLayout;

    /**
     * Last customer JSON given to reloadCustomer. orderAction hands it unchanged to the next
     * fragment.
     */
    private JSONObject customer;
    /**
     * Advantages that passed the filters in reloadCustomer, in the order found. It stays null
     * until the first reloadCustomer call. The scroll listener and avantageAction read its length.
     */
    private JSONArray avantages;
    /**
     * Most recent reduction popup built by reductionAction. It is kept so that reloadCustomer can
     * pass it a pending discount token and validate it.
     */
    private SSReductionView reductionView;
    /**
     * Pixel width of one advantage tile, set in reloadCustomer. The scroll listener uses it to
     * turn a scroll offset into a tile index.
     */
    private int tileWidth;

    /**
     * Cart lines found in the local catalogue cache, in server order and with names and pictures
     * added. Entry i matches row i in panierProduitViews.
     */
    private final List<JSONObject> produits = new ArrayList<>();
    /**
     * Row views built by reloadPanierProducts, in the same order as produits, so collapseAction
     * can toggle them by index.
     */
    private final List<SSPanierProduitView> panierProduitViews = new ArrayList<>();
    /**
     * Advantage tiles in display order. Each tile's tag is its index, which the scroll listener
     * compares to set its alpha.
     */
    private final List<SSAvantageTileView> avantagesButtons = new ArrayList<>();

    /**
     * Copy of the cart's "vae" flag. It decides which points message is shown and whether
     * orderAction checks the store's minimum amount.
     */
    private boolean cartVae = true;

    /**
     * Number of rows shown while the list is collapsed. reloadPanierProducts and collapseAction
     * also use the literals 6 and 5 (the last visible index) for this limit, so all of them must
     * change together.
     */
    private final int collapseLimit = 6;
    /**
     * True while every row is expanded. It survives reloads, so a rebuilt list keeps the user's
     * choice.
     */
    private boolean isCollapseSelected = false;
    /**
     * Cart total_price_ttc parsed as a double, or 0 when it cannot be parsed. It is the amount
     * before the stored points are deducted, and it drives the points estimate, the minimum-order
     * check and the order tracking event.
     */
    private double total = 0;
    /**
     * Discount code applied once when reloadCustomer next runs, then reset to an empty string so
     * later reloads do not apply it again.
     */
    private String discountToken;

    /**
     * Set by reloadCustomer from id_customer. The advantage and reduction actions show a login
     * popup while it is false.
     */
    private boolean isUserConnected = false;
    private boolean isMySushi = false;
    /**
     * Number of orders in a bonus cycle. It stays 4 unless the configuration value parses as an
     * integer.
     */
    private int orderBonusCount = 4;


    /**
     * The token only takes effect if it is set before the next reloadCustomer call, which reads
     * and clears it.
     */
    public void setDiscountToken(String discountToken) {
        this.discountToken = discountToken;
    }

    
    @Override
    protected String getNavigationBarTitle() {
        return "";
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_panier;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    /**
     * Inflates the same layout that getViewLayout reports, without attaching it, so the container
     * adds the view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_panier, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        // Every lookup below goes through getView(), so nothing is wired when the view is not
        // created yet.
        if(getView() == null) return;

        // Only the exact string "1" turns this mode on. Any other value leaves isMySushi false.
        isMySushi = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");

        // A missing or non-numeric value throws here and is swallowed, which keeps the default of
        // 4.
        String orderBonusCountString = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ORDER_BONUS_COUNT_");
        try {
            orderBonusCount = Integer.parseInt(orderBonusCountString);
        } catch (Exception ignored) {

        }

        panierContentLayout = getView().findViewById(R.id.panierContentLayout);
        SSFilArianeView panierFilArianeView = getView().findViewById(R.id.panierFilArianeView);
        panierProduitsContentLayout = getView().findViewById(R.id.panierProduitsContentLayout);
        panierCollapseLayout = getView().findViewById(R.id.panierCollapseLayout);
        panierCollapseButton = getView().findViewById(R.id.panierCollapseButton);
        panierCollapseImageView = getView().findViewById(R.id.panierCollapseImageView);
        panierMySushiWidget = getView().findViewById(R.id.panierMySushiWidget);
        panierAvantageLayout = getView().findViewById(R.id.panierAvantageLayout);
        TextView panierAvantageTitleTextView = getView().findViewById(R.id.panierAvantageTitleTextView);
        panierAvantagesScrollLayout = getView().findViewById(R.id.panierAvantagesScrollLayout);
        SSCustomHorizontalPagingScrollView panierAvantagesScrollView = getView().findViewById(R.id.panierAvantagesScrollView);
        panierAvantagesContentLayout = getView().findViewById(R.id.panierAvantagesContentLayout);
        panierAvantagesPagerControlView = getView().findViewById(R.id.panierAvantagesPagerControlView);
        panierAvantageEmptyTextView = getView().findViewById(R.id.panierAvantageEmptyTextView);
        panierReductionsContentLayout = getView().findViewById(R.id.panierReductionsContentLayout);
        panierReductionButton = getView().findViewById(R.id.panierReductionButton);
        panierReductionLayout = getView().findViewById(R.id.panierReductionLayout);
        panierReductionTextView = getView().findViewById(R.id.panierReductionTextView);
        panierFraisTextView = getView().findViewById(R.id.panierFraisTextView);
        panierPieceTextView = getView().findViewById(R.id.panierPieceTextView);
        panierTotalTextView = getView().findViewById(R.id.panierTotalTextView);
        panierCagnottageTextView = getView().findViewById(R.id.panierCagnottageTextView);
        panierOrderQuantiteTextView = getView().findViewById(R.id.panierOrderQuantiteTextView);
        panierOrderPrixTextView = getView().findViewById(R.id.panierOrderPrixTextView);
        View panierOrderDotView = getView().findViewById(R.id.panierOrderDotView);
        LinearLayout panierOrderLayout = getView().findViewById(R.id.panierOrderLayout);


        // Clears the bar title. reloadCustomer later puts the customer's name or status there.
        activity.getNavigationBar().setTitle("");

        panierFilArianeView.load(getString(R.string.panier), 3, 0);

        // Passing null means "add a code", so the tap opens the reduction popup, or the login
        // popup when nobody is signed in.
        panierReductionButton.setOnClickListener(v -> reductionAction(null));
        panierCollapseButton.setOnClickListener(v -> collapseAction());

        panierMySushiWidget.setVisibility(View.GONE);
        // The advantages section is shown when this setting is missing, empty or true.
        // reloadCustomer later shows or hides it again depending on how many advantages pass its
        // filter.
        String useAdvantages = SSSetupDAO.configuration(activity, "_USE_ADVANTAGES_");
        if (useAdvantages == null || useAdvantages.isEmpty() || SSUtils.getBooleanValue(useAdvantages)) {
            panierAvantageLayout.setVisibility(View.VISIBLE);
            panierAvantageLayout.setOnClickListener(v -> avantageAction());
        } else {
            panierAvantageLayout.setVisibility(View.GONE);
        }

        panierAvantagesScrollView.setSmoothScrollingEnabled(true);
        // On each listener call the strip snaps to the nearest tile, the pager dots follow it, and
        // the other tiles are dimmed.
        panierAvantagesScrollView.setOnCustomHorizontalPagingScrollViewListener(customHorizontalScrollView -> {

            float scrollOffset = panierAvantagesScrollView.getScrollX();
            // The visible tile is the scroll offset divided by the tile width plus its 20 dp left
            // margin, rounded to the nearest tile. The result is then clamped into
            // 0..avantages.length()-1, so any overscroll lands on the first or last tile.
            int tileStep = tileWidth + SSUtils.getValueInDP(activity, 20);
            int index = Math.round(scrollOffset/tileStep);

            if (index < 0) { index = 0;}
            if (index >= avantages.length()) { index = avantages.length()-1;}

            // The selection is set first, then update and create are called so the dots are
            // redrawn with the new index.
            panierAvantagesPagerControlView.setSelected(index);
            panierAvantagesPagerControlView.update();
            panierAvantagesPagerControlView.create();

            // Example: on a 1080 px screen tileWidth is 720, and with 20 dp at 60 px tileStep is
            // 780. A scrollX of 1000 gives 1000/780 ≈ 1.28, which rounds to tile 1, so the strip
            // settles at x = 780.
            panierAvantagesScrollView.smoothScrollTo(tileStep * index, 0);

            // The tags were set to 0..n-1 in reloadCustomer. The selected tile gets full opacity
            // and every other tile 0.4.
            for (View avantageView : avantagesButtons) {
                avantageView.setAlpha(((int) avantageView.getTag() == index ? 1.f : 0.4f));
            }
        });


        if (isMySushi) {
            panierAvantageTitleTextView.setText(getString(R.string.mes_avantages_fidelite));
        } else {
            String comeInString = "Come In";
            String cagnotteTitleString = getString(R.string.utiliser_mes_avantages_come_in);
            SpannableStringBuilder spannableString= new SpannableStringBuilder(cagnotteTitleString);
            // The span is added only when the localized title contains the literal label. If it
            // does not, indexOf returns -1 and the text shows without colour.
            int comeInStringIndex = cagnotteTitleString.indexOf(comeInString);
            if (comeInStringIndex >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), comeInStringIndex, comeInString.length() + comeInStringIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            panierAvantageTitleTextView.setText(spannableString);
        }

        // Gives the quantity badge and the dot rounded backgrounds with 16 dp and 2 dp radii.
        SSUtils.setCustomBackground(panierOrderQuantiteTextView, ContextCompat.getColor(activity, R.color.ss_color_dark), SSUtils.getValueInDP(activity, 16));
        SSUtils.setCustomBackground(panierOrderDotView, Color.WHITE, SSUtils.getValueInDP(activity, 2));
        panierOrderLayout.setOnClickListener(v -> orderAction());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts from onStart to onStop, so messages posted while the fragment is
        // stopped are not delivered. The reload in onResume covers that gap.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);
        activity.showCart(false);

        // Data are fetched only when the last fragment in the activity history is a cart fragment.
        // The loader shown here is hidden by LoadDatasTask.onPostExecute on both success and
        // failure.
        if (activity.historyFragment != null && !activity.historyFragment.isEmpty() && activity.historyFragment.get(activity.historyFragment.size()-1) instanceof SSPanierFragment) {
            activity.showLoader(true);

            LoadDatasTask loadDatasTask = new LoadDatasTask();
            loadDatasTask.startTask();
        }

        SSTracking.trackScreen(activity, "panier", "total", true);
    }

/**
* Bus
*/

    @Subscribe
    public void onBusEventReceived(SSBusMessage busMessage) {

        // Type 1 carries a cart JSON and type 3 a customer JSON, as posted by the tasks below. Any
        // other type, or a payload that is not a JSONObject, is ignored.
        if(busMessage == null) return;

        if((busMessage.getType() == 1 || busMessage.getType() == 3) && busMessage.getObject() instanceof JSONObject) {
            if(busMessage.getType() == 1) {
                JSONObject cartJSON = (JSONObject)busMessage.getObject();
                // Messages arrive on the posting thread, often a background task, so the view
                // updates are queued on the UI thread. They keep their posting order, which runs
                // the customer reload before the cart reload.
                activity.runOnUiThread(() -> reloadCart(cartJSON));
            } else {
                JSONObject customerJSON = (JSONObject)busMessage.getObject();
                activity.runOnUiThread(() -> reloadCustomer(customerJSON));
            }
        }
    }

    /**
     * Rebuilds every product row from produits, which reloadCart must fill first. It is called as
     * the last step of reloadCart.
     */
    private void reloadPanierProducts() {

        panierProduitsContentLayout.removeAllViews();
        panierProduitViews.clear();

        // The expand or collapse control appears only when there are more rows than the collapse
        // limit, that is 7 or more.
        panierCollapseLayout.setVisibility((produits.size() > 6 ? View.VISIBLE : View.GONE));

        // Each row's tag holds its product JSON, so one click listener and one long-click listener
        // can serve all rows.
        View.OnClickListener panierProduitOnClickListener = view -> {
            JSONObject produit = (JSONObject)view.getTag();
            selectProduit(produit);
        };

        View.OnLongClickListener panierProduitOnLongClickListener = view -> {
            JSONObject produit = (JSONObject)view.getTag();

            // A long press asks for confirmation. Confirming sends the same product JSON to
            // DeleteProduitTask, which sets its quantity to 0.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(SSJSONUtils.getStringValue(produit, "nom"));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> { });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.supprimer), (dialog, which) -> {
                activity.showLoader(true);

                DeleteProduitTask deleteProduitTask = new DeleteProduitTask();
                deleteProduitTask.setProduit(produit);
                deleteProduitTask.startTask();
            });
            alertDialog.show();
            return true;
        };

        for (int i=0; i<produits.size(); i++) {
            JSONObject produit = produits.get(i);

            // For custom boxes, isFree comes from the first side-dish option the catalogue offers
            // for the current day, hour, date and delivery mode. Every other product, and any box
            // with no options, counts as not free.
            boolean isFree = false;
            int idProduit = SSJSONUtils.getIntValue(produit, "id_product");
            boolean isCustomBox = SSCarteDAO.isCustomBox(activity, idProduit);
            if (isCustomBox) {
                int currentJour = SSGeolocation.shared().currentJour(activity);
                int currentHeure = SSGeolocation.shared().currentHeure(activity);
                Date currentDate  = SSGeolocation.shared().currentDate(activity);
                boolean isVae = SSGeolocation.shared().isVae();

                List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(activity, idProduit, 0, currentJour, currentHeure, currentDate, isVae);
                if (!accompagnements.isEmpty()) {
                    isFree = accompagnements.get(0).isFree();
                }
            }

            String price = SSJSONUtils.getStringValue(produit, "total_price_ttc");

            SSPanierProduitView panierProduitView = new SSPanierProduitView(activity);
            LinearLayout.LayoutParams panierProduitViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            panierProduitView.setLayoutParams(panierProduitViewLayoutParams);
            panierProduitView.setPadding(SSUtils.getValueInDP(activity, 20), 0, 0, 0);
            panierProduitView.setTag(produit);
            panierProduitView.loadProduit(produit, isFree);
            // Example with 8 rows, collapsed: rows 0 to 5 are visible, row 5 shows the fade
            // gradient, and rows 6 and 7 are hidden. When expanded, all 8 rows show and none has a
            // gradient.
            panierProduitView.setVisibility((isCollapseSelected || i < collapseLimit) ? View.VISIBLE : View.GONE);
            panierProduitView.showGradient(!isCollapseSelected && i == 5 && produits.size() > 6);

            // A line whose price string is exactly "0" gets no listeners, so it cannot be edited
            // or deleted from here.
            if (!price.contentEquals("0")) {
                panierProduitView.setOnClickListener(panierProduitOnClickListener);
                panierProduitView.setOnLongClickListener(panierProduitOnLongClickListener);
            }

            panierProduitsContentLayout.addView(panierProduitView);
            panierProduitViews.add(panierProduitView);
        }
    }

    /**
     * Applies a customer payload. It sets the login state and the bar title, filters the
     * advantages into tiles, updates the bonus widget and applies a pending discount token. Any
     * exception, such as a non-numeric id, is logged and ends the method partway.
     */
    private void reloadCustomer(final JSONObject customerJSON) {
        try {
            customer = customerJSON;

            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");

            avantages = new JSONArray();
            // A customer counts as connected only when id_customer is non-empty and parses to a
            // number greater than 0.
            if (!idCustomer.isEmpty() && Integer.parseInt(idCustomer) > 0) {

                SSComeInStatus comeInStatus = SSComeInStatus.getSSComeInStatus(customer);
                String firstname = SSJSONUtils.getStringValue(customer, "firstname");

                panierMySushiWidget.setVisibility(View.GONE);

                // A status title is used only when the "comein" flag is true and the status is not
                // none. Otherwise the bar shows only the first name.
                if (SSJSONUtils.getBooleanValue(customer, "comein") && comeInStatus != SSComeInStatus.none) {
                    if (isMySushi) {
                        activity.getNavigationBar().setMySushiTitle(activity, comeInStatus, firstname, false);
                        panierMySushiWidget.setVisibility(View.GONE);
                    } else {
                        activity.getNavigationBar().setComeInTitle(comeInStatus, firstname, false);
                    }
                } else {
                    activity.getNavigationBar().setTitle(firstname);
                }

                isUserConnected = true;

                // An advantage is kept only if it is current and available, has a non-empty
                // voucher, is not marked hide_on_cart, and passes the store check below. For
                // example, a current, available advantage whose voucher is empty is dropped.
                JSONArray advantageGroups = SSJSONUtils.getJSONArray(customer, "advantageGroups");
                if (advantageGroups != null) {
                    for (int i=0; i<advantageGroups.length(); i++) {
                        JSONArray advantages = SSJSONUtils.getJSONArray(advantageGroups.getJSONObject(i), "advantages");
                        if (advantages != null) {
                            for (int j=0; j<advantages.length(); j++) {
                                JSONObject advantage = advantages.getJSONObject(j);

                                boolean current = SSJSONUtils.getBooleanValue(advantage, "current");
                                boolean available = SSJSONUtils.getBooleanValue(advantage, "available");
                                if (current && available) {

                                    String voucher = SSJSONUtils.getStringValue(advantage, "voucher");
                                    if (!voucher.isEmpty()) {

                                        boolean hideOnCart = SSJSONUtils.getBooleanValue(advantage, "hide_on_cart");
                                        if (!hideOnCart) {

                                            boolean allowed = true;
                                            JSONArray allowedStores = SSJSONUtils.getJSONArray(advantage, "allowed_stores");
                                            // A missing or empty allowed_stores list means any
                                            // store is allowed. Otherwise the current address must
                                            // exist and its id_store must appear in the list, so
                                            // with no current address the advantage is excluded.
                                            if (allowedStores != null && allowedStores.length() > 0) {
                                                allowed = false;

                                                JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                                                if (currentAdresse != null) {
                                                    String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");
                                                    if (idStore != null && !idStore.isEmpty()) {
                                                        for (int k=0; k<allowedStores.length(); k++) {
                                                            String allowedStore = allowedStores.getString(k);
                                                            if (allowedStore.contentEquals(idStore)) {
                                                                allowed = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            if (allowed) {
                                                avantages.put(advantage);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // With at least one advantage, the tile strip is rebuilt from scratch. The old
                // tiles are removed so that tag indexes still match avantages.
                if (avantages.length() > 0) {
                    panierAvantageLayout.setVisibility(View.VISIBLE);
                    panierAvantagesScrollLayout.setVisibility(View.VISIBLE);
                    panierAvantageEmptyTextView.setVisibility(View.GONE);

                    panierAvantagesContentLayout.removeAllViews();
                    avantagesButtons.clear();

                    // Example: a 1080 px wide screen gives 1080 / 1.5 = 720 px, so each tile
                    // covers two thirds of the width and the next tile peeks in.
                    tileWidth = (int)Math.round(SSUtils.getScreenWidth(activity)/1.5);

                    // One dot per advantage, with the first selected, matching the strip's
                    // starting scroll position of 0.
                    panierAvantagesPagerControlView.setNbItem(avantages.length());
                    panierAvantagesPagerControlView.setSelected(0);
                    panierAvantagesPagerControlView.update();
                    panierAvantagesPagerControlView.create();

                    // The tile's own "use" event does nothing here. A free-product choice opens
                    // the picker, and a tile that returns a cart reloads it on the UI thread.
                    SSAvantageTileView.OnAvantageTileViewListener onAvantageTileViewListener = new SSAvantageTileView.OnAvantageTileViewListener() {
                        @Override
                        public void use(SSAvantageTileView avantageTileView, JSONObject avantage, boolean selected) { }

                        @Override
                        public void selectFreeProduct(SSAvantageTileView avantageView, JSONArray favoriteProductOfforedCategory) {
                            SSPanierFragment.this.selectFreeProduct(favoriteProductOfforedCategory);
                        }

                        @Override
                        public void loadCart(final SSAvantageTileView avantageView, final JSONObject discount) {
                            activity.runOnUiThread(() -> reloadCart(discount));
                        }
                    };

                    for (int i=0; i<avantages.length(); i++) {
                        JSONObject avantage = SSJSONUtils.getJSONObject(avantages, i);

                        SSAvantageTileView avantageTileView = new SSAvantageTileView(activity);
                        LinearLayout.LayoutParams avantageTileViewLayoutParams = new LinearLayout.LayoutParams(tileWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        // Each tile has a 20 dp left margin, the same value the scroll listener
                        // adds to tileWidth. The last tile also gets 300 dp of trailing room, so
                        // the strip can scroll far enough to align the last tile like the others.
                        avantageTileViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 20), 0, (i == avantages.length()-1 ? SSUtils.getValueInDP(activity, 300) : 0), 0);
                        avantageTileView.setLayoutParams(avantageTileViewLayoutParams);
                        avantageTileView.setBackgroundColor(Color.GREEN);
                        avantageTileView.setAvantageSelected(false);
                        avantageTileView.setTag(i);
                        avantageTileView.loadWithAvantage(avantage);
                        avantageTileView.setOnAvantageTileViewListener(onAvantageTileViewListener);

                        panierAvantagesContentLayout.addView(avantageTileView);
                        avantagesButtons.add(avantageTileView);
                    }
                } else {
                    // isUserConnected was set true just above in this branch, so the "no advantage
                    // available" message is the one shown.
                    panierAvantageLayout.setVisibility(View.GONE);
                    panierAvantagesScrollLayout.setVisibility(View.GONE);
                    panierAvantageEmptyTextView.setVisibility(View.VISIBLE);

                    if (isUserConnected) {
                        panierAvantageEmptyTextView.setText(getString(R.string.actuellement_vous_n_avez_aucun_avantage_disponible));
                    } else {
                        panierAvantageEmptyTextView.setText(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_vos_avantages));
                    }
                }
            } else {
                // Logged-out or unknown customer: the flag and title are cleared and the advantage
                // area is replaced by the login prompt.
                isUserConnected = false;

                activity.getNavigationBar().setTitle("");

                panierMySushiWidget.setVisibility(View.GONE);

                panierAvantageLayout.setVisibility(View.GONE);
                panierAvantagesScrollLayout.setVisibility(View.GONE);
                panierAvantageEmptyTextView.setVisibility(View.VISIBLE);
                panierAvantageEmptyTextView.setText(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_vos_avantages));
            }

            // Example with orderBonusCount 4: countBonus 1 gives progress 3. countBonus 0 is
            // treated as 4, which gives progress 0. The last argument is true only when
            // countOrderFidBonus is 0.
            if (isMySushi) {
                JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                if (neolaneParams != null) {
                    int countOrderFidBonus = SSJSONUtils.getIntValue(neolaneParams, "countOrderFidBonus");
                    int countBonus = SSJSONUtils.getIntValue(neolaneParams, "countBonus");
                    if (countBonus == 0) {
                        countBonus = orderBonusCount;
                    }
                    panierMySushiWidget.setProgress(orderBonusCount-countBonus, true, false, countOrderFidBonus == 0);
                }
            }

            // The one-arg reductionAction passes a null code, so a connected user gets a fresh,
            // visible popup. The token is then typed into it and validated. The token is cleared
            // afterwards so the next reload does not submit it again.
            if (discountToken != null && !discountToken.isEmpty()) {
                reductionAction(null);
                if (reductionView != null) {
                    reductionView.setDiscountToken(discountToken);
                    reductionView.validerAction();
                }
                discountToken = "";
            }
        } catch (Exception e) {
            SSUtils.log("SSPanierFragment", "Error reloadCustomer : " + e.getMessage());
        }
    }

    /**
     * Applies a cart payload to the whole screen: quantity badge, piece count, totals, discounts,
     * fees, the points message and stock warnings. It rebuilds the product rows last. An exception
     * anywhere is logged and skips the remaining steps.
     */
    private void reloadCart(JSONObject cartJSON) {
        try {
            /**
             * Produits
             */
            JSONArray products = SSJSONUtils.getJSONArray(cartJSON, "products");
            boolean vae = SSJSONUtils.getBooleanValue(cartJSON, "vae");
            JSONArray extraPrice = SSJSONUtils.getJSONArray(cartJSON, "extraPrice");

            // cartVae is updated before the early return, so a cart without products or extraPrice
            // still switches the mode.
            cartVae = vae;

            if (products == null || extraPrice == null) {
                return;
            }

            String totalPieceString = SSJSONUtils.getStringValue(cartJSON, "total_piece");
            String prix = SSJSONUtils.getStringValue(cartJSON, "total_price_ttc");

            // Collects product and side-dish ids so that one catalogue query returns every name
            // and price that is needed.
            JSONArray idsProduit = new JSONArray();
            int totalQuantity = 0;
            for (int i=0; i<products.length(); i++) {
                JSONObject product = products.getJSONObject(i);

                String idProduct = SSJSONUtils.getStringValue(product, "id_product");
                int quantity = SSJSONUtils.getIntValue(product, "quantity");

                // The badge total counts every line's quantity, including lines that are dropped
                // below because they are missing from the cache.
                totalQuantity += quantity;

                idsProduit.put(idProduct);

                JSONArray accompagnements = SSJSONUtils.getJSONArray(product, "accompagnements");
                if (accompagnements != null) {
                    for (int j=0; j<accompagnements.length(); j++) {
                        JSONObject accompagnement = accompagnements.getJSONObject(j);

                        String idAccompagnementProduct = SSJSONUtils.getStringValue(accompagnement, "id_product");
                        idsProduit.put(idAccompagnementProduct);
                    }
                }
            }


            // The previous lines are cleared before rebuilding. If no id was collected, the list
            // stays empty and no rows are drawn.
            produits.clear();
            if (idsProduit.length() > 0) {
                HashMap<String, SSProduit> produitsFromCache = SSCarteDAO.produitsWithIds(activity, idsProduit, true);
                for (int p=0; p<products.length(); p++) {
                    JSONObject product = products.getJSONObject(p);
                    String idProduct = SSJSONUtils.getStringValue(product, "id_product");

                    SSProduit produit = produitsFromCache.get(idProduct);
                    // Lines whose product is not in the local catalogue are left out of produits,
                    // so they are never shown.
                    if (produit != null) {
                        SSJSONUtils.setValue(product, "nom", produit.getNom());
                        SSJSONUtils.setValue(product, "picture", produit.pictureURL(activity, SSPictureType.produitListe));

                        JSONArray accompagnements = SSJSONUtils.getJSONArray(product, "accompagnements");
                        if (accompagnements != null) {
                            JSONArray sidedish = new JSONArray();

                            for (int j=0; j<accompagnements.length(); j++) {
                                JSONObject accompagnement = accompagnements.getJSONObject(j);

                                String idAccompagnementProduct = SSJSONUtils.getStringValue(accompagnement, "id_product");
                                SSProduit accompagnementProduit = produitsFromCache.get(idAccompagnementProduct);
                                // Side dishes not found in the cache are dropped. The ones kept
                                // get their type, name and price from the catalogue rather than
                                // from the server.
                                if (accompagnementProduit != null) {
                                    SSJSONUtils.setValue(accompagnement, "type", "accompagnements");
                                    SSJSONUtils.setValue(accompagnement, "nom", accompagnementProduit.getNom());
                                    SSJSONUtils.setValue(accompagnement, "total_price_ttc", accompagnementProduit.prix());

                                    sidedish.put(accompagnement);
                                }
                            }

                            // The filtered side-dish array replaces the original. The type, sync
                            // and deleted markers are added only to lines that had a side-dish
                            // array.
                            SSJSONUtils.setValue(product, "accompagnements", sidedish);

                            SSJSONUtils.setValue(product, "type", "products");
                            SSJSONUtils.setValue(product, "sync", true);
                            SSJSONUtils.setValue(product, "deleted", false);
                        }

                        produits.add(product);
                    }
                }
            }


            panierOrderQuantiteTextView.setText(String.valueOf(totalQuantity));

            // Example: "0" gives the no-piece label, "1" the single-piece label, and "12" fills
            // {{0}} with 12. Unparsable text counts as 0.
            int totalPiece = 0;
            try {
                totalPiece = Integer.parseInt(totalPieceString);
            } catch (Exception ignored) {

            }

            if (totalPiece == 0) {
                panierPieceTextView.setText(getString(R.string.aucune_piece));
            } else if (totalPiece == 1) {
                panierPieceTextView.setText(getString(R.string.une_seule_piece));
            } else {
                panierPieceTextView.setText(getString(R.string.x_pieces).replace("{{0}}", String.valueOf(totalPiece)));
            }

            try {
                total = Double.parseDouble(prix);
            } catch (Exception e) {
                total = 0.;
            }

            // Stored points never exceed the cart total, so the shown amount cannot go negative.
            // Example: total 12.50 with 20 in points lowers the points to 12.50 and shows 0.
            if (SSGeolocation.shared().getCagnotte() > total) {
                SSGeolocation.shared().setCagnotte(total);
            }

            panierTotalTextView.setText(SSFormatters.prix(total - SSGeolocation.shared().getCagnotte()));
            panierOrderPrixTextView.setText(SSFormatters.prix(total - SSGeolocation.shared().getCagnotte()));


            // A missing or non-numeric total_discount makes parseDouble throw, which ends the
            // method in the outer catch before the product rows are rebuilt.
            String totalDiscount = SSJSONUtils.getStringValue(cartJSON, "total_discount");
            double discountInt = Double.parseDouble(totalDiscount);

            if (discountInt > 0.0) {
                panierReductionLayout.setVisibility(View.VISIBLE);
                panierReductionTextView.setText(SSFormatters.prix(discountInt));
            } else {
                panierReductionLayout.setVisibility(View.GONE);
            }

            // Removal buttons are rebuilt from the current discounts on each reload.
            panierReductionsContentLayout.removeAllViews();


            JSONArray discounts = SSJSONUtils.getJSONArray(cartJSON, "discounts");
            if (discounts != null && discounts.length() > 0) {

                // Every tile is first unselected, so only discounts still present in this cart end
                // up marked.
                for (SSAvantageTileView avantageTileView : avantagesButtons) {
                    avantageTileView.setAvantageSelected(false);
                }

                for (int i=0; i<discounts.length(); i++) {
                    JSONObject discount = SSJSONUtils.getJSONObject(discounts, i);

                    String name = SSJSONUtils.getStringValue(discount, "name");
                    boolean auto = SSJSONUtils.getBooleanValue(discount, "auto");
                    int idDiscount = SSJSONUtils.getIntValue(discount, "id_cart_discount");

                    // Only manual discounts, meaning not auto, with a name and a positive id get a
                    // removal button and can mark a tile.
                    if (!name.isEmpty() && idDiscount > 0 && !auto) {

                        for (SSAvantageTileView avantageTileView : avantagesButtons) {
                            JSONObject avantage = avantageTileView.getAvantage();
                            // A discount matches a tile when its name equals the tile's voucher.
                            // The tile stores the discount id so it can later remove that
                            // discount.
                            if (avantage != null && SSJSONUtils.getStringValue(avantage, "voucher").contentEquals(name)) {
                                avantageTileView.setIdDiscount(idDiscount);
                                avantageTileView.setAvantageSelected(true);
                            }
                        }

                        SSHelveticaNeueButton reductionButton = new SSHelveticaNeueButton(activity);
                        LinearLayout.LayoutParams reductionButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 50));
                        reductionButton.setLayoutParams(reductionButtonLayoutParams);
                        // The button's tag holds the discount id. Clicking it passes that id to
                        // reductionAction, which starts RemoveReductionTask.
                        reductionButton.setTag(idDiscount);
                        reductionButton.setBackgroundColor(Color.TRANSPARENT);
                        reductionButton.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                        reductionButton.setAllCaps(false);
                        reductionButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                        reductionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        // Puts the discount name into {{0}} and strips any backslashes left in the
                        // resource text.
                        reductionButton.setText(getString(R.string.retirer_le_bon_de_reduction_n).replace("{{0}}", name).replace("\\", ""));
                        reductionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Integer idDiscount = (Integer)v.getTag();
                                reductionAction(idDiscount);
                            }
                        });

                        panierReductionsContentLayout.addView(reductionButton);
                    }
                }
            } else {
                // With no discounts, the add button gets its default text back and its tag is
                // cleared.
                panierReductionButton.setText(getString(R.string.vous_avez_un_bon_de_reduction));
                panierReductionButton.setTag(null);
            }


            // A fee is read only when extraPrice holds exactly one entry. Zero or several entries
            // show a fee of 0. A free fee shows the server's freeLabel when it is present.
            if (extraPrice.length() == 1) {
                String fraisGestion = SSJSONUtils.getStringValue(extraPrice.getJSONObject(0), "price_ttc");
                boolean free = SSJSONUtils.getBooleanValue(extraPrice.getJSONObject(0), "free");

                if (free) {
                    String freeLabel = SSJSONUtils.getStringValue(extraPrice.getJSONObject(0), "freeLabel");
                    if (!freeLabel.isEmpty()) {
                        panierFraisTextView.setText(freeLabel);
                    } else {
                        panierFraisTextView.setText(getString(R.string.offerts));
                    }
                } else {
                    panierFraisTextView.setText(SSFormatters.prix(Double.parseDouble(fraisGestion)));
                }
            } else {
                panierFraisTextView.setText(SSFormatters.prix(0));
            }


            /**
             * Cagnottage
             */
            boolean cagnottageResult = false;

            // The points message appears only when the current address's store is flagged for
            // points. Any parse or lookup failure inside is logged, and the message stays hidden.
            JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
            if (currentAdresse != null) {
                try {
                    String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");
                    SSShop store = SSShopDAO.shop(activity, Integer.parseInt(idStore));
                    if (store.isComein()) {

                        double recupValue = Double.parseDouble(SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_"));
                        // The configured recovery value is a percentage of the total before the
                        // points deduction. Example: total 30 with value 5 gives 1.50.
                        double cagnottage = (total*recupValue)/100.;

                        if (isMySushi) {
                            panierCagnottageTextView.setVisibility(View.GONE);
                        } else {

                            // Delivery carts show the amount the order will earn. The other branch
                            // shows the amount it would have earned, with the same highlighting.
                            if (cartVae) {
                                String comeInString = getString(R.string.come_in);
                                String cagnottagePrice = SSFormatters.prix(cagnottage);
                                // The five trailing spaces leave room for the icon: the ImageSpan
                                // below replaces the last three characters and the remaining
                                // spaces separate it from the text.
                                String cagnottageString = getString(R.string.en_passant_cette_commande_vous_cagnotterez_n_grace_a_come_in).replace("{{0}}", cagnottagePrice) + "     ";

                                SpannableStringBuilder spannableString= new SpannableStringBuilder(cagnottageString);

                                int comeInStringIndex = cagnottageString.indexOf(comeInString);
                                if (comeInStringIndex >= 0) {
                                    // The label and the formatted amount are coloured only when
                                    // indexOf finds them in the localized text. The amount is
                                    // found by its formatted string.
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), comeInStringIndex, comeInString.length() + comeInStringIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                int cagnottageStringIndex = cagnottageString.indexOf(cagnottagePrice);
                                if (cagnottageStringIndex >= 0) {
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), cagnottageStringIndex, cagnottagePrice.length() + cagnottageStringIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                Drawable infoDrawable = ContextCompat.getDrawable(activity, R.drawable.ss_comein_info);
                                if (infoDrawable != null) {
                                    infoDrawable.setBounds(0, 0, SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20));
                                    infoDrawable.setTint(ContextCompat.getColor(activity, R.color.ss_color_yellow));

                                    ImageSpan imageSpan = new ImageSpan(infoDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
                                    spannableString.setSpan(imageSpan, spannableString.length()-3, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                panierCagnottageTextView.setText(spannableString);
                                panierCagnottageTextView.setOnClickListener(v -> cagnottageAction());
                            } else {
                                // Same layout as the branch above, using the wording for carts
                                // that are not delivery orders.
                                String comeInString = getString(R.string.come_in);
                                String cagnottagePrice = SSFormatters.prix(cagnottage);
                                String cagnottageString = getString(R.string.en_clic_collect_le_montant_cagnotte_pour_cette_commande_aurait_ete_de_n_grace_a_come_in).replace("{{0}}", cagnottagePrice) + "     ";

                                SpannableStringBuilder spannableString= new SpannableStringBuilder(cagnottageString);

                                int comeInStringIndex = cagnottageString.indexOf(comeInString);
                                if (comeInStringIndex >= 0) {
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), comeInStringIndex, comeInString.length() + comeInStringIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                int cagnottageStringIndex = cagnottageString.indexOf(cagnottagePrice);
                                if (cagnottageStringIndex >= 0) {
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), cagnottageStringIndex, cagnottagePrice.length() + cagnottageStringIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                Drawable infoDrawable = ContextCompat.getDrawable(activity, R.drawable.ss_comein_info);
                                if (infoDrawable != null) {
                                    infoDrawable.setBounds(0, 0, SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20));
                                    infoDrawable.setTint(ContextCompat.getColor(activity, R.color.ss_color_yellow));

                                    ImageSpan imageSpan = new ImageSpan(infoDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
                                    spannableString.setSpan(imageSpan, spannableString.length()-3, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                panierCagnottageTextView.setText(spannableString);
                                panierCagnottageTextView.setOnClickListener(v -> cagnottageAction());
                            }
                            panierCagnottageTextView.setVisibility(View.VISIBLE);
                        }

                        cagnottageResult = true;
                    }
                } catch (Exception e) {
                    Log.d("SSPanierFragment", "Error reloadCart : " + e.getMessage());
                }
            }

            // Hides the message when there is no address, the store has no points, the message
            // could not be built, or isMySushi is true.
            if (!cagnottageResult) {
                panierCagnottageTextView.setVisibility(View.GONE);
            }


            /**
             * Sans contact
             */
            JSONArray indisponibles = SSJSONUtils.getJSONArray(cartJSON, "unavailable_products");
            if (indisponibles != null) {
                if (indisponibles.length() > 0) {

                    // The contactless-delivery product id comes from configuration, or 0 if
                    // unparsable. Only ids above 0 are checked, so 0 never matches.
                    int idSansContact = 0;
                    try {
                        idSansContact = Integer.parseInt(SSSetupDAO.configuration(activity, "_CONTACTLESS_DELIVERY_PRODUCT_"));
                    } catch (Exception ignored) {

                    }


                    List<Integer> inconnus = new ArrayList<>();
                    JSONArray inconnusString = new JSONArray();

                    for (int u=0; u<indisponibles.length(); u++) {
                        JSONObject indisponible = SSJSONUtils.getJSONObject(indisponibles, u);

                        int idProduit = SSJSONUtils.getIntValue(indisponible, "id_product");

                        // Products already in the shared list of unavailable cart products were
                        // reported before and are skipped, so each product is reported once.
                        boolean alreadyAdvise = false;
                        if (idProduit > 0) {
                            if (SSGeolocation.shared().getUnavailableProductsInCart().contains(idProduit)) {
                                alreadyAdvise = true;
                            }
                        }

                        boolean isSansContact = false;
                        if (idProduit > 0) {
                            if (idProduit == idSansContact) {
                                isSansContact = true;
                            }
                        }

                        // Example: unavailable ids [12, 40, 0] where 12 was already reported and
                        // 40 is the contactless id leave nothing to report. With ids [15, 40],
                        // only 15 is reported.
                        if (idProduit > 0 && !alreadyAdvise && !isSansContact) {
                            inconnus.add(idProduit);
                            inconnusString.put(String.valueOf(idProduit));
                        }
                    }

                    // The alert needs the store name, so nothing is shown without a current
                    // address.
                    if (!inconnus.isEmpty() && currentAdresse != null) {

                        int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
                        SSShop store = SSShopDAO.shop(activity, idStore);

                        StringBuilder nomsProduits = new StringBuilder();

                        // The names come from a HashMap, so their order in the message follows the
                        // map and not the cart.
                        HashMap<String, SSProduit> produitsInconnus = SSCarteDAO.produitsWithIds(activity, inconnusString);
                        for (String produitKey : produitsInconnus.keySet()) {
                            SSProduit produit = produitsInconnus.get(produitKey);

                            if (produit != null) {
                                if (nomsProduits.length() > 0) {
                                    nomsProduits.append(", ");
                                }

                                nomsProduits.append("\"");
                                nomsProduits.append(produit.getNom());
                                nomsProduits.append("\"");
                            }
                        }

                        String message;
                        // The plural message is chosen by the number of ids, even if some ids have
                        // no catalogue entry and so add no name.
                        if (inconnus.size() > 1) {
                            message = getString(R.string.les_produits_x_sont_temporairement_indisponibles_sur_la_boutique_y).replace("{{0}}", nomsProduits).replace("{{1}}", store.getNom());
                        } else {
                            message = getString(R.string.le_produit_x_est_temporairement_indisponible_sur_la_boutique_y).replace("{{0}}", nomsProduits).replace("{{1}}", store.getNom());
                        }

                        activity.showAlertDialog("", message, getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", "", message, "panier/total");

                        // Records the reported ids so later reloads skip them, and refreshes the
                        // stockout list when needed.
                        ManageStockTask manageStockTask = new ManageStockTask();
                        manageStockTask.setInconnus(inconnus);
                        manageStockTask.setIdStore(String.valueOf(idStore));
                        manageStockTask.startTask();
                    }
                }
            }

            /**
             * Panier Produits Layout
             */
            reloadPanierProducts();
        } catch (Exception e) {
            SSUtils.log("SSPanierFragment", "Error reloadCart : " + e.getMessage());
        }
    }

/**
 * Action
 */

    private void showConnexion() {
        // Opens the login screen in cart mode and tracks the event. showInscription opens the same
        // fragment in sign-up mode.
        SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
        panierConnexionFragment.setFromCart(true);
        activity.addFragmentToBackStack(panierConnexionFragment, true, true);

        SSTracking.trackEvent(activity, "commander", "connexion", "connexion", "panier/total");
    }

    private void showInscription() {
        SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
        panierConnexionFragment.setFromCart(true);
        panierConnexionFragment.setInscription(true);
        activity.addFragmentToBackStack(panierConnexionFragment, true, true);

        SSTracking.trackEvent(activity, "commander", "connexion", "inscription", "panier/total");
    }

    /**
     * Opens the free-product picker with the offered categories. A successful pick reloads the
     * cart the picker returns, directly from the callback.
     */
    private void selectFreeProduct(final JSONArray categories) {
        SSProduitOffertFragment produitOffertFragment = new SSProduitOffertFragment();
        produitOffertFragment.setParent(getParent(activity));
        produitOffertFragment.setCategoriesParam(categories);
        produitOffertFragment.setOnProduitOfferFragmentListener(new SSProduitOffertFragment.OnProduitOfferFragmentListener() {
            @Override
            public void loadCart(SSProduitOffertFragment produitOffertFragment, JSONObject discountFreeProduct) {
                reloadCart(discountFreeProduct);
            }

            @Override
            public void error(SSProduitOffertFragment produitOffertFragment) {
                // On error, a discount whose id is held in the reduction button's tag is removed
                // after 500 ms, with the loader shown.
                if (panierReductionButton.getTag() != null) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        activity.showLoader(true);

                        RemoveReductionTask removeReductionTask = new RemoveReductionTask();
                        removeReductionTask.setIdDiscount((Integer)panierReductionButton.getTag());
                        removeReductionTask.startTask();
                    }, 500);
                }
            }
        });
        activity.addFragmentToBackStack(produitOffertFragment, true);
    }

    /**
     * Toggles between showing all rows and the first collapseLimit rows, with animated visibility
     * changes and an arrow that turns.
     */
    public void collapseAction() {
        isCollapseSelected = !isCollapseSelected;

        Transition fadeTransition = new AutoTransition();
        fadeTransition.setDuration(200);
        // The transition has to begin before the visibility changes so that it records the
        // starting layout to animate from.
        TransitionManager.beginDelayedTransition(panierContentLayout, fadeTransition);

        for (int i=0; i<panierProduitViews.size(); i++) {
            SSPanierProduitView panierProduitView = panierProduitViews.get(i);

            if (isCollapseSelected) {
                panierProduitView.setVisibility(View.VISIBLE);
                panierProduitView.showGradient(false);
            } else {
                panierProduitView.setVisibility(i < collapseLimit ? View.VISIBLE : View.GONE);
                panierProduitView.showGradient(i == 5);
            }
        }

        Transition rotationTransition = new Rotate();
        rotationTransition.setDuration(200);
        TransitionManager.beginDelayedTransition(panierCollapseLayout, rotationTransition);

        // The arrow sits at 0° when expanded and 180° when collapsed, and the button text changes
        // to match.
        panierCollapseImageView.setRotation(isCollapseSelected ? 0 : 180);
        panierCollapseButton.setText(getString(isCollapseSelected ? R.string.en_voir_moins : R.string.voir_tous_les_produits));
    }

    /**
     * A logged-out user gets the login popup, and a logged-in user with no advantages gets an
     * alert. Otherwise the tap has no effect.
     */
    public void avantageAction() {
        if (!isUserConnected) {
            SSConnexionPopupView connexionPopupView = new SSConnexionPopupView(activity);
            RelativeLayout.LayoutParams connexionPopupViewLayoutParams = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(activity, 305), RelativeLayout.LayoutParams.WRAP_CONTENT);
            connexionPopupViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            connexionPopupView.setLayoutParams(connexionPopupViewLayoutParams);
            connexionPopupView.setTitle(getString(R.string.mes_avantages));
            connexionPopupView.setDescription(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_vos_avantages));
            connexionPopupView.setOnConnexionPopupViewListener(new SSConnexionPopupView.OnConnexionPopupViewListener() {
                @Override
                public void connexion(SSConnexionPopupView connexionPopupView) {
                    showConnexion();
                }

                @Override
                public void inscription(SSConnexionPopupView connexionPopupView) {
                    showInscription();
                }
            });
            activity.showPopupView(connexionPopupView);

            SSTracking.trackEvent(activity, "push", "impression", "connexion", getString(R.string.action_impossible), "panier/total");
            return;
        }

        if (avantages.length() == 0) {
            activity.showAlertDialog(getString(R.string.mes_avantages), getString(R.string.actuellement_vous_n_avez_aucun_avantage_disponible), getString(R.string.ok), null);

            SSTracking.trackEvent(activity, "erreur", getString(R.string.mes_avantages), getString(R.string.actuellement_vous_n_avez_aucun_avantage_disponible), "panier/total");
            return;
        }
    }

    /**
     * A non-null id removes that discount at once. Otherwise the reduction popup opens for a
     * connected user, or the login popup for others. A non-empty code keeps the popup invisible
     * while it is added.
     */
    public void reductionAction(Integer idDiscount, String code) {
        if (idDiscount != null) {
            activity.showLoader(true);

            RemoveReductionTask removeReductionTask = new RemoveReductionTask();
            removeReductionTask.setIdDiscount(idDiscount);
            removeReductionTask.startTask();
            return;
        }

        if (!isUserConnected) {
            SSConnexionPopupView connexionPopupView = new SSConnexionPopupView(activity);
            RelativeLayout.LayoutParams connexionPopupViewLayoutParams = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(activity, 305), RelativeLayout.LayoutParams.WRAP_CONTENT);
            connexionPopupViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            connexionPopupView.setLayoutParams(connexionPopupViewLayoutParams);
            connexionPopupView.setTitle(getString(R.string.bon_de_reduction));
            connexionPopupView.setDescription(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_votre_bon_de_reduction));
            connexionPopupView.setOnConnexionPopupViewListener(new SSConnexionPopupView.OnConnexionPopupViewListener() {
                @Override
                public void connexion(SSConnexionPopupView connexionPopupView) {
                    showConnexion();
                }

                @Override
                public void inscription(SSConnexionPopupView connexionPopupView) {
                    showInscription();
                }
            });
            activity.showPopupView(connexionPopupView);

            SSTracking.trackEvent(activity, "push", "impression", "connexion", getString(R.string.action_impossible), "panier/total");
            return;
        }

        reductionView = new SSReductionView(activity, code);
        RelativeLayout.LayoutParams reductionViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        reductionViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        reductionView.setLayoutParams(reductionViewLayoutParams);
        reductionView.setOnReductionViewListener(new SSReductionView.OnReductionViewListener() {
            @Override
            public void selectFreeProduct(final SSReductionView reductionView, final JSONArray favoriteProductOfforedCategory) {
                SSPanierFragment.this.selectFreeProduct(favoriteProductOfforedCategory);
            }

            @Override
            public void loadCart(final SSReductionView reductionView, final JSONObject cartJSON) {
                activity.runOnUiThread(() -> reloadCart(cartJSON));
            }
        });

        // An invisible popup still receives the code, so the code can be applied without showing
        // the entry form.
        if (code != null && !code.isEmpty()) {
            reductionView.setVisibility(View.INVISIBLE);
        }

        activity.showPopupView(reductionView);
    }

    public void reductionAction(Integer idDiscount) {
        reductionAction(idDiscount, null);
    }

    /**
     * Recomputes the same percentage as reloadCart from the current total and opens the
     * explanation dialog for the cart's mode.
     */
    private void cagnottageAction() {
        double recupValue = Double.parseDouble(SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_"));
        double cagnottage = (total * recupValue) / 100.;

        SSComeInDialog comeInDialog = new SSComeInDialog(activity, cagnottage, cartVae);
        comeInDialog.show();
    }

    /**
     * Checks that ordering is allowed, then moves to the next step with the customer. Two checks
     * can stop it: a minimum amount for carts that are not delivery orders, and side dishes that
     * are no longer visible.
     */
    public void orderAction() {

        SSTracking.trackEvent(activity, "panier", "commander", String.valueOf(total), "panier/total");


        if (!cartVae) {
            JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
            if (currentAdresse != null) {
                String stringValue = SSJSONUtils.getStringValue(currentAdresse, "minimum_shipping");
                double montantMinimum = 0f;
                try {
                    // Every "-" is removed before parsing. Example: "-15.00" becomes 15.00, so a
                    // total of 12 is refused. Unparsable text leaves the minimum at 0, which never
                    // blocks.
                    montantMinimum = Double.parseDouble(stringValue.replace("-", ""));
                } catch (Exception ignored) {

                }

                if (total < montantMinimum) {
                    activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.la_boutique_selectionnee_livre_votre_lieu_d_habitation).replace("{{0}}", SSFormatters.prix(montantMinimum)), getString(R.string.ok), null);

                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.la_boutique_selectionnee_livre_votre_lieu_d_habitation).replace("{{0}}", SSFormatters.prix(montantMinimum)), "panier/total");
                    return;
                }
            }
        }

        try {
            // The first side dish with visible false stops the order. The stockout list is
            // refreshed in the background, and the alert's modify button opens that product's
            // quantity popup.
            for (int index=0; index<produits.size(); index++) {
                JSONObject produit = produits.get(index);

                JSONArray accompagnements = SSJSONUtils.getJSONArray(produit, "accompagnements");
                if (accompagnements != null) {
                    for (int i = 0; i < accompagnements.length(); i++) {
                        boolean visible = SSJSONUtils.getBooleanValue(accompagnements.getJSONObject(i), "visible");
                        if (!visible) {
                            UpdateStockoutProductTask updateStockoutProductTask = new UpdateStockoutProductTask();
                            updateStockoutProductTask.startTask();

                            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.certaines_options_de_produits_de_votre_panier_ne_sont_pas_disponibles), getString(R.string.annuler), null, getString(R.string.modifier), (dialog, which) -> selectProduit(produit));

                            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.certaines_options_de_produits_de_votre_panier_ne_sont_pas_disponibles), "panier/total");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSPanierFragment", "Error onClickPanierOrder : " + e.getMessage());
        }

        // Reached when both checks pass, or when the side-dish scan throws, which is logged and
        // not treated as a block.
        SSAccompagnementFragment accompagnementFragment = new SSAccompagnementFragment();
        accompagnementFragment.setParent(getParent(activity));
        accompagnementFragment.setCustomer(customer);
        activity.addFragmentToBackStack(accompagnementFragment, true);
    }

    /**
     * Opens the quantity popup for one cart line. The cart it returns is reloaded on the UI
     * thread.
     */
    public void selectProduit(JSONObject produit) {
        SSQuantityView quantityView = new SSQuantityView(activity);
        RelativeLayout.LayoutParams quantityViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        quantityViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        quantityView.setLayoutParams(quantityViewLayoutParams);
        quantityView.loadProduit(produit);
        quantityView.setOnQuantityViewListener((quantityView1, cartJSON) -> activity.runOnUiThread(() -> reloadCart(cartJSON)));

        activity.showPopupView(quantityView);
    }


/**
 * AsyncTask
 */

    private class UpdateStockoutProductTask extends SSAsyncTask {
        /**
         * Replaces the shared unavailable-products list with the current store's stockout list.
         * Entries that are not numeric are logged and skipped. Nothing waits for this task.
         */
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
                            // The list is cleared only once a products array has arrived, so a
                            // failed request keeps the previous list.
                            SSGeolocation.shared().getUnavailableProducts().clear();
                            for (int i=0; i<products.length(); i++) {
                                String product = SSJSONUtils.getStringValue(products, i);
                                try {
                                    int idProduit = Integer.parseInt(product);
                                    SSGeolocation.shared().getUnavailableProducts().add(idProduit);
                                } catch (Exception e) {
                                    SSUtils.log("SSPanierFragment", "Error UpdateStockoutProductTask : " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Marks the given products as reported for this cart and refreshes the store's stockout list
     * when one of them is not listed there yet.
     */
    private class ManageStockTask extends SSAsyncTask {

        /**
         * Product ids to record and check. The empty default means the loop does nothing unless
         * setInconnus is called.
         */
        private List<Integer> inconnus = new ArrayList<>();
        private String idStore;

        private void setInconnus(List<Integer> inconnus) {
            this.inconnus = inconnus;
        }

        private void setIdStore(String idStore) {
            this.idStore = idStore;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Adding to the reported list first is what lets reloadCart skip these products
                // from then on.
                SSGeolocation.shared().getUnavailableProductsInCart().addAll(inconnus);

                // The stockout list is refreshed once, as soon as one product is not known as unavailable
                for (Integer inconnu: inconnus) {
                    if (!SSGeolocation.shared().getUnavailableProducts().contains(inconnu)) {
                        JSONObject stockout = SSWebServices.stockoutproduct(activity, idStore);

                        if (stockout != null) {
                            JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                            if (products != null) {
                                SSGeolocation.shared().getUnavailableProducts().clear();
                                for (int i=0; i<products.length(); i++) {

                                    try {
                                        int idProduit = Integer.parseInt(products.getString(i));
                                        SSGeolocation.shared().getUnavailableProducts().add(idProduit);
                                    } catch (Exception e) {
                                        SSUtils.log("SSPanierFragment", "Error ManageStockTask : " + e.getMessage());
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes one cart line by sending it with quantity 0. On success it posts the new cart on the
     * bus and then applies it directly in onPostExecute.
     */
    private class DeleteProduitTask extends SSAsyncTask {

        private JSONObject cartDelete;
        private JSONObject produit;
        private String errorMessage = "";

        private void setProduit(JSONObject produit) {
            this.produit = produit;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sets the quantity on the shared product JSON itself, so the tracking call in
                // onPostExecute reads 0.
                SSJSONUtils.setValue(produit, "quantity", 0);

                cartDelete = SSWebServices.cartDelete(activity, produit);
                if(cartDelete != null) {
                    // Type 1 goes to onBusEventReceived, which reloads the cart on the UI thread
                    // if this fragment is registered.
                    EventBus.getDefault().post(new SSBusMessage(1, cartDelete));
                } else{
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // A non-empty message means the server returned no cart. An exception leaves the
            // message empty and takes the success branch.
            if (!errorMessage.isEmpty()) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/total");
            } else {
                String idProduct = SSJSONUtils.getStringValue(produit, "id_product");
                // Tracks the quantity change with the quantity already set to 0, using the
                // catalogue product when the cache has it.
                int quantity = SSJSONUtils.getIntValue(produit, "quantity");
                if (!idProduct.isEmpty()) {
                    JSONArray idsProduits = new JSONArray();
                    idsProduits.put(idProduct);

                    HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(activity, idsProduits);
                    SSProduit produitObject = produits.get(idProduct);
                    if (produitObject != null) {
                        SSTracking.trackQuantityItem(activity, produitObject, null, quantity);
                    }
                }

                reloadCart(cartDelete);
            }
        }
    }

    /**
     * Removes one discount by id. The server's error text, or a retry message when there is no
     * reply, counts as failure.
     */
    private class RemoveReductionTask extends SSAsyncTask {

        private int idDiscount = 0;
        private String errorMessage = "";
        private JSONObject discountRemove;

        private void setIdDiscount(int idDiscount) {
            this.idDiscount = idDiscount;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                discountRemove = SSWebServices.discountRemove(activity, idDiscount);
                if (discountRemove != null) {
                    String error = SSJSONUtils.getStringValue(discountRemove, "error");
                    if (!error.isEmpty()) {
                        errorMessage = error;
                    }
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On success the new cart is applied at once, broadcast as type 1, and then the
            // customer and cart are reloaded. The loader stays up until that reload finishes.
            if(errorMessage.isEmpty() && discountRemove != null){
                reloadCart(discountRemove);
                EventBus.getDefault().post(new SSBusMessage(1, discountRemove));

                LoadDatasTask loadDatasTask = new LoadDatasTask();
                loadDatasTask.startTask();
            } else {
                // On failure the loader is hidden here, because no reload task follows.
                activity.showLoader(false);

                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/total");
            }
        }
    }

    /**
     * Fetches the customer and then the cart. It posts each as a bus message (type 3, then type
     * 1), so the customer is handled before the cart.
     */
    private class LoadDatasTask extends SSAsyncTask {
        private boolean taskResult = false;
        private JSONObject cartJSON;

        @Override
        protected Void doInBackground(Void... params) {
            try {


                // The cart is requested only after a customer arrives, so taskResult is true only
                // when both requests succeed.
                JSONObject customer = SSWebServices.customer(activity);
                if(customer != null) {
                    EventBus.getDefault().post(new SSBusMessage(3, customer));

                    cartJSON = SSWebServices.cart(activity);
                    if(cartJSON != null) {
                        EventBus.getDefault().post(new SSBusMessage(1, cartJSON));

                        taskResult = true;
                    }
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // Success sends the cart to checkout tracking at step 1. Any failure, including a
            // swallowed exception, shows the retry alert.
            if(taskResult){
                SSTracking.trackCheckout(activity, cartJSON, 1, "");
            } else {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);

                SSTracking.trackEvent(activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "panier/total");
            }
        }
    }
}
