/*
 * Shows the menu as a list of categories, with a header that reflects the current cart's delivery
 * or pickup mode, its address and its timing, and opens a category screen when a row or the header
 * is tapped. construct wires the views once. Each onResume reloads the categories from the local
 * database and, when this fragment is on top of the activity's history, starts LoadCartTask to
 * fetch the customer and the cart. The resulting cart JSON, or one arriving as a type-1 bus
 * message, goes through reloadCart, which fills the header and rebuilds the product quantity map.
 * LoadCartTask then picks at most one tooltip overlay, shown through loadBlur on a blurred layout.
 * ConfigurationTask runs on every resume and blocks the app with a dialog when the installed
 * version is below the required one.
 */
package com.ixdavan.common.fragments.carte;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.batch.android.Batch;
import com.batch.android.BatchMessage;
import com.batch.android.BatchUserDataEditor;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.adapter.carte.SSCategorieAdapter;
import com.ixdavan.common.custom.SSCustomListView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSSegmentedView;
import com.ixdavan.common.view.carte.SSByDesireBlurView;
import com.ixdavan.common.view.carte.SSLivraisonBlurView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its state lives in fields shared by the click handlers, the delayed Handler runnables and the
 * two background tasks; each delayed runnable checks getView() first, because it can run after the
 * view is gone.
 */
public class SSCarteFragment extends SSFragmentParent {
    /**
     * Backing list of categoriesAdapter: it is cleared and refilled in place so the adapter keeps
     * the same reference, and every refill is followed by notifyDataSetChanged.
     */
    private final List<SSCategorie> categories = new ArrayList<>();
    /**
     * Maps a product id to its total quantity across all cart lines; rebuilt by reloadCart and
     * handed to SSCategorieFragment and the event bus.
     */
    private final SparseIntArray produitsCart = new SparseIntArray();
    /**
     * Decimal id of a category to scroll to on the next reloadDatas; it is consumed (set to "")
     * once a matching category is found.
     */
    private String selectedIdCategory;
    /**
     * Id of the last category opened, 0 until one is chosen; used to restore the list position and
     * by clickOnHeader.
     */
    private int currentCategoryId = 0;
    /**
     * True while one overlay is attached to carteLayout; loadBlur checks it so a second overlay is
     * never stacked on the first.
     */
    private boolean blurOverlayVisible = false;
    private boolean isIdleState = true;
    /**
     * Index passed to the loadBlur call that opened the current overlay, reused to build the
     * preference key when the delivery overlay is dismissed.
     */
    private int blurIndex = 0;
    private SSCategorieAdapter categoriesAdapter;
    private SSCategorieFragment categorieFragment;
    private RelativeLayout carteLayout;
    private SSSegmentedView carteByDesireSegmentedView;
    private TextView carteLivraisonTitleTextView;
    private TextView carteLivraisonTextView;
    private TextView carteLivraisonDetailsTextView;
    private ImageButton carteBackImageButton;
    private SSCustomListView categoriesListView;
    private SSLivraisonBlurView livraisonBlurView = null;
    private SSByDesireBlurView byDesireBlurView = null;
    /**
     * While true no overlay opens; navigation handlers set it for two seconds so delayed loadBlur
     * runnables skip during the transition.
     */
    private boolean preventInfobulle = false;
    /**
     * When above 0, the next LoadCartTask completion shows this overlay index regardless of stored
     * preferences, then resets it to 0.
     */
    private int forceInfobulleIndex = 0;
    /**
     * Passed unchanged as filters to SSCarteDAO.categories in both category queries.
     */
    private JSONArray tags;
    private JSONArray allergenes;
    /**
     * Read only in construct: when true there, the second segment starts selected.
     */
    private boolean byDesire = false;

    /**
     * reloadDatas parses the value with Integer.parseInt, so it must be a decimal integer; null or
     * empty means no jump.
     */
    public void setSelectedIdCategory(String value) {
        selectedIdCategory = value;
    }

    public void setForceInfobulleIndex(int value) {
        forceInfobulleIndex = value;
    }

    public void setPreventInfobulle(boolean value) {
        preventInfobulle = value;
    }

    public void setByDesire(boolean value) {
        byDesire = value;
    }

    @Override
    protected boolean isRegisterEvent() {
        return true;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_carte;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.carte);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_carte, container, false);
    }

    /**
     * Returns before touching anything when the view is missing, which leaves the view fields
     * null; onResume dereferences carteBackImageButton, so the view must exist before construct
     * runs.
     */
    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        carteLayout = getView().findViewById(R.id.carteLayout);
        carteBackImageButton = getView().findViewById(R.id.carteBackImageButton);
        carteLivraisonTitleTextView = getView().findViewById(R.id.carteLivraisonTitleTextView);
        carteLivraisonTextView = getView().findViewById(R.id.carteLivraisonTextView);
        carteLivraisonDetailsTextView = getView().findViewById(R.id.carteLivraisonDetailsTextView);
        carteByDesireSegmentedView = getView().findViewById(R.id.carteByDesireSegmentedView);
        categoriesListView = getView().findViewById(R.id.categoriesListView);
        View categoriesHeaderView = getView().findViewById(R.id.categoriesHeaderView);
        LinearLayout carteLivraisonLayout = getView().findViewById(R.id.carteLivraisonLayout);
        ImageButton carteMenuButton = getView().findViewById(R.id.carteMenuButton);

        carteBackImageButton.setOnClickListener(v -> clickOnBack());
        categoriesHeaderView.setOnClickListener(v -> clickOnHeader());
        carteLivraisonLayout.setOnClickListener(v -> clickOnLivraison());
        carteMenuButton.setOnClickListener(v -> clickOnMenu());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Segment 0 is the plain menu and segment 1 the by-desire mode; everywhere below,
        // getSelectedItem() == 1 means by-desire.
        carteByDesireSegmentedView.loadWithSegments(getString(R.string.menu).toUpperCase(Locale.getDefault()), getString(R.string.mes_envies).toUpperCase(Locale.getDefault()));
        if (byDesire) {
            carteByDesireSegmentedView.selectItem2();
        }

        // Changing segment reruns the same query as reloadDatas, with the current day, hour, date
        // and pickup flag, but without the loader and without restoring the list position.
        carteByDesireSegmentedView.setOnSegmentedViewListener(new SSSegmentedView.OnSegmentedViewListener() {
            @Override
            public void selectItem(SSSegmentedView segmented, int itemSelected) {
                int jour = SSGeolocation.shared().currentJour(activity);
                int heure = SSGeolocation.shared().currentHeure(activity);
                Date date = SSGeolocation.shared().currentDate(activity);
                boolean vae = SSGeolocation.shared().isVae();

                List<SSCategorie> result = SSCarteDAO.categories(activity, false, carteByDesireSegmentedView.getSelectedItem() == 1, tags, allergenes, jour, heure, date, vae);

                categories.clear();
                categories.addAll(result);

                categoriesAdapter.notifyDataSetChanged();

                // Entering by-desire mode records a Batch user attribute; the editor changes are
                // committed only by save().
                if (carteByDesireSegmentedView.getSelectedItem() == 1) {
                    BatchUserDataEditor editor = Batch.User.editor();
                    editor.setAttribute("has_discovered_inspiration", true);
                    editor.save();
                }
            }
        });

        // The segmented control is shown only when this configuration value is exactly "1";
        // reloadCart repeats the check and can hide it again.
        String isNavigationByDesireActive = SSSetupDAO.configuration(activity, "_IS_NAVIGATION_BY_DESIRE_ACTIVE_");
        carteByDesireSegmentedView.setVisibility(isNavigationByDesireActive.contentEquals("1") ? View.VISIBLE : View.GONE);

        // Adds an 8 dp empty spacer at the end of the list, registered as not selectable so taps
        // on it do not reach the item listener.
        View categoriesFooterView = activity.getLayoutInflater().inflate(R.layout.list_header_empty, categoriesListView, false);
        Space categoriesFooterSpace = categoriesFooterView.findViewById(R.id.listHeaderEmptySpace);
        categoriesFooterSpace.getLayoutParams().height = SSUtils.getValueInDP(activity, 8);
        categoriesListView.addFooterView(categoriesFooterView, null, false);

        // No header view is added to the list, so the clicked position i is also the index in
        // categories.
        categoriesListView.setOnItemClickListener((adapterView, view, i, l) -> {
            currentCategoryId = categories.get(i).getIdCategorie();
            showCategorieFragment(i);
        });

        categoriesAdapter = new SSCategorieAdapter(activity, categories);
        categoriesListView.setAdapter(categoriesAdapter);
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means onBusEventReceived fires only while
        // the fragment is started.
        super.onStart();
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

        // Turns off Batch's do-not-disturb mode and shows any in-app message that was held back
        // while it was on.
        Batch.Messaging.setDoNotDisturbEnabled(false);
        BatchMessage msg = Batch.Messaging.popPendingMessage();
        if (msg != null)
            Batch.Messaging.show(activity, msg);

        activity.showNavigationBar(false);
        activity.showFooter(true);

        // INVISIBLE rather than GONE keeps the button's space in the layout while the cart is
        // empty.
        carteBackImageButton.setVisibility(activity.isCartEmpty() ? View.INVISIBLE : View.VISIBLE);

        // Only when this fragment is the newest history entry: the cached mainCart fills the
        // header at once, categories reload, and LoadCartTask later calls reloadCart again with
        // the fresh cart and chooses a tooltip.
        if (activity.historyFragment != null && activity.historyFragment.size() > 0 && activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSCarteFragment) {
            if (BaseActivity.mainCart != null)
                reloadCart(BaseActivity.mainCart);
            reloadDatas(false);
            new LoadCartTask().startTask();
        }

        // The pending external intent is cleared after it is handled, so the next resume does not
        // replay it.
        if (activity.getExternalIntent() != null) {
            activity.handleIntent(activity.getExternalIntent());
            activity.setExternalIntent(null);
        }

        List<String> locations = new ArrayList<>();
        locations.add(SSMessage.SSMessageLocationListingTopBanner);
        locations.add(SSMessage.SSMessageLocationHomeTopBanner);
        activity.loadMessage(locations);

        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean IsVae = SSGeolocation.shared().isVae();

        // Looks up an info-bar message valid for the current day, hour, date and mode; if one
        // exists it is shown as overlay index 0 after one second plus loadBlur's own 200 ms.
        SSMessage message = SSShopDAO.message(activity, Collections.singletonList(SSMessage.SSMessageLocationListingInfoBar), currentJour, currentHeure, currentDate, IsVae);

        if (message != null && !blurOverlayVisible && !preventInfobulle) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (getView() == null) {
                    return;
                }

                // The flags are checked again because an overlay or a navigation may have happened
                // during the one-second delay.
                if (!blurOverlayVisible && !preventInfobulle)
                    loadBlur(0, message);
            }, 1000);
        }

        // The required-version check runs on every resume, not only on first display.
        new ConfigurationTask().execute();

        SSTracking.trackScreen(activity, "carte", "catégorie", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the banner messages requested in onResume while the fragment is not in the
        // foreground.
        activity.hideMessage();
    }

    /**
     * After 200 ms, blurs carteLayout and adds one full-size overlay: index 5 gives the by-desire
     * overlay, any other index the delivery overlay. Its text is the given HTML message if any,
     * otherwise a fixed string for indexes 1 to 4; index 0 with no message sets no info text. For
     * example loadBlur(2) asks whether the shown address is the delivery address and tracks the
     * screen "catégorie/adresse".
     */
    public void loadBlur(final int index, final SSMessage message) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            // Checked when the runnable runs rather than when it is posted, since the flags can
            // change in between; blurIndex is stored only when an overlay actually opens.
            if (!preventInfobulle && !blurOverlayVisible) {
                blurIndex = index;
                // Blurs carteLayout with radius 25 after downsampling by 2 and a 300 ms animation;
                // Blurry.delete in the remove methods undoes it.
                Blurry.with(activity).radius(25).sampling(2).animate(300).onto(carteLayout);

                if (index == 5) {
                    String desireURL = SSSetupDAO.configuration(activity, "_NAVIGATION_BY_DESIRE_KNOW_MORE_URL_");

                    byDesireBlurView = new SSByDesireBlurView(activity);
                    RelativeLayout.LayoutParams byDesireBlurViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    byDesireBlurView.setLayoutParams(byDesireBlurViewLayoutParams);
                    byDesireBlurView.setValues(getString(R.string.vous_pouvez_ici_activer_la_navigation_par_envies), desireURL);
                    SSTracking.trackScreen(activity, "carte", "mes_envies", true);
                    // Tapping the overlay and the overlay's own listener both dismiss it through
                    // the same method, which also stores the seen flag.
                    byDesireBlurView.setOnClickListener(view -> removeByDesireBlurView());
                    byDesireBlurView.setOnByDesireBlurViewListener(byDesireBlurView -> removeByDesireBlurView());

                    carteLayout.addView(byDesireBlurView);
                }
                else {
                    livraisonBlurView = new SSLivraisonBlurView(activity);
                    RelativeLayout.LayoutParams livraisonBlurViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    livraisonBlurView.setLayoutParams(livraisonBlurViewLayoutParams);

                    // The overlay copies the header title and address as they are now; a later
                    // reloadCart does not update an overlay that is already open.
                    livraisonBlurView.setTitle(carteLivraisonTitleTextView.getText().toString());
                    livraisonBlurView.setText(carteLivraisonTextView.getText().toString());

                    if (message != null) {
                        // The message body is HTML, trimmed before conversion into a Spanned for
                        // display.
                        Spanned messageSpanned = Html.fromHtml(message.getMessage().trim());
                        livraisonBlurView.setInfo(messageSpanned, true);
                    }
                    else {
                        if (index == 1) {
                            SSTracking.trackScreen(activity, "carte", "catégorie/livraison", true);
                            livraisonBlurView.setInfo(getString(R.string.choisissez_entre_livraison_et_emporter));
                        }
                        else if (index == 2) {
                            SSTracking.trackScreen(activity, "carte", "catégorie/adresse", true);
                            livraisonBlurView.setInfo(getString(R.string.s_agit_il_de_votre_adresse_de_livraison));
                        }
                        else if (index == 3) {
                            livraisonBlurView.setInfo(getString(R.string.accedez_au_essentiels_sushi_shop));
                        }
                        else if (index == 4) {
                            livraisonBlurView.setInfo(getString(R.string.s_agit_il_de_votre_adresse_de_livraison_inconnu));
                        }
                    }

                    livraisonBlurView.setOnClickListener(view -> removeLivraisonBlurView());

                    carteLayout.addView(livraisonBlurView);
                }

                // Set only in the branch that added an overlay, so a skipped call leaves the flag
                // as it was.
                blurOverlayVisible = true;
            }
        }, 200);
    }

    public void loadBlur(final int index) {
        loadBlur(index, null);
    }

    /**
     * Runs the category query synchronously on the calling thread between the two showLoader
     * calls, refills the list, then picks the row to scroll to.
     */
    private void reloadDatas(boolean key) {
        activity.showLoader(true);

        int jour = SSGeolocation.shared().currentJour(activity);
        int heure = SSGeolocation.shared().currentHeure(activity);
        Date date = SSGeolocation.shared().currentDate(activity);
        boolean vae = SSGeolocation.shared().isVae();

        List<SSCategorie> result = SSCarteDAO.categories(activity, false, carteByDesireSegmentedView.getSelectedItem() == 1, tags, allergenes, jour, heure, date, vae);

        activity.showLoader(false);

        categories.clear();
        categories.addAll(result);

        categoriesAdapter.notifyDataSetChanged();

        int index = 0;
        int selection = 0;

        // First tries the requested id, consuming it on a match. Example: selectedIdCategory "12"
        // with ids [4, 12, 7] gives selection 1, currentCategoryId 12 and selectedIdCategory "".
        if (selectedIdCategory != null && selectedIdCategory.length() > 0) {
            for (SSCategorie categorie : categories) {
                if (categorie.getIdCategorie() == Integer.parseInt(selectedIdCategory)) {
                    currentCategoryId = Integer.parseInt(selectedIdCategory);
                    selectedIdCategory = "";
                    selection = index;
                    break;
                }
                index++;
            }
        }
        // When nothing was requested, nothing matched, or the match sat at index 0, it falls back
        // to currentCategoryId; for a match at index 0 currentCategoryId was just set to that id,
        // so it finds index 0 again. No match at all leaves selection at 0.
        if (selection == 0) {
            index = 0;
            selection = 0;
            for (SSCategorie categorie : categories) {
                if (categorie.getIdCategorie() == currentCategoryId) {
                    selection = index;
                    break;
                }
                index++;
            }
        }
        // Puts the chosen row at the very top of the list with no offset.
        categoriesListView.setSelectionFromTop(selection, 0);
    }

    /**
     * Does nothing when no delivery overlay is shown, so callers can use it unconditionally. On
     * dismissal it stores "infobulle" + blurIndex + "_carte" as true; for example blurIndex 1
     * gives "infobulle1_carte", which stops LoadCartTask from offering tooltip 1 again.
     */
    private void removeLivraisonBlurView() {
        try {
            if (livraisonBlurView != null) {
                SSUtils.setSharedPreferenceValue(activity, "infobulle" + blurIndex + "_carte", true);

                carteLayout.removeView(livraisonBlurView);
                Blurry.delete(carteLayout);

                livraisonBlurView = null;
                blurOverlayVisible = false;
            }
        }
        catch (Exception e) {
            // Any failure while removing the view or the blur is only logged, and the flags keep
            // their previous values.
            SSUtils.log("SSCarteFragment", "Error removeLivraisonBlurView : " + e.getMessage());
        }
    }

    private void removeByDesireBlurView() {
        try {
            if (byDesireBlurView != null) {
                // The by-desire overlay always uses index 5, so its key is fixed rather than built
                // from blurIndex.
                SSUtils.setSharedPreferenceValue(activity, "infobulle5_carte", true);

                carteLayout.removeView(byDesireBlurView);
                Blurry.delete(carteLayout);

                byDesireBlurView = null;
                blurOverlayVisible = false;
            }
        }
        catch (Exception e) {
            SSUtils.log("SSCarteFragment", "Error removeByDesireBlurView : " + e.getMessage());
        }
    }

    /**
     * Only type-1 messages carrying a JSONObject are treated as a cart; everything else is
     * ignored.
     */
    @Subscribe
    public void onBusEventReceived(SSBusMessage busMessage) {
        if (busMessage == null)
            return;

        if (busMessage.getType() != 1)
            return;

        if (!(busMessage.getObject() instanceof JSONObject))
            return;

        final JSONObject cartJSON = (JSONObject) busMessage.getObject();

        // EventBus delivers by default on the posting thread, so the view update is moved onto the
        // UI thread.
        activity.runOnUiThread(() -> reloadCart(cartJSON));
    }

    /**
     * Fills the header from cart JSON. now == 1 shows a minutes range; otherwise order_date and
     * order_time are parsed, and now == 0 uses midday or evening wording while now == -1 uses a
     * day-and-month wording. It then rebuilds produitsCart, posts it, sets the address line, and
     * pushes the same texts into an open category screen.
     */
    private void reloadCart(JSONObject cartJSON) {
        try {
            String date, time, adresse = "";
            boolean vae = SSJSONUtils.getBooleanValue(cartJSON, "vae");
            int now = SSJSONUtils.getIntValue(cartJSON, "now");
            int quantity, idProduit, oldQuantity;
            int count = 0;

            JSONArray productsJSONArray = SSJSONUtils.getJSONArray(cartJSON, "products");
            if (productsJSONArray != null && productsJSONArray.length() > 0) {
                for (int i = 0; i < productsJSONArray.length(); i++) {
                    JSONObject productJSON = productsJSONArray.getJSONObject(i);
                    quantity = SSJSONUtils.getIntValue(productJSON, "quantity");
                    count += quantity;
                }
            }

            // Visibility is recomputed from configuration, then hidden as well when now is 1, the
            // mode is not pickup, and express checkout reports an available zone with status 1.
            String isNavigationByDesireActive = SSSetupDAO.configuration(activity, "_IS_NAVIGATION_BY_DESIRE_ACTIVE_");
            carteByDesireSegmentedView.setVisibility(isNavigationByDesireActive.contentEquals("1") ? View.VISIBLE : View.GONE);
            boolean expressCheckoutZoneAvailable = SSJSONUtils.getBooleanValue(cartJSON, "express_checkout_zone_available");
            int expressCheckoutStatus = SSJSONUtils.getIntValue(cartJSON, "express_checkout_status");

            if (now == 1 && !vae && (expressCheckoutZoneAvailable && expressCheckoutStatus == 1))
                carteByDesireSegmentedView.setVisibility(View.GONE);

            // Cleared first, so any branch that sets no text leaves the details line empty.
            carteLivraisonDetailsTextView.setText("");

            if (now == 1) {
                if (vae) {
                    int delayMinVae = SSJSONUtils.getIntValue(cartJSON, "delay_min_vae");
                    int delayMaxVae = SSJSONUtils.getIntValue(cartJSON, "delay_max_vae");
                    // Both delays must be positive; for example min 20 and max 30 replace {{0}}
                    // and {{1}} in the "between x and y min" string with 20 and 30.
                    if (delayMinVae > 0 && delayMaxVae > 0)
                        carteLivraisonDetailsTextView.setText(getString(R.string.entre_x_et_y_min).replace("{{0}}", String.valueOf(delayMinVae)).replace("{{1}}", String.valueOf(delayMaxVae)));
                }
                else {
                    int delayMinVad = SSJSONUtils.getIntValue(cartJSON, "delay_min_vad");
                    int delayMaxVad = SSJSONUtils.getIntValue(cartJSON, "delay_max_vad");

                    if (delayMinVad > 0 && delayMaxVad > 0)
                        carteLivraisonDetailsTextView.setText(getString(R.string.entre_x_et_y_min).replace("{{0}}", String.valueOf(delayMinVad)).replace("{{1}}", String.valueOf(delayMaxVad)));
                }
            }
            else {
                date = SSJSONUtils.getStringValue(cartJSON, "order_date");
                time = SSJSONUtils.getStringValue(cartJSON, "order_time");

                // Date and time are joined with a space and parsed with the yyyyMMddHHmmss
                // template; an empty part or a null parse result leaves the details empty.
                if (date.length() > 0 && time.length() > 0) {
                    date += " " + time;

                    Date jour = SSFormatters.date(activity, date, SSFormattersTemplate.yyyyMMddHHmmss);

                    if (jour != null) {
                        if (now == 0) {
                            // The time is reformatted as HH:mm:ss and compared as a string, which
                            // orders correctly as long as the template yields zero-padded 24-hour
                            // values. For example "12:30:00" takes the midday wording and
                            // "19:15:00" the evening one; an empty result falls back to
                            // "00:00:00", meaning midday.
                            time = SSFormatters.string(activity, jour, SSFormattersTemplate.HHmmss);
                            if (time.length() == 0)
                                time = "00:00:00";

                            if (time.compareTo("16:00:00") < 0) {
                                // Picks the 12-hour or 24-hour template to match the device
                                // setting.
                                if (SSFormatters.is12HoursFormat(activity))
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, jour, SSFormattersTemplate.CemidiaHHmma));
                                else
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, jour, SSFormattersTemplate.CemidiaHHhmm));
                            }
                            else {
                                if (SSFormatters.is12HoursFormat(activity))
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, jour, SSFormattersTemplate.Cesoirahhmma));
                                else
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, jour, SSFormattersTemplate.CesoiraHHhmm));
                            }
                        }
                        else if (now == -1) {
                            if (SSFormatters.is12HoursFormat(activity))
                                carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, jour, SSFormattersTemplate.LedMMMMahhmma));
                            else
                                carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, jour, SSFormattersTemplate.LedMMMMaHHhmm));
                        }
                    }
                }
            }

            // Rebuilt from scratch, and duplicate product ids are summed because get returns 0 for
            // absent keys: lines for id 42 with quantities 2 and 1 give 42 → 3. A non-numeric
            // id_product throws, and the catch below skips every later step.
            produitsCart.clear();
            if (productsJSONArray != null && productsJSONArray.length() > 0) {
                for (int i = 0; i < productsJSONArray.length(); i++) {
                    JSONObject productJSON = productsJSONArray.getJSONObject(i);
                    idProduit = Integer.parseInt(SSJSONUtils.getStringValue(productJSON, "id_product"));
                    quantity = SSJSONUtils.getIntValue(productJSON, "quantity");
                    oldQuantity = produitsCart.get(idProduit);
                    produitsCart.put(idProduit, oldQuantity + quantity);
                }
            }

            // Broadcasts the quantity map as a type-2 bus message.
            EventBus.getDefault().post(new SSBusMessage(2, produitsCart));

            // In pickup mode the address is the store's name looked up locally by id_store;
            // otherwise it is the description of the current geolocated address, or empty.
            if (vae) {
                String idStore = SSJSONUtils.getStringValue(cartJSON, "id_store");
                if (idStore.length() > 0) {
                    SSShop store = SSShopDAO.shop(activity, Integer.parseInt(idStore));
                    if (store != null)
                        adresse = store.getNom();
                }
            }
            else if (SSGeolocation.shared().getCurrentAdresse() != null && SSGeolocation.shared().getCurrentAdresse().has("description")) {
                adresse = SSJSONUtils.getStringValue(SSGeolocation.shared().getCurrentAdresse(), "description");
            }

            // A non-empty address gets a pickup or delivery label as title; an empty one gets the
            // prompt to enter an address.
            if (adresse.length() > 0)
                carteLivraisonTitleTextView.setText(getString(vae ? R.string.emporter_deux_points : R.string.livraison_deux_points));
            else
                carteLivraisonTitleTextView.setText(getString(R.string.saisissez_votre_adresse));

            carteLivraisonTextView.setText(adresse);

            // Keeps the last opened category screen in sync with this header and the cart, then
            // makes it reload.
            if (categorieFragment != null) {
                categorieFragment.setLivraisonTitleString(carteLivraisonTitleTextView.getText().toString());
                categorieFragment.setLivraisonString(carteLivraisonTextView.getText().toString());
                categorieFragment.setLivraisonDetailsString(carteLivraisonDetailsTextView.getText().toString());
                categorieFragment.setProduitsCart(produitsCart);

                categorieFragment.reloadDatas();
            }
        } catch (Exception e) {
            // Any exception is only logged, so the header may be left partly updated.
            SSUtils.log("SSCarteFragment", "Error SSCarteFragment : " + e.getMessage());
        }
    }

    /**
     * Ignores negative positions and clamps larger ones to the last row: with 3 categories,
     * position 5 opens index 2. With an empty list, the category screen opens with no category
     * set.
     */
    private void showCategorieFragment(final int position) {
        if (position < 0)
            return;

        // Any delivery overlay is dismissed, and tooltips are suppressed for two seconds so
        // delayed loadBlur runnables do not fire during the transition.
        removeLivraisonBlurView();
        preventInfobulle = true;

        // This Handler binds to the calling thread's looper, which here is the UI thread running
        // the click handler.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            preventInfobulle = false;
        }, 2000);

        int p = position;

        if (position >= categories.size())
            p = categories.size() - 1;

        // A new category screen is created on every call and fully configured before it is pushed;
        // the field keeps it so reloadCart can update it later.
        categorieFragment = new SSCategorieFragment();
        categorieFragment.setParent(this);
        if (!categories.isEmpty())
            categorieFragment.setCurrentCategorie(categories.get(p));
        categorieFragment.setLivraisonTitleString(carteLivraisonTitleTextView.getText().toString());
        categorieFragment.setLivraisonString(carteLivraisonTextView.getText().toString());
        categorieFragment.setLivraisonDetailsString(carteLivraisonDetailsTextView.getText().toString());
        categorieFragment.setProduitsCart(produitsCart);
        categorieFragment.setByDesire(carteByDesireSegmentedView.getSelectedItem() == 1);

        activity.addFragmentToBackStack(categorieFragment, true);

        activity.hideMessage();
    }

    /**
     * Switches the footer to the news tab and replaces the current screen with a new news
     * fragment.
     */
    public void clickOnBack() {
        activity.getNavigationFooterView().selectActualites();

        SSActualitesFragment actualitesFragment = new SSActualitesFragment();
        activity.setFragment(actualitesFragment);
    }

    /**
     * Finds the index of currentCategoryId; the loop has no break, so the last match wins, and it
     * falls back to 0 when there is none.
     */
    public void clickOnHeader() {
        int p = 0;
        int index = 0;
        for (SSCategorie categorie : categories) {
            if (categorie.getIdCategorie() == currentCategoryId)
                p = index;
            index += 1;
        }

        showCategorieFragment(p);
    }

    /**
     * Clears the stored user location when location services are off, suppresses tooltips for two
     * seconds, then opens the delivery address screen.
     */
    public void clickOnLivraison() {
        removeLivraisonBlurView();
        if (!SSGeolocation.isLocationActive(activity))
            SSGeolocation.shared().setUserLocation(null);

        preventInfobulle = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            preventInfobulle = false;
        }, 2000);

        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        activity.addFragmentToBackStack(livraisonFragment, true, true);
        activity.hideMessage();

        // Tracks whether a preset address existed, as "oui" or "non".
        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", SSGeolocation.shared().isPresetAdresse() ? "oui" : "non", "carte/catégorie");
    }

    public void clickOnMenu() {
        activity.showMenu(true, true);
    }

    /**
     * Fetches the customer in the background and the cart only when a customer was returned; a
     * missing cart makes SSGeolocation prepare one. Exceptions are swallowed, leaving the fields
     * null.
     */
    private class LoadCartTask extends SSAsyncTask {
        private JSONObject cart;
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer = SSWebServices.customer(activity);

                if (customer != null) {
                    cart = SSWebServices.cart(activity);

                    if (cart == null) {
                        SSGeolocation.shared().prepareCart(activity, customer);
                    }
                }
            } catch (Exception ignored) {
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The orders badge shows the length of the customer's "ordering" array, or 0 when it
            // is absent.
            if (customer != null) {
                JSONArray ordering = SSJSONUtils.getJSONArray(customer, "ordering");
                int count = 0;
                if (ordering != null)
                    count = ordering.length();

                activity.getNavigationFooterView().setCommandeBadgeValue(count);
            }

            if (cart != null) {
                // Runs before the tooltip choice below, so the segmented control's visibility
                // checked there is already updated for this cart.
                reloadCart(cart);
            }

            // Show at most one pending tooltip overlay
            if (!blurOverlayVisible && !preventInfobulle) {
                // Priority order: a forced index, then tooltip 1 until dismissed, 2 when far, 5
                // when the segmented control is visible, and 4 when a location is selected. For
                // example, with infobulle1 stored, isFar false, the control visible and infobulle5
                // not stored, tooltip 5 opens.
                if (forceInfobulleIndex > 0) {
                    loadBlur(forceInfobulleIndex);
                    forceInfobulleIndex = 0;
                }
                else if (!SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle1_carte"))
                    loadBlur(1);
                else if (SSGeolocation.shared().isFar() && !SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle2_carte"))
                    loadBlur(2);
                else if (carteByDesireSegmentedView.getVisibility() == View.VISIBLE && !SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle5_carte")) {
                    loadBlur(5);
                    // Stores when the by-desire tooltip was offered, in milliseconds since the
                    // epoch.
                    SSUtils.setSharedPreferenceValue(activity, "infobulle5_display", System.currentTimeMillis());
                }
                else if (SSGeolocation.shared().isLocationSelected() && !SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle4_carte")) {
                    loadBlur(4);
                }
            }
        }
    }

    /**
     * Reads the required version from local configuration in the background and compares it on the
     * UI thread with the installed app's version.
     */
    private class ConfigurationTask extends SSAsyncTask {
        String version;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                version = SSSetupDAO.configuration(activity, "_APP_ANDROID_REQUIRED_VERSION_");
            }
            catch (Exception e) {
                SSUtils.log("SSCarteFragment", "Error ConfigurationTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String versionLocale = pInfo.versionName + "." + pInfo.versionCode;

                int compare = SSUtils.versionCompare(versionLocale, version);
                // A negative result from SSUtils.versionCompare opens a non-cancelable dialog
                // whose only button leads to the update.
                if (compare < 0) {
                    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.version_obsolete))
                            .setCancelable(false)
                            .setMessage(getString(R.string.pour_continuer_d_utiliser_correctement_sushi_shop_android_mandatory))
                            .setPositiveButton(R.string.telecharger_la_mise_a_jour, (dialog, which) -> {
                                // get package name and open store
                                String appPackageName = activity.getPackageName();
                                // Opens the store listing for this package through ACTION_VIEW,
                                // then finishes the activity.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                activity.finish();
                            })
                            .show();
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // Only a missing package entry for this app is caught here; it is printed and no
                // dialog is shown.
                e.printStackTrace();
            }
        }
    }
}
