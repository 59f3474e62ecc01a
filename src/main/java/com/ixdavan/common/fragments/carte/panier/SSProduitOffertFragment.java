/*
 * Lets the user pick one free product from a set of menu categories and sends that choice to the
 * cart web service. loadWithCategories fills two shared lists: categories, and produits, which
 * holds every product of every category in order. The category strip is built as ten repeated
 * copies, so categorySelectedIndex points into the strip, and modulo the category count it gives
 * the real category. Swipes on the strip scroll the product list, and list scrolls move the strip;
 * the isSwiping and isScrolling flags, cleared by delayed handlers, stop each side from reacting
 * to the other's motion. Validating runs ValiderTask, which either opens a product or custom-box
 * screen for side dishes or calls the web service; FinaliserTask does the web-service step once
 * side dishes are known.
 */
package com.ixdavan.common.fragments.carte.panier;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSProduitOffertAdapter;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueMediumTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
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
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for choosing a free product; its result goes to the listener and to the EventBus.
 */
@SuppressWarnings("CanBeFinal")
public class SSProduitOffertFragment extends SSFragmentParent {

    /**
     * Callbacks for the outcome of the web-service call: loadCart gets the returned JSON, and
     * error is called when that JSON is null.
     */
    public interface OnProduitOfferFragmentListener {
        void loadCart(SSProduitOffertFragment produitOffertFragment, JSONObject discountFreeProduct);
        void error(SSProduitOffertFragment produitOffertFragment);
    }

    /**
     * Optional; both tasks check it for null before calling it.
     */
    private OnProduitOfferFragmentListener onProduitOfferFragmentListener;

    // Variables - View
    private HorizontalScrollView produitOffertCategoriesScrollView;
    /**
     * Holds the generated category views and sits inside the horizontal scroll view.
     */
    private LinearLayout produitOffertCategoriesContentLayout;
    /**
     * Kept as a field so loadWithCategories and setSelectedPage can tell it the current strip
     * position.
     */
    private OnSwipeTouchListener onSwipeTouchListener;
    /**
     * Lists every entry of produits, with an empty footer row after them.
     */
    private ListView produitOffertListView;
    /**
     * Reads from produits, so every change to that list must be followed by notifyDataSetChanged.
     */
    private SSProduitOffertAdapter produitOffertAdapter;

    /**
     * Categories returned by the DAO, in display order; used modulo its size to map strip
     * positions to categories.
     */
    private final List<SSCategorie> categories = new ArrayList<>();
    /**
     * All products of all categories in order, so a list position maps straight to a product; item
     * selection is stored on these objects.
     */
    private final List<SSProduit> produits = new ArrayList<>();

    /**
     * One layout per strip position (categories.size() * 10 entries), indexed the same way as
     * categorySelectedIndex.
     */
    private final List<RelativeLayout> categoryLayouts = new ArrayList<>();
    /**
     * Parallel to categoryLayouts; updateFlagsDisplay restyles these by index.
     */
    private final List<TextView> categoryTextViews = new ArrayList<>();

    /**
     * True while a programmatic scroll or settle is in progress, so onScroll does not change the
     * category.
     */
    private boolean isScrolling = false;
    /**
     * True for 500 ms after a swipe-driven selection; both scroll callbacks ignore list events
     * meanwhile.
     */
    private boolean isSwiping = false;
    /**
     * Index into the repeated strip, not into categories; loadWithCategories starts it at the
     * middle copy.
     */
    private int categorySelectedIndex = 0;

    /**
     * Category ids read as strings by loadWithCategories; it must be set before construct runs, or
     * nothing is loaded.
     */
    private JSONArray categoriesParam;

    // Getters / Setters

    public void setCategoriesParam(JSONArray categoriesParam) {
        // Only stored; construct passes it to loadWithCategories.
        this.categoriesParam = categoriesParam;
    }

    public void setOnProduitOfferFragmentListener(OnProduitOfferFragmentListener onProduitOfferFragmentListener) {
        this.onProduitOfferFragmentListener = onProduitOfferFragmentListener;
    }


    // --------------------------------------------------
    //region SSFragmentParent
    // --------------------------------------------------

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.choisissez_votre_produit_prefere);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_produit_offert;
    }

    //endregion


    // --------------------------------------------------
    //region Fragment
    // --------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_produit_offert, container, false);
    }

    //endregion


    // --------------------------------------------------
    //region Public Methods
    // --------------------------------------------------

    @Override
    public void construct(Bundle savedInstanceState)
    {
        // Every view lookup below needs the inflated layout, so nothing is set up without it.
        if (getView() == null) {
            return;
        }

        // Get view
        SSNavigationBarView produitOffertNavigationBar = getView().findViewById(R.id.produitOffertNavigationBar);
        produitOffertCategoriesScrollView = getView().findViewById(R.id.produitOffertCategoriesScrollView);
        produitOffertCategoriesContentLayout = getView().findViewById(R.id.produitOffertCategoriesContentLayout);
        View produitOffertCategoriesOverlayView = getView().findViewById(R.id.produitOffertCategoriesOverlayView);
        produitOffertListView = getView().findViewById(R.id.produitOffertListView);
        Button produitOffertValiderButton = getView().findViewById(R.id.produitOffertValiderButton);

        // Refresh title
        produitOffertNavigationBar.setTitle(getString(R.string.choisissez_votre_produit_prefere));

        // Configure navigation bar
        produitOffertNavigationBar.showBack(true);
        produitOffertNavigationBar.hideMenu();

        // Configure flags
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, categorySelectedIndex);
        // Touches go to a transparent overlay above the strip, and the listener calls back into
        // clickedOnSwipe.
        produitOffertCategoriesOverlayView.setOnTouchListener(onSwipeTouchListener);

        // Footer
        View emptyFooterView = activity.getLayoutInflater().inflate(R.layout.view_footer_empty, produitOffertListView, false);
        // The footer adds one row past produits, which is why every position handler below checks
        // against produits.size().
        produitOffertListView.addFooterView(emptyFooterView);
        produitOffertListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A swipe already chose the category and is scrolling the list, so the list's own
                // events are ignored.
                if (isSwiping) {
                    return;
                }

                // Once a fling settles, the category is recomputed from the first fully settled
                // row.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The first visible row can be the empty footer, which has no product.
                    if (produitOffertListView.getFirstVisiblePosition() >= produits.size()) {
                        return;
                    }
                    // Set before setSelectedPage so onScroll stays quiet until the 400 ms reset
                    // below.
                    isScrolling = true;

                    SSProduit produit = produits.get(produitOffertListView.getFirstVisiblePosition());

                    // Looks the product up by reference; if several categories hold it, the last
                    // one wins, and 0 is used if none holds it.
                    int categoryIndexSelected = 0;
                    for(SSCategorie categorie : categories) {
                        boolean find = false;
                        for(SSProduit produitCategorie : categorie.getProduits()) {
                            if (produitCategorie == produit) {
                                find = true;
                                break;
                            }
                        }
                        if (find) {
                            categoryIndexSelected = categories.indexOf(categorie);
                        }
                    }

                    // The strip's copy block is kept. Example: with 3 categories and
                    // categorySelectedIndex 15 (15 % 3 = 0), a product in category 2 gives diff 2,
                    // so page 17 is selected, in the same copy.
                    if (categoryIndexSelected != categorySelectedIndex % categories.size()) {
                        int diff = categoryIndexSelected - categorySelectedIndex % categories.size();
                        // force is true because isScrolling was just set; scrollListVIew is false
                        // because the list is already where the user left it.
                        SSProduitOffertFragment.this.setSelectedPage(categorySelectedIndex + diff, false, true);
                    }

                    // The reset is skipped once the fragment's view is gone.
                    new Handler().postDelayed(() -> {
                        if (getView() == null) {
                            return;
                        }

                        isScrolling = false;

                    }, 400);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skips both swipe-driven scrolls and the settle window, so the strip only follows
                // scrolls the user makes.
                if (isSwiping || isScrolling) {
                    return;
                }

                // The footer row has no product.
                if (firstVisibleItem >= produits.size()) {
                    return;
                }

                SSProduit produit = produits.get(firstVisibleItem);

                int categoryIndexSelected = 0;
                for(SSCategorie categorie : categories) {
                    boolean find = false;
                    for(SSProduit produitCategorie : categorie.getProduits()) {
                        if (produitCategorie == produit) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        categoryIndexSelected = categories.indexOf(categorie);
                    }
                }

                // Same copy-preserving offset as the idle case; with force true it runs even
                // though isScrolling is false here.
                if (categoryIndexSelected != categorySelectedIndex % categories.size()) {
                    int diff = categoryIndexSelected - categorySelectedIndex % categories.size();
                    SSProduitOffertFragment.this.setSelectedPage(categorySelectedIndex + diff, false, true);
                }
            }

        });
        // Tapping a row selects it only if every availability rule below passes; each failing rule
        // shows an alert and logs an error event.
        produitOffertListView.setOnItemClickListener((parent, view, position, id) -> {

            // The footer view has no matching product
            if (position >= produits.size()) {
                return;
            }

            SSProduit produit = produits.get(position);

            // Date and hour come from the geolocation helper rather than the device clock
            // directly.
            Date currentDate = SSGeolocation.shared().currentDate(activity);
            int currentHeure = SSGeolocation.shared().currentHeure(activity);

            // The product must be within its dateFrom..dateTo range, both ends inclusive, by
            // millisecond time.
            if (currentDate.getTime() < produit.getDateFrom().getTime() || currentDate.getTime() > produit.getDateTo().getTime()) {
                activity.showAlertDialog(getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), "panier/produit_offert");
                return;
            }

            // The hour must fall within visibiliteFrom..visibiliteTo, both ends inclusive.
            if (currentHeure < produit.getVisibiliteFrom() || currentHeure > produit.getVisibiliteTo()) {
                activity.showAlertDialog(getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), "panier/produit_offert");
                return;
            }

            // In VAE mode the product must allow VAE.
            if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                activity.showAlertDialog(getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), "panier/produit_offert");
                return;
            }

            // Outside VAE mode the product must allow VAD.
            if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                activity.showAlertDialog(getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), !produit.getVisibiliteMessage().isEmpty() ? produit.getVisibiliteMessage() : getString(R.string.ce_produit_n_est_pas_disponible_actuellement), "panier/produit_offert");
                return;
            }

            // Single selection: every flag is cleared before the tapped one is set, so
            // validerAction finds at most one.
            for(SSProduit p : produits) {
                p.setSelected(false);
            }
            produits.get(position).setSelected(true);
            produitOffertAdapter.notifyDataSetChanged();
        });

        // Adapter
        produitOffertAdapter = new SSProduitOffertAdapter(activity, produits);
        // The adapter is created before loadWithCategories, which only refreshes it.
        produitOffertListView.setAdapter(produitOffertAdapter);

        // Buttons
        produitOffertValiderButton.setOnClickListener((v) -> {
            validerAction();
        });

        // Load categories
        loadWithCategories(categoriesParam);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the activity's own navigation bar and footer, because the layout brings its own
        // navigation bar.
        activity.showNavigationBar(false);
        activity.showFooter(false);

        SSTracking.trackScreen(activity, "panier", "produit_offert", true);
    }

    /**
     * Rebuilds categories, the category strip and the flat product list from a JSON array of
     * category ids.
     */
    public void loadWithCategories(JSONArray categoriesParam) {
        // With null nothing is rebuilt and the current lists stay.
        if (categoriesParam == null) {
            return;
        }

        // Time and mode are read once so the query and its filters use the same moment.
        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean isVae = SSGeolocation.shared().isVae();

        List<String> categoriesId = new ArrayList<>();

        try {
            // If an element cannot be read as a string, the loop stops there; the ids read before
            // it are still used.
            for(int i = 0; i < categoriesParam.length(); i++) {
                categoriesId.add(categoriesParam.getString(i));
            }
        } catch (Exception e) {
            SSUtils.log("SSProduitOffertFragment", "Error loadWithCategories : " + e.getMessage());
        }

        categories.clear();
        // The DAO applies the day, hour, date and VAE/VAD filters along with the category ids.
        categories.addAll(SSCarteDAO.produits(activity, false, null, new ArrayList<>(), new ArrayList<>(), categoriesId, currentJour, currentHeure, currentDate, isVae));

        // Starts in the middle (copy 5 of 10), leaving five copies on each side to swipe through.
        // With 4 categories the start is 20, in a strip of 40.
        categorySelectedIndex = categories.size() * 5;
        onSwipeTouchListener.setCurrentPosition(categorySelectedIndex);

        // Add category views
        categoryLayouts.clear();
        categoryTextViews.clear();
        produitOffertCategoriesContentLayout.removeAllViews();
        // Builds categories.size() * 10 views; i % size picks the category and the tag stores the
        // strip index. With no categories nothing is built.
        for(int i = 0; i < categories.size() * 10; i++) {
            SSCategorie categorie = categories.get(i % categories.size());

            RelativeLayout categoryLayout = new RelativeLayout(activity);
            LinearLayout.LayoutParams categoryLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            categoryLayout.setTag(i);
            categoryLayout.setLayoutParams(categoryLayoutParams);
            produitOffertCategoriesContentLayout.addView(categoryLayout);
            categoryLayouts.add(categoryLayout);

            SSHelveticaNeueMediumTextView categoryTextView = new SSHelveticaNeueMediumTextView(activity);
            RelativeLayout.LayoutParams categoryTextViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(activity, 20));
            categoryTextViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            categoryTextView.setLayoutParams(categoryTextViewLayoutParams);
            categoryTextView.setTextColor(0xffffffff);
            categoryTextView.setGravity(Gravity.CENTER);
            categoryTextView.setPadding(SSUtils.getValueInDP(activity, 20), 0, SSUtils.getValueInDP(activity, 20), 0);
            categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            // Only the selected position is fully opaque with a dark background;
            // updateFlagsDisplay repeats this styling later.
            categoryTextView.setAlpha(i == categorySelectedIndex ? 1f : 0.2f);
            categoryTextView.setAllCaps(true);
            categoryTextView.setText(categorie.getNom());

            GradientDrawable categoryTextViewBackgroundDrawable = new GradientDrawable();
            categoryTextViewBackgroundDrawable.setColor(i == categorySelectedIndex ? ContextCompat.getColor(activity, R.color.ss_color_dark_gray_alpha_50) : 0x00000000);
            categoryTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 10));
            categoryTextView.setBackgroundDrawable(categoryTextViewBackgroundDrawable);

            categoryLayout.addView(categoryTextView);
            categoryTextViews.add(categoryTextView);
        }

        // Scroll to position
        produitOffertCategoriesScrollView.post(() -> {
            // Runs after layout so getX and getWidth are known; the bound check covers an empty
            // strip, where the index is 0.
            if (categorySelectedIndex < categoryLayouts.size()) {
                RelativeLayout categoryLayout = categoryLayouts.get(categorySelectedIndex);
                // Centres the selected view: scrollX = itemX - (stripWidth - itemWidth) / 2.
                // Example: x 1000, width 200, strip 1080 gives 1000 - 440 = 560.
                produitOffertCategoriesScrollView.scrollTo((int) categoryLayout.getX() - (produitOffertCategoriesScrollView.getWidth() - categoryLayout.getWidth()) / 2, 0);
            }
        });

        // Flattens the categories in order so list positions follow category order.
        produits.clear();
        for(SSCategorie categorie : categories) {
            produits.addAll(categorie.getProduits());
            // Flags each category's final product so the adapter can mark section ends; an empty
            // category re-flags the previous last product.
            if (!produits.isEmpty()) {
                produits.get(produits.size() - 1).setLastOfSection(true);
            }
        }
        produitOffertAdapter.notifyDataSetChanged();
    }

    /**
     * x is the touch position on the overlay; taps more than 40 dp left or right of centre move
     * one category, and taps inside that middle band do nothing.
     */
    public void clickedOnSwipe(int x)
    {
        int width =  produitOffertCategoriesScrollView.getWidth();
        // Example: strip width 1080 px and 40 dp = 120 px give a dead band from 420 to 660.
        int leftLimitPosition = width / 2 - SSUtils.getValueInDP(activity, 40);
        int rightLimitPosition = width / 2 + SSUtils.getValueInDP(activity, 40);

        if (x < leftLimitPosition) {
            SSProduitOffertFragment.this.setSelectedPage(categorySelectedIndex - 1);
        }
        else if (x > rightLimitPosition) {
            SSProduitOffertFragment.this.setSelectedPage(categorySelectedIndex + 1);
        }
    }

    /**
     * Selects strip position position, centres it and restyles the strip; if scrollListVIew is
     * true it also scrolls the list to that category's first product. Unless force is true, a call
     * made while isScrolling is set is dropped.
     */
    public void setSelectedPage(int position, boolean scrollListVIew, boolean force) {
        if (!force && isScrolling) {
            return;
        }
        // Blocks other non-forced selections and onScroll feedback until the 500 ms reset below.
        isScrolling = true;

        categorySelectedIndex = position;
        // position must be a valid strip index; the single-argument overload checks this, and the
        // scroll callbacks stay in the current copy.
        RelativeLayout categoryLayout = categoryLayouts.get(position);
        produitOffertCategoriesScrollView.smoothScrollTo((int) categoryLayout.getX() - (produitOffertCategoriesScrollView.getWidth() - categoryLayout.getWidth()) / 2, 0);

        // Keeps the swipe listener in step so its next swipe starts from this position.
        onSwipeTouchListener.setCurrentPosition(position);

        updateFlagsDisplay();

        // The modulo turns the strip position back into a category index.
        SSCategorie categorie = categories.get(position % categories.size());

        // Stays 0 for an empty category, so the list then scrolls to the top.
        int idProduitSelected = 0;

        SSProduit produit = null;
        if (!categorie.getProduits().isEmpty()) {
            produit = categorie.getProduits().get(0);

            // Finds the category's first product in the flat list by reference.
            for(SSProduit p : produits) {
                if (produit == p) {
                    idProduitSelected = produits.indexOf(p);
                }
            }
        }

        if (scrollListVIew) {
            // When the target is more than five rows below the first visible row, the list jumps
            // to five rows above it, so the smooth scroll only covers a short distance.
            if (idProduitSelected >= 5 && produitOffertListView.getFirstVisiblePosition() < idProduitSelected - 5) {
                produitOffertListView.setSelection(idProduitSelected - 5);
            }
            // Scrolls the product to the top of the list over 300 ms.
            produitOffertListView.smoothScrollToPositionFromTop(idProduitSelected, 0, 300);
        }

        // 500 ms covers the 300 ms list scroll and the strip's smooth scroll.
        new Handler().postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            isScrolling = false;

        }, 500);
    }

    /**
     * Swipe entry point: drops calls during another swipe or outside the strip, then selects and
     * scrolls the list.
     */
    public void setSelectedPage(int position) {
        if (isSwiping) {
            return;
        }
        // Positions beyond either end of the strip have no view.
        if (position < 0 || position >= categoryLayouts.size()) {
            // Ignoring out-of-range positions stops a swipe past either end of the ten copies.
            return;
        }
        // Set before the three-argument call so the list's scroll events from that call are
        // ignored.
        isSwiping = true;

        setSelectedPage(position, true, false);

        new Handler().postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            isSwiping = false;

        }, 500);
    }

    /**
     * Restyles every strip entry so that only categorySelectedIndex is highlighted.
     */
    private void updateFlagsDisplay()
    {
        // Update alpha for all value views
        for(int i = 0; i < categoryTextViews.size(); i++) {
            TextView categoryTextView = categoryTextViews.get(i);
            categoryTextView.setAlpha(i == categorySelectedIndex ? 1f : 0.2f);

            GradientDrawable categoryTextViewBackgroundDrawable = new GradientDrawable();
            categoryTextViewBackgroundDrawable.setColor(i == categorySelectedIndex ? ContextCompat.getColor(activity, R.color.ss_color_dark_gray_alpha_50) : 0x00000000);
            categoryTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 10));
            categoryTextView.setBackground(categoryTextViewBackgroundDrawable);
        }
    }

    /**
     * Sends a product id plus chosen side dishes to the cart service on a background task, with a
     * loader shown until it returns.
     */
    public void finaliserValiderAction(String idProduit, JSONObject sidedishes) {
        activity.showLoader(true);

        FinaliserTask task = new FinaliserTask();
        task.setIdProduit(idProduit);
        task.setSidedishes(sidedishes);
        task.startTask();
    }

    /**
     * Finds the selected product and its category, or shows an alert if none is selected, then
     * runs ValiderTask.
     */
    public void validerAction() {
        SSProduit selectedProduit = null;
        SSCategorie selectedCategorie = null;
        for(SSProduit p : produits) {
            if(p.isSelected()) {
                selectedProduit = p;

                // Matches by product id, not by reference; break only leaves the inner loop, so
                // the last category holding that id is kept.
                for(SSCategorie categorie : categories) {
                    for(SSProduit produit : categorie.getProduits()) {
                        if (produit.getIdProduit() == selectedProduit.getIdProduit()) {
                            selectedCategorie = categorie;
                            break;
                        }
                    }
                }

                break;
            }
        }
        // The selection can be empty when nothing was tapped, or after a reload, since a reload
        // rebuilds produits.
        if (selectedProduit == null || selectedCategorie == null) {
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.vous_devez_choisir_un_produit_dans_la_liste), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.vous_devez_choisir_un_produit_dans_la_liste), "panier/produit_offert");
            return;
        }

        // The loader is hidden in the task's onPostExecute.
        activity.showLoader(true);

        ValiderTask task = new ValiderTask();
        task.setSelectedCategorie(selectedCategorie);
        task.setSelectedProduit(selectedProduit);
        task.startTask();
    }

    //endregion


    // --------------------------------------------------
    //region AsyncTask
    // --------------------------------------------------

    private class ValiderTask extends SSAsyncTask {

        /**
         * Set through the setters before startTask; onPostExecute passes them to the next screen.
         */
        private SSCategorie selectedCategorie;

        private void setSelectedCategorie(SSCategorie selectedCategorie) {
            this.selectedCategorie = selectedCategorie;
        }

        private SSProduit selectedProduit;

        private void setSelectedProduit(SSProduit selectedProduit) {
            this.selectedProduit = selectedProduit;
        }

        private List<SSAccompagnement> accompagnements;
        private JSONObject discountFreeProduct;

        /**
         * Looks up the product's side dishes first; the web service is called only when there are
         * none.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject items = new JSONObject();
                SSJSONUtils.setValue(items, "id_product", String.valueOf(selectedProduit.getIdProduit()));
                SSJSONUtils.setValue(items, "quantity", 1);

                int currentJour = SSGeolocation.shared().currentJour(activity);
                int currentHeure = SSGeolocation.shared().currentHeure(activity);
                Date currentDate = SSGeolocation.shared().currentDate(activity);
                boolean isVae = SSGeolocation.shared().isVae();

                // Uses the same day, hour, date and mode filters as the product listing.
                accompagnements = SSCarteDAO.accompagnements(activity, selectedProduit.getIdProduit(), 0, currentJour, currentHeure, currentDate, isVae);
                // If there are side dishes, discountFreeProduct stays null, and onPostExecute
                // takes the side-dish branch.
                if (!accompagnements.isEmpty()) {
                    return null;
                }

                // Asks the web service to add the free product; a null result means failure.
                discountFreeProduct = SSWebServices.discountFreeProduct(activity, String.valueOf(selectedProduit.getIdProduit()));

            } catch (Exception e) {
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            activity.showLoader(false);

            // With side dishes, the user goes on to the screen that picks them rather than
            // straight to the cart.
            if (!accompagnements.isEmpty()) {
                boolean isCustomBox = SSCarteDAO.isCustomBox(activity, selectedProduit.getIdProduit());
                // Custom boxes get their own screen; other products open on the product screen at
                // step 2.
                if (isCustomBox) {
                    SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                    customBoxFragment.setCategorie(selectedCategorie);
                    customBoxFragment.setProduit(selectedProduit);

                    activity.addFragmentToBackStack(customBoxFragment, true, true);
                }
                else {
                    SSProduitFragment produitFragment = new SSProduitFragment();
                    produitFragment.setCategorie(selectedCategorie);
                    produitFragment.setProduit(selectedProduit);
                    produitFragment.setMustGoToStep2(true);

                    activity.addFragmentToBackStack(produitFragment, true, true);
                }

            } else {
                // Without side dishes the result is passed on through the listener, posted as
                // message 1 on the default EventBus, and this screen is closed.
                if (discountFreeProduct != null) {
                    if (onProduitOfferFragmentListener != null) {
                        onProduitOfferFragmentListener.loadCart(SSProduitOffertFragment.this, discountFreeProduct);
                    }

                    EventBus.getDefault().post(new SSBusMessage(1, discountFreeProduct));

                    // Leaves this screen once the result has been handed on.
                    activity.back(true);

                } else {
                    // A null result, whether from a failed call or an exception, is reported only
                    // through the listener.
                    if (onProduitOfferFragmentListener != null) {
                        onProduitOfferFragmentListener.error(SSProduitOffertFragment.this);
                    }
                }
            }
        }

    }

    /**
     * Runs the web-service step once side dishes have been chosen on a later screen, then returns
     * to the cart.
     */
    private class FinaliserTask extends SSAsyncTask {

        private String idProduit;
        private void setIdProduit(String idProduit) {
            this.idProduit = idProduit;
        }

        private JSONObject sidedishes;
        public void setSidedishes(JSONObject sidedishes) {
            this.sidedishes = sidedishes;
        }

        private JSONObject discountFreeProduct;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // An exception leaves discountFreeProduct null, which onPostExecute treats as an
                // error.
                discountFreeProduct = SSWebServices.discountFreeProduct(activity, idProduit, sidedishes);

            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            activity.showLoader(false);

            // On success it notifies the listener and the EventBus, then closes screens until the
            // cart.
            if (discountFreeProduct != null) {
                if (onProduitOfferFragmentListener != null) {
                    onProduitOfferFragmentListener.loadCart(SSProduitOffertFragment.this, discountFreeProduct);
                }

                EventBus.getDefault().post(new SSBusMessage(1, discountFreeProduct));

                // Remove all fragment until SSPanierFragment
                if (SSProduitOffertFragment.this.activity.historyFragment != null && !SSProduitOffertFragment.this.activity.historyFragment.isEmpty()) {
                    // Walks history from the top down to index 1 and calls back once for each
                    // entry above the first SSPanierFragment it finds; index 0 is never popped.
                    for (int i = SSProduitOffertFragment.this.activity.historyFragment.size() - 1; i > 0; i--) {
                        if (SSProduitOffertFragment.this.activity.historyFragment.get(i) instanceof SSPanierFragment) {
                            break;
                        }
                        SSProduitOffertFragment.this.activity.back(true);
                    }
                }

            } else {
                if (onProduitOfferFragmentListener != null) {
                    onProduitOfferFragmentListener.error(SSProduitOffertFragment.this);
                }
            }
        }

    }

    //endregion

}
