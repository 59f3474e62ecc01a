/*
 * Lets the user choose a country site from a scrolling wheel, then applies that site's language
 * and URLs. construct binds the wheel, the spinner and the start button, then runs GetSitesTask.
 * The task fetches the sites, keeps those flagged enable_in_app, fills the wheel with their names
 * and preselects the one whose iso_code matches the device locale's country. The sites array and
 * the position field are shared by the task, the wheel listener and start. Confirming a choice,
 * either by tapping the already-selected item again or by pressing start, calls selectSite.
 * selectSite saves country, language and base URLs to shared preferences, switches the locale,
 * stops the spinner and asks the activity to show the welcome screen and refresh its background
 * data.
 */
package com.ixdavan.common.fragments.ouverture;

import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixdavan.common.R;
import com.ixdavan.common.SSLocaleManager;
import com.ixdavan.common.custom.loopview.LoopView;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSCountriesFragment extends SSFragmentModaleFragment {

    /**
     * NB_FRAMES, FRAME_W and FRAME_H are passed to the spinner sprite helper in loadDatas.
     */
    private static int NB_FRAMES = 70;
    private static int COUNT_X = 70;
    private static final int COUNT_Y = 1;
    private static final int SCALE_FACTOR = 5;
    private static final int FRAME_W = 80;
    private static final int FRAME_H = 80;
    private static final int FRAME_DURATION = 25;
    private LoopView countryLoopView;
    private ImageView countrySpinnerImageView;
    private AnimationDrawable countryAnimationDrawable;
    private Button countryStartButton;
    /**
     * Null until GetSitesTask's onPostExecute assigns the filtered list.
     */
    private JSONArray sites;
    /**
     * Index of the currently chosen site in sites; -1 until the task sets it to the preselected
     * entry.
     */
    private int position = -1;


    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_countries;
    }

    @Override
    protected String getModaleTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);

        View view = getView();
        if (view == null) {
            return;
        }

        countryLoopView = (LoopView) view.findViewById(R.id.countryLoopView);
        countrySpinnerImageView = (ImageView) view.findViewById(R.id.countrySpinnerImageView);
        countryStartButton = (Button) view.findViewById(R.id.countryStartButton);

        countryStartButton.setOnClickListener(v -> start());

        loadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(false);
        activity.showFooter(false);
        SSTracking.trackScreen(activity, "connexion", "langue");
    }

    private void loadDatas() {
        countryAnimationDrawable = SSUtils.getAnimationDrawable(activity, countrySpinnerImageView, "ss_sprite_logo.png", NB_FRAMES, FRAME_W, FRAME_H, 28);
        if (countryAnimationDrawable != null) countryAnimationDrawable.start();

        new GetSitesTask().startTask();
    }

    private void start() {
        try {
            // If the button is pressed before sites is assigned, sites.length() throws and the
            // catch below only logs, so nothing is selected.
            int selectedPosition = countryLoopView.getSelectedItem();

            if (selectedPosition >= 0 && selectedPosition < sites.length()) {
                position = selectedPosition;
                selectSite();
            }
        } catch (Exception e) {
            SSUtils.log("SSCountriesFragment", "Error start : " + e.getMessage());
        }
    }

    private void selectSite() {
        // Preferences and the locale are written before the activity changes screen or reloads its
        // background data.
        setLocaleLanguage(sites, position);

        if (countryAnimationDrawable != null) countryAnimationDrawable.stop();

        activity.showBienvenue();

        activity.updateBackgroundDatas();
    }

    private void setLocaleLanguage(JSONArray sites, Integer position) {
        try {

            JSONObject currentSite = sites.getJSONObject(position);

            String isoCode = SSJSONUtils.getStringValue(currentSite, "iso_code");
            JSONArray arrLanguages = SSJSONUtils.getJSONArray(currentSite, "available_languages");

            // Copies the site's language codes so they can be matched against the device language.
            String[] languages = new String[arrLanguages.length()];
            for (int i = 0; i < arrLanguages.length(); i++) {
                languages[i] = arrLanguages.getString(i);
            }

            String baseUrl = SSJSONUtils.getStringValue(currentSite, "base_url");

            // Nothing is saved unless the site has both an iso_code and a base_url.
            if (isoCode != null && baseUrl != null) {

                // Verification present in languages
                String language = null;
                // Language choice runs in this order: the device language if the site offers it,
                // then default_language, then the first offered language, then the app's
                // default_language resource. For example, with device "fr", offered ["de","en"]
                // and default_language "en", the result is "en".
                String languageCode = Locale.getDefault().getLanguage();
                for (String langue : languages) {
                    if (langue.equals(languageCode)) {
                        language = languageCode;
                        break;
                    }
                }

                if (language == null) {
                    String defaultLanguage = SSJSONUtils.getStringValue(currentSite, "default_language");
                    if (defaultLanguage != null) {
                        language = defaultLanguage;
                    } else if (languages.length > 0) {
                        language = languages[0];
                    }
                }

                // *********************** LANGUAGE ***********************
                if (language == null || language.length() == 0) {
                    language = getString(R.string.default_language);
                }
                SSSetupDAO.saveLangues(activity, arrLanguages);
                SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSCountryKey), isoCode);
                SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSLanguageKey), language);
                SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSBaseUrlKey), baseUrl);

                String domainSharingImg = SSSetupDAO.configuration(activity, "_DOMAIN_SHARDING_IMG_");
                if (domainSharingImg != null && domainSharingImg.length() > 0) {
                    SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSBaseImageUrlKey), "https://" + domainSharingImg);
                } else {
                    SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSBaseImageUrlKey), baseUrl);
                }

                SSLocaleManager.setNewLocale(activity, language);
            }
        } catch (Exception e) {
            // An exception aborts the rest of the update, but any preferences written before it
            // stay saved.
            e.printStackTrace();
        }
    }

    private class GetSitesTask extends SSAsyncTask {

        /**
         * Stays null when no sites were loaded. initialPosition defaults to 0 when no site matches
         * the device country.
         */
        ArrayList<String> listCountryName = null;
        int initialPosition;
        JSONArray loadedSites;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader is hidden again in the finally block of onPostExecute, whatever happens
            // there.
            activity.showLoader(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Created before the request, so a failed fetch leaves an empty array rather than
                // null, and onPostExecute then takes the no-data branch.
                loadedSites = new JSONArray();
                JSONArray sitesJSONArray = SSWebServices.sites(activity);
                if (sitesJSONArray != null) {
                    for (int i = 0; i < sitesJSONArray.length(); i++) {
                        JSONObject site = sitesJSONArray.getJSONObject(i);
                        if (SSJSONUtils.getBooleanValue(site, "enable_in_app")) {
                            loadedSites.put(site);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The task's result comes from the parent class; the work here only fills loadedSites.
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            sites = loadedSites;
            try {
                if (sites != null && sites.length() > 0) {

                    listCountryName = new ArrayList<>();

                    // index always equals i. With sites coded "fr" and "be" and a device country
                    // "BE", the lowercased "be" matches, giving initialPosition 1. When several
                    // sites match, the last match wins.
                    for (int i = 0, index = 0; i < sites.length(); i++, index++) {
                        JSONObject currentSite = sites.getJSONObject(i);
                        String countryName = SSJSONUtils.getStringValue(currentSite, "name");

                        String isoCode = SSJSONUtils.getStringValue(currentSite, "iso_code");
                        listCountryName.add(countryName);

                        if (activity.getResources().getConfiguration().locale.getCountry().toLowerCase().equals(isoCode)) {
                            initialPosition = index;
                        }
                    }

                } else {
                    // An empty list is only tracked as an error event; the wheel below is still
                    // shown and configured.
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "connexion/langue");
                }

                adaptMarginsLoopView(countryLoopView);
                countryLoopView.setVisibility(View.VISIBLE);
                // The first tap on a new item only moves position; a second tap on the same item
                // confirms it. For example, with position 2, tapping 4 sets position to 4, and
                // tapping 4 again calls selectSite.
                countryLoopView.setListener(index -> {
                    try {
                        if (position == index) {
                            selectSite();
                        } else {
                            position = index;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
                countryLoopView.setItems(listCountryName);
                countryLoopView.setInitPosition(initialPosition);
                // Keeps position in step with the preselected item, so tapping it immediately
                // confirms it.
                position = initialPosition;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                activity.showLoader(false);
            }
        }
    }

    /**
     * Portrait uses top and bottom values of 60 and 100 with 9 visible items, landscape uses 40
     * and 60 with 5, and both use the same text size and line spacing.
     */
    private void adaptMarginsLoopView(LoopView loopView) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int left = (int) SSUtils.getValueInPx(activity, 0);
            int top = (int) SSUtils.getValueInPx(activity, 60);
            int right = (int) SSUtils.getValueInPx(activity, 0);
            int bottom = (int) SSUtils.getValueInPx(activity, 100);
            LoopView.setMargins(loopView, left, top, right, bottom);
            loopView.setLineSpacingMultiplier(2);
            loopView.setTextSize(30);
            loopView.setItemsVisibleCount(9);

        } else {
            int left = (int) SSUtils.getValueInPx(activity, 0);
            int top = (int) SSUtils.getValueInPx(activity, 40);
            int right = (int) SSUtils.getValueInPx(activity, 0);
            int bottom = (int) SSUtils.getValueInPx(activity, 60);
            LoopView.setMargins(loopView, left, top, right, bottom);
            loopView.setLineSpacingMultiplier(2);
            loopView.setTextSize(30);
            loopView.setItemsVisibleCount(5);
        }
    }
}
