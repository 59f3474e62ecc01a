package com.zentatix.lib.privacy;

import android.content.Context;

import com.zentatix.lib.core.TCConfigurationFile;
import com.zentatix.lib.core.TCEventManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Privacy configuration file.
 */
public class TCPrivacyConfiguration extends TCConfigurationFile {

    /**
     * Privacy constructor. This calls the super constructor.
     * @param siteID The siteID.
     * @param version The privacy ID you wish to load.
     * @param projectName The file name you wish to load.
     * @param additionalPath The path of the version inside the configuration.
     * @param newUrl override the default URL to use
     * @param appContext The application context.
     */
    TCPrivacyConfiguration(int siteID, int version, String projectName, String additionalPath, String newUrl, Context appContext) {
        super(siteID, version, projectName, additionalPath, newUrl, appContext);
    }

    TCPrivacyConfiguration(int siteID, int version, String projectName, Context appContext) {
        // This uses "information/version" as the version path and null for the URL, which keeps
        // the default URL.
        this(siteID, version, projectName,"information/version",null,appContext);
    }
    @Override
    public boolean specificUpdate(String oldConfig, String newConfig) {
        /**
         * Check if the user choice should be reseted.
         */
        boolean reset = this.resetSave(newConfig);
        /**
         * Check if significant changes are needed.
         */
        boolean significant = this.significantUpdate(newConfig);
        /**
         * Is the category list updated ?
         */
        if (this.compareCategories(oldConfig, newConfig) || reset || significant) {
            //Send notification
            TCEventManager eventManager = TCEventManager.getInstance();
            // Both flags are computed before the test, so listeners always get the reset and
            // significant values, even when only categories changed.
            eventManager.callOnConfigurationChanged(this.offlineName, reset, significant);
            return true;
        }
        return false;
    }

    /**
     * True statement strings used from the resetSave key.
     * @param str The string for the true statement.
     * @return A boolean assessing the statement.
     */
    public static boolean testIfTrue (String str) {
        // Locale.ROOT keeps lowercasing independent of the device language. Matching accepts
        // "true", "yes" or "1", ignoring case.
        String val = str.toLowerCase(Locale.ROOT);
        return (val.equals("true") || val.equals("yes") || val.equals("1"));
    }
    /**
     * Check if we should reset the user preferences.
     * @return true if needed
     */
    boolean resetSave(String newConf) {
        try {
            JSONObject newConfig = new JSONObject(newConf);
            // A missing "information" object or key throws, and that is treated as no reset.
            String reset = newConfig.getJSONObject("information").getString(TCPrivacyConstants.kTCUserInfo_ResetSave);
            if (reset != null) return testIfTrue(reset);
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Check if significant updates.
     * @return true if significant changes are necessary
     */
    boolean significantUpdate(String newConf) {
        try {
            JSONObject newConfig = new JSONObject(newConf);
            // Same rule as resetSave: a missing or unparsable value means not significant.
            String significant = newConfig.getJSONObject("information").getString(TCPrivacyConstants.kTCUserInfo_SignificantChanges);
            return testIfTrue(significant);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Comparing old and new categories.
     * @return true if the category list has been updated
     */
    Boolean compareCategories(String oldConf, String newConf) {
        try {
            JSONObject oldConfig = new JSONObject(oldConf);
            JSONObject newConfig = new JSONObject(newConf);

            Collection<Integer> savedCategories = this.categoryList(oldConfig);
            Collection<Integer> updatedCategories = this.categoryList(newConfig);

            // Example: old [1,2,3] and new [1,2,4] have equal sizes, but removeAll leaves [3], so
            // the result is true. Old [1,2] and new [1,2,3] already differ in size.
            Boolean response = savedCategories.size() != updatedCategories.size();
            savedCategories.removeAll(updatedCategories);
            response = response || (savedCategories.size() > 0);
            return response;
        } catch (JSONException e) {
            //if anything happen, assume it has been updated
            return true;
        }
    }

    /**
     * Function that looks into the category list and returns an array.
     * @param jsonObject the configuration json
     * @return List of IDs for categories
     * @throws JSONException when there is a failure assessing the parameters in jsonObject
     */
    ArrayList<Integer> categoryList(JSONObject jsonObject) throws JSONException {
        // Top-level and subcategory IDs are flattened into one list. With no "categories" key the
        // list is empty. A category without "ID" throws.
        ArrayList<Integer> savedCategories = new ArrayList<Integer>();
        if (jsonObject.has("categories")) {
            JSONArray categories = jsonObject.getJSONArray("categories");
            for (int i=0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                savedCategories.add(category.getInt("ID"));
                if (category.has("subcategories")) {
                    //check for subcategories
                    JSONArray subCategories = category.getJSONArray("subcategories");
                    for (int j = 0; j < subCategories.length(); j++){
                        JSONObject subcat = subCategories.getJSONObject(j);
                        savedCategories.add(subcat.getInt("ID"));
                    }
                }
            }
        }
        return savedCategories;
    }
}
