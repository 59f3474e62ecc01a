/*
 * Shows a screen over a looping background video and a spinner that tells the user whether the
 * country passed to setCountryCode has a site enabled in the app. construct wires the views and
 * starts LoadDataTask. That task fills the shared sites list, countryServed and siteTag in the
 * background, then sets the title and button texts and reveals the content. The continue button
 * runs ContinuerTask when the country is served: it signs out, clears stored setup values, saves
 * the chosen site's country, language and URLs, and restarts the activity. Otherwise, and for the
 * stay button, ResterTask fetches the customer and opens either the carte screen or the
 * account-connection screen.
 */
package com.ixdavan.common.fragments.ouverture;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.SSLocaleManager;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSLocalization;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSPaysSwitchFragment extends SSFragmentParent  {
    private ScalableVideoView paysSwitchVideoView;
    private LinearLayout paysSwitchContentLayout;
    private TextView paysSwitchTitleTextView;
    private Button paysSwitchContinueButton;
    private Button paysSwitchResterButton;
    /**
     * Becomes true only at the end of LoadDataTask.onPostExecute; onResume relies on it so the
     * content is never shown before the texts and tags are set.
     */
    private boolean datasLoaded = false;

    private String countryCode;
    /**
     * Sites whose enable_in_app flag is true, kept in response order; siteTag indexes into this
     * filtered list. LoadDataTask writes it in the background and ContinuerTask reads it later.
     */
    private final List<JSONObject> sites = new ArrayList<>();
    /**
     * Together with siteTag, this is reset at the start of each load and on any load error. When
     * several sites match the country, the last match wins because siteTag is overwritten.
     */
    private boolean countryServed = false;
    private int siteTag = 0;

    public void setCountryCode(String value) {
        countryCode = value;
    }

    //region SSFragmentParent
    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_pays_switch;
    }

    @Override
    protected String getNavigationBarTitle() {return "";}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pays_switch, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // construct needs the inflated view for every lookup below, so it stops when the view is
        // not there yet.
        View view = getView();
        if (view == null)
            return;

        paysSwitchVideoView = getView().findViewById(R.id.paysSwitchVideoView);
        paysSwitchContentLayout = getView().findViewById(R.id.paysSwitchContentLayout);
        ImageView paysSwitchSpinnerImageView = getView().findViewById(R.id.paysSwitchSpinnerImageView);
        paysSwitchTitleTextView = getView().findViewById(R.id.paysSwitchTitleTextView);
        paysSwitchContinueButton = getView().findViewById(R.id.paysSwitchContinueButton);
        paysSwitchResterButton = getView().findViewById(R.id.paysSwitchResterButton);

        // A video failure is only logged, so the spinner, buttons and data loading still get set
        // up.
        try {
            paysSwitchVideoView.setAssetData("prehome-appv2.720p.standard.mp4");
            paysSwitchVideoView.setLooping(true);
            // Playback starts inside the prepare callback, that is, only once the media is ready.
            paysSwitchVideoView.prepare(mediaPlayer -> paysSwitchVideoView.start());
        }
        catch (Exception ex){
            SSUtils.log("SSPaysSwitchFragment", "Error loading video : " + ex.getMessage());
        }

        AnimationDrawable paysSwitchAnimationDrawable = SSUtils.getAnimationDrawable(activity, paysSwitchSpinnerImageView,  "ss_sprite_logo.png", 70, 80, 80, 28);
        if (paysSwitchAnimationDrawable != null) paysSwitchAnimationDrawable.start();

        // Kept hidden until LoadDataTask finishes, so the buttons cannot be pressed while
        // countryServed and siteTag are still unknown.
        paysSwitchContentLayout.setVisibility(View.GONE);

        paysSwitchContinueButton.setOnClickListener(view1 -> continueAction());
        paysSwitchResterButton.setOnClickListener(view1 -> resterAction());

        new LoadDataTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // ResterTask hides the content before pushing the connection screen. When the user comes
        // back and this fragment is again last in the history, the loaded content is shown again.
        if (datasLoaded){
            if (activity.historyFragment.size() > 0 && activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSPaysSwitchFragment){
                paysSwitchContentLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    //endregion

    public void continueAction() {
        // When the country is not served, the continue button carries the stay label, so it takes
        // the same path as resterAction.
        activity.showLoader(true);
        if (countryServed) new ContinuerTask().startTask();
        else new ResterTask().startTask();
    }

    public void resterAction() {
        activity.showLoader(true);
        new ResterTask().startTask();
    }

    //region LoadDataTask
    private class LoadDataTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            // Both flags are reset before the call, so a reload starts from the unserved state. A
            // failure anywhere, for example the sites call or a missing countryCode, leaves
            // countryServed false and siteTag 0.
            try {
                countryServed = false;
                siteTag = 0;
                JSONArray list = SSWebServices.sites(activity);
                sites.clear();

                for (int i = 0; i < list.length(); i++) {
                    JSONObject site = list.getJSONObject(i);
                    boolean enableInApp = SSJSONUtils.getBooleanValue(site, "enable_in_app");
                    if (enableInApp){
                        sites.add(site);

                        String isoCode = SSJSONUtils.getStringValue(site, "iso_code");
                        // The site's iso_code must equal the lowercased country code exactly: "FR"
                        // becomes "fr", which matches "fr" but not "FR" in the data.
                        if (isoCode.contentEquals(countryCode.toLowerCase())) {
                            countryServed = true;
                            // Index in the filtered list, not in the response. If the matching
                            // site is the third enabled one, siteTag is 2.
                            siteTag = sites.size() - 1;
                        }
                    }
                }
            }
            catch (Exception ex) {
                countryServed = false;
                siteTag = 0;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The resource name is built from the app country: app country "BE" gives
            // "rester_en_be". getIdentifier returns 0 when no such string exists, and the button
            // text then ends up empty.
            int resterSrtingResourceId = 0;
            try {
                String resterStringId = "rester_en_" + SSUtils.getSSAppCountry(activity).toLowerCase();
                resterSrtingResourceId = getResources().getIdentifier(resterStringId, "string", activity.getPackageName());
            }
            catch (Exception ex) {}

            if (countryServed) {
                String pays = SSFormatters.getLocaleCountryName();
                // The title is changed only when the locale country name is non-empty; otherwise
                // the layout's own text stays.
                if (pays.length() > 0) paysSwitchTitleTextView.setText(getString(R.string.vous_n_etes_pas_dans_votre_pays_habituel));

                try {
                    // Country code "CH" looks up "continuer_vers_ch". If it is absent (id 0) or
                    // the lookup throws, the generic continue text is used.
                    String continuerStringId = "continuer_vers_" + countryCode.toLowerCase();
                    int continuerSrtingResourceId = getResources().getIdentifier(continuerStringId, "string", activity.getPackageName());
                    paysSwitchContinueButton.setText(continuerSrtingResourceId > 0 ? getString(continuerSrtingResourceId) : getString(R.string.continuer_dans_ce_pays));
                }
                catch (Exception ex) {
                    paysSwitchContinueButton.setText(getString(R.string.continuer_dans_ce_pays));
                }
                // The continue button's tag holds the matched site index, while the unserved
                // branch stores -1 to mark that no site applies.
                paysSwitchContinueButton.setTag(siteTag);

                paysSwitchResterButton.setVisibility(View.VISIBLE);
                paysSwitchResterButton.setText(resterSrtingResourceId > 0 ? getString(resterSrtingResourceId) : "");
            }
            else {
                paysSwitchTitleTextView.setText(getString(R.string.vous_etes_dans_un_pays_non_desservi_par_sushi_shop));
                // In the unserved case the continue button shows the stay label and the separate
                // stay button is hidden.
                paysSwitchContinueButton.setText(resterSrtingResourceId > 0 ? getString(resterSrtingResourceId) : "");
                paysSwitchContinueButton.setTag(-1);

                paysSwitchResterButton.setVisibility(View.GONE);
            }

            paysSwitchContentLayout.setVisibility(View.VISIBLE);
            datasLoaded = true;
        }
    }
    //endregion

    //region ContinuerTask
    private class ContinuerTask extends SSAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // The sign-out happens and the connected flag is cleared before anything else. All
                // resetting and saving below happens only when the customer call returns non-null;
                // the activity restarts either way.
                SSWebServices.signout(activity);
                SSWebServices.customerConnected = false;

                JSONObject customer = SSWebServices.customer(activity);
                if (customer != null){
                    EventBus.getDefault().post(new SSBusMessage(3, customer));
                    SSLocaleManager.removeCountry(activity);
                    SSUtils.deleteSharedPreferenceValue(activity, "local_setup_version");
                    SSUtils.deleteSharedPreferenceValue(activity, "zendesk_last_update");

                    // Guards the index so an empty list or an out-of-range siteTag skips the save
                    // step entirely.
                    if (sites.size() > 0 && siteTag < sites.size()){
                        JSONObject site = sites.get(siteTag);
                        String countryCode = SSJSONUtils.getStringValue(site, "iso_code");
                        JSONArray languages = SSJSONUtils.getJSONArray(site, "available_languages");
                        String baseUrl = SSJSONUtils.getStringValue(site, "base_url");

                        String countryLanguage = null;
                        String defaultLanguage = Locale.getDefault().getLanguage();

                        // Picks the first available language equal, after lowercasing, to the
                        // device language. With device "fr" and languages ["FR","en"], it keeps
                        // "FR" as written.
                        for (int i = 0; i < languages.length(); i++){
                            String langue = languages.getString(i);
                            if (langue.toLowerCase().contentEquals(defaultLanguage)){
                                countryLanguage = langue;
                                break;
                            }
                        }
                        // Fallback order: the site's default_language, then the first available
                        // language, then the app's default_language resource.
                        if (countryLanguage == null || countryLanguage.length() == 0){
                            countryLanguage = SSJSONUtils.getStringValue(site, "default_language");
                            if (countryLanguage.length() == 0 && languages.length() > 0)
                                countryLanguage = languages.getString(0);
                        }
                        if (countryLanguage == null || countryLanguage.length() == 0)
                            countryLanguage = getString(R.string.default_language);

                        SSSetupDAO.saveLangues(activity, languages);

                        //Saving new values
                        SSUtils.setSharedPreferenceValue(activity, getString(R.string.SSCountryKey), countryCode);
                        SSUtils.setSharedPreferenceValue(activity, getString(R.string.SSLanguageKey), countryLanguage);
                        SSUtils.setSharedPreferenceValue(activity, getString(R.string.SSBaseUrlKey), baseUrl);

                        String domainSharding = SSSetupDAO.configuration(activity, "_DOMAIN_SHARDING_IMG_");
                        if (domainSharding != null && domainSharding.length() > 0)
                            SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSBaseImageUrlKey), "https://" + domainSharding);
                        else SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSBaseImageUrlKey), baseUrl);

                        String labels = SSWebServices.localization(activity, SSUtils.getSSAppLanguage(activity));
                        // Labels are refreshed only when the localization response is non-empty,
                        // so a failed fetch keeps the current labels.
                        if (labels != null && labels.length() > 0) SSLocalization.refresh(labels);

                        SSTracking.loadBaseProperties(activity);
                    }
                }
            }
            catch (Exception ex){
                // Any failure is only logged; onPostExecute still hides the loader and restarts.
                SSUtils.log("SSPaysSwitchFragment", "Error ContinuerTask : " + ex.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            activity.restart();
        }
    }
    //endregion

    //region ResterTask
    private class ResterTask extends SSAsyncTask {
        /**
         * Stays null when the customer call throws, which sends the user to the connection screen.
         */
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer = SSWebServices.customer(activity);
            }
            catch (Exception ex) {
                SSUtils.log("SSPaysSwitchFragment", "Error ResterTask : " + ex.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (customer != null){
                String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                // A positive numeric id_customer selects the carte tab and shows the carte
                // fragment. An empty id or "0" falls through to the connection screen.
                if (idCustomer.length() > 0 && Integer.parseInt(idCustomer) > 0)  {
                    activity.getNavigationFooterView().selectCarte();
                    activity.setFragment(new SSCarteFragment(), true);
                }
                else {
                    // Hidden before the connection screen is pushed; onResume shows it again when
                    // this fragment is back on top.
                    paysSwitchContentLayout.setVisibility(View.GONE);
                    SSOuvertureCompteConnexion ouvertureCompteConnexion = new SSOuvertureCompteConnexion();
                    activity.addFragmentToBackStack(ouvertureCompteConnexion, true);
                }
            }
            else {
                paysSwitchContentLayout.setVisibility(View.GONE);
                SSOuvertureCompteConnexion ouvertureCompteConnexion = new SSOuvertureCompteConnexion();
                activity.addFragmentToBackStack(ouvertureCompteConnexion, true);
            }
        }
    }
    //endregion
}
