/*
 * Runs one cart step: a grid of consumables (the sauce, _BAGUETTES_, _GINGEMBRE_, _WASABI_ and
 * category types), a popup listing the same items as editable rows, three cross-selling categories
 * in one scrolled strip under a tab header, and an order button with item count and price.
 * construct wires the views, builds the tabs, the consumable views and the cross-selling buttons
 * from the local database, then fetches the cart in a background task. Every cart the tasks
 * receive is posted on the event bus and handled by reloadCart on the UI thread, which rewrites
 * limits, quantities and supplements in both the grid and the popup. Tab taps, overlay taps and
 * strip scrolling all go through setCrossSelectedPage, and blockScrollEvent keeps programmatic
 * scrolls from changing the tab again. orderAction requires a connected customer and a complete
 * profile before it pushes the finalisation screen.
 */
package com.ixdavan.common.fragments.carte.panier;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.SSCustomHorizontalScrollView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldButton;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.connexion.SSPanierConnexionFragment;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.panier.SSBaguetteView;
import com.ixdavan.common.view.carte.panier.SSConnexionPopupView;
import com.ixdavan.common.view.carte.panier.SSConsommableQuantiteView;
import com.ixdavan.common.view.carte.panier.SSConsommableQuantitesView;
import com.ixdavan.common.view.carte.panier.SSConsommableView;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;
import com.ixdavan.common.view.carte.panier.SSRgpdView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSAccompagnementFragment extends SSFragmentParent {

    /* Datas */
    private final List<SSConsommable> consommables = new ArrayList<>();

    /**
     * Grid views in the same order as consommables, so index i in both lists names the same item.
     * reloadDatas wires each one to the popup row at the same index.
     */
    private final List<SSConsommableView> consommablesViews = new ArrayList<>();

    /**
     * Rows of the popup, copied from consommableQuantitesView. QuantiteTask reads the quantity of
     * every row in this list to build the keyed request.
     */
    private final List<SSConsommableQuantiteView> consommableQuantiteViews = new ArrayList<>();

    /**
     * One button per cross-selling product, in cross1, cross2, cross3 order. reloadCart sets each
     * button's quantity from the cart, and setCrossSelectedPage searches this list for the button
     * to scroll to.
     */
    private final List<SSCrossSellingButton> crossSellingsButtons = new ArrayList<>();

    /**
     * Products of tab 0, loaded from the category configured under
     * _SIDEDISH_CROSS_SELLING_CATEGORY_ID_. cross2 and cross3 come from the drink and dessert
     * keys. setCrossSelectedPage maps header index 0, 1 and 2 to these three lists.
     */
    private final List<SSProduit> cross1 = new ArrayList<>();

    private final List<SSProduit> cross2 = new ArrayList<>();

    private final List<SSProduit> cross3 = new ArrayList<>();

    /**
     * True when the customer JSON holds tax_indentification_number as a string. It is passed on to
     * the finalisation screen.
     */
    private boolean fiscalVisible = false;

    /**
     * Tab buttons in display order. Each is tagged with its index, so click handlers can turn a
     * view back into a page number.
     */
    private final List<Button> headerButtons = new ArrayList<>();

    /**
     * Selected tab. setCrossSelectedPage keeps it between 0 and headerButtons.size() - 1 and
     * copies it into the swipe listener.
     */
    private int currentCrossHeaderPosition = 0;

    /**
     * Set only by reloadCustomer. While it is false, orderAction shows the connexion popup instead
     * of going on.
     */
    private boolean isUserConnected = false;

    /* Views */
    private SSConsommableQuantitesView consommableQuantitesView;

    private GridLayout accompagnementConsommablesGridLayout;

    private TextView accompagnementSaucesTextView;

    private TextView accompagnementOrderQuantiteTextView;

    private TextView accompagnementOrderPrixTextView;

    /**
     * Scrolls the tab buttons. clickedOnCrossHeader adds its scrollX to a tap's x to find the tab
     * under the tap.
     */
    private HorizontalScrollView accompagnementCrossHeaderScrollView;

    private LinearLayout accompagnementCrossHeaderLayout;

    /**
     * Product strip. Its scroll callback maps the offset to a tab unless blockScrollEvent is set.
     */
    private SSCustomHorizontalScrollView accompagnementCrossContentScrollView;

    private LinearLayout accompagnementCrossLayout;

    /**
     * Created in initCrossSellings with this fragment and the starting tab. setCrossSelectedPage
     * keeps its position in step with the selected tab.
     */
    private OnSwipeTouchListener onSwipeTouchListener;

    /**
     * View over the tab header that receives the swipe listener's touches. clickedOnCrossHeader
     * reacts only to taps reported for this view.
     */
    private View accompagnementCrossSwipeOverlayView;

    /* Variables */
    private int crossSellingsCurrentPage = 0;

    /**
     * Sizes of cross1, cross2 and cross3, in that order. The scroll listener subtracts them one by
     * one to turn a product index into a tab index.
     */
    private final List<Integer> crossCount = new ArrayList<>();

    /**
     * Set before a programmatic scroll and cleared 500 ms after setCrossSelectedPage. While it is
     * set, the strip's scroll events, including those that smoothScrollTo produces, do not
     * recompute the tab.
     */
    private boolean blockScrollEvent = false;

    /**
     * Set true in reloadDatas when the product configured under _BAGUETTES_REUTILISABLES_ is among
     * the consumables and is not unavailable. Nothing in this class sets it back to false.
     * onResume considers its warning popup only while it is true.
     */
    private boolean baguetteReutilisablePresente = false;

    /**
     * True when the matching configuration flag equals "1". It picks which title setter
     * reloadCustomer calls on the navigation bar.
     */
    private boolean isMySushi = false;
    /**
     * Customer JSON. It is set through setCustomer and replaced by reloadCustomer and by the RGPD
     * popup's result. onResume replays it to rebuild the title and the connection state.
     */
    private JSONObject customer;

    public void setCustomer(JSONObject customer) {
        this.customer = customer;
    }

    @Override
    protected String getNavigationBarTitle() {
        return "";
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_accompagnement;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return false;
    }

    /**
     * Inflates the same layout that getViewLayout returns. construct later finds its children
     * through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accompagnement, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Every lookup below goes through getView(), so nothing is built without a view. The order
        // matters: initCrossSellings creates the swipe listener that setCrossSelectedPage uses.
        // reloadDatas creates the popup that reloadCart writes sauce text into. loadCrossSellings
        // fills the lists and buttons that the cart reload updates. All three run before
        // LoadDatasTask is started.
        if (getView() == null) {
            return;
        }

        isMySushi = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");

        SSFilArianeView accompagnementFilArianeView = getView().findViewById(R.id.accompagnementFilArianeView);
        accompagnementConsommablesGridLayout = getView().findViewById(R.id.accompagnementConsommablesGridLayout);
        accompagnementSaucesTextView = getView().findViewById(R.id.accompagnementSaucesTextView);
        Button accompagnementModifierQuantitesButton = getView().findViewById(R.id.accompagnementModifierQuantitesButton);
        LinearLayout accompagnementOrderLayout = getView().findViewById(R.id.accompagnementOrderLayout);
        accompagnementOrderQuantiteTextView = getView().findViewById(R.id.accompagnementOrderQuantiteTextView);
        View accompagnementOrderDotView = getView().findViewById(R.id.accompagnementOrderDotView);
        accompagnementOrderPrixTextView = getView().findViewById(R.id.accompagnementOrderPrixTextView);
        accompagnementCrossHeaderScrollView = getView().findViewById(R.id.accompagnementCrossHeaderScrollView);
        accompagnementCrossHeaderLayout = getView().findViewById(R.id.accompagnementCrossHeaderLayout);
        accompagnementCrossSwipeOverlayView = getView().findViewById(R.id.accompagnementCrossSwipeOverlayView);
        accompagnementCrossContentScrollView = getView().findViewById(R.id.accompagnementCrossContentScrollView);
        accompagnementCrossLayout = getView().findViewById(R.id.accompagnementCrossLayout);

        // The title is cleared here; reloadCustomer sets it again from the customer on resume or
        // when a bus update arrives.
        activity.getNavigationBar().setTitle("");

        // FilAriane
        accompagnementFilArianeView.load(getString(R.string.accompagnements), 3, 1);
        accompagnementFilArianeView.setOnFilArianeViewListener(new SSFilArianeView.OnFilArianeViewListener() {
            @Override
            public void back(int steps) {
                // Steps back once per requested level. The flag passed to activity.back is true
                // only on the last call.
                for (int i = 0; i < steps; i++) {
                    activity.back(i == steps - 1);
                }
            }

            @Override
            public void next(int steps) {
                // Do nothing
            }
        });

        // Consommables grid layout
        accompagnementConsommablesGridLayout.setOnClickListener(v -> modifierQuantitesAction());

        // Cross content scrollview
        accompagnementCrossContentScrollView.setOnCustomHorizontalScrollViewListener((scrollView, x, y, oldX, oldY) -> {
            if (blockScrollEvent) { // scrolling programmatically
                return;
            }

            // The pixel offset is converted to dp so it can be divided by the dp slot width used
            // on the next line.
            int contentOffsetX = SSUtils.getValueInDPFromPixels(activity, x); // x offset
            // Example: with crossCount [3, 4, 2], an offset of 500 dp gives product index
            // floor(500 / 150) = 3. 3 is not below 3, so it becomes 0 for the second tab, where 0
            // < 4 selects page 1. An offset past every product leaves nextPage at 0.
            int produitIndex = (int) Math.floor(contentOffsetX / (double) (120 + 30)); // produit index
            int nextPage = 0;

            // Page index
            for (int index = 0; index < crossCount.size(); index++) {
                if (produitIndex < crossCount.get(index)) {
                    nextPage = index;
                    break;
                } else {
                    produitIndex = produitIndex - crossCount.get(index);
                }
            }

            // The tab is updated only when the page changes. fromHeader is false so the strip,
            // which the user is already moving, is not scrolled again.
            if (nextPage != crossSellingsCurrentPage) {
                crossSellingsCurrentPage = nextPage;
                setCrossSelectedPage(crossSellingsCurrentPage, false);
            }
        });

        // Order layout
        accompagnementOrderLayout.setOnClickListener(v -> orderAction());

        // Order Quantite
        SSUtils.setCustomBackground(accompagnementOrderQuantiteTextView, ContextCompat.getColor(activity, R.color.ss_color_dark), SSUtils.getValueInDP(activity, 16));

        // Order Dot
        SSUtils.setCustomBackground(accompagnementOrderDotView, Color.WHITE, SSUtils.getValueInDP(activity, 2));

        // Modifier quantites button
        SSUtils.setCustomBackground(accompagnementModifierQuantitesButton, ContextCompat.getColor(activity, R.color.ss_color_medium), SSUtils.getValueInDP(activity, 17));
        accompagnementModifierQuantitesButton.setOnClickListener(v -> modifierQuantitesAction());

        initCrossSellings();

        reloadDatas();
        loadCrossSellings();

        // The loader stays up until LoadDatasTask's onPostExecute hides it, whether or not the
        // cart came back.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts from onStart to onStop. Cart and customer messages posted outside
        // that window do not reach onBusEventReceived.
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
        activity.showFooter(false);

        // Replays the known customer so the title, isUserConnected and fiscalVisible are rebuilt
        // each time the screen returns.
        if (customer != null) {
            reloadCustomer(customer);
        }

        // Baguette Modal
        boolean warnModal = false;
        String warnModalString = SSSetupDAO.configuration(activity, "_BAGUETTES_REUTILISABLES_WARN_MODAL_");
        // The warning flag accepts "1" or "true" in any case, with surrounding spaces ignored.
        if (warnModalString.trim().contentEquals("1") || warnModalString.trim().toLowerCase().contentEquals("true")) {
            warnModal = true;
        }
        if (baguetteReutilisablePresente && warnModal) {
            String warnDelayString = SSSetupDAO.configuration(activity, "_BAGUETTES_REUTILISABLES_WARN_DELAY_");
            long warnDelay = 0L;
            try {
                // The configured delay is read as days and converted to seconds, so "2" gives 2 ×
                // 86400 = 172800. A value that fails to parse leaves 0, and the popup then shows
                // whenever the stored second differs from the current one.
                warnDelay = Long.parseLong(warnDelayString) * 60 * 60 * 24;
            } catch (Exception ignored) {
                // Do nothing
            }

            long lastView = SSUtils.getSharedPreferenceLongValue(activity, "baguettes_modal_last_view");

            // Both sides are in seconds. Because the difference is absolute, a stored time further
            // in the future than the delay also shows the popup again.
            if (Math.abs((System.currentTimeMillis() / 1000) - lastView) > warnDelay) {
                SSBaguetteView baguetteView = new SSBaguetteView(activity);
                RelativeLayout.LayoutParams baguetteViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                baguetteViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                baguetteView.setLayoutParams(baguetteViewLayoutParams);
                activity.showPopupView(baguetteView);

                // The time is stored once the popup is shown, so the next check measures the delay
                // from this moment.
                long nowSeconds = System.currentTimeMillis() / 1000;
                SSUtils.setSharedPreferenceValue(activity, "baguettes_modal_last_view", nowSeconds);
            }
        }

        // Tracking
        SSTracking.trackScreen(activity, "panier", "accompagnements", true);
    }

    @Subscribe
    public void onBusEventReceived(SSBusMessage message) {
        // Only type 1 and type 3 messages with a JSONObject payload are handled. Anything else,
        // including null, is dropped. Type 1 carries a cart and type 3 a customer.
        if ((message == null) || ((message.getType() != 1) && (message.getType() != 3)) || !(message.getObject() instanceof JSONObject)) {
            return;
        }

        // A subscriber without a thread mode runs on the posting thread, and the tasks post from
        // doInBackground. Both branches therefore move to the UI thread before touching views.
        if (message.getType() == 1) {
            JSONObject cartJSON = (JSONObject) message.getObject();
            activity.runOnUiThread(() -> reloadCart(cartJSON));
        } else {
            JSONObject customerJSON = (JSONObject) message.getObject();
            activity.runOnUiThread(() -> reloadCustomer(customerJSON));
        }
    }

    /**
     * Cross selling
     */

    private void initCrossSellings() {
        // Builds the three tab titles, then the tab buttons and the swipe listener. Each title is
        // the upper-cased short name of the category configured under its key. A missing or
        // non-numeric id, or any failure in the lookup, falls back to the bundled string. The
        // order of the titles fixes tab indexes 0, 1 and 2, which setCrossSelectedPage maps to
        // cross1, cross2 and cross3.
        List<String> infosTitles = new ArrayList<>();

        // Envie d'un accompagnement
        String shortNameAccompagnement;

        try {
            String idCategorie = SSSetupDAO.configuration(activity, "_SIDEDISH_CROSS_SELLING_CATEGORY_ID_");
            shortNameAccompagnement = SSCarteDAO.categorieShortName(activity, Integer.parseInt(idCategorie)).toUpperCase();
        } catch (Exception e) {
            shortNameAccompagnement = getString(R.string.envie_d_un_accompagnement).toUpperCase();
        }

        infosTitles.add(shortNameAccompagnement);

        // Envie d'une boisson
        String shortNameBoisson;

        try {
            String idCategorie = SSSetupDAO.configuration(activity, "_DRINK_CROSS_SELLING_CATEGORY_ID_");
            shortNameBoisson = SSCarteDAO.categorieShortName(activity, Integer.parseInt(idCategorie)).toUpperCase();
        } catch (Exception e) {
            shortNameBoisson = getString(R.string.envie_d_une_boisson).toUpperCase();
        }

        infosTitles.add(shortNameBoisson);

        // Envie d'un dessert
        String shortNameDessert;

        try {
            String idCategorie = SSSetupDAO.configuration(activity, "_DESSERT_CROSS_SELLING_CATEGORY_ID_");
            shortNameDessert = SSCarteDAO.categorieShortName(activity, Integer.parseInt(idCategorie)).toUpperCase();
        } catch (Exception e) {
            shortNameDessert = getString(R.string.envie_d_un_dessert).toUpperCase();
        }

        infosTitles.add(shortNameDessert);

        // Clearing first keeps headerButtons and the layout in step if the tabs are built again.
        headerButtons.clear();
        accompagnementCrossHeaderLayout.removeAllViews();

        // Header onClick listener
        View.OnClickListener headerButtonOnClickListener = view -> {
            // Set before the selection so the strip scroll that follows is ignored by the scroll
            // listener until the delayed reset.
            blockScrollEvent = true;

            int index = (int) view.getTag();
            setCrossSelectedPage(index, true);
        };

        for (int i = 0; i < infosTitles.size(); i++) {
            String title = infosTitles.get(i);

            SSHelveticaNeueBoldButton ongletButton = new SSHelveticaNeueBoldButton(activity);
            LinearLayout.LayoutParams ongletButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The first tab gets a 15 dp left margin, the same 15 dp that setCrossSelectedPage
            // subtracts when it scrolls. The last tab gets a 2000 dp right margin, which gives the
            // header enough scroll range to bring even the last tab to the left edge.
            ongletButtonLayoutParams.setMargins(i == 0 ? SSUtils.getValueInDP(activity, 15) : 0, 0, i == infosTitles.size() - 1 ? SSUtils.getValueInDP(activity, 2000) : 0, 0);
            ongletButton.setLayoutParams(ongletButtonLayoutParams);
            ongletButton.setTag(i);
            ongletButton.setPadding(SSUtils.getValueInDP(activity, 20), 0, 0, 0);
            ongletButton.setBackgroundColor(Color.TRANSPARENT);
            ongletButton.setGravity(Gravity.CENTER);
            ongletButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Tab 0 starts in the selected colour and the others in white. setCrossSelectedPage
            // repaints them all on every selection.
            ongletButton.setTextColor(ContextCompat.getColor(activity, i == 0 ? R.color.ss_color_light : android.R.color.white));
            ongletButton.setAllCaps(true);
            ongletButton.setText(title);
            ongletButton.setOnClickListener(headerButtonOnClickListener);
            accompagnementCrossHeaderLayout.addView(ongletButton);

            headerButtons.add(ongletButton);
        }

        // Init swipe
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, currentCrossHeaderPosition);
        onSwipeTouchListener.setParentView(accompagnementCrossSwipeOverlayView);
        accompagnementCrossSwipeOverlayView.setOnTouchListener(onSwipeTouchListener);
    }

    /**
     * Consommables
     */

    private void reloadDatas() {
        // Rebuilds the consumables, the grid views and the popup from the local menu. The
        // _BAGUETTES_REUTILISABLES_ check stops at the first consumable with the configured id. It
        // marks that product present only when the id is not among the unavailable products. A
        // non-numeric setting is logged and leaves the flag unchanged.
        consommables.clear();
        consommables.addAll(SSCarteDAO.consommables(activity));

        String s = SSSetupDAO.configuration(activity, "_BAGUETTES_REUTILISABLES_");

        try {
            int idBaguette = Integer.parseInt(s);

            for (SSConsommable consommable : consommables) {
                if (consommable.getIdProduit() != idBaguette) {
                    continue;
                }

                boolean rupture = SSGeolocation.shared().getUnavailableProducts().contains(consommable.getIdProduit());

                if (!rupture) {
                    baguetteReutilisablePresente = true;
                }

                break;
            }
        } catch (Exception e) {
            SSUtils.log("SSAccompagnementFragment", "Error reloadDatas : " + e.getMessage());
        }

        // Consommables
        accompagnementConsommablesGridLayout.removeAllViews();
        consommablesViews.clear();

        for (int i = 0; i < consommables.size(); i++) {
            SSConsommable consommable = consommables.get(i);

            SSConsommableView consommableView = new SSConsommableView(activity);
            // Row and column specs both use weight 1, so the cells share the grid's space evenly.
            GridLayout.LayoutParams consommableViewLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            consommableView.setLayoutParams(consommableViewLayoutParams);
            consommableView.setTag(consommable);
            // The second argument is false for every third view, at indexes 2, 5, 8 and so on.
            consommableView.loadConsommable(consommable, i % 3 != 2);
            accompagnementConsommablesGridLayout.addView(consommableView);

            consommablesViews.add(consommableView);
        }

        // Consommable quantite view
        consommableQuantitesView = new SSConsommableQuantitesView(activity, consommables);

        // The popup fills its parent's width and is anchored to the bottom. Only
        // modifierQuantitesAction shows it.
        RelativeLayout.LayoutParams consommableQuantitesViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        consommableQuantitesViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        consommableQuantitesView.setOnConsommableQuantitesViewListener((consommableQuantitesView, consommable, diff) -> {
            // Sends current + diff without recomputing sauce supplements. The task starts only
            // when the new quantity is between 0 and the consommable's max; above the max the row
            // keeps its quantity.
            if (consommableQuantitesView.getQuantite() + diff <= consommable.getQuantiteMax() && quantiteAction(null, consommableQuantitesView, consommableQuantitesView.getQuantite() + diff, false)) {
                // A popup change is sent to the server straight away. The cart the task posts back
                // through the bus then rewrites what both the grid and the popup show.
                activity.showLoader(true);
                QuantiteTask quantiteTask = new QuantiteTask();
                quantiteTask.setConsommableQuantiteView(consommableQuantitesView);
                quantiteTask.setConsommable(consommable);
                quantiteTask.startTask();
            }
        });
        consommableQuantitesView.setLayoutParams(consommableQuantitesViewLayoutParams);

        // Refilled from the popup just built, so these are the rows the popup displays and the
        // rows QuantiteTask reads.
        consommableQuantiteViews.clear();
        consommableQuantiteViews.addAll(consommableQuantitesView.getConsommableQuantiteViews());

        // The grid's - and + take their popup row's path; both lists follow the consommables' order.
        for (int i = 0; i < consommablesViews.size(); i++) {
            SSConsommableQuantiteView consommableQuantiteView = consommableQuantiteViews.get(i);
            consommablesViews.get(i).setOnConsommableViewListener((consommableView, diff) -> consommableQuantiteView.quantiteAction(diff));
        }
    }

    /**
     * Cross selling
     */

    private void loadCrossSellings() {
        // Loads the three product lists, records their sizes in crossCount and builds one button
        // per product in a single strip, with the first tab's products first. A tap adds one unit
        // and the remove callback takes one away, each through its own CrossSellingQuantityTask.
        // The add callback does nothing.
        cross1.clear();
        cross2.clear();
        cross3.clear();

        cross1.addAll(SSCarteDAO.crossSellings(activity, "_SIDEDISH_CROSS_SELLING_CATEGORY_ID_"));
        cross2.addAll(SSCarteDAO.crossSellings(activity, "_DRINK_CROSS_SELLING_CATEGORY_ID_"));
        cross3.addAll(SSCarteDAO.crossSellings(activity, "_DESSERT_CROSS_SELLING_CATEGORY_ID_"));

        List<SSProduit> crossSellings = new ArrayList<>(cross1);
        crossSellings.addAll(cross2);
        crossSellings.addAll(cross3);

        // crossCount must follow the same order as the buttons. Otherwise the scroll listener
        // would map offsets to the wrong tab.
        crossCount.clear();
        crossCount.add(cross1.size());
        crossCount.add(cross2.size());
        crossCount.add(cross3.size());

        accompagnementCrossLayout.removeAllViews();
        crossSellingsButtons.clear();

        View.OnClickListener crossSellingOnClickListener = view -> {
            SSProduit produit = (SSProduit) view.getTag();

            activity.showLoader(true);
            CrossSellingQuantityTask crossSellingQuantityTask = new CrossSellingQuantityTask();
            crossSellingQuantityTask.setIdProduit(produit.getIdProduit());
            crossSellingQuantityTask.setQuantite(1);
            crossSellingQuantityTask.startTask();
        };

        for (SSProduit produit : crossSellings) {
            SSCrossSellingButton crossSellingButton = new SSCrossSellingButton(activity);
            // Each slot is 130 dp wide with a 15 dp left margin.
            LinearLayout.LayoutParams crossSellingButtonLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 130), ViewGroup.LayoutParams.MATCH_PARENT);
            crossSellingButtonLayoutParams.setMargins(SSUtils.getValueInDP(activity, 15), 0, 0, 0);
            crossSellingButton.setLayoutParams(crossSellingButtonLayoutParams);
            crossSellingButton.setTag(produit);
            crossSellingButton.loadProduit(produit);
            crossSellingButton.setOnClickListener(crossSellingOnClickListener);
            crossSellingButton.setOnCrossSellingButtonListener(new SSCrossSellingButton.OnCrossSellingButtonListener() {
                @Override
                public void add(SSCrossSellingButton button) {
                    // Do nothing
                }

                @Override
                public void remove(SSCrossSellingButton button) {
                    SSProduit produit = (SSProduit) button.getTag();

                    activity.showLoader(true);
                    CrossSellingQuantityTask crossSellingQuantityTask = new CrossSellingQuantityTask();
                    crossSellingQuantityTask.setIdProduit(produit.getIdProduit());
                    crossSellingQuantityTask.setQuantite(-1);
                    crossSellingQuantityTask.startTask();
                }
            });
            accompagnementCrossLayout.addView(crossSellingButton);

            crossSellingsButtons.add(crossSellingButton);
        }
    }

    /**
     * Stores the customer and derives the connection state, the title and fiscalVisible from it.
     * An empty or non-positive id_customer counts as not connected and clears the title. A
     * non-numeric id throws, is logged, and leaves isUserConnected as it was. A connected customer
     * gets the come-in style title only when comein is true and the status is not none; otherwise
     * the title is the first name.
     */
    private void reloadCustomer(JSONObject customerJSON) {
        try {
            customer = customerJSON;
            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
            if (idCustomer.isEmpty() || Integer.parseInt(idCustomer) <= 0) {
                activity.getNavigationBar().setTitle("");
                isUserConnected = false;
                return;
            }

            isUserConnected = true;

            // Title
            SSComeInStatus comeInStatus = SSComeInStatus.getSSComeInStatus(customer);
            String firstname = SSJSONUtils.getStringValue(customer, "firstname");

            if (SSJSONUtils.getBooleanValue(customer, "comein") && comeInStatus != SSComeInStatus.none) {
                if (isMySushi) {
                    activity.getNavigationBar().setMySushiTitle(activity, comeInStatus, firstname, true);
                } else {
                    activity.getNavigationBar().setComeInTitle(comeInStatus, firstname, true);
                }
            } else {
                activity.getNavigationBar().setTitle(firstname);
            }

            // fiscalVisible is true only when the key exists and holds a string. A JSON null or a
            // number makes it false.
            if (customer.has("tax_indentification_number")) {
                Object taxIdentificationNumber = customer.get("tax_indentification_number");
                fiscalVisible = taxIdentificationNumber instanceof String;
            } else {
                fiscalVisible = false;
            }
        } catch (Exception e) {
            SSUtils.log("SSAccompagnementFragment", "");
        }
    }

    /**
     * Applies a cart JSON to the screen: the order button's item count and price, each
     * consumable's free count, limit, quantity and supplement in both the grid and the popup, and
     * each cross-selling button's quantity. If products or consumables is missing, it returns
     * before any view changes. A later exception is logged and stops the remaining updates, while
     * updates already made stay in place.
     */
    private void reloadCart(JSONObject cartJSON) {
        try {
            JSONArray products = SSJSONUtils.getJSONArray(cartJSON, "products"); // Produits
            String prix = SSJSONUtils.getStringValue(cartJSON, "total_price_ttc"); // Prix
            JSONArray consumables = SSJSONUtils.getJSONArray(cartJSON, "consumables"); // id_product sauces & baguettes

            if ((products == null) || (consumables == null)) {
                return;
            }

            // Quantite
            int totalQuantity = 0;
            // The badge counts units across all cart lines, so lines of 2 and 3 give 5.
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                int quantity = SSJSONUtils.getIntValue(product, "quantity");
                totalQuantity += quantity;
            }

            // Get products ids
            JSONArray idsProduit = new JSONArray();
            for (int i = 0; i < consumables.length(); i++) {
                JSONObject consommable = consumables.getJSONObject(i);
                String idProduct = SSJSONUtils.getStringValue(consommable, "id_product");
                idsProduit.put(idProduct);
            }

            // Quantities from the consumables array, keyed by product id. Only the _BAGUETTES_
            // branches below read them. Entries with an empty id_product are skipped.
            SparseIntArray baguetteQuantites = new SparseIntArray();

            for (int i = 0; i < consumables.length(); i++) {
                JSONObject consommable = consumables.getJSONObject(i);
                String idProduct = SSJSONUtils.getStringValue(consommable, "id_product");

                if (idProduct.length() > 0) {
                    int quantityInt = SSJSONUtils.getIntValue(consommable, "quantity");
                    baguetteQuantites.append(Integer.parseInt(idProduct), quantityInt);
                }
            }

            // Quantities from consumables_qty, summed per product id across every group's list.
            // Each list key starts with the product id before a dash, so "12-1": "2" and "12-3": 1
            // add up to 3 for id 12. When a value's string form is non-empty it is parsed;
            // otherwise it is read with getIntValue.
            SparseIntArray otherQuantites = new SparseIntArray();

            JSONObject consumablesQty = SSJSONUtils.getJSONObject(cartJSON, "consumables_qty");
            if (consumablesQty != null) {
                Iterator<String> iterator = consumablesQty.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject consommable = consumablesQty.getJSONObject(key);

                    JSONObject list = SSJSONUtils.getJSONObject(consommable, "list");

                    if (list != null) {
                        Iterator<String> listIterator = list.keys();
                        while (listIterator.hasNext()) {
                            String listKey = listIterator.next();
                            String listStringValue = SSJSONUtils.getStringValue(list, listKey);

                            if (listStringValue.length() > 0) {
                                int idProduit = Integer.parseInt(listKey.split(Pattern.quote("-"))[0]);

                                if (otherQuantites.get(idProduit) > 0) {
                                    otherQuantites.put(idProduit, otherQuantites.get(idProduit) + Integer.parseInt(listStringValue));
                                } else {
                                    otherQuantites.put(idProduit, Integer.parseInt(listStringValue));
                                }
                            } else {
                                int quantityInt = SSJSONUtils.getIntValue(list, listKey);

                                int idProduit = Integer.parseInt(listKey.split(Pattern.quote("-"))[0]);
                                if (otherQuantites.get(idProduit) > 0) {
                                    otherQuantites.put(idProduit, otherQuantites.get(idProduit) + quantityInt);
                                } else {
                                    otherQuantites.put(idProduit, quantityInt);
                                }
                            }
                        }
                    }
                }
            }

            // Sauces & baguettes
            JSONObject presetConsumables = SSJSONUtils.getJSONObject(cartJSON, "presetConsumables");
            // Without presetConsumables, free counts, limits and consumable quantities stay as
            // they were. Only the badge, the price and the cross-selling buttons are updated.
            if (presetConsumables != null) {
                int availableNbSauce = SSJSONUtils.getIntValue(presetConsumables, "available_nb_sauce");
                int availableNbBaguettes = SSJSONUtils.getIntValue(presetConsumables, "available_nb_baguettes");
                int availableNbGingembre = SSJSONUtils.getIntValue(presetConsumables, "available_nb_gingembre");
                int availableNbWasabi = SSJSONUtils.getIntValue(presetConsumables, "available_nb_wasabi");

                // Sauce text is empty for 0, the singular string for 1, and otherwise the plural
                // string with {{0}} replaced by the count. The grid label and the popup always
                // receive the same text.
                if (availableNbSauce == 0) {
                    accompagnementSaucesTextView.setText("");
                    consommableQuantitesView.setSauceText("");
                } else if (availableNbSauce == 1) {
                    accompagnementSaucesTextView.setText(getString(R.string.une_sauce_offerte));
                    consommableQuantitesView.setSauceText(getString(R.string.une_sauce_offerte));
                } else {
                    accompagnementSaucesTextView.setText(getString(R.string.n_sauces_offertes).replace("{{0}}", String.valueOf(availableNbSauce)));
                    consommableQuantitesView.setSauceText(getString(R.string.n_sauces_offertes).replace("{{0}}", String.valueOf(availableNbSauce)));
                }

                // Each known type is reset to 0 and gets its free count and limit from the preset.
                // Its cart quantity is then replayed through quantiteAction with refresh on, so
                // supplements are recomputed. Sauces allow free + 5, _BAGUETTES_ exactly the free
                // count, and _GINGEMBRE_ and _WASABI_ free + 4. For example, 2 free sauces allow
                // up to 7 of each sauce type.
                for (SSConsommableView consommableView : consommablesViews) {
                    SSConsommable consommable = (SSConsommable) consommableView.getTag();

                    if (consommable.getType().contentEquals("_SAUCE_SUCREE_")) {
                        consommableView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbSauce);
                        consommable.setQuantiteMax(availableNbSauce + 5);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_SAUCE_SALEE_")) {
                        consommableView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbSauce);
                        consommable.setQuantiteMax(availableNbSauce + 5);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_BAGUETTES_")) {
                        consommableView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbBaguettes);
                        consommable.setQuantiteMax(availableNbBaguettes);

                        if (baguetteQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableView, baguetteQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_GINGEMBRE_")) {
                        consommableView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbGingembre);
                        consommable.setQuantiteMax(availableNbGingembre + 4);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_WASABI_")) {
                        consommableView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbWasabi);
                        consommable.setQuantiteMax(availableNbWasabi + 4);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_CONSUMABLE_CATEGORY_ID_")) {
                        // _CONSUMABLE_CATEGORY_ID_ items have no free units and no limit. Quantity
                        // and quantiteOrigine both come from the cart line with the same product
                        // id, so QuantiteTask can later send the difference. The replay runs even
                        // for 0, which resets the supplement.
                        consommable.setQuantity(0);
                        consommable.setQuantiteOrigine(0);

                        consommable.setQuantiteFree(0);
                        consommable.setQuantiteMax(Integer.MAX_VALUE);

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = products.getJSONObject(i);
                            final String idProduct = SSJSONUtils.getStringValue(product, "id_product");

                            // A cart line whose id_product is not numeric throws here, and the
                            // whole reload stops at this point.
                            if (consommable.getIdProduit() == Integer.parseInt(idProduct)) {
                                int quantity = SSJSONUtils.getIntValue(product, "quantity");

                                consommable.setQuantity(quantity);
                                consommable.setQuantiteOrigine(quantity);
                            }
                        }

                        quantiteAction(consommableView, consommable.getQuantity());
                    }
                }

                // The same rules are applied to the popup rows, each row's consumable being read
                // through getConsommable.
                for (SSConsommableQuantiteView consommableQuantiteView : consommableQuantiteViews) {
                    SSConsommable consommable = consommableQuantiteView.getConsommable();

                    if (consommable.getType().contentEquals("_SAUCE_SUCREE_")) {
                        consommableQuantiteView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbSauce);
                        consommable.setQuantiteMax(availableNbSauce + 5);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableQuantiteView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_SAUCE_SALEE_")) {
                        consommableQuantiteView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbSauce);
                        consommable.setQuantiteMax(availableNbSauce + 5);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableQuantiteView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_BAGUETTES_")) {
                        consommableQuantiteView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbBaguettes);
                        consommable.setQuantiteMax(availableNbBaguettes);

                        if (baguetteQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableQuantiteView, baguetteQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_GINGEMBRE_")) {
                        consommableQuantiteView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbGingembre);
                        consommable.setQuantiteMax(availableNbGingembre + 4);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableQuantiteView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_WASABI_")) {
                        consommableQuantiteView.setQuantite(0);
                        consommable.setQuantiteFree(availableNbWasabi);
                        consommable.setQuantiteMax(availableNbWasabi + 4);

                        if (otherQuantites.get(consommable.getIdProduit()) > 0) {
                            quantiteAction(consommableQuantiteView, otherQuantites.get(consommable.getIdProduit()));
                        }
                    } else if (consommable.getType().contentEquals("_CONSUMABLE_CATEGORY_ID_")) {
                        consommable.setQuantity(0);
                        consommable.setQuantiteOrigine(0);

                        consommable.setQuantiteFree(0);
                        consommable.setQuantiteMax(Integer.MAX_VALUE);

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = products.getJSONObject(i);
                            final String idProduct = SSJSONUtils.getStringValue(product, "id_product");

                            if (consommable.getIdProduit() == Integer.parseInt(idProduct)) {
                                int quantity = SSJSONUtils.getIntValue(product, "quantity");

                                consommable.setQuantity(quantity);
                                consommable.setQuantiteOrigine(quantity);
                            }
                        }

                        quantiteAction(consommableQuantiteView, consommable.getQuantity());
                    }
                }
            }

            // Quantite
            accompagnementOrderQuantiteTextView.setText(String.valueOf(totalQuantity));

            // Prix
            double total = Double.parseDouble(prix);
            // The shared cagnotte is capped at the cart total before it is subtracted. A 25.50
            // total with 30.00 lowers the cagnotte to 25.50 and shows 0.
            if (SSGeolocation.shared().getCagnotte() > total) {
                SSGeolocation.shared().setCagnotte(total);
            }
            accompagnementOrderPrixTextView.setText(SSFormatters.prix(total - SSGeolocation.shared().getCagnotte()));

            // Quantite cross selling
            for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
                // Each button shows the quantity of the first cart line with its product id, or 0
                // when the product is not in the cart.
                SSProduit currentProduit = (SSProduit) crossSellingButton.getTag();

                int quantite = 0;

                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    final String idProduct = SSJSONUtils.getStringValue(product, "id_product");

                    if (currentProduit.getIdProduit() == Integer.parseInt(idProduct)) {
                        quantite = SSJSONUtils.getIntValue(product, "quantity");
                        break;
                    }
                }

                crossSellingButton.setQuantite(quantite);
            }
        } catch (Exception e) {
            SSUtils.log("SSPanierFragment", "Error reloadCart : " + e.getMessage());
        }
    }

    /**
     * Shows the popup built by reloadDatas. The grid and the modify button both lead here.
     */
    private void modifierQuantitesAction() {
        activity.showPopupView(consommableQuantitesView);
    }

    /**
     * Shared quantity logic for a grid view or a popup row; when both are given, the grid view
     * wins. A negative value returns false and changes nothing. Otherwise the value is written to
     * the view, and unless it exceeds the limit, supplements are recomputed. Non-sauce items
     * charge (quantity − free) × price, while the two sauce types share one free pool. Returns
     * true when the change may be sent.
     */
    private boolean quantiteAction(SSConsommableView consommableView, SSConsommableQuantiteView consommableQuantitesView, int quantite, boolean refresh) {
        if (quantite < 0) {
            return false;
        }

        SSConsommable consommable;

        if (consommableView != null) {
            consommable = (SSConsommable) consommableView.getTag();
            consommableView.setQuantite(quantite);
        } else if (consommableQuantitesView != null) {
            consommable = consommableQuantitesView.getConsommable();
            consommableQuantitesView.setQuantite(quantite);
        } else {
            return false;
        }

        // The view already shows quantite at this point, as a cart quantity replayed by reloadCart
        // can be above a max that has since dropped. Returning false only tells the caller not to
        // send the change.
        if (quantite > consommable.getQuantiteMax()) {
            return false;
        }

        // Maj des suppléments
        if (consommable.getType().contentEquals("_SAUCE_SUCREE_") || consommable.getType().contentEquals("_SAUCE_SALEE_")) {
            // refresh is false only from the popup listener, which then starts a QuantiteTask. The
            // cart it posts back is replayed with refresh on, which sets the sauce supplements.
            if (!refresh) {
                return true;
            }

            String otherType;

            if (consommable.getType().contentEquals("_SAUCE_SUCREE_")) {
                otherType = "_SAUCE_SALEE_";
            } else {
                otherType = "_SAUCE_SUCREE_";
            }

            if (consommableView != null) {
                for (SSConsommableView otherConsommableView : consommablesViews) {
                    SSConsommable otherConsommable = (SSConsommable) otherConsommableView.getTag();

                    if (!otherConsommable.getType().contentEquals(otherType)) {
                        continue;
                    }


                    // The two sauce types share quantiteFree. The excess is billed first on the
                    // sauce being changed, and only what exceeds that sauce's own quantity falls
                    // on the other, at its own price. With 2 free, 3 + 1 gives 2 extra, all billed
                    // here. 1 + 3 also gives 2 extra: 1 here and 1 on the other.
                    if (consommableView.getQuantite() + otherConsommableView.getQuantite() > consommable.getQuantiteFree()) {
                        int supplement = consommableView.getQuantite() + otherConsommableView.getQuantite() - consommable.getQuantiteFree();

                        if (supplement <= consommableView.getQuantite()) {
                            consommableView.setSupplement(supplement * consommable.prix());
                            otherConsommableView.setSupplement(0d);
                        } else {
                            consommableView.setSupplement(consommableView.getQuantite() * consommable.prix());
                            otherConsommableView.setSupplement((supplement - consommableView.getQuantite()) * otherConsommable.prix());
                        }
                    } else {
                        consommableView.setSupplement(0d);
                        otherConsommableView.setSupplement(0d);
                    }

                    break;
                }
            } else {
                for (SSConsommableQuantiteView otherConsommableQuantiteView : consommableQuantiteViews) {
                    SSConsommable otherConsommable = otherConsommableQuantiteView.getConsommable();

                    if (!otherConsommable.getType().contentEquals(otherType)) {
                        continue;
                    }


                    // Same split for popup rows, with the other sauce looked up only among
                    // consommableQuantiteViews.
                    if (consommableQuantitesView.getQuantite() + otherConsommableQuantiteView.getQuantite() > consommable.getQuantiteFree()) {
                        int supplement = consommableQuantitesView.getQuantite() + otherConsommableQuantiteView.getQuantite() - consommable.getQuantiteFree();

                        if (supplement <= consommableQuantitesView.getQuantite()) {
                            consommableQuantitesView.setSupplement(supplement * consommable.prix());
                            otherConsommableQuantiteView.setSupplement(0d);
                        } else {
                            consommableQuantitesView.setSupplement(consommableQuantitesView.getQuantite() * consommable.prix());
                            otherConsommableQuantiteView.setSupplement((supplement - consommableQuantitesView.getQuantite()) * otherConsommable.prix());
                        }
                    } else {
                        consommableQuantitesView.setSupplement(0d);
                        otherConsommableQuantiteView.setSupplement(0d);
                    }

                    break;
                }
            }
        } else if (consommableView != null) {
            // Other types bill only the units beyond their own free count, so 6 with 2 free
            // charges 4 × price.
            if (consommableView.getQuantite() > consommable.getQuantiteFree()) {
                consommableView.setSupplement((consommableView.getQuantite() - consommable.getQuantiteFree()) * consommable.prix());
            } else {
                consommableView.setSupplement(0d);
            }
        } else {
            if (consommableQuantitesView.getQuantite() > consommable.getQuantiteFree()) {
                consommableQuantitesView.setSupplement((consommableQuantitesView.getQuantite() - consommable.getQuantiteFree()) * consommable.prix());
            } else {
                consommableQuantitesView.setSupplement(0d);
            }
        }

        return true;
    }

    /**
     * The two-argument forms always recompute supplements. reloadCart uses them when it replays
     * cart quantities.
     */
    private boolean quantiteAction(SSConsommableView consommableView, int quantite) {
        return quantiteAction(consommableView, null, quantite, true);
    }

    private boolean quantiteAction(SSConsommableQuantiteView consommableQuantitesView, int quantite) {
        return quantiteAction(null, consommableQuantitesView, quantite, true);
    }

    /**
     * Cross header tab
     */

    public void clickedOnCrossHeader(View view, int x, int y) {
        // Only taps reported for the swipe overlay count, and y is not used. Adding the header's
        // scrollX turns the overlay's x into a position along the tab row. The tab whose span
        // strictly contains that position is selected: x 60 with scrollX 100 gives 160, inside a
        // tab spanning 120 to 220. A tap exactly on an edge matches no tab.
        if (getView() == null) {
            return;
        }

        if (view == accompagnementCrossSwipeOverlayView) {
            x = accompagnementCrossHeaderScrollView.getScrollX() + x;

            for (Button headerButton : headerButtons) {
                if ((x > (int) headerButton.getX()) && (x < (int) (headerButton.getX() + headerButton.getWidth()))) {
                    blockScrollEvent = true;
                    int index = (int) headerButton.getTag();
                    setCrossSelectedPage(index, true);
                    break;
                }
            }
        }
    }

    /**
     * Clamps position to the existing tabs, so with three tabs −1 becomes 0 and 5 becomes 2. It
     * then syncs the swipe listener, repaints the tabs and scrolls the header so the tab sits 15
     * dp from the left. From a header tap it also scrolls the strip to the first product of that
     * tab. An empty tab leaves the strip where it is.
     */
    public void setCrossSelectedPage(int position, boolean fromHeader) {
        currentCrossHeaderPosition = position;

        if (currentCrossHeaderPosition < 0) {
            currentCrossHeaderPosition = 0;
        } else if (currentCrossHeaderPosition > headerButtons.size() - 1) {
            currentCrossHeaderPosition = headerButtons.size() - 1;
        }

        // Needs initCrossSellings to have run, since that method creates the listener.
        onSwipeTouchListener.setCurrentPosition(currentCrossHeaderPosition);

        for (int i = 0; i < headerButtons.size(); i++) {
            Button headerButton = headerButtons.get(i);
            headerButton.setTextColor(ContextCompat.getColor(activity, i == currentCrossHeaderPosition ? R.color.ss_color_light : android.R.color.white));
        }

        Button headerButton = headerButtons.get(currentCrossHeaderPosition);
        accompagnementCrossHeaderScrollView.smoothScrollTo((int) headerButton.getX() - SSUtils.getValueInDP(activity, 15), 0);

        // Recherche le premier cross selling de la liste
        if (fromHeader) {
            List<SSProduit> listProduits = null;

            if (currentCrossHeaderPosition == 0) {
                listProduits = cross1;
            } else if (currentCrossHeaderPosition == 1) {
                listProduits = cross2;
            } else if (currentCrossHeaderPosition == 2) {
                listProduits = cross3;
            }

            if ((listProduits != null) && (listProduits.size() > 0)) {
                SSProduit produit = listProduits.get(0);

                for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
                    SSProduit p = (SSProduit) crossSellingButton.getTag();

                    if (produit.getIdProduit() == p.getIdProduit()) {
                        accompagnementCrossContentScrollView.smoothScrollTo((int) crossSellingButton.getX() + SSUtils.getValueInDP(activity, 15), 0);
                        break;
                    }
                }
            }
        }

        // Clears blockScrollEvent 500 ms later. The scroll listener ignores the strip's events
        // until then, including those from the smooth scroll started above.
        new Handler().postDelayed(() -> blockScrollEvent = false, 500);
    }

    /**
     * Events
     */

    private void showConnexion() {
        // Connexion fragment
        SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
        // Opens the connexion screen in cart mode. When it reports back, orderAction runs again
        // 400 ms later on the main thread. The retry is skipped if this fragment has lost its view
        // in the meantime.
        panierConnexionFragment.setFromCart(true);
        panierConnexionFragment.setOnPanierConnexionFragmentListener(layout -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            orderAction(); // Recall
        }, 400));
        activity.addFragmentToBackStack(panierConnexionFragment, true, true);

        // Tracking
        SSTracking.trackEvent(activity, "commander", "connexion", "connexion", "panier/accompagnements");
    }

    /**
     * Same flow as showConnexion, with setInscription(true) on the fragment and its own tracking
     * label.
     */
    private void showInscription() {
        // Inscription fragment
        SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
        panierConnexionFragment.setFromCart(true);
        panierConnexionFragment.setInscription(true);
        panierConnexionFragment.setOnPanierConnexionFragmentListener(layout -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            orderAction(); // Recall
        }, 400));
        activity.addFragmentToBackStack(panierConnexionFragment, true, true);

        // Tracking
        SSTracking.trackEvent(activity, "commander", "connexion", "inscription", "panier/accompagnements");
    }

    /**
     * Gate before checkout, entered again after connexion, inscription and the RGPD popup. Not
     * connected: shows the connexion popup. Connected but with an empty first name, last name,
     * birthday or phone, a birthday of 0000-00-00, or optin false: shows the mandatory RGPD popup.
     * Otherwise it pushes the finalisation screen with the customer and fiscalVisible.
     */
    public void orderAction() {
        if (!isUserConnected) {
            SSConnexionPopupView connexionPopupView = new SSConnexionPopupView(activity);
            RelativeLayout.LayoutParams connexionPopupViewLayoutParams = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(activity, 305), ViewGroup.LayoutParams.WRAP_CONTENT);
            connexionPopupViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            connexionPopupView.setLayoutParams(connexionPopupViewLayoutParams);
            connexionPopupView.setTitle(getString(R.string.action_impossible));
            connexionPopupView.setDescription(getString(R.string.merci_de_vous_connecter_pour_pouvoir_valider_votre_commande));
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

            // Tracking
            SSTracking.trackEvent(activity, "push", "impression", "connexion", getString(R.string.action_impossible), "panier/accompagnements");
        } else {
            String firstname = SSJSONUtils.getStringValue(customer, "firstname").trim();
            String lastname = SSJSONUtils.getStringValue(customer, "lastname").trim();
            String birthday = SSJSONUtils.getStringValue(customer, "birthday").trim();
            String phone = SSJSONUtils.getStringValue(customer, "phone").trim();
            boolean rgpdValidation = SSJSONUtils.getBooleanValue(customer, "optin");

            if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty() || !rgpdValidation) {
                SSRgpdView rgpdView = new SSRgpdView(activity, customer);
                RelativeLayout.LayoutParams rgpdViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rgpdViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rgpdView.setLayoutParams(rgpdViewLayoutParams);
                rgpdView.setMandatory(true);
                // A non-null result replaces customer and runs the gate again. A null result
                // leaves the popup's outcome without any retry.
                rgpdView.setOnRgpdViewListener((rgpdView1, customer) -> {
                    if (customer != null) {
                        this.customer = customer;
                        orderAction();
                    }
                });
                activity.showPopupView(rgpdView);
            } else {
                SSFinalisationFragment finalisationFragment = new SSFinalisationFragment();
                finalisationFragment.setCustomer(customer);
                finalisationFragment.setFiscalVisible(fiscalVisible);
                activity.addFragmentToBackStack(finalisationFragment, true);
            }
        }
    }

    /**
     * Tasks
     */

    private class LoadDatasTask extends SSAsyncTask {
        /**
         * Fetches the cart off the UI thread and hands it to reloadCart through the bus.
         * taskResult decides between checkout tracking and the error alert.
         */
        private boolean taskResult = false;
        private JSONObject cartJSON;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cartJSON = SSWebServices.cart(activity);
                if (cartJSON == null) {
                    return null;
                }

                // Posted from the background thread; onBusEventReceived moves the work to the UI
                // thread.
                EventBus.getDefault().post(new SSBusMessage(1, cartJSON));

                taskResult = true;
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loader raised in construct is hidden in every case.
            activity.showLoader(false);

            if (taskResult) {
                SSTracking.trackCheckout(activity, cartJSON, 2, "");
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "panier/accompagnements");
            }
        }
    }

    /**
     * Sends a signed quantity change for one product to cartAdd: +1 from a tap, −1 from remove.
     * The returned cart is posted on the bus. A null response or an exception leaves taskResult
     * false, and the error alert is shown.
     */
    private class CrossSellingQuantityTask extends SSAsyncTask {
        private boolean taskResult = false;

        private int idProduit;

        private int quantite;

        public void setIdProduit(int idProduit) {
            this.idProduit = idProduit;
        }

        public void setQuantite(int quantite) {
            this.quantite = quantite;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject product = new JSONObject();
                SSJSONUtils.setValue(product, "id_product", String.valueOf(idProduit));
                SSJSONUtils.setValue(product, "quantity", quantite);

                JSONObject cartAdd = SSWebServices.cartAdd(activity, product);
                if (cartAdd == null) {
                    return null;
                }

                EventBus.getDefault().post(new SSBusMessage(1, cartAdd));

                taskResult = true;
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            if (taskResult) {
                // Tracking
                Bundle parameters = new Bundle();
                parameters.putString("product_ID", String.valueOf(idProduit));
                SSTracking.trackAdjust(activity, "Add-To-Cart", parameters);

                JSONArray idsProduits = new JSONArray();
                idsProduits.put(String.valueOf(idProduit));
                // The product is looked up locally only for tracking. If it is not found, the
                // quantity event is skipped.
                HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(activity, idsProduits);
                SSProduit produit = produits.get(String.valueOf(idProduit));
                if (produit != null) {
                    SSTracking.trackQuantityItem(activity, produit, null, quantite);
                }
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "panier/accompagnements");
            }
        }
    }

    /**
     * Sends a popup row change. A consumable without a key goes through cartAdd as a difference
     * from the quantity loaded with the cart; 5 shown against an origin of 2 sends 3. If that call
     * returns null, the code continues to the keyed path. Keyed consumables are always sent
     * together, as one object passed to the consumable service.
     */
    private class QuantiteTask extends SSAsyncTask {
        private boolean taskResult = false;

        private SSConsommableQuantiteView consommableQuantiteView;

        private SSConsommable consommable;

        public void setConsommableQuantiteView(SSConsommableQuantiteView consommableQuantiteView) {
            this.consommableQuantiteView = consommableQuantiteView;
        }

        private void setConsommable(SSConsommable consommable) {
            this.consommable = consommable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (consommable.key().length() == 0) {
                    JSONObject product = new JSONObject();
                    SSJSONUtils.setValue(product, "id_product", String.valueOf(consommable.getIdProduit()));
                    SSJSONUtils.setValue(product, "quantity", consommableQuantiteView.getQuantite() - consommable.getQuantiteOrigine());
                    JSONObject cartAdd = SSWebServices.cartAdd(activity, product);
                    if (cartAdd != null) {
                        EventBus.getDefault().post(new SSBusMessage(1, cartAdd));

                        taskResult = true;
                        return null;
                    }
                }

                JSONObject quantites = new JSONObject();

                // Only rows with a non-empty key are included. Each key maps to the row's absolute
                // quantity, not to a difference.
                for (SSConsommableQuantiteView consommableQuantiteView : consommableQuantiteViews) {
                    SSConsommable consommable = consommableQuantiteView.getConsommable();

                    if (consommable.key().length() <= 0) {
                        continue;
                    }

                    quantites.put(consommable.key(), consommableQuantiteView.getQuantite());
                }

                JSONObject consumable = SSWebServices.consumable(activity, quantites);
                if (consumable == null) {
                    return null;
                }

                EventBus.getDefault().post(new SSBusMessage(1, consumable));

                taskResult = true;
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loader raised by the popup listener is hidden whatever the outcome.
            activity.showLoader(false);

            if (taskResult) {
                // Tracking
                Bundle parameters = new Bundle();
                parameters.putString("product_ID", String.valueOf(consommable.getIdProduit()));
                SSTracking.trackAdjust(activity, "Add-To-Cart", parameters);

                // Tracks quantity minus origin for either path, the same difference the unkeyed
                // path sends.
                SSTracking.trackQuantityItem(activity, consommable, null, consommableQuantiteView.getQuantite() - consommable.getQuantiteOrigine());
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "panier/accompagnements");
            }
        }
    }
}
