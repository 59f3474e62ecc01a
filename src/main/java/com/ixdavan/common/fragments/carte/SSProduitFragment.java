/*
 * Shows one menu product on a modal screen with a photo carousel, a tap-to-zoom overlay, the price
 * and piece count, a reviews widget and a tabbed info pager whose tabs depend on what data exists
 * for the product. The add button's label (refreshAjouterButton) and what a tap does (addAction)
 * follow the same checks: the unavailable-products list, the product's date window, its hourly
 * visibility window and whether the current sale mode is enabled, with preorders routed to the
 * delivery fragment. If the product has accompaniments, adding opens the step-0 accompaniment
 * fragment. Otherwise a boost popup may be offered before AjoutTask adds the product to the cart
 * in the background. The setters must run before construct, which reads produit at once, and
 * onResume reloads everything, refetching the product after a preorder.
 */
package com.ixdavan.common.fragments.carte;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSPhotoPagerAdapter;
import com.ixdavan.common.custom.OnSimpleSwipeTouchListener;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.CustomTypefaceSpan;
import com.ixdavan.common.custom.SSZoomImageView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldButton;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldTextView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueLightTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.actualites.SSActualiteDetailFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.CustomViewPager;
import com.ixdavan.common.view.carte.SSActualiteProduitView;
import com.ixdavan.common.view.carte.SSAllergenesView;
import com.ixdavan.common.view.carte.SSAvisView;
import com.ixdavan.common.view.carte.SSBoostView;
import com.ixdavan.common.view.carte.SSDescriptionView;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.SSIngredientView;
import com.ixdavan.common.view.carte.SSNutritionnelleView;
import com.ixdavan.common.view.carte.SSPageControlItemView;
import com.ixdavan.common.view.carte.SSRecoView;
import com.ixdavan.common.view.carte.SSReseauSocialView;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSProduitFragment extends SSFragmentParent {
    /**
     * Cart entry being edited. When it is set together with selectedAccompagnements and fromBoost
     * is false, the button reads "modifier". addAction also hands it to the accompaniment
     * fragment.
     */
    private JSONObject produitToDelete = null;

    public void setProduitToDelete(JSONObject produitToDelete) {
        this.produitToDelete = produitToDelete;
    }

    /**
     * Selections to restore, as objects with "id_cross_selling", "id_product" and "quantity".
     * loadFromCart matches them against accompagnements, and boostSelect builds such an array for
     * the fragment it opens.
     */
    private JSONArray selectedAccompagnements = null;

    public void setSelectedAccompagnements(JSONArray selectedAccompagnements) {
        this.selectedAccompagnements = selectedAccompagnements;
    }

    /**
     * Set by boostSelect on the fragment it opens. Together with stepDestination it makes
     * construct push accompaniment steps straight away, and it keeps the "modifier" label off.
     */
    private boolean fromBoost = false;

    public void setFromBoost(boolean fromBoost) {
        this.fromBoost = fromBoost;
    }

    /**
     * Number of steps counted by boostSelect, either 1 or 2. construct pushes accompaniment
     * fragments only when the value is above 1, so a value of 1 leaves the user on this product
     * screen.
     */
    private int stepDestination = 0;

    public void setStepDestination(int stepDestination) {
        this.stepDestination = stepDestination;
    }

    private SSNavigationBarView produitNavigationBar;
    private ScrollView produitScrollView;
    private SSFilArianeView produitFilArianeView;
    private CustomViewPager produitPhotosViewPager;
    private LinearLayout produitPhotosPageControlLayout;
    private SSHelveticaNeueLightTextView produitTitleTextView;
    private SSHelveticaNeueBoldTextView produitQuantiteTextView;
    private SSAvisView produitAvisView;
    private SSHelveticaNeueLightTextView produitPriceTextView;
    private HorizontalScrollView produitInfosHeaderScrollView;
    private LinearLayout produitInfosHeaderLayout;
    private View produitInfosSwipeOverlayView;
    private CustomViewPager produitInfosViewPager;
    private View produitInfosSwipeOverlay2View;
    private View produitZoomBackgroundImageView;
    private SSZoomImageView produitZoomImageView;
    private TextView produitAddButton;

    /**
     * Built in construct around the photos list, which reloadDatas then refills in place; the
     * image height is set on it only when both size limits are configured.
     */
    private SSPhotoPagerAdapter photosAdapter;

    private SSCategorie categorie;
    private SSProduit produit;

    /**
     * Top-level accompaniments of produit (parent id 0), refilled by reloadDatas. loadFromCart
     * marks preselected products in these objects before addAction passes the list to the
     * accompaniment fragment.
     */
    private final List<SSAccompagnement> accompagnements = new ArrayList<>();
    /**
     * Photo ids handed to photosAdapter at construction. reloadDatas clears and refills this same
     * list, then notifies the adapter.
     */
    private final List<Integer> photos = new ArrayList<>();

    /**
     * Page last selected in the photo pager. reloadPageControl highlights the dot at this index.
     */
    private int currentPhotoIndex = 0;
    /**
     * When true, construct calls addAction right after the first data load, so the usual
     * availability checks and tracking still apply.
     */
    private boolean mustGoToStep2 = false;

    /**
     * Raised by preorderAction. The next onResume clears it and reloads produit for the current
     * day, hour and date before refreshing the screen.
     */
    private boolean mustReloadAfterPreorder = false;
    /**
     * Set once the user skips the boost popup, and never cleared for this fragment. Later adds
     * then go straight to the cart.
     */
    private boolean skipBoost = false;

    /**
     * Tab titles in display order. The same strings are given to CustomPagerAdapter in the same
     * order, so tab i, header button i and page i all match. Code elsewhere tells tabs apart by
     * comparing these strings to resource strings.
     */
    private List<String> infosTitles = new ArrayList<>();
    /**
     * Filled in initInfosViewPager and shared by the news page and the row hit-test in
     * clickedOnHeader, which picks an item by touch height.
     */
    private final List<SSActualite> actualites = new ArrayList<>();
    private final List<SSInstagram> instagrams = new ArrayList<>();

    /**
     * One button per tab, each tagged with its index, rebuilt by initInfosViewPager.
     */
    private final List<Button> headerButtons = new ArrayList<>();
    /**
     * Index of the selected tab. The pager, the header colours and both swipe listeners are kept
     * on this value.
     */
    private int currentHeaderPosition = 0;
    /**
     * True while setSelectedPage is driving the pager, so onPageSelected leaves the header alone.
     */
    private boolean isHeaderScrolling = false;

    /**
     * Touch listeners on the two transparent overlays above the header and the page area. Both
     * hold a copy of the current tab index that must be updated whenever it changes.
     */
    private OnSwipeTouchListener onSwipeTouchListener, onSwipe2TouchListener;
    /**
     * Last description page made by CustomPagerAdapter. It stays null until that page is
     * instantiated, and clickedOnHeader forwards taps to it.
     */
    private SSDescriptionView descriptionView;

    public OnSwipeTouchListener getOnSwipeTouchListener() {
        return onSwipeTouchListener;
    }

    public OnSwipeTouchListener getOnSwipe2TouchListener() {
        return onSwipe2TouchListener;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.carte);
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_produit;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    public void setCategorie(SSCategorie categorie) {
        this.categorie = categorie;
    }

    public void setProduit(SSProduit produit) {
        this.produit = produit;
    }

    public void setMustGoToStep2(boolean mustGoToStep2) {
        this.mustGoToStep2 = mustGoToStep2;
    }

    /**
     * Inflates the same layout that getViewLayout reports, without attaching it to the container.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_produit, container, false);
    }

    /**
     * Binds the views, sets up both pagers, loads the data, then either starts the add flow or
     * replays boost steps. The order matters: reloadDatas fills accompagnements, which addAction
     * and the step loop below both read.
     */
    @Override
    public void construct(Bundle savedInstanceState) {
        // No view means nothing to bind, so construction stops here.
        if (getView() == null) return;

        produitNavigationBar = getView().findViewById(R.id.produitNavigationBar);
        produitScrollView = getView().findViewById(R.id.produitScrollView);
        produitFilArianeView = getView().findViewById(R.id.produitFilArianeView);
        produitPhotosViewPager = getView().findViewById(R.id.produitPhotosViewPager);
        produitPhotosPageControlLayout = getView().findViewById(R.id.produitPhotosPageControlLayout);
        produitTitleTextView = getView().findViewById(R.id.produitTitleTextView);
        produitQuantiteTextView = getView().findViewById(R.id.produitQuantiteTextView);
        produitAvisView = getView().findViewById(R.id.produitAvisView);
        produitPriceTextView = getView().findViewById(R.id.produitPriceTextView);
        produitInfosHeaderScrollView = getView().findViewById(R.id.produitInfosHeaderScrollView);
        produitInfosHeaderLayout = getView().findViewById(R.id.produitInfosHeaderLayout);
        produitInfosSwipeOverlayView = getView().findViewById(R.id.produitInfosSwipeOverlayView);
        produitInfosViewPager = getView().findViewById(R.id.produitInfosViewPager);
        produitInfosSwipeOverlay2View = getView().findViewById(R.id.produitInfosSwipeOverlay2View);
        produitZoomBackgroundImageView = getView().findViewById(R.id.produitZoomBackgroundImageView);
        produitZoomImageView = getView().findViewById(R.id.produitZoomImageView);
        produitAddButton = getView().findViewById(R.id.produitAddButton);

        produitNavigationBar.showClose();
        produitNavigationBar.hideMenu();

        // The adapter starts with the still-empty photos list, which reloadDatas fills.
        photosAdapter = new SSPhotoPagerAdapter(activity, produit, photos);
        produitPhotosViewPager.setAdapter(photosAdapter);
        produitPhotosViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int j) {
            }

            @Override
            public void onPageSelected(int page) {
                // Photo page changes only move the dot highlight; nothing else depends on the
                // photo index.
                currentPhotoIndex = page;
                reloadPageControl();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Built before reloadDatas because it queries the DAO directly from produit, so produit
        // must already be set here.
        initInfosViewPager();

        produitAddButton.setOnClickListener(v -> addAction());

        reloadDatas();

        // Only one entry path runs. mustGoToStep2 takes priority over a boost replay.
        if (mustGoToStep2) {
            addAction();
        } else if (fromBoost && stepDestination > 1) {
            for (int s = 0; s < stepDestination; s++) {
                SSProduitAccompagnementFragment fragment = new SSProduitAccompagnementFragment();
                fragment.setProduit(produit);
                fragment.setCategorie(categorie);
                fragment.setAccompagnements(accompagnements);
                fragment.setStep(s);
                activity.addFragmentToBackStack(fragment, s == stepDestination - 1);
            }
        }
    }

    /**
     * Each time the screen returns, the activity's bar, footer, cart and message are hidden. The
     * title comes from the category when one is set, otherwise it is blank.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(false);
        activity.showFooter(false);
        activity.showCart(false);
        activity.hideMessage();
        if (categorie != null) produitNavigationBar.setTitle(categorie.getNom());
        else if (produit != null) produitNavigationBar.setTitle("");

        if (mustReloadAfterPreorder) {
            mustReloadAfterPreorder = false;

            // After a preorder the product is fetched again, so its availability fields match the
            // day, hour and date that SSGeolocation now reports.
            int jourId = SSGeolocation.shared().currentJour(activity);
            int timing = SSGeolocation.shared().currentHeure(activity);
            Date date = SSGeolocation.shared().currentDate(activity);
            produit = SSCarteDAO.produit(activity, produit.getIdProduit(), jourId, timing, date);
        }
        // Runs on every resume, so a return from another screen rebuilds photos, price,
        // accompaniments and the button label.
        reloadDatas();
    }

    /**
     * ViewPagers
     */

    private void initInfosViewPager() {
        // Rebuilds tab titles and pages. Tabs are added in a fixed order, each only when it has
        // content: composition, description, allergens, news, social posts, nutrition.
        if (infosTitles == null) {
            infosTitles = new ArrayList<>();
        }
        infosTitles.clear();
        CustomPagerAdapter adapter = new CustomPagerAdapter();
        // The two lists differ only by the last argument, 0 or 1. The composition tab appears if
        // either one is non-empty.
        List<SSIngredient> ingredients = SSCarteDAO.ingredientsInProduit(activity, produit.getIdProduit(), 0);
        List<SSIngredient> supplements = SSCarteDAO.ingredientsInProduit(activity, produit.getIdProduit(), 1);
        if (ingredients.size() > 0 || supplements.size() > 0) {
            infosTitles.add(getResources().getString(R.string.composition));
            adapter.addView(getResources().getString(R.string.composition));
        }
        if (produit.getDescription().length() > 0) {
            infosTitles.add(getResources().getString(R.string.description));
            adapter.addView(getResources().getString(R.string.description));
        }
        // The allergen tab is allowed when the setting is missing, empty, or true according to
        // SSUtils.getBooleanValue, and shown only if the product has allergens.
        String useAllergens = SSSetupDAO.configuration(activity, "_USE_ALLERGENS_");
        if (useAllergens == null || useAllergens.length() == 0 || SSUtils.getBooleanValue(useAllergens)) {
            List<SSAllergene> allergenes = SSCarteDAO.allergenes(activity, produit.getIdProduit());
            if (allergenes.size() > 0) {
                infosTitles.add(getResources().getString(R.string.allergenes));
                adapter.addView(getResources().getString(R.string.allergenes));
            }
        }
        actualites.clear();
        actualites.addAll(SSCmsDAO.actualites(activity, produit.getIdProduit()));
        if (actualites.size() > 0) {
            infosTitles.add(getResources().getString(R.string.actus_associees));
            adapter.addView(getResources().getString(R.string.actus_associees));
        }
        instagrams.clear();
        instagrams.addAll(SSCmsDAO.instagrams(activity, produit.getIdProduit()));
        if (instagrams.size() > 0) {
            infosTitles.add(getString(R.string.reseaux_sociaux));
            adapter.addView(getString(R.string.reseaux_sociaux));
        }
        if (produit.getKilojoules() > 0) {
            infosTitles.add(getString(R.string.informations_nutritionnelles));
            adapter.addView(getString(R.string.informations_nutritionnelles));
        }
        produitInfosViewPager.setAdapter(adapter);
        produitInfosViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int j) {
            }

            @Override
            public void onPageSelected(int page) {
                // A swipe on the pager itself lands here with the flag clear. The header colours
                // and scroll position are then synced so the tab sits 15 dp from the left edge.
                if (!isHeaderScrolling) {
                    currentHeaderPosition = page;
                    onSwipeTouchListener.setCurrentPosition(currentHeaderPosition);
                    onSwipe2TouchListener.setCurrentPosition(currentHeaderPosition);

                    for (int i = 0; i < headerButtons.size(); i++) {
                        Button button = headerButtons.get(i);
                        button.setTextColor(ContextCompat.getColor(activity, i == currentHeaderPosition ? R.color.ss_color_light : R.color.ss_mid_gray));
                    }
                    // headerButtons has one entry per page, so the page index is always a valid
                    // button index.
                    Button button = headerButtons.get(currentHeaderPosition);
                    produitInfosHeaderScrollView.smoothScrollTo((int) button.getX() - SSUtils.getValueInDP(activity, 15), 0);
                }
                // Cleared after every page change, so only the one change caused by
                // setSelectedPage skips the header update.
                isHeaderScrolling = false;
                // Deferred with post so the pager's height is read later on the main thread. The
                // lower overlay is then sized to the pager, but never below 150 dp.
                produitInfosViewPager.post(() -> produitInfosSwipeOverlay2View.getLayoutParams().height = Math.max(produitInfosViewPager.getHeight(), SSUtils.getValueInDP(activity, 150)));
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // First sizing. Before layout the pager height is 0, so the 150 dp floor applies.
        produitInfosSwipeOverlay2View.getLayoutParams().height = Math.max(produitInfosViewPager.getHeight(), SSUtils.getValueInDP(activity, 150));

        // Old buttons are dropped first so a rebuild does not stack duplicates next to the new
        // tabs.
        headerButtons.clear();

        produitInfosHeaderLayout.removeAllViews();

        // The tag set on each button holds its tab index, which is how a click finds its page.
        View.OnClickListener headerButtonOnClickListener = view -> {
            int ongletIndex = (int) view.getTag();
            setSelectedPage(ongletIndex);
        };

        for (int i = 0; i < infosTitles.size(); i++) {
            String title = infosTitles.get(i);
            SSHelveticaNeueBoldButton ongletButton = new SSHelveticaNeueBoldButton(activity);
            LinearLayout.LayoutParams ongletButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The first tab gets a 15 dp left inset. The 2000 dp right margin on the last tab
            // gives the header enough scroll range for smoothScrollTo to bring any tab, even the
            // last, to that inset.
            ongletButtonLayoutParams.setMargins(i == 0 ? SSUtils.getValueInDP(activity, 15) : 0, 0, i == infosTitles.size() - 1 ? SSUtils.getValueInDP(activity, 2000) : 0, 0);
            ongletButton.setLayoutParams(ongletButtonLayoutParams);
            ongletButton.setTag(i);
            ongletButton.setPadding(SSUtils.getValueInDP(activity, 20), 0, 0, 0);
            ongletButton.setBackgroundColor(Color.TRANSPARENT);
            ongletButton.setGravity(Gravity.CENTER);
            ongletButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Tab 0 starts highlighted because the pager opens on page 0.
            ongletButton.setTextColor(ContextCompat.getColor(activity, i == 0 ? R.color.ss_color_light : R.color.ss_mid_gray));
            ongletButton.setAllCaps(true);
            ongletButton.setText(title);
            ongletButton.setOnClickListener(headerButtonOnClickListener);
            produitInfosHeaderLayout.addView(ongletButton);
            headerButtons.add(ongletButton);
        }

        // Both listeners start at currentHeaderPosition and get a reference to this fragment. They
        // are created after the header buttons exist.
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, currentHeaderPosition);
        onSwipeTouchListener.setParentView(produitInfosSwipeOverlayView);

        produitInfosSwipeOverlayView.setOnTouchListener(onSwipeTouchListener);

        onSwipe2TouchListener = new OnSwipeTouchListener(activity, this, currentHeaderPosition);
        onSwipe2TouchListener.setParentView(produitInfosSwipeOverlay2View);

        produitInfosSwipeOverlay2View.setOnTouchListener(onSwipe2TouchListener);

        // Records a screen view for the first tab only. Titles outside the listed five record
        // nothing.
        if (infosTitles.size() > 0) {
            if (infosTitles.get(0).contentEquals(getResources().getString(R.string.composition)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/composition", "", true);
            else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.description)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/description", "", true);
            else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.allergenes)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/allergène", "", true);
            else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.reco_produits)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/reco", "", true);
            else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.actus_associees)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/actu", "", true);
        }

        // Swipes on the zoomed image change the photo page by one, clamped to the ends. At page 0
        // a left swipe stays on 0, and with 3 photos a right swipe on page 2 stays on 2.
        OnSimpleSwipeTouchListener onSwipeZoomTouchListener = new OnSimpleSwipeTouchListener(activity);
        onSwipeZoomTouchListener.setOnSimpleSwipeListener(new OnSimpleSwipeTouchListener.OnSimpleSwipeListener() {
            @Override
            public void swipeLeft(OnSimpleSwipeTouchListener listener) {
                int index = (produitPhotosViewPager.getCurrentItem() - 1);
                if (index < 0) index = 0;
                produitPhotosViewPager.setCurrentItem(index, true);
            }

            @Override
            public void swipeRight(OnSimpleSwipeTouchListener listener) {
                int index = (produitPhotosViewPager.getCurrentItem() + 1);
                if (index > (photos.size() - 1)) index = photos.size() - 1;
                produitPhotosViewPager.setCurrentItem(index, true);
            }
        });
        produitZoomImageView.setOnTouchListener(onSwipeZoomTouchListener);
        produitZoomImageView.setOnZoomImageViewListener(new SSZoomImageView.OnZoomImageViewListener() {
            @Override
            public void startZooming(SSZoomImageView zoomableImageView) {
                // The zoom image is placed over the photo pager at the same height, with 60 dp
                // side margins. Its top is the pager's Y plus 20 dp, minus the current scroll
                // offset, so it lines up with where the pager is on screen.
                RelativeLayout.LayoutParams produitZoomImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, produitPhotosViewPager.getHeight());
                produitZoomImageViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 60), (int) produitPhotosViewPager.getY() + SSUtils.getValueInDP(activity, 20) - produitScrollView.getScrollY(), SSUtils.getValueInDP(activity, 60), 0);
                produitZoomImageView.setLayoutParams(produitZoomImageViewLayoutParams);

                int currentIndex = produitPhotosViewPager.getCurrentItem();
                // The current photo is loaded only when the page index is inside the list;
                // otherwise the zoom image is cleared.
                if (currentIndex >= 0 && currentIndex < photos.size()) {
                    String imageURL = produit.pictureURL(activity, SSPictureType.produitFiche, photos.get(currentIndex));
                    Glide.with(activity).load(imageURL).fitCenter().into(produitZoomImageView);
                } else {
                    produitZoomImageView.setImageBitmap(null);
                }
                // The pager is hidden while zoomed and the dark backdrop fades to 0.8 alpha over
                // 300 ms.
                produitPhotosViewPager.setVisibility(View.INVISIBLE);
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(produitZoomBackgroundImageView, "alpha", 0f, 0.8f);
                alphaAnimation.setDuration(300);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(alphaAnimation);
                animatorSet.start();
            }

            @Override
            public void endZooming(SSZoomImageView zoomableImageView) {
                produitPhotosViewPager.setVisibility(View.VISIBLE);
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(produitZoomBackgroundImageView, "alpha", 0.8f, 0f);
                // When the backdrop is already fully transparent the fade runs in 0 ms instead of
                // flashing back to 0.8 first.
                alphaAnimation.setDuration(produitZoomBackgroundImageView.getAlpha() > 0 ? 300 : 0);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(alphaAnimation);
                animatorSet.start();

                // The image is cleared 300 ms later, matching the fade, so it does not vanish
                // while the backdrop is still visible.
                new Handler(Looper.getMainLooper()).postDelayed(() -> produitZoomImageView.setImageBitmap(null), 300);
            }
        });
    }

    /**
     * Restores saved selections into accompagnements. Each entry with a positive
     * "id_cross_selling" is matched either to a child of a "grouped_list" accompaniment or to a
     * plain accompaniment with that id. The product index is then added to getAddedIndex, and the
     * quantity is applied only for multiple-by-product ones. Example: entry {12, 40, 2} and plain
     * accompaniment 12 with products [31, 40] add index 1 and, if multiple, set quantity 2. Any
     * exception is logged and stops the remaining entries.
     */
    public void loadFromCart() {
        if (selectedAccompagnements == null) return;

        try {
            for (int i = 0; i < selectedAccompagnements.length(); i++) {
                JSONObject jsonObject = selectedAccompagnements.getJSONObject(i);
                int crossSimpleId = SSJSONUtils.getIntValue(jsonObject, "id_cross_selling");
                if (crossSimpleId > 0) {
                    // The labelled break ends the search for an entry at its first match, so one
                    // entry marks at most one product.
                    accompagnementsLoop:
                    for (SSAccompagnement accompagnement : accompagnements) {
                        // Children of a grouped list are loaded on demand, only while the list is
                        // empty, with the group's id as the parent id.
                        if (accompagnement.getTemplate().contentEquals("grouped_list") && accompagnement.getFils().size() == 0) {
                            int jourId = SSGeolocation.shared().currentJour(activity);
                            int timing = SSGeolocation.shared().currentHeure(activity);
                            Date date = SSGeolocation.shared().currentDate(activity);
                            boolean vae = SSGeolocation.shared().isVae();
                            accompagnement.setFils(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), accompagnement.getIdAccompagnement(), jourId, timing, date, vae));
                        }
                        if (accompagnement.getTemplate().contentEquals("grouped_list")) {
                            for (SSAccompagnement simple : accompagnement.getFils()) {
                                if (simple.getIdAccompagnement() == crossSimpleId) {
                                    int idProduct = SSJSONUtils.getIntValue(jsonObject, "id_product");
                                    int quantity = SSJSONUtils.getIntValue(jsonObject, "quantity");
                                    // In grouped lists an entry without a positive product id is
                                    // skipped, while plain accompaniments compare the id as it is.
                                    if (idProduct > 0) {
                                        for (int j = 0; j < simple.getProduits().size(); j++) {
                                            SSProduit tempProduit = simple.getProduits().get(j);
                                            if (tempProduit.getIdProduit() == idProduct) {
                                                simple.getAddedIndex().add(j);
                                                if (simple.isMultipleByProduct())
                                                    tempProduit.setQuantity(quantity);
                                                break accompagnementsLoop;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (accompagnement.getIdAccompagnement() == crossSimpleId) {
                                int idProduct = SSJSONUtils.getIntValue(jsonObject, "id_product");
                                for (int j = 0; j < accompagnement.getProduits().size(); j++) {
                                    SSProduit tempProduit = accompagnement.getProduits().get(j);
                                    if (tempProduit.getIdProduit() == idProduct) {
                                        int quantity = SSJSONUtils.getIntValue(jsonObject, "quantity");
                                        if (accompagnement.isMultipleByProduct())
                                            tempProduit.setQuantity(quantity);
                                        accompagnement.getAddedIndex().add(j);
                                        break accompagnementsLoop;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSProduitFragment", "Error loadFromCart : " + e.getMessage());
        }
    }

    /**
     * Sets the label and colour of the add button from the same checks addAction uses, without
     * acting. Black marks a product that cannot be ordered. Edit mode is tested first, so
     * "modifier" wins even when the product is unavailable. Example: isVae true, isEnableVae false
     * and preorder type VADONLY give "précommander" on the default colour.
     */
    private void refreshAjouterButton() {
        Date date = SSGeolocation.shared().currentDate(activity);
        int timing = SSGeolocation.shared().currentHeure(activity);

        // Default look, kept when every check passes.
        produitAddButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
        produitAddButton.setText(getString(R.string.ajouter_au_panier));
        if (selectedAccompagnements != null && produitToDelete != null && !fromBoost) {
            produitAddButton.setText(getString(R.string.modifier).toUpperCase(Locale.getDefault()));
        } else if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            produitAddButton.setText(getString(R.string.victime_de_son_succes));
            produitAddButton.setBackgroundColor(Color.BLACK);
        } else if ((date.getTime() >= produit.getDateFrom().getTime()) && (date.getTime() <= produit.getDateTo().getTime())) {
            // Inside the date window, the hourly window is checked next. Inside it, a mode the
            // product does not allow turns the button into either a preorder or a black
            // unavailable label.
            if ((timing >= produit.getVisibiliteFrom()) && (timing <= produit.getVisibiliteTo())) {
                // OK
                if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                        produitAddButton.setText(getString(R.string.precommander));
                    } else {
                        produitAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                        produitAddButton.setBackgroundColor(Color.BLACK);
                    }
                } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                        produitAddButton.setText(getString(R.string.precommander));
                    } else {
                        produitAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                        produitAddButton.setBackgroundColor(Color.BLACK);
                    }
                }
            } else {
                // OUT OF TIME
                if (produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                    produitAddButton.setText(getString(R.string.precommander));
                } else {
                    produitAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                    produitAddButton.setBackgroundColor(Color.BLACK);
                }
            }
        } else if ((date.getTime() < produit.getDateFrom().getTime()) && produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
            // OFF PREORDER
            produitAddButton.setText(getString(R.string.precommander));
        } else {
            // OUT OF DATE
            produitAddButton.setText(getString(R.string.ce_produit_n_est_pas_disponible_actuellement));
            produitAddButton.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Opens the delivery fragment for this product and flags a reload for the next onResume. The
     * tracked value is "oui" or "non", depending on whether a preset address exists.
     */
    private void preorderAction() {
        mustReloadAfterPreorder = true;

        SSLivraisonFragment fragment = new SSLivraisonFragment();
        fragment.setPreorderProduit(produit);
        activity.addFragmentToBackStack(fragment, true, true);

        String isSelected = SSGeolocation.shared().isPresetAdresse() ? "oui" : "non";
        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", isSelected, "fiche/description");
    }

    /**
     * Refreshes every product-dependent part of the screen. Doing nothing when produit is null
     * keeps a resume before setProduit from failing.
     */
    private void reloadDatas() {
        if (produit == null) return;

        int imageHeightMin = 0;
        int imageHeightMax = 0;

        // Both limits come from settings as numbers, converted with getValueInDP. A parse failure
        // resets the minimum to 0, and so does a null setting through the caught exception, which
        // turns the height clamp off.
        try {
            String temp = SSSetupDAO.configuration(activity, "_APPV2_PRODUCT_PICTURE_SIZE_MIN_");
            if (temp.length() > 0) imageHeightMin = SSUtils.getValueInDP(activity, Integer.parseInt(temp));

            temp = SSSetupDAO.configuration(activity, "_APPV2_PRODUCT_PICTURE_SIZE_MAX_");
            if (temp.length() > 0) imageHeightMax = SSUtils.getValueInDP(activity, Integer.parseInt(temp));
        } catch (Exception ignored) {
            imageHeightMin = 0;
        }

        if (imageHeightMin > 0 && imageHeightMax > 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Full screen height, minus five fixed amounts (20, 49, 50, 50 and 80 dp), clamped
            // between the configured limits. For example, with min 300 and max 500 after
            // conversion, a remainder of 600 becomes 500.
            int imageHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            imageHeight -= SSUtils.getValueInDP(activity, 20);
            imageHeight -= SSUtils.getValueInDP(activity, 49);
            imageHeight -= SSUtils.getValueInDP(activity, 50);
            imageHeight -= SSUtils.getValueInDP(activity, 50);
            imageHeight -= SSUtils.getValueInDP(activity, 80);
            if (imageHeight < imageHeightMin) {
                imageHeight = imageHeightMin;
            } else if (imageHeight > imageHeightMax) {
                imageHeight = imageHeightMax;
            }
            photosAdapter.setImageHeight(imageHeight);
            photosAdapter.notifyDataSetChanged();
        }

        int jourId = SSGeolocation.shared().currentJour(activity);
        int timing = SSGeolocation.shared().currentHeure(activity);
        Date date = SSGeolocation.shared().currentDate(activity);
        boolean vae = SSGeolocation.shared().isVae();

        accompagnements.clear();
        // Parent id 0 selects the top-level accompaniments for the current day, hour, date and
        // mode.
        accompagnements.addAll(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), 0, jourId, timing, date, vae));
        if (accompagnements.size() > 0) {
            produitFilArianeView.setVisibility(View.VISIBLE);
            // One breadcrumb step per accompaniment plus one for the product itself, starting at
            // 0. Two accompaniments give three steps.
            produitFilArianeView.load(produit.getNom(), accompagnements.size() + 1, 0);

            // Inside the date window but outside the hours, the breadcrumb is made unclickable.
            // Outside the date window it is made clickable, and inside both windows it is left as
            // it was.
            if (date.getTime() >= produit.getDateFrom().getTime() && date.getTime() <= produit.getDateTo().getTime()) {
                if (timing < produit.getVisibiliteFrom() || timing > produit.getVisibiliteTo()) {
                    produitFilArianeView.setClickable(false);
                    produitFilArianeView.setFocusable(false);
                }
            } else {
                produitFilArianeView.setClickable(true);
                produitFilArianeView.setFocusable(true);
            }
        } else {
            produitFilArianeView.setVisibility(View.GONE);
        }

        photos.clear();
        photos.addAll(SSCarteDAO.photos(activity, produit.getIdProduit()));
        photosAdapter.notifyDataSetChanged();

        reloadPageControl();

        produitTitleTextView.setText(produit.getNom());

        // With a deposit the text reads "price + deposit". The price part, including its trailing
        // space, is light, white and full size, while the deposit part is bold, 60% size and half
        // grey. For example, a 6-character price gives mainSize 7, so the spans cover [0,7) and
        // [7,end).
        if (produit.getDeposit() > 0) {
            String price = SSFormatters.prix(produit.prix());
            price += " ";
            int mainSize = price.length();
            price += "+ ";
            price += SSFormatters.prix(produit.getDeposit());
            SpannableStringBuilder addPriceBuilder = new SpannableStringBuilder(price);
            addPriceBuilder.setSpan(new CustomTypefaceSpan("", SSFonts.getHelveticaneueLight(activity)), 0, mainSize, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            addPriceBuilder.setSpan(new RelativeSizeSpan(1f), 0, mainSize, 0);
            addPriceBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, mainSize, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            addPriceBuilder.setSpan(new CustomTypefaceSpan("", SSFonts.getHelveticaneueBold(activity)), mainSize, price.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            addPriceBuilder.setSpan(new RelativeSizeSpan(0.6f), mainSize, price.length(), 0);
            addPriceBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_half_gray)), mainSize, price.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            produitPriceTextView.setText(addPriceBuilder);
        } else {
            produitPriceTextView.setTextColor(Color.WHITE);
            produitPriceTextView.setTypeface(SSFonts.getHelveticaneueLight(activity));
            produitPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            produitPriceTextView.setText(SSFormatters.prix(produit.prix()));
        }

        // One piece uses the singular string, more than one fills "{{0}}" with the count, and zero
        // or less shows nothing.
        if (produit.getQuantity() == 1) {
            produitQuantiteTextView.setText(activity.getResources().getString(R.string.une_piece));
        } else if (produit.getQuantity() > 1) {
            produitQuantiteTextView.setText(activity.getResources().getString(R.string.n_pieces).replace("{{0}}", "" + produit.getQuantity()));
        } else {
            produitQuantiteTextView.setText("");
        }

        produitAvisView.load(produit, true);
        // A review tap opens an internal landing link with the configured URL encoded as its "url"
        // parameter. Nothing happens when the setting is empty, and encoding or launch errors are
        // only logged.
        produitAvisView.setOnAvisViewListener(avisView -> {
            String avisVerifieLanding = SSSetupDAO.configuration(activity, "_URL_AVIS_VERIFIE_SITE_");
            if (avisVerifieLanding.length() > 0) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("ixdavan://landing?url=" + URLEncoder.encode(avisVerifieLanding, "utf-8")));
                    startActivity(i);
                } catch (Exception e) {
                    SSUtils.log("SSProduitFragment", "Error clickOnAvis : " + e.getMessage());
                }
            }
        });

        // Runs after accompagnements is reloaded above, so saved selections are applied to the
        // fresh lists.
        if (selectedAccompagnements != null)
            loadFromCart();

        // Last, because the label depends on the freshly loaded product and on the edit-mode
        // fields.
        refreshAjouterButton();
    }

    /**
     * Dots are drawn only for two or more photos, one per photo with a 2 dp left margin. The dot
     * at currentPhotoIndex is selected.
     */
    private void reloadPageControl() {
        produitPhotosPageControlLayout.removeAllViews();
        if (photos.size() > 1) {
            for (int j = 0; j < photos.size(); j++) {
                SSPageControlItemView pageControlItem = new SSPageControlItemView(activity);
                LinearLayout.LayoutParams pageControlItemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                pageControlItemLayoutParams.setMargins(SSUtils.getValueInDP(activity, 2), 0, 0, 0);
                pageControlItem.setLayoutParams(pageControlItemLayoutParams);
                pageControlItem.setTag(j);
                pageControlItem.setSelected(currentPhotoIndex == j);
                produitPhotosPageControlLayout.addView(pageControlItem);
            }
        }
    }

    /**
     * Action
     */

    private void performAjouterAction() {
        // The loader shown here is hidden in AjoutTask.onPostExecute on both success and failure.
        activity.showLoader(true);
        new AjoutTask().startTask();
    }

    /**
     * Handles an add request. First it tracks the tab on screen, then runs the availability checks
     * in the same order as refreshAjouterButton. When the product can be ordered now, it opens the
     * accompaniment flow, offers a boost, or adds directly. A mode mismatch with a matching
     * preorder type, time outside the hours with any preorder, or a time before the start date
     * with a preorder all lead to preorderAction. Every other case shows an alert and tracks an
     * error.
     */
    public void addAction() {
        String screen = "";
        // The add event is tracked only when a tab is selected. With no tabs, screen stays empty
        // for the error events further down.
        if (currentHeaderPosition < infosTitles.size()) {
            if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.composition))) {
                screen = "carte/fiche/composition";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.description))) {
                screen = "carte/fiche/description";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.allergenes))) {
                screen = "carte/fiche/allergène";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.reco_produits))) {
                screen = "carte/fiche/reco";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.actus_associees))) {
                screen = "carte/fiche/actu";
            }
            SSTracking.trackEvent(activity, "commander", "ajouter au panier", produit.getNom(), screen);
        }

        Date date = SSGeolocation.shared().currentDate(activity);
        int timing = SSGeolocation.shared().currentHeure(activity);

        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.ce_produit_n_est_pas_disponible_actuellement), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.ce_produit_n_est_pas_disponible_actuellement), screen);
        } else if ((date.getTime() >= produit.getDateFrom().getTime()) && (date.getTime() <= produit.getDateTo().getTime())) {
            if ((timing >= produit.getVisibiliteFrom()) && (timing <= produit.getVisibiliteTo())) {
                // OK
                if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                        preorderAction();
                    } else {
                        activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
                    }
                } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                        preorderAction();
                    } else {
                        activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
                    }
                } else {
                    // With accompaniments the order continues in the step-0 fragment, which
                    // receives the cart entry being edited. Its listener calls
                    // activity.back(false) when that fragment reports back.
                    if (accompagnements.size() > 0) {
                        SSProduitAccompagnementFragment produitAccompagnementFragment = new SSProduitAccompagnementFragment();
                        produitAccompagnementFragment.setParent(getParent(activity));
                        produitAccompagnementFragment.setCategorie(categorie);
                        produitAccompagnementFragment.setProduit(produit);
                        produitAccompagnementFragment.setAccompagnements(accompagnements);
                        produitAccompagnementFragment.setStep(0);
                        produitAccompagnementFragment.setProduitToDelete(produitToDelete);
                        produitAccompagnementFragment.setOnProduitAccompagnementFragmentListener(accompagnementFragment -> activity.back(false));
                        activity.addFragmentToBackStack(produitAccompagnementFragment, true);
                    } else {
                        int jourId = SSGeolocation.shared().currentJour(activity);
                        boolean vae = SSGeolocation.shared().isVae();
                        // Store id from the current address, or 0 when there is none, passed to
                        // the boost lookup.
                        int idStore = 0;
                        JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
                        if (adresse != null) {
                            idStore = SSJSONUtils.getIntValue(adresse, "id_store");
                        }
                        SSBoost boost = SSCarteDAO.boost(activity, produit.getIdProduit(), jourId, timing, date, vae, idStore);

                        // The popup is shown only for a push boost the user has not skipped and
                        // whose target product is not unavailable. Otherwise the product goes
                        // straight to the cart.
                        if (boost != null && boost.isPush() && !skipBoost && !SSGeolocation.shared().getUnavailableProducts().contains(boost.getTarget())) {

                            SSBoostView boostView = new SSBoostView(activity, boost);
                            RelativeLayout.LayoutParams boostViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            boostViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            boostView.setOnBoostViewListener(new SSBoostView.OnBoostViewListener() {
                                @Override
                                public void boostSelect(SSBoostView boostView, SSBoost boost) {
                                    SSProduitFragment.this.boostSelect(boostView, boost);
                                }

                                @Override
                                public void boostSkip(SSBoostView boostView, SSBoost boost) {
                                    SSProduitFragment.this.boostSkip(boostView, boost);
                                }
                            });
                            boostView.setLayoutParams(boostViewLayoutParams);
                            activity.showPopupView(boostView);
                        } else {
                            performAjouterAction();
                        }
                    }
                }
            } else {
                // OUT OF TIME
                if (produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                    preorderAction();
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
                }
            }
        } else if ((date.getTime() < produit.getDateFrom().getTime()) && produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
            // OFF PREORDER
            preorderAction();
        } else {
            // OUT OF DATE
            activity.showAlertDialog(getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(), screen);
        }
    }

    /**
     * Opens the boost's target product in place of this one. The local stepDestination and
     * selectedAccompagnements shadow this fragment's fields and are handed to the new fragment. If
     * the boost has a non-zero mapping and the target has accompaniments, one selection is built
     * for the first accompaniment, with the mapped product and quantity 1, and the step count
     * rises to 2. Otherwise it stays 1, and the new fragment then pushes no steps.
     */
    private void boostSelect(SSBoostView boostView, SSBoost boost) {
        if (boost == null) return;

        int jourId = SSGeolocation.shared().currentJour(activity);
        int timing = SSGeolocation.shared().currentHeure(activity);
        Date date = SSGeolocation.shared().currentDate(activity);
        boolean vae = SSGeolocation.shared().isVae();

        SSProduit tempProduit = SSCarteDAO.produit(activity, boost.getTarget(), jourId, timing, date);
        // Nothing happens when the target cannot be loaded or is in the unavailable list.
        if (tempProduit != null && !SSGeolocation.shared().getUnavailableProducts().contains(boost.getTarget())) {
            int stepDestination = 0;
            JSONArray selectedAccompagnements = new JSONArray();

            if (boost.getMapping() != 0) {
                List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(activity, tempProduit.getIdProduit(), 0, jourId, timing, date, vae);
                if (accompagnements.size() > 0) {
                    SSAccompagnement accompagnement = accompagnements.get(0);
                    JSONObject jsonObject = new JSONObject();
                    SSJSONUtils.setValue(jsonObject, "id_cross_selling", accompagnement.getIdAccompagnement().intValue());
                    SSJSONUtils.setValue(jsonObject, "id_product", boost.getMapping());
                    SSJSONUtils.setValue(jsonObject, "quantity", 1);
                    selectedAccompagnements.put(jsonObject);
                    stepDestination += 1;
                }
            }
            stepDestination += 1;

            SSProduitFragment newProduitFragment = new SSProduitFragment();
            newProduitFragment.setProduit(tempProduit);
            newProduitFragment.setSelectedAccompagnements(selectedAccompagnements);
            newProduitFragment.setFromBoost(true);
            newProduitFragment.setStepDestination(stepDestination);
            // The stack is unwound to the category fragment before the new product is pushed, so
            // this screen is not left underneath it.
            activity.backToFragment(SSCategorieFragment.class.getName(), false);
            activity.addFragmentToBackStack(newProduitFragment, true, true);

            SSTracking.trackViewItem(activity, tempProduit, null);
        }
    }

    /**
     * Records the skip so the popup will not return, then adds this product on its own.
     */
    private void boostSkip(SSBoostView boostView, SSBoost boost) {
        skipBoost = true;
        performAjouterAction();
    }

    /**
     * Turns a tap on one of the two overlays into an action. On the header overlay, x plus the
     * header's scroll offset is tested against each button's X range. On the page overlay the
     * action depends on the page shown. For news and social pages the row is y divided by
     * getValueInDP(activity, 140). For example, if that returns 420, then y = 900 gives row 2. On
     * the description page the tap goes to descriptionView.
     */
    public void clickedOnHeader(View v, int x, int y) {
        if (getView() == null) return;
        if (v == produitInfosSwipeOverlayView) {
            int newX = produitInfosHeaderScrollView.getScrollX() + x;
            for (Button button : headerButtons) {
                if (newX > (int) button.getX() && newX < (int) (button.getX() + button.getWidth())) {
                    setSelectedPage((int) button.getTag());
                    break;
                }
            }
        } else if (v == produitInfosSwipeOverlay2View) {
            // The news branch returns when its page is current. The checks below can each match
            // only when their own page is current, so at most one of them acts.
            int index = infosTitles.indexOf(getString(R.string.actus_associees));
            if (index >= 0 && produitInfosViewPager.getCurrentItem() == index) {
                index = y / SSUtils.getValueInDP(activity, 140);
                if (index < actualites.size()) {
                    SSActualite actualite = actualites.get(index);
                    SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                    actualiteDetailFragment.setCurrentActualite(actualite);
                    actualiteDetailFragment.setShowFooter(false);
                    activity.addFragmentToBackStack(actualiteDetailFragment, true);
                }
                return;
            }
            index = infosTitles.indexOf(getString(R.string.reseaux_sociaux));
            if (index >= 0 && produitInfosViewPager.getCurrentItem() == index) {
                index = y / SSUtils.getValueInDP(activity, 140);
                if (index < instagrams.size()) {
                    SSInstagram instagram = instagrams.get(index);
                    StringBuilder allPosts = new StringBuilder();
                    for (SSInstagram i : instagrams) {
                        if (allPosts.length() > 0) allPosts.append(",");
                        allPosts.append(i.getIdPost());
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The deep link carries the tapped post id and all post ids joined by commas.
                    // For example, tapping 8 among 7, 8, 9 gives id_post=8&all_posts=7,8,9.
                    i.setData(Uri.parse("ixdavan://instagram?id_post=" + instagram.getIdPost() + "&all_posts=" + allPosts));
                    activity.startActivity(i);
                }
            }
            index = infosTitles.indexOf(getString(R.string.description));
            if (index >= 0 && produitInfosViewPager.getCurrentItem() == index && descriptionView != null) {
                descriptionView.clickAction();
            }
        }
    }

    /**
     * Selects a tab from a header tap. The index is clamped to the button range, then the swipe
     * listeners, colours, header scroll and pager are synced, and a screen view is tracked. At
     * least one header button must exist, because the clamped index is used to fetch a button.
     */
    public void setSelectedPage(int index) {
        // This flag makes the onPageSelected callback triggered by setCurrentItem below skip its
        // own header update, because this method already did it. onPageSelected clears the flag
        // again, or this method does when the page does not change.
        isHeaderScrolling = true;
        currentHeaderPosition = index;
        // Out-of-range requests are clamped. For example, -1 becomes 0, and 7 with 3 buttons
        // becomes 2.
        if (currentHeaderPosition < 0)
            currentHeaderPosition = 0;
        else if (currentHeaderPosition > (headerButtons.size() - 1)) currentHeaderPosition = headerButtons.size() - 1;

        onSwipeTouchListener.setCurrentPosition(currentHeaderPosition);
        onSwipe2TouchListener.setCurrentPosition(currentHeaderPosition);

        for (int i = 0; i < headerButtons.size(); i++) {
            Button button = headerButtons.get(i);
            button.setTextColor(ContextCompat.getColor(activity, i == currentHeaderPosition ? R.color.ss_color_light : R.color.ss_mid_gray));
        }
        Button button = headerButtons.get(currentHeaderPosition);
        produitInfosHeaderScrollView.smoothScrollTo((int) button.getX() - SSUtils.getValueInDP(activity, 15), 0);

        if (produitInfosViewPager.getCurrentItem() == currentHeaderPosition) isHeaderScrolling = false;
        produitInfosViewPager.setCurrentItem(currentHeaderPosition, true);

        // Same screen-view mapping as initInfosViewPager, applied to the newly selected tab.
        if (currentHeaderPosition < infosTitles.size()) {
            if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.composition)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/composition", "", true);
            else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.description)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/description", "", true);
            else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.allergenes)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/allergène", "", true);
            else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.reco_produits)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/reco", "", true);
            else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.actus_associees)))
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/actu", "", true);
        }
    }

    /**
     * SSProduitFragment - CustomPagerAdapter
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private final List<String> titles = new ArrayList<>();

        public void addView(String title) {
            titles.add(title);
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewGroup layout;
            String title = titles.get(position);
            if (title.contentEquals(getResources().getString(R.string.composition))) {
                SSIngredientView ingredientView = new SSIngredientView(activity);
                ingredientView.setIdProduit(produit.getIdProduit(), produit.getIngredient1(), produit.getIngredient2());
                layout = ingredientView;
            } else if (title.contentEquals(getResources().getString(R.string.description))) {
                // Kept in the field so that taps on the lower overlay can reach this page.
                descriptionView = new SSDescriptionView(activity, produit.getDescription());
                layout = descriptionView;
            } else if (title.contentEquals(getResources().getString(R.string.allergenes))) {
                layout = new SSAllergenesView(activity, produit.getIdProduit());
            } else if (title.contentEquals(getResources().getString(R.string.reco_produits))) {
                SSRecoView recoView = new SSRecoView(activity);
                recoView.setIdProduit(produit.getIdProduit());
                layout = recoView;
            } else if (title.contentEquals(getResources().getString(R.string.actus_associees))) {
                SSActualiteProduitView actuView = new SSActualiteProduitView(activity, actualites);
                // Tapping a news item opens its detail screen without the footer, the same as the
                // overlay tap path in clickedOnHeader.
                actuView.setOnActualiteProduitViewListener((actualiteProduitView, actualite) -> {
                    SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                    actualiteDetailFragment.setCurrentActualite(actualite);
                    actualiteDetailFragment.setShowFooter(false);
                    activity.addFragmentToBackStack(actualiteDetailFragment, true);
                });
                layout = actuView;
            } else if (title.contentEquals(getResources().getString(R.string.reseaux_sociaux))) {
                SSReseauSocialView reseauSocialView = new SSReseauSocialView(activity, instagrams);
                // Builds the same deep link as clickedOnHeader: the tapped post id plus every post
                // id joined by commas.
                reseauSocialView.setOnReseauSocialViewListener((actualiteProduitView, instagram) -> {
                    StringBuilder allPosts = new StringBuilder();
                    for (SSInstagram io : instagrams) {
                        if (allPosts.length() > 0) allPosts.append(",");
                        allPosts.append(io.getIdPost());
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("ixdavan://instagram?id_post=" + instagram.getIdPost() + "&all_posts=" + allPosts));
                    activity.startActivity(i);
                });

                layout = reseauSocialView;
            } else if (title.contentEquals(getResources().getString(R.string.informations_nutritionnelles))) {
                SSNutritionnelleView nutritionnelleView = new SSNutritionnelleView(activity, produit);
                layout = nutritionnelleView;
            } else {
                SSIngredientView ingredientView = new SSIngredientView(activity);
                ingredientView.setIdProduit(produit.getIdProduit(), produit.getIngredient1(), produit.getIngredient2());
                layout = ingredientView;
            }
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * AjoutTask
     */
    private class AjoutTask extends SSAsyncTask {
        /**
         * Starts false, so an exception during the request also counts as a failure.
         */
        private boolean taskResult = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The product id is sent as a string while the quantity is sent as an integer.
                SSJSONUtils.setValue(jsonObject, "id_product", String.valueOf(produit.getIdProduit()));
                SSJSONUtils.setValue(jsonObject, "quantity", 1);
                JSONObject cartJSON = SSWebServices.cartAdd(activity, jsonObject);
                // A non-null cart reply is posted on the default EventBus as message 1 with the
                // cart JSON, and the add counts as a success.
                if (cartJSON != null) {
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(new SSBusMessage(1, cartJSON));
                    taskResult = true;
                } else {
                    taskResult = false;
                }
            } catch (Exception e) {
                SSUtils.log("SSProduitFragment", "Error AjoutTask : " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loader shown by performAjouterAction is hidden on both paths.
            activity.showLoader(false);
            // On success the add is tracked with the product id and quantity 1, then the screen
            // goes back with back(true).
            if (taskResult) {
                Bundle parameters = new Bundle();
                parameters.putString("product_ID", String.valueOf(produit.getIdProduit()));

                SSTracking.trackAdjust(activity, "Add-To-Cart", parameters);
                SSTracking.trackQuantityItem(activity, produit, categorie, 1);

                activity.back(true);
            } else {
                // On failure an alert asks the user to retry. The error event uses the same
                // tab-to-screen mapping as addAction, and it is tracked only when a tab is
                // selected.
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                String screen = "";
                if (currentHeaderPosition < infosTitles.size()) {
                    if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.composition))) {
                        screen = "carte/fiche/composition";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.description))) {
                        screen = "carte/fiche/description";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.allergenes))) {
                        screen = "carte/fiche/allergène";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.reco_produits))) {
                        screen = "carte/fiche/reco";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.actus_associees))) {
                        screen = "carte/fiche/actu";
                    }

                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), screen);
                }
            }
        }
    }
}
