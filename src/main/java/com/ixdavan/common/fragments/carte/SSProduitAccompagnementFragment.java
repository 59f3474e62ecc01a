/*
 * Walks the user through a product's side-dish (accompagnement) choices one step per screen, then
 * sends the built product to the cart. The caller fills the fields through the setters. construct
 * binds the views and, for "grouped_list" steps, loads the child accompagnements. reloadDatas then
 * builds either a grid of single-select buttons or quantity views ("default"), or a list of child
 * views ("grouped_list"). Choices are stored as product indexes in each SSAccompagnement's
 * addedIndex, and the same accompagnements list object is handed to every next-step fragment, so
 * all steps see the same selections. At the last step addAction may show a boost popup, and
 * otherwise AjoutTask builds the "sidedish" JSON and calls cartDelete/cartAdd off the main thread.
 */
package com.ixdavan.common.fragments.carte;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.panier.SSProduitOffertFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSAccompagnementButton;
import com.ixdavan.common.view.carte.SSAccompagnementView;
import com.ixdavan.common.view.carte.SSBoostView;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.SSMultipleAccompagnementView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its state comes only from the setters below, not from fragment arguments, and construct ignores
 * savedInstanceState, so a recreated instance has none of it.
 */
public class SSProduitAccompagnementFragment extends SSFragmentParent {

    private ScrollView produitAccompagnementScrollView;
    private SSFilArianeView produitAccompagnementFilArianeView;
    private View produitAccompagnementFilArianeSeparatorView;
    private TextView produitAccompagnementSubtitleTextView;
    private GridLayout produitAccompagnementGridLayout;
    private LinearLayout produitAccompagnementLayout;
    private ImageView produitAccompagnementProduitImageView;
    private LinearLayout produitAccompagnementGroupedLayout;
    private Button produitAccompagnementAddButton;

    private SSCategorie categorie;
    private SSProduit produit;
    /**
     * Ordered list of steps, with index step being the one on screen. nextAction and addAction
     * pass this same reference to the next fragments, so their selections are read back here by
     * AjoutTask and boostSelect.
     */
    private List<SSAccompagnement> accompagnements = new ArrayList<SSAccompagnement>();
    /**
     * Quantity per product for a "custom_box_42" step. When it is non-empty it changes the numbers
     * given to the fil ariane, and AjoutTask reads it instead of addedIndex for that template.
     */
    private HashMap<SSProduit, Integer> customBoxQuantites = new HashMap<SSProduit, Integer>();
    /**
     * Zero-based index into accompagnements; construct, addAction and nextAction call
     * accompagnements.get(step), so it must be in range.
     */
    private int step = 0;
    /**
     * Cart line being edited. AjoutTask deletes it before adding the new line, and the button
     * reads "modifier" when the step has no buttonOk text. It is passed on to each next-step
     * fragment.
     */
    private JSONObject produitToDelete;
    /**
     * Set by boostSkip so that the addAction it calls next goes straight to AjoutTask instead of
     * showing the boost popup again.
     */
    private boolean skipBoost = false;

    /**
     * Fired after a successful add. Each next-step fragment gets a listener that forwards to this
     * fragment's own listener, so the call climbs back to the first fragment's caller.
     */
    public interface OnProduitAccompagnementFragmentListener {
        void addedToCart(SSProduitAccompagnementFragment produitAccompagnementFragment);
    }

    private OnProduitAccompagnementFragmentListener onProduitAccompagnementFragmentListener;

    /**
     * Holds the views rebuilt by reloadDatas. accompagnementButtons is searched by
     * accompagnementAction to unselect the oldest choice, and accompagnementViews feeds updatePrix
     * and the grouped_list check in addAction.
     */
    private final List<SSMultipleAccompagnementView> multipleAccompagnementViews = new ArrayList<SSMultipleAccompagnementView>();
    private final List<SSAccompagnementButton> accompagnementButtons = new ArrayList<SSAccompagnementButton>();
    private final List<SSAccompagnementView> accompagnementViews = new ArrayList<SSAccompagnementView>();

    public void setCategorie(SSCategorie categorie) {
        this.categorie = categorie;
    }

    public void setProduit(SSProduit produit) {
        this.produit = produit;
    }

    public void setAccompagnements(List<SSAccompagnement> accompagnements) {
        this.accompagnements = accompagnements;
    }

    public void setCustomBoxQuantites(HashMap<SSProduit, Integer> customBoxQuantites) {
        this.customBoxQuantites = customBoxQuantites;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setProduitToDelete(JSONObject produitToDelete) {
        this.produitToDelete = produitToDelete;
    }

    public void setOnProduitAccompagnementFragmentListener(OnProduitAccompagnementFragmentListener onProduitAccompagnementFragmentListener) {
        this.onProduitAccompagnementFragmentListener = onProduitAccompagnementFragmentListener;
    }

    @Override
    protected String getNavigationBarTitle() {
        // Falls back to an empty title when no category was set.
        if (categorie != null) {
            return categorie.getNom();
        }
        else {
            return "";
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_produit_accompagnement;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getViewLayout returns.
        return inflater.inflate(R.layout.fragment_produit_accompagnement, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Nothing can be bound before the view exists, so construct does nothing in that case.
        if (getView() == null) {
            return;
        }

        produitAccompagnementScrollView = (ScrollView) getView().findViewById(R.id.produitAccompagnementScrollView);
        produitAccompagnementFilArianeView = (SSFilArianeView) getView().findViewById(R.id.produitAccompagnementFilArianeView);
        produitAccompagnementFilArianeSeparatorView = getView().findViewById(R.id.produitAccompagnementFilArianeSeparatorView);
        produitAccompagnementSubtitleTextView = (TextView) getView().findViewById(R.id.produitAccompagnementSubtitleTextView);
        produitAccompagnementGridLayout = (GridLayout) getView().findViewById(R.id.produitAccompagnementGridLayout);
        produitAccompagnementLayout = (LinearLayout) getView().findViewById(R.id.produitAccompagnementLayout);
        produitAccompagnementProduitImageView = (ImageView) getView().findViewById(R.id.produitAccompagnementProduitImageView);
        produitAccompagnementGroupedLayout = (LinearLayout) getView().findViewById(R.id.produitAccompagnementGroupedLayout);
        produitAccompagnementAddButton = (Button) getView().findViewById(R.id.produitAccompagnementAddButton);


        // Unlike reloadDatas, this has no emptiness check, so an empty list or an out-of-range
        // step makes get throw here.
        final SSAccompagnement currentAccompagnement = accompagnements.get(step);

        // Creates the selection list lazily so later code can add to it without null checks. Only
        // the current step is covered here.
        if (currentAccompagnement.getAddedIndex() == null) {
            currentAccompagnement.setAddedIndex(new ArrayList<Integer>());
        }

        // Children of a grouped_list step are loaded once from the local carte database, filtered
        // by current day, hour, date and the isVae flag. They are stored on the shared object, so
        // coming back to this step does not load them again.
        if (currentAccompagnement.getTemplate().contentEquals("grouped_list") && currentAccompagnement.getFils().size() == 0) {
            int currentJour = SSGeolocation.shared().currentJour(activity);
            int currentHeure = SSGeolocation.shared().currentHeure(activity);
            Date currentDate = SSGeolocation.shared().currentDate(activity);
            boolean isVae = SSGeolocation.shared().isVae();
            currentAccompagnement.setFils(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), currentAccompagnement.getIdAccompagnement(), currentJour, currentHeure, currentDate, isVae));
        }

        // When both categorie and produit are null the title is left unchanged.
        if (categorie != null) {
            activity.getNavigationBar().setTitle(categorie.getNom());
        }
        else if (produit != null) {
            activity.getNavigationBar().setTitle("");
        }

        // Gets the step count plus one and the one-based step; with 3 accompagnements at step 0
        // that is 4 and 1. reloadDatas loads it again and may pass other numbers.
        produitAccompagnementFilArianeView.load(currentAccompagnement.getNom(), accompagnements.size() + 1, step + 1);
        produitAccompagnementFilArianeView.setOnFilArianeViewListener(new SSFilArianeView.OnFilArianeViewListener() {
            @Override
            public void back(int steps) {
                // Pops steps screens one by one, passing true only on the last call.
                for (int i=0; i < steps; i++) {
                    activity.back(i == steps - 1);
                }
            }

            @Override
            public void next(int steps) {
                // nextAction checks the current required step before jumping forward.
                nextAction(steps);
            }
        });

        produitAccompagnementAddButton.setOnClickListener(v -> addAction());

        // Builds the step's content, including replaying any selection already recorded in
        // addedIndex.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.showFooter(false);


        // Tracking is skipped when step is out of range, so onResume does not throw on a bad
        // index.
        if (step < accompagnements.size()) {
            SSAccompagnement currentAccompagnement = accompagnements.get(step);
            SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/" + currentAccompagnement.getNom(), "", true);
        }
    }

    private void reloadDatas() {
        // No content is built without a product or with no steps, which leaves the views as the
        // layout declares them.
        if (produit == null || accompagnements == null || accompagnements.size() == 0) {
            return;
        }

        final SSAccompagnement currentAccompagnement = accompagnements.get(step);

        produitAccompagnementFilArianeView.setVisibility(View.VISIBLE);
        // With custom box quantities the fil ariane gets the plain count and the zero-based step.
        // For 3 steps at step 0 that is 3 and 0, instead of 4 and 1.
        if (customBoxQuantites != null && customBoxQuantites.keySet().size() > 0) {
            produitAccompagnementFilArianeView.load(currentAccompagnement.getNom(), accompagnements.size(), step);
        }
        else {
            produitAccompagnementFilArianeView.load(currentAccompagnement.getNom(), accompagnements.size() + 1, step + 1);
        }


        // Clears the containers so repeated calls do not stack duplicate views.
        // accompagnementViews is cleared only in the grouped_list branch.
        produitAccompagnementGridLayout.removeAllViews();
        multipleAccompagnementViews.clear();
        accompagnementButtons.clear();
        produitAccompagnementGroupedLayout.removeAllViews();

        // One listener is shared by all buttons; the cast holds because only
        // SSAccompagnementButton instances receive it.
        View.OnClickListener accompagnementOnClickListener = v -> {
            SSAccompagnementButton accompagnementButton = (SSAccompagnementButton) v;
            accompagnementAction(accompagnementButton);
        };

        if (currentAccompagnement.getTemplate().contentEquals("default")) {
            produitAccompagnementFilArianeSeparatorView.setVisibility(View.VISIBLE);

            produitAccompagnementGridLayout.setVisibility(View.VISIBLE);
            produitAccompagnementLayout.setVisibility(View.GONE);

            // The subtitle is HTML and must not be null, since length() is called on it.
            if (currentAccompagnement.getSubtitle().length() > 0) {
                produitAccompagnementSubtitleTextView.setVisibility(View.VISIBLE);
                produitAccompagnementSubtitleTextView.setText(Html.fromHtml(currentAccompagnement.getSubtitle(), Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                produitAccompagnementSubtitleTextView.setVisibility(View.GONE);
            }

            // Quantity views need both flags. For example, isMultipleByProduct with quantiteMax 1
            // still gives single-select buttons.
            boolean isMultiple = false;
            if (currentAccompagnement.isMultipleByProduct() && currentAccompagnement.getQuantiteMax() > 1) {
                isMultiple = true;
            }


            for (int index=0; index < currentAccompagnement.getProduits().size(); index++) {
                // This local produit shadows the field of the same name for the rest of the loop.
                SSProduit produit = currentAccompagnement.getProduits().get(index);

                if (isMultiple == false) {

                    SSAccompagnementButton accompagnementButton = new SSAccompagnementButton(activity);
                    GridLayout.LayoutParams accompagnementButtonLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
                    accompagnementButton.setLayoutParams(accompagnementButtonLayoutParams);
                    // The tag is the product's position from indexOf. It equals index unless an
                    // equal product appears earlier in the list, in which case it takes that
                    // earlier position.
                    accompagnementButton.setTag(currentAccompagnement.getProduits().indexOf(produit));

                    accompagnementButton.loadProduit(produit, currentAccompagnement.isDisplayPlus());

                    accompagnementButton.setOnClickListener(accompagnementOnClickListener);
                    produitAccompagnementGridLayout.addView(accompagnementButton);
                    accompagnementButtons.add(accompagnementButton);

                    // Restores earlier choices. performClick goes through accompagnementAction, so
                    // the button's added state and addedIndex are rebuilt by the same code as a
                    // tap.
                    for (Integer addedIndex : currentAccompagnement.getAddedIndex()) {
                        if (index == addedIndex) {
                            if (accompagnementButton.isEnabled()) {
                                accompagnementButton.performClick();
                            }
                            else {
                                // If a previously chosen product's button is disabled, the whole
                                // selection for this step is dropped and every button built so far
                                // is unselected. Buttons built after this one find no recorded
                                // index.
                                currentAccompagnement.getAddedIndex().clear();
                                for (SSAccompagnementButton builtButton : accompagnementButtons) {
                                    builtButton.setAdded(false);
                                }
                            }
                            // Stops at the first recorded entry matching this index.
                            break;
                        }
                    }

                }
                else {

                    // Each quantity view is loaded from the step and its position. Whenever any
                    // one of them reports a change, setQuantity is called on every one of them so
                    // they refresh together.
                    SSMultipleAccompagnementView multipleAccompagnementView = new SSMultipleAccompagnementView(activity);
                    GridLayout.LayoutParams multipleAccompagnementViewLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
                    multipleAccompagnementView.setLayoutParams(multipleAccompagnementViewLayoutParams);
                    multipleAccompagnementView.loadProduit(currentAccompagnement, index);
                    multipleAccompagnementView.setOnMultipleAccompagnementViewListener(changedView -> {
                        for (SSMultipleAccompagnementView multipleAccompagnementView1 : multipleAccompagnementViews) {
                            multipleAccompagnementView1.setQuantity();
                        }
                    });
                    produitAccompagnementGridLayout.addView(multipleAccompagnementView);
                    multipleAccompagnementViews.add(multipleAccompagnementView);

                }
            }

        }
        else if (currentAccompagnement.getTemplate().contentEquals("grouped_list")) {
            // Grouped lists show the product picture and a vertical list of child views in place
            // of the grid, subtitle and separator.
            produitAccompagnementFilArianeSeparatorView.setVisibility(View.GONE);

            produitAccompagnementSubtitleTextView.setVisibility(View.GONE);
            produitAccompagnementGridLayout.setVisibility(View.GONE);
            produitAccompagnementLayout.setVisibility(View.VISIBLE);

            // True as soon as any child already has a selection; the value is passed to every
            // child view. Each child's addedIndex must be non-null here.
            boolean alreadyConfigured = false;
            for (SSAccompagnement fils : currentAccompagnement.getFils()) {
                if (fils.getAddedIndex().size() > 0) {
                    alreadyConfigured = true;
                    break;
                }
            }

            // Glide loads the product picture asynchronously into the header image.
            Glide.with(activity).load(produit.pictureURL(activity, SSPictureType.produitFiche)).into(produitAccompagnementProduitImageView);

            accompagnementViews.clear();

            for (SSAccompagnement fils : currentAccompagnement.getFils()) {
                SSAccompagnementView accompagnementView = new SSAccompagnementView(activity, fils, alreadyConfigured);
                LinearLayout.LayoutParams accompagnementViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are 20 dp left and right, 25 dp top and 0 at the bottom.
                accompagnementViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 25), SSUtils.getValueInDP(activity, 20), 0);
                accompagnementView.setLayoutParams(accompagnementViewLayoutParams);
                // The price is recomputed on each child change only when the button text has a %s
                // slot to show it.
                if (currentAccompagnement.getButtonOk().contains("%s")) {
                    accompagnementView.setOnAccompagnementViewListener(accompagnementView1 -> updatePrix());
                }
                produitAccompagnementGroupedLayout.addView(accompagnementView);
                accompagnementViews.add(accompagnementView);
            }

        }

        // Button text order: a "%s" template gets the computed price, other non-empty text is
        // upper-cased, and otherwise an edit shows "modifier". If none applies, the layout's own
        // text stays.
        if (currentAccompagnement.getButtonOk().contains("%s")) {
            updatePrix();
        }
        else if (currentAccompagnement.getButtonOk().length() > 0) {
            produitAccompagnementAddButton.setText(currentAccompagnement.getButtonOk().toUpperCase(Locale.getDefault()));
        }
        else if (produitToDelete != null) {
            produitAccompagnementAddButton.setText(getString(R.string.modifier).toUpperCase(Locale.getDefault()));
        }

    }


    /**
     * Toggles one button's selection within quantiteMax, keeping addedIndex in tap order.
     */
    private void accompagnementAction(SSAccompagnementButton accompagnementButton) {
        SSAccompagnement currentAccompagnement = accompagnements.get(step);

        // A tap on a selected button removes the first addedIndex entry matching its tag and
        // unselects it, with no cap check.
        if (accompagnementButton.isAdded()) {
            for (int i=0; i < currentAccompagnement.getAddedIndex().size(); i++) {
                if (currentAccompagnement.getAddedIndex().get(i) == (Integer) accompagnementButton.getTag()) {
                    currentAccompagnement.getAddedIndex().remove(i);
                    break;
                }
            }
            accompagnementButton.setAdded(false);
            return;
        }

        // if we need to unselect previous adds
        if ((currentAccompagnement.getAddedIndex().size()+1) > currentAccompagnement.getQuantiteMax()) {
            for (SSAccompagnementButton currentAccompagnementButton : accompagnementButtons) {
                // The index read here is always the oldest entry, the same one removed below.
                int index = currentAccompagnement.getAddedIndex().get(0);
                if ((Integer) currentAccompagnementButton.getTag() == index) {
                    currentAccompagnementButton.setAdded(false);
                    break;
                }
            }
            // The removal is guarded separately from the button search, so the entry is dropped
            // even if no button carries its tag.
            if (currentAccompagnement.getAddedIndex().size() > 0) {
                currentAccompagnement.getAddedIndex().remove(0);
            }
        }

        // The new choice is always appended last, so it becomes the newest entry.
        currentAccompagnement.getAddedIndex().add((Integer) accompagnementButton.getTag());
        accompagnementButton.setAdded(true);
    }

    /**
     * Jumps forward steps screens from the fil ariane. One fragment per step is pushed until a
     * required step with no choice is reached. step + steps must stay below the list size, or get
     * throws.
     */
    private void nextAction(int steps) {
        SSAccompagnement currentAccompagnement = accompagnements.get(step);

        // The current step is checked first; a required step with nothing chosen shows an alert
        // and logs an error event instead of moving on.
        if (currentAccompagnement.isRequired() && currentAccompagnement.getAddedIndex().size() == 0) {
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.vous_devez_selectionner_un_produit), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.vous_devez_selectionner_un_produit), "carte/fiche/" + currentAccompagnement.getNom());
            return;
        }

        for (int i = 1; i <= steps; i++) {
            SSAccompagnement nextAccompagnement = accompagnements.get(step + i);

            SSProduitAccompagnementFragment produitAccompagnementFragment = new SSProduitAccompagnementFragment();
            produitAccompagnementFragment.setCategorie(categorie);
            produitAccompagnementFragment.setProduit(produit);
            produitAccompagnementFragment.setAccompagnements(accompagnements);
            produitAccompagnementFragment.setStep(step + i);
            produitAccompagnementFragment.setProduitToDelete(produitToDelete);
            // When a later step completes, the screen goes back to SSCategorieFragment and the add
            // is reported to this fragment's listener.
            produitAccompagnementFragment.setOnProduitAccompagnementFragmentListener(produitAccompagnementFragment1 -> {
                activity.backToFragment(SSCategorieFragment.class.getName(), false);
                if (onProduitAccompagnementFragmentListener != null) {
                    onProduitAccompagnementFragmentListener.addedToCart(SSProduitAccompagnementFragment.this);
                }
            });
            // Stops at the first required and still empty step, passing true only for that one.
            // For example, from step 0 with steps 3 and step 2 required and empty, steps 1 (false)
            // and 2 (true) are pushed and step 3 is not.
            if (nextAccompagnement.isRequired() && nextAccompagnement.getAddedIndex().size() == 0) {
                activity.addFragmentToBackStack(produitAccompagnementFragment, true);
                break;
            }
            else {
                activity.addFragmentToBackStack(produitAccompagnementFragment, false);
            }
        }
    }

    /**
     * Adds each child view's supplement to the base price and puts the formatted total into the
     * "%s" slot. For example, a price of 8.5 with supplements 1.0 and 0.5 gives 10.0 before
     * formatting. accompagnementViews is filled only for grouped_list, so other templates show
     * only the product price.
     */
    private void updatePrix() {
        double prix = produit.prix();
        for (SSAccompagnementView accompagnementView : accompagnementViews) {
            prix += accompagnementView.supplement();
        }

        SSAccompagnement currentAccompagnement = accompagnements.get(step);
        produitAccompagnementAddButton.setText(currentAccompagnement.getButtonOk().replace("%s", SSFormatters.prix(prix)).toUpperCase(Locale.getDefault()));
    }

    /**
     * Runs from the add button and again from boostSkip. It checks the current step, then either
     * opens the next step or finishes the product.
     */
    public void addAction() {
        SSAccompagnement currentAccompagnement = accompagnements.get(step);

        if (currentAccompagnement.getTemplate().contentEquals("default")) {

            // Same required check and error tracking as in nextAction, used only for the default
            // template.
            if (currentAccompagnement.isRequired() && currentAccompagnement.getAddedIndex().size() == 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.vous_devez_selectionner_un_produit), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.vous_devez_selectionner_un_produit), "carte/fiche/" + currentAccompagnement.getNom());
                return;
            }

        }
        else if (currentAccompagnement.getTemplate().contentEquals("grouped_list")) {

            boolean valid = true;
            // Every view is checked even after a failure; only the first invalid one is scrolled
            // to.
            for (SSAccompagnementView accompagnementView : accompagnementViews) {
                if (accompagnementView.isValid() == false) {
                    if (valid) {
                        // A child's Y is relative to produitAccompagnementLayout, so the layout's
                        // own Y is added to get a position inside the scroll view.
                        produitAccompagnementScrollView.smoothScrollTo(0, (int) produitAccompagnementLayout.getY() + (int) accompagnementView.getY());
                    }
                    valid = false;
                }
            }

            if (valid == false) {
                return;
            }

        }

        // Steps remain, so the next one is opened with the same shared state and a listener
        // chained back to this fragment.
        if (step < accompagnements.size() - 1) {
            SSProduitAccompagnementFragment produitAccompagnementFragment = new SSProduitAccompagnementFragment();
            produitAccompagnementFragment.setCategorie(categorie);
            produitAccompagnementFragment.setProduit(produit);
            produitAccompagnementFragment.setAccompagnements(accompagnements);
            produitAccompagnementFragment.setStep(step + 1);
            produitAccompagnementFragment.setProduitToDelete(produitToDelete);
            produitAccompagnementFragment.setOnProduitAccompagnementFragmentListener(produitAccompagnementFragment1 -> {
                activity.backToFragment(SSCategorieFragment.class.getName(), false);
                if (onProduitAccompagnementFragmentListener != null) {
                    onProduitAccompagnementFragmentListener.addedToCart(SSProduitAccompagnementFragment.this);
                }
            });
            activity.addFragmentToBackStack(produitAccompagnementFragment, true);
        }
        else {

            // Last step: a boost is looked up for this product from day, hour, date, isVae and the
            // store id of the current address, with 0 when there is no address.
            Date currentDate = SSGeolocation.shared().currentDate(activity);
            int currentHeure = SSGeolocation.shared().currentHeure(activity);
            int currentJour = SSGeolocation.shared().currentJour(activity);
            boolean isVae = SSGeolocation.shared().isVae();
            int idShop = 0;
            JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
            if (adresse != null) {
                idShop = SSJSONUtils.getIntValue(adresse, "id_store");
            }
            SSBoost boost = SSCarteDAO.boost(activity, produit.getIdProduit(), currentJour, currentHeure, currentDate, isVae, idShop);

            // The popup appears only for a push boost that has not been skipped and whose target
            // is not unavailable. Otherwise the cart add starts at once.
            if (boost != null && boost.isPush() && !skipBoost && !SSGeolocation.shared().getUnavailableProducts().contains(boost.getTarget())) {
                SSBoostView boostView = new SSBoostView(activity, boost);
                RelativeLayout.LayoutParams boostViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                boostViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                boostView.setOnBoostViewListener(new SSBoostView.OnBoostViewListener() {
                    @Override
                    public void boostSelect(SSBoostView boostView, SSBoost boost) {
                        SSProduitAccompagnementFragment.this.boostSelect(boostView, boost);
                    }

                    @Override
                    public void boostSkip(SSBoostView boostView, SSBoost boost) {
                        SSProduitAccompagnementFragment.this.boostSkip(boostView, boost);
                    }
                });
                boostView.setLayoutParams(boostViewLayoutParams);
                activity.showPopupView(boostView);
            }
            else {
                activity.showLoader(true);
                new AjoutTask().startTask();
            }
        }
    }

    /**
     * Converts the choices made so far into a preselection for the boost's target product and
     * opens that product's screen. It returns silently when the boost is null, or the target is
     * unknown or unavailable.
     */
    private void boostSelect(SSBoostView boostView, SSBoost boost) {
        if (boost == null) {
            return;
        }
        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean isVae = SSGeolocation.shared().isVae();
        SSProduit boostProduit = SSCarteDAO.produit(activity, boost.getTarget(), currentJour, currentHeure, currentDate);

        if (boostProduit == null || SSGeolocation.shared().getUnavailableProducts().contains(boostProduit.getIdProduit())) {
            return;
        }

        // Loads the target product's accompagnements with 0 in the accompagnement-id slot that
        // construct fills with a parent id.
        List<SSAccompagnement> accompagnementsList = SSCarteDAO.accompagnements(activity, boostProduit.getIdProduit(), 0, currentJour, currentHeure, currentDate, isVae);

        JSONArray selectedAccompagnements = new JSONArray();

        int subtract = 0;
        // With a mapping, the target's first accompagnement gets the mapped product at quantity 1,
        // and subtract shifts the rest by one so current step i lines up with target step i + 1.
        if (boost.getMapping() != 0 && accompagnementsList.size() > 0) {
            subtract++;
            SSAccompagnement boostAccompagnement = accompagnementsList.get(0);
            JSONObject accompagnement = new JSONObject();
            SSJSONUtils.setValue(accompagnement, "id_cross_selling", boostAccompagnement.getIdAccompagnement().intValue());
            SSJSONUtils.setValue(accompagnement, "id_product", boost.getMapping());
            SSJSONUtils.setValue(accompagnement, "quantity", 1);
            selectedAccompagnements.put(accompagnement);
        }

        // Each current step's chosen products are copied under the target accompagnement at the
        // matching shifted position. The ids come from the target, and the products and quantities
        // come from here. accompagnementsList must have at least accompagnements.size() + subtract
        // entries.
        for (int i=0; i < accompagnements.size(); i++) {
            SSAccompagnement targetAccompagnement = accompagnementsList.get(i+subtract);
            SSAccompagnement currentAccompagnement = accompagnements.get(i);

            for (Integer addedIndex : currentAccompagnement.getAddedIndex()) {
                SSProduit currentProduit = currentAccompagnement.getProduits().get(addedIndex);

                JSONObject selectedAccompagnement = new JSONObject();
                int idCrossSelling = targetAccompagnement.getIdAccompagnement();
                SSJSONUtils.setValue(selectedAccompagnement, "id_cross_selling", idCrossSelling);
                SSJSONUtils.setValue(selectedAccompagnement, "id_product", currentProduit.getIdProduit());
                SSJSONUtils.setValue(selectedAccompagnement, "quantity", currentProduit.getQuantity());
                selectedAccompagnements.put(selectedAccompagnement);
            }
        }

        // Example: 2 current steps with a mapping give 2 + 1 + 1 = 4.
        int stepDestination = accompagnements.size() + subtract + 1;


        SSProduitFragment produitFragment = new SSProduitFragment();
        produitFragment.setProduit(boostProduit);
        produitFragment.setSelectedAccompagnements(selectedAccompagnements);
        produitFragment.setFromBoost(true);
        produitFragment.setStepDestination(stepDestination);
        // The stack is rewound to the category screen before the boost product screen is pushed.
        activity.backToFragment(SSCategorieFragment.class.getName(), false);
        activity.addFragmentToBackStack(produitFragment, true, true);

        SSTracking.trackViewItem(activity, boostProduit, null);

    }

    private void boostSkip(SSBoostView boostView, SSBoost boost) {
        // Must be set before addAction runs again, or the same popup would be shown once more.
        skipBoost = true;
        addAction();
    }

    /**
     * Builds the cart payload and calls the web services in doInBackground. The result flags and
     * the sidedish are kept in fields that onPostExecute reads to pick one outcome.
     */
    private class AjoutTask extends SSAsyncTask {

        private boolean taskResult = false;
        private boolean cartDeleteError = false;
        private JSONObject sidedish;
        private SSProduitOffertFragment produitOffertFragment = null;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The product id is sent as a string, with a quantity fixed at 1.
                JSONObject product = new JSONObject();
                SSJSONUtils.setValue(product, "id_product", String.valueOf(produit.getIdProduit()));
                SSJSONUtils.setValue(product, "quantity", 1);

                if (accompagnements.size() > 0) {
                    // The sidedish maps each accompagnement id, as a string, to a JSON array of
                    // chosen products.
                    sidedish = new JSONObject();
                    for (SSAccompagnement accompagnement : accompagnements) {
                        // For a custom box, each child gets an array of {id, quantity} for the
                        // customBoxQuantites products that belong to it. A child with none still
                        // gets an empty array.
                        if (accompagnement.getTemplate().contentEquals("custom_box_42") && customBoxQuantites != null && customBoxQuantites.keySet().size() > 0) {
                            for (SSAccompagnement acc : accompagnement.getFils()) {
                                JSONArray productsJSONArray = new JSONArray();

                                for (SSProduit produit : customBoxQuantites.keySet()) {
                                    for (SSProduit prod : acc.getProduits()) {
                                        if (produit.getIdProduit() == prod.getIdProduit()) {
                                            Integer quantity = customBoxQuantites.get(produit);
                                            if (quantity != null) {
                                                JSONObject productJSON = new JSONObject();
                                                SSJSONUtils.setValue(productJSON, "id", String.valueOf(produit.getIdProduit()));
                                                SSJSONUtils.setValue(productJSON, "quantity", quantity.intValue());
                                                productsJSONArray.put(productJSON);
                                            }
                                            // Each map product is matched against a child's
                                            // products at most once.
                                            break;
                                        }
                                    }
                                }

                                SSJSONUtils.setValue(sidedish, String.valueOf(acc.getIdAccompagnement()), productsJSONArray);
                            }
                        }
                        else {
                            for (SSAccompagnement fils : accompagnement.getFils()) {
                                // The format depends on the child's isMultipleByProduct and the
                                // parent's quantiteMax. Children in quantity mode get {id,
                                // quantity} objects; the rest get plain id strings.
                                if (fils.isMultipleByProduct() && accompagnement.getQuantiteMax() > 1) {
                                    JSONArray productsJSONArray = new JSONArray();
                                    for (Integer addedIndex : fils.getAddedIndex()) {
                                        SSProduit produit = fils.getProduits().get(addedIndex);

                                        JSONObject productJSON = new JSONObject();
                                        SSJSONUtils.setValue(productJSON, "id", String.valueOf(produit.getIdProduit()));
                                        SSJSONUtils.setValue(productJSON, "quantity", produit.getQuantity());
                                        productsJSONArray.put(productJSON);
                                    }
                                    SSJSONUtils.setValue(sidedish, String.valueOf(fils.getIdAccompagnement()), productsJSONArray);
                                }
                                else {
                                    JSONArray products = new JSONArray();
                                    for (Integer addedIndex : fils.getAddedIndex()) {
                                        products.put(String.valueOf(fils.getProduits().get(addedIndex).getIdProduit()));
                                    }
                                    SSJSONUtils.setValue(sidedish, String.valueOf(fils.getIdAccompagnement()), products);
                                }
                            }
                        }


                        // The step's own choices are added under its own id in the same two
                        // formats. A step with no choice adds no key.
                        if (accompagnement.getAddedIndex().size() > 0) {

                            if (accompagnement.isMultipleByProduct() && accompagnement.getQuantiteMax() > 1) {
                                JSONArray products = new JSONArray();
                                for (Integer addedIndex : accompagnement.getAddedIndex()) {
                                    SSProduit produit = accompagnement.getProduits().get(addedIndex);

                                    JSONObject prod = new JSONObject();
                                    SSJSONUtils.setValue(prod, "id", String.valueOf(produit.getIdProduit()));
                                    SSJSONUtils.setValue(prod, "quantity", produit.getQuantity());
                                    products.put(prod);
                                }

                                SSJSONUtils.setValue(sidedish, String.valueOf(accompagnement.getIdAccompagnement()), products);
                            }
                            else {
                                JSONArray productsJSONArray = new JSONArray();
                                for (Integer addedIndex : accompagnement.getAddedIndex()) {
                                    productsJSONArray.put(String.valueOf(accompagnement.getProduits().get(addedIndex).getIdProduit()));
                                }
                                SSJSONUtils.setValue(sidedish, String.valueOf(accompagnement.getIdAccompagnement()), productsJSONArray);
                            }
                        }
                    }
                    // The sidedish is attached to the product even when an offered-product screen
                    // takes over below.
                    SSJSONUtils.setValue(product, "sidedish", sidedish);

                    // Scanning stops at the first SSProduitOffertFragment in history. The web
                    // services are then skipped, and onPostExecute checks this field before
                    // taskResult.
                    if (activity.historyFragment != null) {
                        for (SSFragmentParent fragment : activity.historyFragment) {
                            if (fragment instanceof SSProduitOffertFragment) {
                                // the offered product screen finalizes the selection itself
                                produitOffertFragment = (SSProduitOffertFragment) fragment;
                                return null;
                            }
                        }
                    }
                }

                // When editing, the old line is deleted before the add. A failed delete sets
                // cartDeleteError and returns before any add is attempted.
                if (produitToDelete != null) {
                    JSONObject cartJSON = SSWebServices.cartDelete(activity, produitToDelete);
                    if (cartJSON == null) {
                        cartDeleteError = true;
                        SSAccompagnement currentAccompagnement = accompagnements.get(step);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "carte/fiche/" + currentAccompagnement.getNom());
                        return null;
                    }

                    // Cleared on the outer fragment, so a later retry does not delete the line
                    // again.
                    produitToDelete = null;
                }

                // On success the returned cart is posted to the default EventBus as an
                // SSBusMessage with code 1.
                JSONObject cartJSON = SSWebServices.cartAdd(activity, product);
                if (cartJSON != null) {
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(new SSBusMessage(1, cartJSON));
                    taskResult = true;
                }
                else {
                    taskResult = false;
                }
            } catch (Exception e) {
                // taskResult stays false
            }


            // Each path returns null; the outcome is carried only by the fields above.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            activity.showLoader(false);
            if (cartDeleteError) {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
            else if (produitOffertFragment != null) {
                // Hands the product id and the built sidedish to the offered-product screen to
                // finish the selection.
                produitOffertFragment.finaliserValiderAction(String.valueOf(produit.getIdProduit()), sidedish);
            }
            else if (taskResult) {
                // On success the stack is rewound to the category screen, the listener is told,
                // and the add is tracked with the product id and a quantity of 1.
                activity.backToFragment(SSCategorieFragment.class.getName(), false);
                if (onProduitAccompagnementFragmentListener != null) {
                    onProduitAccompagnementFragmentListener.addedToCart(SSProduitAccompagnementFragment.this);
                }

                Bundle bValue = new Bundle();
                bValue.putString("product_ID", String.valueOf(produit.getIdProduit()));
                SSTracking.trackAdjust(activity, "Add-To-Cart", bValue);
                SSTracking.trackQuantityItem(activity, produit, categorie, 1);
            }
            else {
                // Reached when cartAdd returned null or an exception ended doInBackground early.
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSAccompagnement currentAccompagnement = accompagnements.get(step);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "carte/fiche/" + currentAccompagnement.getNom());
            }
        }

    }

}
