/*
 * Shows a horizontal strip of category chips above one long list that merges the products and
 * banners of every category, and keeps the two in step. Tapping a chip scrolls the list to that
 * category. Once isScrolling is set, scrolling the list highlights the chip of the first visible
 * row and cross-fades the background picture. loadWithIndex fills the list from local DAO queries,
 * filtered by the tags and allergens left unselected in the filter popup. Cart quantities come
 * from a SparseIntArray that the caller sets or the EventBus delivers. Adding a product runs the
 * checks in performAjouterAction, then AjoutTask either opens the product screen, shows a boost
 * popup, or posts the cart response on the bus.
 */
package com.ixdavan.common.fragments.carte;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSProduitAdapter;
import com.ixdavan.common.custom.SSCustomListView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.carte.SSProduitCellModel;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.models.cms.SSBanniere;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSFiltreView;
import com.ixdavan.common.view.carte.SSBoostView;
import com.ixdavan.common.view.carte.SSCategorieBlurView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The views and the adapter are assigned in construct, and loadWithIndex, reloadDatas and every
 * scroll or click handler use them, so construct has to run before onResume. The caller also sets
 * currentCategorie before the first onResume, because selectCategorie and
 * updateBackgroundImageAndHeader read it.
 */
public class SSCategorieFragment extends SSFragmentParent {

    
    /**
     * Root of the Fade transition. Visibility changes of the two background image views inside it
     * are animated as a cross-fade.
     */
    private RelativeLayout categorieBackgroundLayout;
    /**
     * The two stacked background views take turns: the hidden one receives the next picture, then
     * the visibilities swap so the fade runs between them.
     */
    private ImageView categorieBackground1ImageView;
    private ImageView categorieBackground2ImageView;
    private TextView categorieLivraisonTitleTextView;
    private TextView categorieLivraisonTextView;
    private TextView categorieLivraisonDetailsTextView;
    /**
     * Shows how many tags remain selected when only part of the tag list is kept. It is hidden
     * when none or all of them are kept.
     */
    private TextView categorieFiltreBadgeTextView;
    private HorizontalScrollView categorieCategoriesScrollView;
    private LinearLayout categorieCategoriesLayout;
    private SSCustomListView categorieProduitsListView;
    
    /**
     * Shares the produitCells list with this fragment. Any change to that list has to be followed
     * by notifyDataSetChanged.
     */
    private SSProduitAdapter produitsAdapter;
    /**
     * Maps a product id to its cart quantity. It is replaced wholesale by setProduitsCart or by a
     * type 2 bus message, and never edited in place here.
     */
    private SparseIntArray produitsCart = new SparseIntArray();
    
    /**
     * The three header strings are copied into their text views on every reloadDatas, so a setter
     * takes effect on the next resume.
     */
    private String livraisonTitleString = "";
    private String livraisonString = "";
    private String livraisonDetailsString = "";
    
    /**
     * Replaced on every loadWithIndex. Each category carries its own product list, which
     * reloadProduitsCart and the banner lookups walk.
     */
    private List<SSCategorie> categories = new ArrayList<>();
    /**
     * The flattened rows: each category's products, with at most one banner inserted per category.
     * List positions from the scroll and click listeners are used directly as indexes into it.
     */
    private final List<SSProduitCellModel> produitCells = new ArrayList<>();
    /**
     * The category whose chip is highlighted and whose picture is the background.
     * reloadCategoriesLayout rebinds it to the instance with the same id in the freshly loaded
     * list.
     */
    private SSCategorie currentCategorie = null;
    /**
     * The last product passed to performAjouterAction. boostSelect and boostSkip act on it after
     * the boost popup answers.
     */
    private SSProduit currentProduit = null;
    /**
     * The query flags of the last loadWithIndex, kept so that a filter change reloads with the
     * same flags.
     */
    private boolean essentiels = false;
    private boolean byDesire = false;
    /**
     * Set for two seconds after this fragment opens another screen, so a quick return does not
     * bring up the hint overlay in onResume.
     */
    private boolean preventInfobulle = false;
    
    /**
     * categoriesLayouts and categoriesTextViews are parallel lists rebuilt together in
     * reloadCategoriesLayout, so index i in both refers to the same category. The scroll and
     * selection loops rely on that.
     */
    private final List<RelativeLayout> categoriesLayouts = new ArrayList<>();
    private final List<TextView> categoriesTextViews = new ArrayList<>();
    
    /**
     * Gates the list scroll listener. It stays false until the delayed callback in selectCategorie
     * or a chip tap sets it. It is cleared during programmatic scrolls so passing rows do not
     * change the selected chip.
     */
    private boolean isScrolling = false;
    
    /**
     * Non-null only while the hint overlay is attached to the main layout.
     */
    private SSCategorieBlurView categorieBlurView;
    /**
     * Set by boostSkip so the next AjoutTask adds straight to the cart without offering the boost.
     * AjoutTask resets it on that path.
     */
    private boolean skipBoost = false;
    
    /**
     * Loaded lazily in reloadDatas and cached for as long as it is non-empty.
     */
    private List<SSTag> tagsList = new ArrayList<>();
    /**
     * Filled on filter validation with the unselected entries, then passed to the product query so
     * those products are left out.
     */
    private final List<SSTag> excludedTags = new ArrayList<>();
    private List<SSAllergene> allergeneList = new ArrayList<>();
    private final List<SSAllergene> excludedAllergenes = new ArrayList<>();
    
    
    /**
     * These setters only store values. onResume and reloadDatas read them, so they take effect on
     * the next resume.
     */
    public void setCurrentCategorie(SSCategorie value) {
        this.currentCategorie = value;
    }
    public void setByDesire(boolean value) {
        this.byDesire = value;
    }
    public void setProduitsCart(SparseIntArray produitsCart) {
        this.produitsCart = produitsCart;
    }
    public void setLivraisonTitleString(String value) {
        this.livraisonTitleString = value;
    }
    public void setLivraisonString(String value) {
        this.livraisonString = value;
    }
    public void setLivraisonDetailsString(String value) {
        this.livraisonDetailsString = value;
    }
    
    
    @Override
    public boolean isChildren() { return true; }
    @Override
    protected int getViewLayout() { return R.layout.fragment_categorie; }
    /**
     * Inflates the same layout that getViewLayout reports.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categorie, container, false);
    }
    /**
     * Looks up the views, wires the header buttons, adds the list footer and scroll and click
     * listeners, then attaches the adapter.
     */
    @Override
    public void construct(Bundle savedState) {
        
        // When the view has not been created yet, nothing is wired and every field keeps its
        // default.
        if (getView() == null) { return; }
        this.categorieBackgroundLayout = this.getView().findViewById(R.id.categorieBackgroundLayout);
        this.categorieBackground1ImageView = this.getView().findViewById(R.id.categorieBackground1ImageView);
        this.categorieBackground2ImageView = this.getView().findViewById(R.id.categorieBackground2ImageView);
        this.categorieLivraisonTitleTextView = this.getView().findViewById(R.id.categorieLivraisonTitleTextView);
        this.categorieLivraisonTextView = this.getView().findViewById(R.id.categorieLivraisonTextView);
        this.categorieLivraisonDetailsTextView = this.getView().findViewById(R.id.categorieLivraisonDetailsTextView);
        ImageButton categorieFiltreButton = this.getView().findViewById(R.id.categorieFiltreButton);
        this.categorieFiltreBadgeTextView = this.getView().findViewById(R.id.categorieFiltreBadgeTextView);
        this.categorieCategoriesScrollView = this.getView().findViewById(R.id.categorieCategoriesScrollView);
        this.categorieCategoriesLayout = this.getView().findViewById(R.id.categorieCategoriesLayout);
        this.categorieProduitsListView = this.getView().findViewById(R.id.categorieProduitsListView);
        ImageButton categorieBackButton = this.getView().findViewById(R.id.categorieBackButton);
        LinearLayout categorieLivraisonLayout = this.getView().findViewById(R.id.categorieLivraisonLayout);
        ImageButton categorieMenuButton = this.getView().findViewById(R.id.categorieMenuButton);
        
        categorieBackButton.setOnClickListener(v -> this.backAction());
        categorieLivraisonLayout.setOnClickListener(v -> this.livraisonAction());
        categorieMenuButton.setOnClickListener(v -> this.menuAction());
        
        // Gives the filter button a white background with a 22dp radius and the badge a red
        // background with a 10dp radius.
        SSUtils.setCustomBackground(categorieFiltreButton, Color.WHITE, SSUtils.getValueInDP(this.activity, 22));
        categorieFiltreButton.setOnClickListener(v -> this.filtreAction());
        SSUtils.setCustomBackground(this.categorieFiltreBadgeTextView, ContextCompat.getColor(this.activity, R.color.ss_color_red), SSUtils.getValueInDP(this.activity, 10));
        
        // A footer spacer that is tall enough for the last category to be scrolled to the top of
        // the list. Its height is the screen height minus the navigation footer minus 215dp. For
        // example, 2000px - 150px - 645px (215dp at density 3) gives 1205px.
        View categorieProduitsFooterView = this.activity.getLayoutInflater().inflate(R.layout.list_header_empty, this.categorieProduitsListView, false);
        Space categorieProduitsFooterSpace = categorieProduitsFooterView.findViewById(R.id.listHeaderEmptySpace);
        categorieProduitsFooterSpace.getLayoutParams().height = SSUtils.getScreenHeight(this.activity) - this.activity.getNavigationFooterHeight() - SSUtils.getValueInDP(this.activity, 215);
        // Added as not selectable, so tapping the spacer never reaches the item click listener and
        // never indexes past produitCells.
        this.categorieProduitsListView.addFooterView(categorieProduitsFooterView, null, false);
        this.categorieProduitsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
                // When a fling stops with the top row at or past the last cell, that is inside the
                // footer spacer, the list snaps back so the last cell sits 10dp above the top.
                // With 12 cells and a first visible position of 11 or 12, it selects row 11 at
                // -10dp.
                if (scrollState == SCROLL_STATE_IDLE && categorieProduitsListView.getFirstVisiblePosition() >= produitCells.size() - 1) {
                    categorieProduitsListView.setSelectionFromTop(produitCells.size() - 1, SSUtils.getValueInDP(activity, -10));
                }
                
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
                // Programmatic scrolls run with isScrolling false, so only user scrolling
                // retargets the chip strip.
                if (!isScrolling) { return; }

                // Position produitCells.size() is the footer spacer, which belongs to no category.
                if (firstVisibleItem >= produitCells.size()) { return; }
                
                SSProduitCellModel produitCell = produitCells.get(firstVisibleItem);
                SSProduit produit = produitCell.getProduit();
                SSBanniere banniere = produitCell.getBanniere();
                if (produit == null && banniere == null) { return; }
                
                SSCategorie produitCategorie;
                if (produit != null) {
                    // Finds the category that owns the top row, through the product for a product
                    // row or through the banner for a banner row.
                    produitCategorie = SSUtils.getCategoryFromProduit(categories, produit);
                } else {
                    produitCategorie = SSUtils.getCategoryFromBanniere(categories, banniere);
                }
                if (produitCategorie == null || currentCategorie == null) { return; }
                // Acts only when the top row belongs to a different category. The chips are
                // rebuilt, the background fades, and the loop below scrolls the strip so the new
                // chip sits 30dp from the left edge. post waits until the rebuilt chips have been
                // laid out and have an x position.
                if (produitCategorie.getIdCategorie() != currentCategorie.getIdCategorie()) {
                    currentCategorie = produitCategorie;
                    reloadCategoriesLayout();
                    updateBackgroundImageAndHeader();
                    
                    int i = 0;
                    for (TextView categoryTextView : categoriesTextViews) {
                        SSCategorie cat = (SSCategorie) categoryTextView.getTag();
                        if (currentCategorie.getIdCategorie() == cat.getIdCategorie()) {
                            SSUtils.setCustomBackground(categoryTextView, ContextCompat.getColor(activity, R.color.ss_color_medium), SSUtils.getValueInDP(activity, 14));
                            RelativeLayout categoryLayout = categoriesLayouts.get(i);
                            categoryLayout.post(() -> categorieCategoriesScrollView.smoothScrollTo((int) categoryLayout.getX() - SSUtils.getValueInDP(activity, 30), 0));
                        } else {
                            SSUtils.setCustomBackground(categoryTextView, Color.TRANSPARENT, SSUtils.getValueInDP(activity, 14), SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_white_alpha_24));
                        }
                        i++;
                    }
                }
                
            }
        });
        // The position indexes produitCells directly, since the footer is not clickable.
        this.categorieProduitsListView.setOnItemClickListener((parent, view, position, id) -> {
            
            SSProduitCellModel produitCell = this.produitCells.get(position);
            SSProduit prod = produitCell.getProduit();
            SSBanniere banniere = produitCell.getBanniere();
            
            if (prod != null) {
                
                this.selectProduit(prod, position);

            } else if (banniere != null) {
                
                // Banner display modes: 0 opens its link through an ACTION_VIEW intent, 1 adds the
                // linked product to the cart, 2 opens the linked product's screen, and 3 opens the
                // cart with a discount token. An empty link or token, or a product id of 0 or
                // less, does nothing.
                if (banniere.getModeDisplay() == 0) {
                    if (banniere.getLink().length() > 0) {
                        // Starting the intent fails when no app can handle the link, for example
                        // with an ActivityNotFoundException. The failure is only logged.
                        try {
                            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
                            deeplinkIntent.setData(Uri.parse(banniere.getLink()));
                            this.startActivity(deeplinkIntent);
                        } catch (Exception ignored) {
                            SSUtils.log("SSCategorieFragment","Error deeplink : " + banniere.getLink());
                        }
                    }
                } else if (banniere.getModeDisplay() == 1) {
                    // Searches every category for the first product with the banner's product id
                    // and runs the same add flow as the row's add button. No match does nothing.
                    if (banniere.getIdProduct() > 0) {
                        for (int section=0; section< categories.size(); section++) {
                            SSCategorie categorie = categories.get(section);
                            for (int row=0; row< categorie.getProduits().size(); row++) {
                                SSProduit produit = categorie.getProduits().get(row);
                                if (produit.getIdProduit() == banniere.getIdProduct()) {
                                    this.performAjouterAction(produit);
                                    return;
                                }
                            }
                        }
                    }
                } else if (banniere.getModeDisplay() == 2) {
                    if (banniere.getIdProduct() > 0) {
                        for (int section=0; section< categories.size(); section++) {
                            SSCategorie categorie = categories.get(section);
                            for (int row=0; row< categorie.getProduits().size(); row++) {
                                SSProduit produit = categorie.getProduits().get(row);
                                if (produit.getIdProduit() == banniere.getIdProduct()) {
                                    // The banner row's own position is not the product's, so the
                                    // product's row is looked up in produitCells for tracking.
                                    int produitIndex = SSProduitCellModel.indexOf(this.produitCells, produit);
                                    this.selectProduit(produit, produitIndex);
                                    return;
                                }
                            }
                        }
                    }
                } else if (banniere.getModeDisplay() == 3) {
                    // Opens the cart screen with the banner's discount token set.
                    if (banniere.getDiscount().length() > 0) {
                        SSPanierFragment panierFragment = new SSPanierFragment();
                        panierFragment.setDiscountToken(banniere.getDiscount());
                        activity.addFragmentToBackStack(panierFragment, true, true);
                    }
                }
                
            }
            
        });
        
        // The adapter holds the same produitCells list that loadWithIndex clears and refills. The
        // add-button callback goes through performAjouterAction like every other add path.
        this.produitsAdapter = new SSProduitAdapter(this.activity, this.produitCells, SSUtils.getScreenWidth(this.activity));
        this.produitsAdapter.setOnProduitAdapterListener((adapter, produit) -> this.performAjouterAction(produit));
        this.categorieProduitsListView.setAdapter(this.produitsAdapter);
    
    }
    /**
     * Refreshes the header texts and the cart quantities shown in the list. It returns early while
     * categories is empty, so it has an effect only after loadWithIndex has filled categories, as
     * onResume does first.
     */
    public void reloadDatas() {
        
        if (this.categories == null || this.categories.size() == 0) {
            return;
        }
        
        // Tags and allergens are read from the local store only when the cached list is null or
        // empty.
        if (this.tagsList == null || this.tagsList.size() == 0) {
            this.tagsList = SSCarteDAO.tags(this.activity);
        }
        if (this.allergeneList == null || this.allergeneList.size() == 0) {
            this.allergeneList = SSCarteDAO.allergenes(this.activity, 0);
        }
        
        
        this.categorieLivraisonTitleTextView.setText(this.livraisonTitleString);
        this.categorieLivraisonTextView.setText(this.livraisonString);
        this.categorieLivraisonDetailsTextView.setText(this.livraisonDetailsString);
    
        // Writes quantities into the product objects before notifying, because the adapter reads
        // them from those products.
        this.reloadProduitsCart();
        this.produitsAdapter.notifyDataSetChanged();
        
    }
    

    
    @Override
    public void onStart() {
        super.onStart();
        // Bus messages are received only between onStart and onStop. Registering twice without
        // unregistering would make EventBus throw, so the two calls stay paired.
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
        
        this.activity.showNavigationBar(false);
        this.activity.showFooter(true);
        
        // Every resume reloads the list with essentiels false and the current byDesire. The
        // exclusion lists persist across resumes, so active filters stay applied.
        this.loadWithIndex(false, this.byDesire);
        this.reloadDatas();
        
        this.trackScreen();

        // The hint shows only while its preference flag is unset and no recent navigation has
        // suppressed it. removeInfobulle sets the flag.
        if (!SSUtils.getSharedPreferenceBooleanValue(this.activity, "infobulle6_categorie") && !this.preventInfobulle) {
            this.loadInfobulle();
        }
    }
    
    
    @SuppressWarnings("unused")
    @Subscribe
    public void onBusEventReceived(SSBusMessage message) {
        
        if (message == null) { return; }

        // Only type 2 messages carrying a SparseIntArray are handled. The map replaces
        // produitsCart, and quantities are rewritten into the products.
        if (message.getType() == 2 && message.getObject() instanceof SparseIntArray) {
            this.produitsCart = (SparseIntArray) message.getObject();
            this.activity.runOnUiThread(() -> {
                this.reloadProduitsCart();
                this.produitsAdapter.notifyDataSetChanged();
            });
        }

    }
    
    
    /**
     * Opens the filter popup anchored to the bottom of the screen with the cached tags. Only
     * onValid acts.
     */
    private void filtreAction() {
        
        SSFiltreView filtreView = new SSFiltreView(this.activity);
        filtreView.setTagsList(tagsList);
        filtreView.generate();
        RelativeLayout.LayoutParams filtreViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        filtreViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        filtreView.setLayoutParams(filtreViewLayoutParams);
        filtreView.setOnActionClicked(new SSFiltreView.OnActionClicked() {
            @Override
            public void onCloseClicked() { }
            @Override
            public void onTagClicked(SSTag tag) { }
            @Override
            public void onValid(List<SSTag> tags, List<SSAllergene> allergenes) {
                
                // Every tag left unselected in the popup is excluded, and the list is rebuilt from
                // scratch on each validation.
                excludedTags.clear();
                if (tags != null && tags.size() > 0) {
                    for (SSTag tag : tags) {
                        if (!tag.isSelected()) {
                            excludedTags.add(tag);
                        }
                    }
                }
                
                excludedAllergenes.clear();
                if (allergenes != null && allergenes.size() > 0) {
                    for (SSAllergene allergene : allergenes) {
                        if (!allergene.isSelected()) {
                            excludedAllergenes.add(allergene);
                        }
                    }
                }
                
                // The badge counts the kept tags and ignores allergens. With 8 tags and 3 excluded
                // it shows 5. With 0 excluded the count is 8, equal to the total, so the badge is
                // hidden. With all 8 excluded the count is 0 and the badge is also hidden.
                int count = tagsList.size() - excludedTags.size();
                if (count <= 0 || count >= tagsList.size()) {
                    categorieFiltreBadgeTextView.setVisibility(View.GONE);
                } else {
                    categorieFiltreBadgeTextView.setVisibility(View.VISIBLE);
                    categorieFiltreBadgeTextView.setText(String.valueOf(count));
                }
                
                // Reloads with the stored flags so the new exclusions take effect immediately.
                loadWithIndex(essentiels, byDesire);
                
                // Builds the tracking label: the excluded tag names, then the excluded allergen
                // names, joined by ", ". For example, excluded tags A and B with allergen C give
                // "A, B, C". An empty label means no filter is active.
                StringBuilder filterStringBuilder = new StringBuilder();
                if (excludedTags.size() > 0) {
                    for (SSTag tag : excludedTags) {
                        if (!tag.isSelected()) {
                            if (filterStringBuilder.length() > 0) {
                                filterStringBuilder.append(", ");
                            }
                            filterStringBuilder.append(tag.getNom());
                        }
                    }
                }
                if (excludedAllergenes.size() > 0) {
                    for (SSAllergene allergene : excludedAllergenes) {
                        if (!allergene.isSelected()) {
                            if (filterStringBuilder.length() > 0) {
                                filterStringBuilder.append(", ");
                            }
                            filterStringBuilder.append(allergene.getNom());
                        }
                    }
                }
                SSTracking.trackScreen(activity, "carte", "", "filtre", filterStringBuilder.toString(), true);
                
            }
        });
        
        this.activity.showPopupView(filtreView);
        
    }
    
    
    /**
     * Sends the same filter label as onValid, but under the "liste produits" label instead of
     * "filtre".
     */
    public void trackScreen() {

        StringBuilder filterStringBuilder = new StringBuilder();
        if (excludedTags.size() > 0) {
            for (SSTag tag : excludedTags) {
                if (!tag.isSelected()) {
                    if (filterStringBuilder.length() > 0) {
                        filterStringBuilder.append(", ");
                    }
                    filterStringBuilder.append(tag.getNom());
                }
            }
        }
        if (excludedAllergenes.size() > 0) {
            for (SSAllergene allergene : excludedAllergenes) {
                if (!allergene.isSelected()) {
                    if (filterStringBuilder.length() > 0) {
                        filterStringBuilder.append(", ");
                    }
                    filterStringBuilder.append(allergene.getNom());
                }
            }
        }
        SSTracking.trackScreen(this.activity, "carte", "", "liste produits", filterStringBuilder.toString(), true);
        
    }
    
    /**
     * Copies each product's cart quantity from produitsCart. SparseIntArray.get returns 0 for a
     * missing key, so products not in the cart show 0. An exception also sets 0.
     */
    private void reloadProduitsCart() {
        
        if (this.produitsCart == null) { return; }
        
        for (SSCategorie categorie : this.categories) {
            for (SSProduit produit : categorie.getProduits()) {
                try {
                    produit.setCartQuantity(this.produitsCart.get(produit.getIdProduit()));
                } catch (Exception e) {
                    produit.setCartQuantity(0);
                }
            }
        }
        
    }
    
    
    /**
     * Stores the query flags, then rebuilds the categories, chips and flattened rows for the
     * current day, hour, date and VAE mode. The chips are rebuilt before the rows so
     * currentCategorie already points into the new list when selectCategorie runs at the end.
     */
    private void loadWithIndex(boolean essentiels, boolean byDesire) {
        
        this.essentiels = essentiels;
        this.byDesire = byDesire;
        
        int currentJour = SSGeolocation.shared().currentJour(this.activity);
        int currentHeure = SSGeolocation.shared().currentHeure(this.activity);
        Date currentDate = SSGeolocation.shared().currentDate(this.activity);
        boolean isVae = SSGeolocation.shared().isVae();
        
        this.categories = SSCarteDAO.produits(this.activity, essentiels, byDesire, this.excludedTags, this.excludedAllergenes, null, currentJour, currentHeure, currentDate, isVae);
        this.reloadCategoriesLayout();
        
        List<SSBanniere> bannieres = SSCmsDAO.bannieres(this.activity, currentJour, currentHeure, currentDate, isVae);
        // Cleared in place rather than reassigned, because the adapter holds this exact list.
        this.produitCells.clear();

        for (SSCategorie cat : this.categories) {
            
            List<SSProduitCellModel> categorieProduits = SSProduitCellModel.getProduitCells(cat.getProduits());
            
            // Only the first banner that matches the category is inserted, because of the break.
            // It goes at its position when the category has more rows than that position,
            // otherwise at the end. With 4 products, position 2 lands as the third row, while
            // position 4 or more is appended.
            for (SSBanniere banniere : bannieres) {
                if (banniere.getIdCategorie() != cat.getIdCategorie()) { continue; }
                if (categorieProduits.size() > banniere.getPosition()) {
                    categorieProduits.add(banniere.getPosition(), new SSProduitCellModel(banniere));
                } else {
                    categorieProduits.add(new SSProduitCellModel(banniere));
                }
                break;
            }
            
            this.produitCells.addAll(categorieProduits);

            // Flags the last row of each category when that row is a product. A category ending in
            // a banner gets no flag.
            if (this.produitCells.size() > 0 && this.produitCells.get(this.produitCells.size()-1).getProduit() != null) {
                this.produitCells.get(this.produitCells.size()-1).getProduit().setLastOfSection(true);
            }
            
        }
        
        // Quantities are refreshed and the adapter notified before scrolling, so the list has its
        // rows when selectCategorie computes positions.
        this.reloadProduitsCart();
        this.produitsAdapter.notifyDataSetChanged();
        
        // Scrolls without animation, so the list opens already positioned on the current category.
        this.selectCategorie(this.currentCategorie, false);
        
        SSTracking.trackViewItems(this.activity, this.currentCategorie.getProduits(), this.currentCategorie, 0);
    
    }

    /**
     * Rebuilds one chip, a RelativeLayout wrapping a TextView, per category. Both views carry the
     * category as their tag for the click handler and the highlight loops.
     */
    private void reloadCategoriesLayout() {
        
        this.categorieCategoriesLayout.removeAllViews();
        this.categoriesLayouts.clear();
        this.categoriesTextViews.clear();

        // A chip tap enables the scroll listener, then selects the category with an animated
        // scroll.
        View.OnClickListener categoryOnClickListener = v -> {
            isScrolling = true;
            this.selectCategorie((SSCategorie) v.getTag(), true);
        };
        
        int i = 0;
        for (SSCategorie category : this.categories) {
            
            // Rebinds currentCategorie to this list's object with the same id, so
            // categories.indexOf in selectCategorie searches the list that holds it.
            if (this.currentCategorie != null && this.currentCategorie.getIdCategorie() == category.getIdCategorie()) {
                this.currentCategorie = category;
            }
            
            RelativeLayout categoryLayout = new RelativeLayout(this.activity);
            LinearLayout.LayoutParams categoryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The first chip gets a 30dp left margin and the others 5dp; the last chip gets a 20dp
            // right margin. With 3 chips: 30/0, 5/0, 5/20. A single chip gets 30/20.
            categoryLayoutParams.setMargins(SSUtils.getValueInDP(this.activity, (i == 0 ? 30 : 5)), 0, SSUtils.getValueInDP(this.activity, (i == this.categories.size()-1 ? 20 : 0)),0);
            categoryLayout.setLayoutParams(categoryLayoutParams);
            categoryLayout.setTag(category);
            categoryLayout.setOnClickListener(categoryOnClickListener);
            this.categorieCategoriesLayout.addView(categoryLayout);
            this.categoriesLayouts.add(categoryLayout);
            
            TextView categoryTextView = new TextView(this.activity);
            RelativeLayout.LayoutParams categoryTextViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(this.activity, 28));
            categoryTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            categoryTextView.setLayoutParams(categoryTextViewLayoutParams);
            categoryTextView.setTag(category);
            categoryTextView.setPadding(SSUtils.getValueInDP(this.activity, 15), 0, SSUtils.getValueInDP(this.activity, 15), 0);
            categoryTextView.setGravity(Gravity.CENTER);
            categoryTextView.setTypeface(SSFonts.getHelveticaneue(this.activity));
            categoryTextView.setTextColor(Color.WHITE);
            categoryTextView.setText(category.getNom());
            categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            categoryLayout.addView(categoryTextView);
            this.categoriesTextViews.add(categoryTextView);
            
            // The selected chip is filled with the medium color. The others are transparent with a
            // 1dp translucent white outline, and all of them have a 14dp radius.
            if (this.currentCategorie != null && category.getIdCategorie() == this.currentCategorie.getIdCategorie()) {
                SSUtils.setCustomBackground(categoryTextView, ContextCompat.getColor(this.activity, R.color.ss_color_medium), SSUtils.getValueInDP(this.activity, 14));
            } else {
                SSUtils.setCustomBackground(categoryTextView, Color.TRANSPARENT, SSUtils.getValueInDP(this.activity, 14), SSUtils.getValueInDP(this.activity, 1), ContextCompat.getColor(this.activity, R.color.ss_color_white_alpha_24));
            }
            
            i++;
        }
        
    }
    /**
     * Highlights the chip, scrolls the strip to it, scrolls the list to the category's first row,
     * and fades in its background. animated chooses a smooth or instant scroll for both the strip
     * and the list.
     */
    private void selectCategorie(SSCategorie categorie, boolean animated) {
        
        this.currentCategorie = categorie;
        
        int i = 0;
        for (TextView categoryTextView : this.categoriesTextViews) {
            SSCategorie cat = (SSCategorie) categoryTextView.getTag();
            if (cat != null && this.currentCategorie.getIdCategorie() == cat.getIdCategorie()) {
                SSUtils.setCustomBackground(categoryTextView, ContextCompat.getColor(this.activity, R.color.ss_color_medium), SSUtils.getValueInDP(this.activity, 14));
                RelativeLayout categoryLayout = this.categoriesLayouts.get(i);
                categoryLayout.post(() -> {
                    if (animated) {
                        this.categorieCategoriesScrollView.smoothScrollTo((int) categoryLayout.getX() - SSUtils.getValueInDP(this.activity, 30), 0);
                    } else {
                        this.categorieCategoriesScrollView.scrollTo((int) categoryLayout.getX() - SSUtils.getValueInDP(this.activity, 30), 0);
                    }
                });
            } else {
                SSUtils.setCustomBackground(categoryTextView, Color.TRANSPARENT, SSUtils.getValueInDP(this.activity, 14), SSUtils.getValueInDP(this.activity, 1), ContextCompat.getColor(this.activity, R.color.ss_color_white_alpha_24));
            }
            i++;
        }
        
        // A category missing from the current list, or one without products, only refreshes the
        // background and leaves the list where it is.
        int currentCategorieIndex = this.categories.indexOf(this.currentCategorie);
        if (currentCategorieIndex < 0 || currentCategorieIndex >= this.categories.size()) {
            this.updateBackgroundImageAndHeader();
            return;
        }
        
        SSCategorie cat = this.categories.get(currentCategorieIndex);
        if (cat == null || cat.getProduits().isEmpty()) {
            this.updateBackgroundImageAndHeader();
            return;
        }
        
        SSProduit produit = cat.getProduits().get(0);
        // produitIndex is the row of the category's first product in the flattened list. The loop
        // below may move it up one row.
        int produitIndex = SSProduitCellModel.indexOf(this.produitCells, produit);
        
        // Scroll to the category banner when it sits right above the first product
        for (int index=0; index<this.produitCells.size(); index++) {

            SSProduitCellModel produitCell = this.produitCells.get(index);
            SSBanniere banniere = null;
            if (index>0) {
                banniere = this.produitCells.get(index-1).getBanniere();
            }

            // Only a banner of the same category counts. For example, with the first product at
            // row 7 and that category's banner at row 6, the target becomes 6.
            if (produitCell.getProduit() == null || produitCell.getProduit().getIdProduit() != produit.getIdProduit() || banniere == null) { continue; }

            if (banniere.getIdCategorie() == cat.getIdCategorie()) {
                produitIndex--;
                break;
            }

        }

        // The scroll listener is disabled while the list moves. For long jumps the list first
        // jumps to 5 rows before the target so the smooth scroll stays short. With the first
        // visible row at 2 and a target of 30, it selects 25 and then scrolls 5 rows, ending 10dp
        // past the top.
        this.isScrolling = false;
        if (produitIndex - this.categorieProduitsListView.getFirstVisiblePosition() > 5) {
            this.categorieProduitsListView.setSelection(produitIndex - 5);
        }
        this.categorieProduitsListView.smoothScrollToPositionFromTop(produitIndex, SSUtils.getValueInDP(this.activity, -10), (animated ? 300 : 0));
        
        // Runs 350ms later, just after a 300ms animated scroll. It restores the chosen category if
        // currentCategorie no longer matches it, then re-enables the scroll listener.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (this.currentCategorie == null || this.currentCategorie.getIdCategorie() != categorie.getIdCategorie()) {
                this.currentCategorie = categorie;
                this.updateBackgroundImageAndHeader();
            }
            this.isScrolling = true;
        }, 350);
        
        this.updateBackgroundImageAndHeader();
        
    }
    /**
     * Loads the current category's list picture with Glide into whichever background view is
     * hidden, then swaps the visibilities inside a 200ms Fade transition. It reads
     * currentCategorie without a null check.
     */
    private void updateBackgroundImageAndHeader() {
        
        Transition fadeTransition = new Fade();
        fadeTransition.setDuration(200);
        TransitionManager.beginDelayedTransition(this.categorieBackgroundLayout, fadeTransition);
        
        if (this.categorieBackground1ImageView.getVisibility() == View.VISIBLE) {
            Glide.with(this.activity).load(this.currentCategorie.pictureURL(this.activity, SSPictureType.categorieListe)).into(this.categorieBackground2ImageView);
            this.categorieBackground1ImageView.setVisibility(View.INVISIBLE);
            this.categorieBackground2ImageView.setVisibility(View.VISIBLE);
        } else {
            Glide.with(this.activity).load(this.currentCategorie.pictureURL(this.activity, SSPictureType.categorieListe)).into(this.categorieBackground1ImageView);
            this.categorieBackground1ImageView.setVisibility(View.VISIBLE);
            this.categorieBackground2ImageView.setVisibility(View.INVISIBLE);
        }
        
    }
    
    /**
     * After 200ms, and only if the view still exists and no navigation has suppressed it, blurs
     * the main layout with radius 25, sampling 2 and a 300ms animation, then lays a full-screen
     * hint overlay on top. Tapping the overlay removes it.
     */
    private void loadInfobulle() {
        
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            
            if (getView() == null || this.preventInfobulle) { return; }
            
            Blurry.with(this.activity).radius(25).sampling(2).animate(300).onto(this.activity.getMainLayout());
            
            this.categorieBlurView = new SSCategorieBlurView(this.activity);
            RelativeLayout.LayoutParams categorieBlurViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.categorieBlurView.setLayoutParams(categorieBlurViewLayoutParams);
            this.categorieBlurView.setInfo(this.getString(R.string.retirez_les_saveurs_et_allergenes));
            this.categorieBlurView.setOnClickListener(view -> {
                this.removeInfobulle();
            });
            this.activity.getMainLayout().addView(this.categorieBlurView);
            
        }, 200);
        
    }
    /**
     * Removes the overlay and the blur and marks the hint as seen, so onResume never shows it
     * again. Without an overlay nothing changes, and failures are only logged.
     */
    private void removeInfobulle() {
        
        try {
            
            if (this.categorieBlurView != null) {
                SSUtils.setSharedPreferenceValue(this.activity, "infobulle6_categorie", true);
                this.activity.getMainLayout().removeView(this.categorieBlurView);
                Blurry.delete(this.activity.getMainLayout());
                this.categorieBlurView = null;
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCarteFragment","Error removeInfobulle: " + e.getMessage());
        }

    }
    
    
    /**
     * Checks run in order: the date window, the hour window, then the VAE/VAD channel. A failed
     * check either opens the product screen, when a preorder type allows it, or shows and tracks
     * an unavailability alert. The alert uses the product's own message, or a default one when
     * that message is empty. Only products that pass all three checks start AjoutTask.
     */
    private void performAjouterAction(SSProduit produit) {
        
        this.currentProduit = produit;
        
        Date currentDate = SSGeolocation.shared().currentDate(this.activity);
        int currentHeure = SSGeolocation.shared().currentHeure(this.activity);
        if (currentDate.getTime() < produit.getDateFrom().getTime() || currentDate.getTime() > produit.getDateTo().getTime()) {
            // A product whose window has not started and that has a preorder type opens its
            // detail screen. An expired product, or an early one with no preorder type, gets
            // the alert.
            if (currentDate.getTime() < produit.getDateFrom().getTime() && produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                this.selectProduit(produit, SSProduitCellModel.indexOf(this.produitCells, produit));
                return;
            }
            this.activity.showAlertDialog(this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), this.getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
            return;
        }
        // Both hour bounds are inclusive. With visibiliteFrom 11 and visibiliteTo 14, hours 11
        // through 14 pass and hour 15 fails.
        if (currentHeure < produit.getVisibiliteFrom() || currentHeure > produit.getVisibiliteTo()) {
            if (produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                this.selectProduit(produit, SSProduitCellModel.indexOf(this.produitCells, produit));
                return;
            }
            this.activity.showAlertDialog(this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), this.getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
            return;
        }

        // In VAE mode the product must have enableVae; otherwise it must have enableVad. Outside
        // VAE, a product lacking enableVad with preorder type VAEONLY opens its screen. In VAE
        // mode, a product lacking enableVae with type VADONLY opens its screen. Every other
        // mismatch gets the alert.
        boolean isVae = SSGeolocation.shared().isVae();
        if (!isVae || produit.isEnableVae()) {
            if (isVae || produit.isEnableVad()) {
                // The adding flag lets the row show that work is in progress.
                // AjoutTask.onPostExecute clears it and notifies again.
                produit.setAdding(true);
                this.produitsAdapter.notifyDataSetChanged();

                AjoutTask ajoutTask = new AjoutTask();
                ajoutTask.setProduit(produit);
                ajoutTask.startTask();
            } else if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                this.selectProduit(produit, SSProduitCellModel.indexOf(this.produitCells, produit));
                return;
            } else {
                this.activity.showAlertDialog(this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), this.getString(R.string.ok), null);
                SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
            }
        } else {
            if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                this.selectProduit(produit, SSProduitCellModel.indexOf(this.produitCells, produit));
                return;
            }
            this.activity.showAlertDialog(this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), this.getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", this.getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? this.getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
        }
        
    }
    
    /**
     * Removes the hint and suppresses it for two seconds so returning from the opened screen does
     * not bring it back at once. Products the DAO marks as a custom box open the box editor; all
     * others open the product screen. Both receive the current category.
     */
    private void selectProduit(SSProduit produit, int index) {
        
        this.removeInfobulle();
        this.preventInfobulle = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getView() == null) { return; }
            this.preventInfobulle = false;
        }, 2000);
        
        boolean isCustomBox = SSCarteDAO.isCustomBox(this.activity, produit.getIdProduit());
        if (isCustomBox) {
            SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
            customBoxFragment.setCategorie(this.currentCategorie);
            customBoxFragment.setProduit(produit);
            this.activity.addFragmentToBackStack(customBoxFragment, true, true);
        } else {
            SSProduitFragment fragment = new SSProduitFragment();
            fragment.setCategorie(this.currentCategorie);
            fragment.setProduit(produit);
            this.activity.addFragmentToBackStack(fragment, true, true);
        }

        SSTracking.trackSelectContent(this.activity, produit, this.currentCategorie, index);
        SSTracking.trackViewItem(this.activity, produit, this.currentCategorie);

    }
    /**
     * Decides in doInBackground what an add leads to, recording only the outcome in its fields,
     * and acts on them in onPostExecute. The outcomes are checked in order: open the product
     * screen, show a boost, show an error, or track a successful add.
     */
    private class AjoutTask extends SSAsyncTask {
        
        private SSProduit produit;
        private boolean showProduit = false;
        private SSBoost boost = null;
        private String errorMessage = "";
        
        private void setProduit(SSProduit value) {
            this.produit = value;
        }

        @Override
        protected Void doInBackground(Void... args) {
            
            try {
                
                int currentJour = SSGeolocation.shared().currentJour(activity);
                int currentHeure = SSGeolocation.shared().currentHeure(activity);
                Date currentDate = SSGeolocation.shared().currentDate(activity);
                boolean isVae = SSGeolocation.shared().isVae();
                
                // A product with accompaniments needs choices before it can be added, so it is
                // sent to its screen instead.
                List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(activity, produit.getIdProduit(), 0, currentJour, currentHeure, currentDate, isVae);
                if (accompagnements.size() > 0) {
                    
                    this.showProduit = true;
                    
                } else {
                    
                    // The shop id comes from the id_store of the current address and stays 0 when
                    // no address is set.
                    int idShop = 0;
                    JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                    if (currentAdresse != null) {
                        idShop = SSJSONUtils.getIntValue(currentAdresse, "id_store");
                    }
                    SSBoost boost = SSCarteDAO.boost(activity, produit.getIdProduit(), currentJour, currentHeure, currentDate, isVae, idShop);
                    // Adds directly when there is no boost, the boost is not a push, the user
                    // skipped it, or its target product is unavailable. skipBoost is reset here,
                    // so a skip bypasses only one add.
                    if (boost == null || !boost.isPush() || skipBoost || SSGeolocation.shared().getUnavailableProducts().contains(boost.getTarget())) {
                        
                        skipBoost = false;
                        
                        JSONObject product = new JSONObject();
                        SSJSONUtils.setValue(product, "id_product", String.valueOf(produit.getIdProduit()));
                        SSJSONUtils.setValue(product, "quantity", 1);
                        // Sends id_product as a string with quantity 1. A non-null response is
                        // posted on the bus as type 1 for the cart; a null one becomes the retry
                        // message.
                        JSONObject cartJSON = SSWebServices.cartAdd(activity, product);
                        if (cartJSON != null) {
                            EventBus bus = EventBus.getDefault();
                            bus.post(new SSBusMessage(1, cartJSON));
                        } else {
                            this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                        
                    } else {
                        this.boost = boost;
                    }

                }
                
            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return null;
            
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // The loader and the row's adding flag are cleared on every outcome, before any
            // branch.
            activity.showLoader(false);
            this.produit.setAdding(false);
            produitsAdapter.notifyDataSetChanged();
            
            // The owning category is passed on to the opened screen and to the tracking calls.
            SSCategorie produitCategorie = SSUtils.getCategoryFromProduit(categories, this.produit);
            if (this.showProduit) {
                
                if (produitCategorie != null) {
                    
                    removeInfobulle();
                    preventInfobulle = true;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (getView() == null) { return; }
                        preventInfobulle = false;
                    }, 2000);
                    
                    boolean isCustomBox = SSCarteDAO.isCustomBox(activity, this.produit.getIdProduit());
                    if (isCustomBox) {
                        SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                        customBoxFragment.setCategorie(produitCategorie);
                        customBoxFragment.setProduit(this.produit);
                        activity.addFragmentToBackStack(customBoxFragment, true, true);
                    } else {
                        SSProduitFragment fragment = new SSProduitFragment();
                        fragment.setCategorie(produitCategorie);
                        fragment.setProduit(this.produit);
                        activity.addFragmentToBackStack(fragment, true, true);
                    }
                    SSTracking.trackEvent(activity, "commander", "ajouter au panier", this.produit.getNom(), "carte/liste produits");
                    
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "carte/liste produits");
                }
                
            } else if (this.boost != null) {
                
                // Shows the boost offer anchored to the bottom. Both answers are forwarded to the
                // fragment, which acts on currentProduit.
                SSBoostView boostView = new SSBoostView(activity, this.boost);
                RelativeLayout.LayoutParams boostViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                boostViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                boostView.setOnBoostViewListener(new SSBoostView.OnBoostViewListener() {
                    @Override
                    public void boostSelect(SSBoostView boostView, SSBoost boost) {
                        SSCategorieFragment.this.boostSelect(boostView, boost);
                    }
                    @Override
                    public void boostSkip(SSBoostView boostView, SSBoost boost) {
                        SSCategorieFragment.this.boostSkip(boostView, boost);
                    }
                });
                boostView.setLayoutParams(boostViewLayoutParams);
                activity.showPopupView(boostView);
                
            } else if (this.errorMessage.length() > 0) {
                
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "carte/liste produits");
                
            } else {
                
                // Only tracking happens on success. Cart quantities update when the type 1 message
                // produces a new cart map.
                SSTracking.trackEvent(activity, "commander", "ajouter au panier", this.produit.getNom(), "carte/liste produits");
                SSTracking.trackQuantityItem(activity, this.produit, produitCategorie, 1);

                Bundle parameters = new Bundle();
                parameters.putString("product_ID", String.valueOf(this.produit.getIdProduit()));
                SSTracking.trackAdjust(activity, "Add-To-Cart", parameters);
                
            }
            
            
        }
        
    }
    
    /**
     * Opens the boost's target product screen. It stops when no product is current, the boost is
     * null, or the target cannot be loaded or is unavailable.
     */
    private void boostSelect(SSBoostView boostView, SSBoost boost) {
        
        if (this.currentProduit == null) { return; }
        if (boost == null) { return; }
        
        int currentJour = SSGeolocation.shared().currentJour(this.activity);
        int currentHeure = SSGeolocation.shared().currentHeure(this.activity);
        Date currentDate = SSGeolocation.shared().currentDate(this.activity);
        boolean isVae = SSGeolocation.shared().isVae();
        
        SSProduit targetProduit = SSCarteDAO.produit(this.activity, boost.getTarget(), currentJour, currentHeure, currentDate);
        if (targetProduit == null) { return; }
        if (SSGeolocation.shared().getUnavailableProducts().contains(targetProduit.getIdProduit())) { return; }
        
        int step = 0;
        JSONArray selectedAccompagnements = new JSONArray();
        // A non-zero mapping preselects the mapped product with quantity 1 in the target's first
        // accompaniment group, when it has any, and advances the step. stepDestination is 1
        // without a preselection and 2 with one.
        if (boost.getMapping() != 0) {
            List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(this.activity, targetProduit.getIdProduit(), 0, currentJour, currentHeure, currentDate, isVae);
            if (accompagnements.size() > 0) {
                SSAccompagnement accompagnement = accompagnements.get(0);
                JSONObject crossSelling = new JSONObject();
                SSJSONUtils.setValue(crossSelling, "id_cross_selling", accompagnement.getIdAccompagnement().intValue());
                SSJSONUtils.setValue(crossSelling, "id_product", boost.getMapping());
                SSJSONUtils.setValue(crossSelling, "quantity", 1);
                selectedAccompagnements.put(crossSelling);
                step++;
            }
        }
        int stepDestination = step + 1;
        
        SSProduitFragment produitFragment = new SSProduitFragment();
        produitFragment.setProduit(targetProduit);
        produitFragment.setSelectedAccompagnements(selectedAccompagnements);
        produitFragment.setFromBoost(true);
        produitFragment.setStepDestination(stepDestination);
        this.activity.addFragmentToBackStack(produitFragment, true, true);
        
        SSTracking.trackViewItem(this.activity, targetProduit, null);
        
    }
    /**
     * Repeats the add for the same product with skipBoost set, so AjoutTask goes straight to the
     * cart request.
     */
    private void boostSkip(SSBoostView boostView, SSBoost boost) {
        
        if (this.currentProduit == null) { return; }
        this.skipBoost = true;
        this.performAjouterAction(this.currentProduit);
        
    }

    
    @Override
    protected String getNavigationBarTitle() { return this.activity.getString(R.string.carte); }
    
    
    private void backAction() {
        
        this.activity.back(true);
        
    }
    /**
     * Opens the delivery address screen after removing the hint and suppressing it for two
     * seconds, as selectProduit does.
     */
    private void livraisonAction() {
        
        this.removeInfobulle();

        // Clears the stored user location while location services are off.
        if (!SSGeolocation.isLocationActive(this.activity)) {
            SSGeolocation.shared().setUserLocation(null);
        }
        
        this.preventInfobulle = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getView() == null) { return; }
            this.preventInfobulle = false;
        }, 2000);
        
        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        this.activity.addFragmentToBackStack(livraisonFragment, true, true);
        
        // The tracked label is "oui" or "non" depending on whether a preset address is in use.
        SSTracking.trackEvent(this.activity, "adresse de livraison", "recherche", (SSGeolocation.shared().isPresetAdresse() ? "oui" : "non"), "carte/liste produits");
        
    }
    private void menuAction() {
        
        this.activity.showMenu(true, true);
        
    }
    
    
}
