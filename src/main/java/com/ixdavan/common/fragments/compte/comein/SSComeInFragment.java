/*
 * Shows the signed-in customer's loyalty account: status, points, balance, expiry date, progress
 * gauges and a list of advantages that can be filtered by tab. construct binds the views, wires
 * the tab, swipe and history listeners, shows the loader and starts LoadDatasTask. Its background
 * step fetches the customer from the web service and reads thresholds from setup configuration and
 * icon data from the CMS store into fields, and onPostExecute fills either the classic layout or
 * the My Sushi layout, depending on a configuration flag. Tab changes go through moveAction, which
 * filters the stored advantage groups into sections, and then reloadAvantages, which rebuilds the
 * list views.
 */
package com.ixdavan.common.fragments.compte.comein;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.compte.comein.SSAvantageItemView;
import com.ixdavan.common.view.compte.comein.SSAvantagePopupView;
import com.ixdavan.common.view.compte.comein.SSComeInJaugeView;
import com.ixdavan.common.view.compte.comein.SSComeInView;
import com.ixdavan.common.view.compte.comein.SSTypeAvantageView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Child screen built on layout fragment_comein. The fields below are filled by LoadDatasTask and
 * are then read on the main thread by onPostExecute, moveAction and reloadAvantages.
 */
public class SSComeInFragment extends SSFragmentParent {

    private LinearLayout comeInLayout;
    private LinearLayout comeInHeaderLayout;
    private TextView comeInNumeroTextView;
    private SSComeInView comeInIchiComeInView;
    private SSComeInView comeInNiComeInView;
    private SSComeInView comeInSanComeInView;
    private TextView comeInStatusTextView;
    private ConstraintLayout comeInMySushiLayout;
    private LinearLayout comeInMySushiContentLayout;
    private ImageView comeInMySushiStateImageView;
    private TextView comeInMySushiStateTextView;
    private TextView comeInMySushiNameTextView;
    private TextView comeInMySushiPointsTextView;
    private TextView comeInCagnotteTextView;
    private TextView comeInExpirationTextView;
    private LinearLayout comeInAvantagesLayout;
    private HorizontalScrollView comeInTypeAvantageScrollView;
    private SSTypeAvantageView comeInTypeAvantageView;
    /**
     * Kept as a field so setSelectedPage can push each new tab position into it and keep it in
     * step with the tab strip.
     */
    private OnSwipeTouchListener onSwipeTouchListener;
    private LinearLayout comeInAvantagesContentLayout;
    private TextView comeInEmptyTextView;
    private LinearLayout comeInStatusLayout;
    private SSComeInJaugeView comeInCommandeJaugeView;
    private SSComeInJaugeView comeInMontantJaugeView;
    private LinearLayout comeInMySushiStatusLayout;
    private ImageView comeInMySushiStatusStateImageView;
    private TextView comeInMySushiStatusStateTextView;
    private TextView comeInMySushiStatusPointsTextView;
    private TextView comeInMySushiName2TextView;
    private TextView comeInMySushiStatusNextStatusTextView;
    private ImageView comeInMySushiStatusImageView;

    /**
     * Set from the customer JSON in the background task. It picks the section titles in
     * moveAction, the empty-list text in reloadAvantages and the status branches in onPostExecute.
     */
    private SSComeInStatus comeInStatus;
    /**
     * Icon data looked up for every non-empty advantage icon name. It is handed to each item view
     * when the list is built.
     */
    private JSONObject fonticons;
    /**
     * Raw advantageGroups array from the customer JSON, where each group holds an "advantages"
     * array. It is only assigned when the response contains that array.
     */
    private JSONArray avantagesGroupes;
    /**
     * Rebuilt from scratch on every moveAction call. Each entry is a JSON object with a "name"
     * (possibly empty) and a non-empty "advantages" array.
     */
    private final List<JSONObject> avantagesSections = new ArrayList<>();

    /**
     * Gauge thresholds for order count. The first entry is always 1, followed by the ni and san
     * thresholds when they parse as integers, so the list holds one to three values.
     */
    private final List<Integer> paliersNbr = new ArrayList<>();
    /**
     * Gauge thresholds for amount, built the same way as paliersNbr: 1 first, then the ni and san
     * amounts that parse.
     */
    private final List<Integer> paliersVal = new ArrayList<>();

    /**
     * True only when the configuration value is exactly "1". It chooses the navigation title and
     * which of the two layouts onPostExecute shows.
     */
    private boolean isMySushi = false;
    /**
     * Points read from NeolaneParams. They are shown in both points labels and compared against
     * the next-status threshold.
     */
    private int nbPoints = 0;

    @Override
    public boolean isChildren()
    {
        return true;
    }

    @Override
    protected int getViewLayout()
    {
        return R.layout.fragment_comein;
    }

    @Override
    protected String getNavigationBarTitle()
    {
        // isMySushi is only set in construct, so a call made before construct returns the non-My
        // Sushi title.
        if (isMySushi) {
            return activity.getString(R.string.mes_avantages_fidelite);
        }
        return activity.getString(R.string.mon_espace_fidelite_come_in);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the same layout that getViewLayout reports, without attaching it to the
        // container.
        return inflater.inflate(R.layout.fragment_comein, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState)
    {
        // Without a view nothing can be bound, so neither the listeners nor the data load are
        // started.
        if (getView() == null) return;

        // Any other value, including an empty one, leaves the My Sushi layout off.
        isMySushi = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");

        comeInLayout = getView().findViewById(R.id.comeInLayout);
        comeInHeaderLayout = getView().findViewById(R.id.comeInHeaderLayout);
        comeInNumeroTextView = getView().findViewById(R.id.comeInNumeroTextView);
        comeInIchiComeInView = getView().findViewById(R.id.comeInIchiComeInView);
        comeInNiComeInView = getView().findViewById(R.id.comeInNiComeInView);
        comeInSanComeInView = getView().findViewById(R.id.comeInSanComeInView);
        comeInStatusTextView = getView().findViewById(R.id.comeInStatusTextView);
        comeInMySushiLayout = getView().findViewById(R.id.comeInMySushiLayout);
        comeInMySushiContentLayout = getView().findViewById(R.id.comeInMySushiContentLayout);
        comeInMySushiStateImageView = getView().findViewById(R.id.comeInMySushiStateImageView);
        comeInMySushiStateTextView = getView().findViewById(R.id.comeInMySushiStateTextView);
        comeInMySushiNameTextView = getView().findViewById(R.id.comeInMySushiNameTextView);
        comeInMySushiPointsTextView = getView().findViewById(R.id.comeInMySushiPointsTextView);
        comeInCagnotteTextView = getView().findViewById(R.id.comeInCagnotteTextView);
        comeInExpirationTextView = getView().findViewById(R.id.comeInExpirationTextView);
        Button comeInHistoriqueButton = getView().findViewById(R.id.comeInHistoriqueButton);
        comeInAvantagesLayout = getView().findViewById(R.id.comeInAvantagesLayout);
        comeInTypeAvantageScrollView = getView().findViewById(R.id.comeInTypeAvantageScrollView);
        comeInTypeAvantageView = getView().findViewById(R.id.comeInTypeAvantageView);
        View comeInTypeAvantageOverlayView = getView().findViewById(R.id.comeInTypeAvantageOverlayView);
        comeInAvantagesContentLayout = getView().findViewById(R.id.comeInAvantagesContentLayout);
        comeInEmptyTextView = getView().findViewById(R.id.comeInEmptyTextView);
        comeInStatusLayout = getView().findViewById(R.id.comeInStatusLayout);
        comeInCommandeJaugeView = getView().findViewById(R.id.comeInCommandeJaugeView);
        comeInMontantJaugeView = getView().findViewById(R.id.comeInMontantJaugeView);
        comeInMySushiStatusLayout = getView().findViewById(R.id.comeInMySushiStatusLayout);
        comeInMySushiStatusStateImageView = getView().findViewById(R.id.comeInMySushiStatusStateImageView);
        comeInMySushiStatusStateTextView = getView().findViewById(R.id.comeInMySushiStatusStateTextView);
        comeInMySushiStatusPointsTextView = getView().findViewById(R.id.comeInMySushiStatusPointsTextView);
        comeInMySushiName2TextView = getView().findViewById(R.id.comeInMySushiName2TextView);
        comeInMySushiStatusNextStatusTextView = getView().findViewById(R.id.comeInMySushiStatusNextStatusTextView);
        comeInMySushiStatusImageView = getView().findViewById(R.id.comeInMySushiStatusImageView);

        // Rebuilds the button's own label as a SpannableString underlined from the first character
        // to the last.
        SpannableString historiqueString = new SpannableString(comeInHistoriqueButton.getText().toString());
        historiqueString.setSpan(new UnderlineSpan(), 0, historiqueString.length(), 0);
        comeInHistoriqueButton.setText(historiqueString);

        // A tap on a tab filters the list by that tab index directly, without the centring scroll
        // that setSelectedPage does.
        comeInTypeAvantageView.setOnTypeAvantageViewListener((typeAvantageView, index) -> moveAction(index));

        // The listener receives this fragment and the tab index selected at build time. It is
        // attached to the overlay view, which receives the touches in place of the tab strip.
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, comeInTypeAvantageView.getSelectedIndex());
        comeInTypeAvantageOverlayView.setOnTouchListener(onSwipeTouchListener);

        comeInHistoriqueButton.setOnClickListener(view -> historiqueAction());

        // The loader stays up until onPostExecute hides it, whether the load succeeds or fails.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume()
    {
        // On every resume the navigation bar and footer are shown again and the screen view is
        // tracked.
        super.onResume();

        activity.showNavigationBar(true);
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "fidélité", "fidélité");
    }

    /** Swipe actions **/

    public void clickedOnSwipe(int x)
    {
        // Splits the strip into three zones around its centre, with a dead band 80 dp wide. For
        // example, width 400 px at density 2 gives min 120 and max 280: x 100 selects the previous
        // tab, x 300 the next one, and x 200 does nothing.
        int width = comeInTypeAvantageScrollView.getWidth();
        int min = (width / 2) - SSUtils.getValueInDP(activity, 40);
        int max = (width / 2) + SSUtils.getValueInDP(activity, 40);

        if (x < min) {
            // Index -1 or an index past the last tab is rejected by setSelectedPage, so taps at
            // the edges are harmless.
            setSelectedPage(comeInTypeAvantageView.getSelectedIndex() - 1);
        }
        else if (x > max) {
            setSelectedPage(comeInTypeAvantageView.getSelectedIndex() + 1);
        }
    }

    public void setSelectedPage(int position)
    {
        // A tap or swipe past the first or the last tab moves nothing.
        if (position < 0 || position >= comeInTypeAvantageView.getTypeLayouts().size()) return;

        // Casts the tab layout to RelativeLayout, so every entry in getTypeLayouts must be one.
        RelativeLayout layout = (RelativeLayout)comeInTypeAvantageView.getTypeLayouts().get(position);
        // Scrolls so the tab sits centred in the viewport: target = tab x − (viewport width − tab
        // width) / 2. For example, a tab at x 500 that is 200 wide in a 400 wide viewport gives
        // 500 − 100 = 400, which leaves the tab 100 px from each edge.
        comeInTypeAvantageScrollView.smoothScrollTo((int)layout.getX() - ((comeInTypeAvantageScrollView.getWidth() - layout.getWidth()) / 2), 0);

        // The swipe listener, the selected index and the redraw are updated before filtering, so
        // the highlighted tab and the list change together.
        onSwipeTouchListener.setCurrentPosition(position);
        comeInTypeAvantageView.setSelectedIndex(position);
        comeInTypeAvantageView.updateDisplay();

        // The modulo maps a tab position onto a filter type index. When there are as many tabs as
        // types it equals the position; with three types, position 4 would filter as index 1.
        moveAction(position % comeInTypeAvantageView.getTypes().size());
    }

    /** SSComeInFragment methods **/

    private void moveAction(int index)
    {
        try {
            // Cleared first, so sections from the previous tab never mix with the new ones.
            avantagesSections.clear();
            for (int i = 0; i < avantagesGroupes.length(); i++) {
                JSONObject groupe = avantagesGroupes.getJSONObject(i);
                // Builds a fresh array holding only the advantages of this group that pass the
                // filter. The group order and the advantage order inside each group are preserved.
                JSONArray advantages = SSJSONUtils.getJSONArray(groupe, "advantages");
                JSONArray avantages = new JSONArray();
                for (int j = 0; j < advantages.length(); j++) {
                    JSONObject advantage = advantages.getJSONObject(j);

                    boolean shouldAdd = false;
                    if (index == 0) {
                        if (SSJSONUtils.getBooleanValue(advantage, "current")) {
                            shouldAdd = true;
                        }
                    }
                    else if (index == 1) {
                        boolean available = SSJSONUtils.getBooleanValue(advantage, "available");
                        boolean current = SSJSONUtils.getBooleanValue(advantage, "current");
                        boolean hideOnAccount = SSJSONUtils.getBooleanValue(advantage, "hideOnAccount");
                        if (available && current && !hideOnAccount) {
                            shouldAdd = true;
                        }
                    }
                    else if (index == 2) {
                        boolean next = SSJSONUtils.getBooleanValue(advantage, "next");
                        boolean current = SSJSONUtils.getBooleanValue(advantage, "current");
                        if (next && !current) {
                            shouldAdd = true;
                        }
                    }

                    if (shouldAdd) {
                        avantages.put(advantage);
                    }
                }

                // A group with no matching advantage adds no section, so no empty header or
                // separator is ever drawn for it.
                if (avantages.length() > 0) {
                    JSONObject section = new JSONObject();
                    // The name starts empty, and reloadAvantages draws a header only for a
                    // non-empty name. Only filter 2 for ichi or ni gets a title; san and the other
                    // filters stay headerless.
                    SSJSONUtils.setValue(section, "name", "");
                    if (index == 2) {
                        if (comeInStatus == SSComeInStatus.ichi) {
                            SSJSONUtils.setValue(section, "name", getString(R.string.tous_les_avantages_du_statut_ichi));
                        }
                        else if (comeInStatus == SSComeInStatus.ni) {
                            SSJSONUtils.setValue(section, "name", getString(R.string.tous_les_avantages_du_statut_ni));
                        }
                    }
                    SSJSONUtils.setValue(section, "advantages", avantages);
                    avantagesSections.add(section);
                }
            }

            // Any exception above is only logged, so reloadAvantages is skipped and the views from
            // the previous call stay on screen.
            reloadAvantages();
        }
        catch (Exception e) {
            SSUtils.log("SSComeInFragment", "Error moveAction : " + e.getMessage());
        }
    }

    /**
     * Rebuilds the advantage list from avantagesSections. It shows the empty message when there
     * are no sections; otherwise, for each section, it adds an optional header and dashed
     * separator followed by one item row per advantage, then fades them all in.
     */
    private void reloadAvantages()
    {
        try {
            if (avantagesSections.isEmpty()) {
                comeInEmptyTextView.setVisibility(View.VISIBLE);
                comeInAvantagesContentLayout.setVisibility(View.GONE);

                // San status gets its own empty-list wording; every other status gets the generic
                // "nothing visible" text.
                if (comeInStatus == SSComeInStatus.san) {
                    comeInEmptyTextView.setText(getString(R.string.nous_avons_deja_le_plaisir_de_vous_compter_parmi_nos_meilleurs_clients));
                }
                else {
                    comeInEmptyTextView.setText(getString(R.string.aucun_avantage_n_est_visible));
                }
            }
            else {
                comeInEmptyTextView.setVisibility(View.GONE);
                comeInAvantagesContentLayout.setVisibility(View.VISIBLE);

                // Old rows are removed before new ones are added, so repeated tab changes never
                // stack lists.
                comeInAvantagesContentLayout.removeAllViews();
                for (JSONObject section : avantagesSections) {
                    String sectionName = SSJSONUtils.getStringValue(section, "name");
                    if (!sectionName.isEmpty()) {
                        SSHelveticaNeueTextView sectionNameTextView = new SSHelveticaNeueTextView(activity);
                        // Header is full width and 85 dp tall, with a 65 dp start margin, white 14
                        // sp text, vertically centred.
                        LinearLayout.LayoutParams sectionNameTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 85));
                        sectionNameTextViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 65), 0, 0, 0);
                        sectionNameTextView.setLayoutParams(sectionNameTextViewLayoutParams);
                        sectionNameTextView.setGravity(Gravity.START | Gravity.CENTER);
                        sectionNameTextView.setTextColor(Color.WHITE);
                        sectionNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        sectionNameTextView.setText(sectionName);
                        // Added hidden like every other row, so the transition below can animate
                        // all rows in together.
                        sectionNameTextView.setVisibility(View.GONE);
                        comeInAvantagesContentLayout.addView(sectionNameTextView);

                        View sectionSeparatorView = new View(activity);
                        LinearLayout.LayoutParams sectionSeparatorViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 1));
                        sectionSeparatorView.setLayoutParams(sectionSeparatorViewLayoutParams);
                        sectionSeparatorView.setBackgroundResource(R.drawable.dashed_separator);
                        sectionSeparatorView.setAlpha(0.3F);
                        sectionSeparatorView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);  // for dashed drawable
                        sectionSeparatorView.setVisibility(View.GONE);
                        comeInAvantagesContentLayout.addView(sectionSeparatorView);
                    }

                    JSONArray advantages = SSJSONUtils.getJSONArray(section, "advantages");
                    if (advantages.length() > 0) {
                        // One click listener is shared by all rows of the section. It reads the
                        // clicked row's advantage back from the view tag set below and opens a
                        // popup 305 dp wide, centred in its parent.
                        View.OnClickListener avantageOnClickListener = view -> {
                            JSONObject avantage1 = (JSONObject)view.getTag();

                            SSAvantagePopupView avantagePopupView = new SSAvantagePopupView(activity);
                            RelativeLayout.LayoutParams avantagePopupViewLayoutParams = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(activity, 305), ViewGroup.LayoutParams.WRAP_CONTENT);
                            avantagePopupViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            avantagePopupView.setLayoutParams(avantagePopupViewLayoutParams);
                            avantagePopupView.loadAvantage(avantage1);

                            activity.showPopupView(avantagePopupView);
                        };

                        for (int i = 0; i < advantages.length(); i++) {
                            JSONObject avantage = advantages.getJSONObject(i);

                            SSAvantageItemView avantageItemView = new SSAvantageItemView(activity);
                            // Each row is full width and 70 dp tall.
                            LinearLayout.LayoutParams avantageItemViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 70));
                            avantageItemView.setLayoutParams(avantageItemViewLayoutParams);
                            // The tag carries the advantage JSON that the shared click listener
                            // reads.
                            avantageItemView.setTag(avantage);
                            avantageItemView.loadWithAvantage(avantage, fonticons);
                            // Only the last row of a section hides its separator. With three
                            // advantages, rows 0 and 1 show it and row 2 does not.
                            avantageItemView.showSeparator(i < advantages.length() - 1);
                            avantageItemView.setOnClickListener(avantageOnClickListener);
                            avantageItemView.setVisibility(View.GONE);
                            comeInAvantagesContentLayout.addView(avantageItemView);
                        }
                    }
                }

                // beginDelayedTransition records the current state of comeInAvantagesLayout, so
                // switching every row from GONE to VISIBLE is animated over 200 ms instead of
                // appearing at once.
                Transition transition = new AutoTransition();
                transition.setDuration(200);
                TransitionManager.beginDelayedTransition(comeInAvantagesLayout, transition);
                for (int i = 0; i < comeInAvantagesContentLayout.getChildCount(); i++) {
                    View subview = comeInAvantagesContentLayout.getChildAt(i);
                    subview.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
            SSUtils.log("SSComeInFragment", "Error reloadAvantages : " + e.getMessage());
        }
    }

    /** IBAction **/

    public void historiqueAction()
    {
        // Each call pushes a new history fragment onto the back stack.
        SSHistoriqueFragment historiqueFragment = new SSHistoriqueFragment();
        activity.addFragmentToBackStack(historiqueFragment, true);
    }

    /** Asynctasks **/

    private class LoadDatasTask extends SSAsyncTask {

        /**
         * These start as the failure texts. Every early return and every caught exception leaves
         * them set, which makes onPostExecute show the alert.
         */
        private String errorTitle = getString(R.string.recuperation_des_donnees_impossible);
        private String errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);

        private JSONObject customer;
        private JSONObject neolaneParams;
        /**
         * Kept as strings, because they are only checked for presence here and parsed into numbers
         * later for the gauges.
         */
        private String countOrderMonth12;
        private String sumAmountMonth12;

        @Override
        protected Void doInBackground(Void... args)
        {
            try {
                customer = SSWebServices.customer(activity);
                // A missing customer, empty id_customer, missing NeolaneParams or an empty order
                // count or amount each stop the load with the error texts still set.
                if (customer == null) return super.doInBackground(args);

                String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                if (idCustomer.isEmpty()) return super.doInBackground(args);

                neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                if (neolaneParams == null) return super.doInBackground(args);

                countOrderMonth12 = SSJSONUtils.getStringValue(neolaneParams, "countOrderMonth12");
                sumAmountMonth12 = SSJSONUtils.getStringValue(neolaneParams, "sumAmountMonth12");
                if (countOrderMonth12.isEmpty() || sumAmountMonth12.isEmpty()) return super.doInBackground(args);

                // Both fields are written here on the background thread and read on the main
                // thread once onPostExecute runs.
                comeInStatus = SSComeInStatus.getSSComeInStatus(customer);
                nbPoints = SSJSONUtils.getIntValue(neolaneParams, "nbPoints");

                // Each threshold list is reset and seeded with 1, then gets the ni and san values
                // appended in that order when they parse. For example, "5" and "12" give [1, 5,
                // 12]; a non-numeric ni value gives [1, 12]. A failure is only logged.
                paliersNbr.clear();
                paliersNbr.add(1);
                String palierNbrNi = SSSetupDAO.configuration(activity, "_COMEIN_STATUS_THRESHOLD_ORDERS_NI_");
                try {
                    int palierNbrNiInt = Integer.parseInt(palierNbrNi);
                    paliersNbr.add(palierNbrNiInt);
                }
                catch (Exception e) {
                    SSUtils.log("SSComeInFragment", "Error LoadDatasTask : " + e.getMessage());
                }
                String palierNbrSan = SSSetupDAO.configuration(activity, "_COMEIN_STATUS_THRESHOLD_ORDERS_SAN_");
                try {
                    int palierNbrSanInt = Integer.parseInt(palierNbrSan);
                    paliersNbr.add(palierNbrSanInt);
                }
                catch (Exception e) {
                    SSUtils.log("SSComeInFragment", "Error LoadDatasTask : " + e.getMessage());
                }

                paliersVal.clear();
                paliersVal.add(1);
                String palierValNi = SSSetupDAO.configuration(activity, "_COMEIN_STATUS_THRESHOLD_AMOUNTS_NI_");
                try {
                    int palierValNiInt = Integer.parseInt(palierValNi);
                    paliersVal.add(palierValNiInt);
                }
                catch (Exception e) {
                    SSUtils.log("SSComeInFragment", "Error LoadDatasTask : " + e.getMessage());
                }
                String palierValSan = SSSetupDAO.configuration(activity, "_COMEIN_STATUS_THRESHOLD_AMOUNTS_SAN_");
                try {
                    int palierValSanInt = Integer.parseInt(palierValSan);
                    paliersVal.add(palierValSanInt);
                }
                catch (Exception e) {
                    SSUtils.log("SSComeInFragment", "Error LoadDatasTask : " + e.getMessage());
                }

                // Collects every non-empty icon name across all groups, skipping groups with no
                // advantages array, so the icon data can be fetched in one call. Duplicate names
                // are kept.
                JSONArray advantageGroups = SSJSONUtils.getJSONArray(customer, "advantageGroups");
                if (advantageGroups != null) {
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < advantageGroups.length(); i++) {
                        JSONObject obj = advantageGroups.getJSONObject(i);
                        JSONArray advantages = SSJSONUtils.getJSONArray(obj, "advantages");
                        if (advantages == null) continue;
                        for (int j = 0; j < advantages.length(); j++) {
                            JSONObject advantage = advantages.getJSONObject(j);
                            String icon = SSJSONUtils.getStringValue(advantage, "icon");
                            if (!icon.isEmpty()) {
                                names.add(icon);
                            }
                        }
                    }

                    fonticons = SSCmsDAO.fonticons(activity, names);
                    // If the response has no advantageGroups, both fonticons and avantagesGroupes
                    // keep their earlier values.
                    avantagesGroupes = advantageGroups;
                }

                // Clearing both texts is the success flag that onPostExecute tests.
                errorTitle = "";
                errorMessage = "";
            }
            catch (Exception e) {
            }

            return super.doInBackground(args);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // The loader is hidden before the view check, so it never stays up when the fragment's
            // view is gone.
            activity.showLoader(false);
            // Once the fragment's view is gone, nothing else is touched.
            if (getView() == null) return;

            if (errorTitle.isEmpty() && errorMessage.isEmpty()) {
                // Runs before any status view is loaded or any status description is read.
                SSComeInStatus.initialize(activity);

                comeInLayout.setVisibility(View.VISIBLE);
                // The flag switches between two presentations: the classic header, number and
                // status text, or the My Sushi block.
                comeInHeaderLayout.setVisibility(isMySushi ? View.GONE : View.VISIBLE);
                comeInNumeroTextView.setVisibility(isMySushi ? View.GONE : View.VISIBLE);
                // The {{0}} placeholder in the string resource is replaced with the account value
                // from NeolaneParams.
                comeInNumeroTextView.setText(getString(R.string.numero_come_in_x).replace("{{0}}", SSJSONUtils.getStringValue(neolaneParams, "account")));
                comeInIchiComeInView.loadWithStatus(SSComeInStatus.ichi, comeInStatus == SSComeInStatus.ichi);
                comeInNiComeInView.loadWithStatus(SSComeInStatus.ni, comeInStatus == SSComeInStatus.ni);
                comeInSanComeInView.loadWithStatus(SSComeInStatus.san, comeInStatus == SSComeInStatus.san);
                comeInStatusTextView.setVisibility(isMySushi ? View.GONE : View.VISIBLE);
                comeInStatusTextView.setText(comeInStatus.description());
                comeInMySushiLayout.setVisibility(isMySushi ? View.VISIBLE : View.GONE);
                comeInMySushiContentLayout.setVisibility(View.VISIBLE);
                comeInMySushiName2TextView.setVisibility(View.GONE);
                // Each of the three statuses picks its own badge image, colour and label. Any
                // other status clears the badge, hides the content block and shows the second name
                // label instead.
                switch (comeInStatus) {
                    case ichi:
                        comeInMySushiStateImageView.setImageResource(R.drawable.my_sushi_completed_state_1);
                        comeInMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item1_color));
                        comeInMySushiStateTextView.setText(getString(R.string.explorateur));
                        break;
                    case ni:
                        comeInMySushiStateImageView.setImageResource(R.drawable.my_sushi_completed_state_2);
                        comeInMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item2_color));
                        comeInMySushiStateTextView.setText(getString(R.string.gourmet));
                        break;
                    case san:
                        comeInMySushiStateImageView.setImageResource(R.drawable.my_sushi_completed_state_3);
                        comeInMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item3_color));
                        comeInMySushiStateTextView.setText(getString(R.string.epicurien));
                        break;
                    default:
                        comeInMySushiStateImageView.setImageDrawable(null);
                        comeInMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item3_color));
                        comeInMySushiStateTextView.setText("");

                        comeInMySushiContentLayout.setVisibility(View.GONE);
                        comeInMySushiName2TextView.setVisibility(View.VISIBLE);
                        break;
                }
                if (customer != null) {
                    // First and last name are trimmed separately and joined with one space.
                    String nameString = SSJSONUtils.getStringValue(customer, "firstname").trim() + " " + SSJSONUtils.getStringValue(customer, "lastname").trim();
                    comeInMySushiNameTextView.setText(nameString);
                    comeInMySushiName2TextView.setText(nameString);
                }
                else {
                    comeInMySushiNameTextView.setText("");
                }
                comeInMySushiPointsTextView.setText(getString(R.string.x_points).replace("{{0}}", String.valueOf(nbPoints)));

                // An empty or non-numeric balance is shown as a formatted 0.
                String cagnotte = SSJSONUtils.getStringValue(customer, "customer_loyalty_cagnotte");
                double cagnotteDouble = 0.;
                try {
                    cagnotteDouble = Double.parseDouble(cagnotte);
                }
                catch (Exception ignored) {
                }
                comeInCagnotteTextView.setText(SSFormatters.prix(cagnotteDouble));

                String amountExpirationDate = SSJSONUtils.getStringValue(neolaneParams, "amountExpirationDate");
                if (!amountExpirationDate.isEmpty()) {
                    // Only the first 19 characters are parsed with the template, and a shorter
                    // string is passed whole. For example, a 25 character value loses its last 6
                    // characters.
                    Date expirationDate = SSFormatters.date(activity, amountExpirationDate.length() >= 19 ? amountExpirationDate.substring(0, 19) : amountExpirationDate, SSFormattersTemplate.yyyyMMddHHmmss);
                    comeInExpirationTextView.setText(getString(R.string.expire_le_x).replace("{{0}}", SSFormatters.string(activity, expirationDate, SSFormattersTemplate.dMMMMyyyy)));
                }
                else {
                    comeInExpirationTextView.setText("");
                }
                // The first list shown uses filter 1: available, current advantages that are not
                // hidden on the account.
                moveAction(1);

                if (isMySushi) {
                    // The My Sushi status panel appears only when the customer's comein flag is
                    // true and the status is not none. Otherwise both status layouts are hidden.
                    if (SSJSONUtils.getBooleanValue(customer, "comein") && comeInStatus != SSComeInStatus.none) {
                        comeInStatusLayout.setVisibility(View.GONE);
                        comeInMySushiStatusLayout.setVisibility(View.VISIBLE);

                        switch (comeInStatus) {
                            case ichi:
                                comeInMySushiStatusStateImageView.setImageResource(R.drawable.my_sushi_completed_state_1);
                                comeInMySushiStatusStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item1_color));
                                comeInMySushiStatusStateTextView.setText(getString(R.string.explorateur));

                                comeInMySushiStatusImageView.setImageResource(R.drawable.my_sushi_status_1);
                                break;
                            case ni:
                                comeInMySushiStatusStateImageView.setImageResource(R.drawable.my_sushi_completed_state_2);
                                comeInMySushiStatusStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item2_color));
                                comeInMySushiStatusStateTextView.setText(getString(R.string.gourmet));

                                comeInMySushiStatusImageView.setImageResource(R.drawable.my_sushi_status_2);
                                break;
                            case san:
                                comeInMySushiStatusStateImageView.setImageResource(R.drawable.my_sushi_completed_state_3);
                                comeInMySushiStatusStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item3_color));
                                comeInMySushiStatusStateTextView.setText(getString(R.string.epicurien));

                                comeInMySushiStatusImageView.setImageResource(R.drawable.my_sushi_status_3);
                                break;
                            default:
                                comeInMySushiStatusStateImageView.setImageDrawable(null);
                                break;
                        }
                        comeInMySushiStatusPointsTextView.setText(getString(R.string.x_points).replace("{{0}}", String.valueOf(nbPoints)));

                        comeInMySushiStatusNextStatusTextView.setText(comeInMySushiStatusNextStatusTextView.getText().toString().replace("{{0}}", "385"));

                        // The next threshold is read only for ichi (gourmet start) and ni
                        // (epicurien start). Any other status leaves nextStep at 0 and shows "-".
                        // For example, a threshold of 500 with 320 points shows 180. At or above
                        // the threshold, "-" is shown.
                        // A threshold that is empty or not a number also leaves nextStep at 0.
                        int nextStep = 0;
                        try {
                            switch (comeInStatus) {
                                case ichi:
                                    nextStep = Integer.parseInt(SSSetupDAO.configuration(activity, "_MY_IXDAVAN_GOURMET_START_POINT_"));
                                    break;
                                case ni:
                                    nextStep = Integer.parseInt(SSSetupDAO.configuration(activity, "_MY_IXDAVAN_EPICURIEN_START_POINT_"));
                                    break;
                            }
                        }
                        catch (NumberFormatException ignored) {
                        }
                        if (nextStep > 0) {
                            int nbPointsLeftNextState = nextStep - nbPoints;
                            if (nbPointsLeftNextState > 0) {
                                comeInMySushiStatusNextStatusTextView.setText(getString(R.string.prochain_statut_dans_x_points).replace("{{0}}", String.valueOf(nbPointsLeftNextState)));
                            }
                            else {
                                comeInMySushiStatusNextStatusTextView.setText("-");
                            }
                        }
                        else {
                            comeInMySushiStatusNextStatusTextView.setText("-");
                        }
                    }
                    else {
                        comeInStatusLayout.setVisibility(View.GONE);
                        comeInMySushiStatusLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    // The classic layout shows the two gauges, which are fed by the threshold
                    // lists from the background step.
                    comeInStatusLayout.setVisibility(View.VISIBLE);
                    comeInMySushiStatusLayout.setVisibility(View.GONE);

                    // A count that does not parse falls back to 0 on the gauge.
                    int countOrderMonth12Int = 0;
                    try {
                        countOrderMonth12Int = Integer.parseInt(countOrderMonth12);
                    }
                    catch (Exception ignored) {
                    }
                    comeInCommandeJaugeView.loadWithParams(paliersNbr, countOrderMonth12Int, android.R.color.white);

                    // The amount is parsed as a double and then truncated to an int for the gauge,
                    // so "149.90" becomes 149. A value that does not parse gives 0.
                    double sumAmountMonth12Double = 0.;
                    try {
                        sumAmountMonth12Double = Double.parseDouble(sumAmountMonth12);
                    }
                    catch (Exception ignored) {
                    }
                    comeInMontantJaugeView.loadWithParams(paliersVal, (int)sumAmountMonth12Double, R.color.ss_color_light);

                    // After 500 ms the strip jumps without animation so the selected tab is
                    // centred, using the same formula as setSelectedPage. It first checks that the
                    // fragment still has a view, because the delay can outlast it.
                    new Handler().postDelayed(() -> {
                        if (getView() == null) return;

                        int currentIndex = comeInTypeAvantageView.getSelectedIndex();
                        RelativeLayout layout = (RelativeLayout)comeInTypeAvantageView.getTypeLayouts().get(currentIndex);
                        comeInTypeAvantageScrollView.scrollTo((int)layout.getX() - ((comeInTypeAvantageScrollView.getWidth() - layout.getWidth()) / 2), 0);
                    }, 500);
                }
            }
            else {
                // The alert shows the task's error texts with an OK button. The tracking event
                // always logs the fixed failure strings.
                activity.showAlertDialog(errorTitle, errorMessage, getString(R.string.ok), null);

                SSTracking.trackEvent(activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/fidélité");
            }
        }
    }
}
