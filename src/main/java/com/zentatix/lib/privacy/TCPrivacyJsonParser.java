/*
 * Loads the "privacy" configuration into a PrivacyJson with Gson and overlays the texts,
 * categories and vendors for the consent language. When IAB is enabled, it also builds sorted
 * lists of IAB purposes, special purposes, features, special features, legitimate interests and
 * vendors, and it adds Google vendors when the AC string is enabled. The category lists are read
 * from iabJsonTranslationObject when that field is set and from the "vendor-list" object
 * otherwise, and vendors always come from the vendor list. parseIABObjects fills the categories,
 * then the vendors, then applies publisher restrictions to those vendors, then trims categories
 * that no listed vendor uses. parseTranslatedItems repeats this for a new language, and JSON
 * errors are caught so lists keep what was built before the failure.
 */
package com.zentatix.lib.privacy;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zentatix.lib.core.TCConfigurationFile;
import com.zentatix.lib.core.TCConfigurationFileFactory;
import com.zentatix.lib.core.TCLogger;
import com.zentatix.lib.privacy.models.json.iab.GoogleVendor;
import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABVendor;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomVendor;
import com.zentatix.lib.privacy.models.json.privacy.Texts;
import com.zentatix.lib.tciab.consent.TCCMPStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that interacts solely with Json objects to parse consent possibilities for privacy contained in the privacy configuration
 * and IAB-related informations when they are necessary
 */
public class TCPrivacyJsonParser {
    /**
     * Main Privacy object that will contain the parsed privacy configuration
     */
    private PrivacyJson mPrivacyJson;
    /**
     * Main IAB json object, the 1st step to parse and extract every json objects
     */
    JSONObject iabJsonObject;
    /**
     * Application context, used to store publisher restrictions
     */
    final Context appContext;

    /**
     * Stays null until parseGoogleProvides runs, so it is null when IAB or the AC string is
     * disabled.
     */
    private List<GoogleVendor> googleVendors;

    /**
     * A JsonObjet containing translated words from IAB
     */
    JSONObject iabJsonTranslationObject;

    /**
     * The constructor starts these lists empty, so the getters return empty lists when IAB is off,
     * and parseIABObjects replaces each list whole.
     */
    List<IABPurpose> purposesIAB;
    List<IABSpecialPurpose> specialPurposesIAB;
    List<IABFeature> featuresIAB;
    List<IABSpecialFeature> specialFeaturesIAB;
    /**
     * Built from the same "purposes" object as purposesIAB, so it holds the same entries in a
     * separate list, and filterCategoriesByVendors leaves it as parsed.
     */
    List<IABPurpose> legInterestsIAB;

    /**
     * parseIABVendors reassigns this list, getVendorByID searches it, and
     * parsePublisherRestrictions changes its elements in place.
     */
    List<IABVendor> iabVendors;


    /**
     * appContext is set before any parsing because parsePublisherRestrictions uses it, and
     * parsePrivacyJson must come first because the IAB and Google parsers read vendor filters from
     * mPrivacyJson.
     */
    public TCPrivacyJsonParser(Context context) {
        this.appContext = context;
        final TCPrivacy privacy = TCPrivacy.getInstance();

        purposesIAB = new ArrayList<>();
        specialPurposesIAB = new ArrayList<>();
        featuresIAB = new ArrayList<>();
        specialFeaturesIAB = new ArrayList<>();
        legInterestsIAB = new ArrayList<>();
        iabVendors = new ArrayList<>();

        parsePrivacyJson();

        // enableIAB is read once here, so changing it later does not parse IAB data for this
        // instance.
        if (privacy.enableIAB)
            parseIABFiles();
    }

    /**
     * First step of privacy config parsing
     */
    void parsePrivacyJson() {
        // parsePrivacyTranslatedItems reads this same file again to pick out the language-specific
        // keys that the Gson model does not take.
        String stringJSON =
                TCConfigurationFileFactory.getInstance().getConfigurationFile("privacy").getFullJson();
        Gson gson = new Gson();

        mPrivacyJson = gson.fromJson(stringJSON, PrivacyJson.class);
        // This must follow the Gson parse because the translated values are written into
        // mPrivacyJson, which would otherwise be null.
        parsePrivacyTranslatedItems();
    }

    void parseIABFiles() {
        parseIABJson();

        // Google vendors are parsed only after the IAB data and only when the AC string is
        // enabled.
        if (TCPrivacy.getInstance().isACStringEnabled()) {
            parseGoogleProvides();
        }
    }

    private void parseGoogleProvides() {
        TCConfigurationFile atpList = TCConfigurationFileFactory.getInstance().getConfigurationFile("google-atp-list");
        // Filter entries are strings compared with the vendor id turned into text, so an id of 89
        // matches the entry "89".
        List<String> filter = mPrivacyJson.getInformation().getGoogle_vendors();
        List<GoogleVendor> vendors = new ArrayList<>();

        try {
            JSONObject googleAtpJson = new JSONObject(atpList.getFullJson());
            Gson gson = new Gson();
            JSONObject googleVendorsJson = googleAtpJson.getJSONObject("providers");
            Iterator<String> keys = googleVendorsJson.keys();


            // A null or empty filter keeps every provider.
            if (filter == null || filter.isEmpty()) {
                while (keys.hasNext()) {
                    String key = keys.next();

                    String googleVendorJson = googleVendorsJson.getString(key);
                    GoogleVendor gVendor = gson.fromJson(googleVendorJson, GoogleVendor.class);

                    vendors.add(gVendor);
                }
            } else {
                while (keys.hasNext()) {
                    String key = keys.next();

                    String googleVendorJson = googleVendorsJson.getString(key);
                    GoogleVendor gVendor = gson.fromJson(googleVendorJson, GoogleVendor.class);
                    if (filter.contains(gVendor.getId() + "")) {
                        vendors.add(gVendor);
                    }
                }
            }

            // Uses GoogleVendor's natural ordering. On a JSONException partway through, this sort
            // is skipped and the vendors gathered so far are still stored below, unsorted.
            Collections.sort(vendors);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        googleVendors = vendors;
    }

    /**
     * Entry point for IAB integration, sequential parsing of different objects of IAB json
     */
    void parseIABJson() {
        TCConfigurationFile vendorList =
                TCConfigurationFileFactory.getInstance().getConfigurationFile("vendor-list");

        try {
            // iabJsonObject must be set before the translation attempt, because parseIABObjects
            // reads vendors from it even when the categories come from a translation.
            iabJsonObject = new JSONObject(vendorList.getFullJson());
            // When this returns true, parseIABObjects has already run on the translated data, so
            // it is not run again on the base list.
            boolean parsed = parseIABTranslableItems();
            if (!parsed) {
                parseIABObjects();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void parseIABVendors() {
        // A fresh list lets a re-parse replace the vendors without duplicating them.
        iabVendors = new ArrayList<>();

        try {
            Gson gson = new Gson();
            JSONObject iabVendorsJson = iabJsonObject.getJSONObject("vendors");
            Iterator<String> keys = iabVendorsJson.keys();

            // Unlike the Google filter, this filter is matched against the JSON keys of the
            // "vendors" object, not against the parsed id.
            List<String> filter = mPrivacyJson.getInformation().getVendorList();

            // With no filter, every vendor without a deleted date is kept.
            if (filter == null || filter.isEmpty()) {
                while (keys.hasNext()) {
                    String key = keys.next();

                    String iabPurposeJson = iabVendorsJson.getString(key);
                    IABVendor iabVendor = gson.fromJson(iabPurposeJson, IABVendor.class);

                    //we should not add deleted vendors ever (just a security)
                    if (iabVendor.getDeletedDate() == null) {
                        iabVendors.add(iabVendor);
                    }
                }
            } else {
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (filter.contains(key)) {
                        String iabPurposeJson = iabVendorsJson.getString(key);
                        IABVendor iabVendor = gson.fromJson(iabPurposeJson, IABVendor.class);

                        //we should not add deleted vendors ever (just a security)
                        if (iabVendor.getDeletedDate() == null) {
                            iabVendors.add(iabVendor);
                        }
                    }
                }
            }

            // Natural ordering of IABVendor. If a JSONException occurs earlier, the vendors added
            // so far stay in the list unsorted.
            Collections.sort(iabVendors);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects publisher.restrictions to map a purpose id to an object that maps vendor ids to a
     * restriction number. Restrictions for vendors not in iabVendors are skipped both on the
     * vendor objects and in the stored strings. A JSONException is logged, and then nothing is
     * stored.
     */
    void parsePublisherRestrictions() {
        TCConfigurationFile pubConf = TCConfigurationFileFactory.getInstance().getConfigurationFile("TCIABPublisherRestrictions");
        // A missing restrictions file leaves vendors and storage untouched.
        if (pubConf != null) {
            try {
                JSONObject restrictions = new JSONObject(pubConf.getFullJson());
                restrictions = restrictions.getJSONObject("publisher").getJSONObject("restrictions");

                Iterator<String> purposes = restrictions.keys();

                HashMap<String, String> dataRestrictions = new HashMap<>();
                while (purposes.hasNext()) {
                    String pkey = purposes.next();
                    int purposeID = Integer.parseInt(pkey);
                    JSONObject purpose = restrictions.getJSONObject(pkey);

                    Iterator<String> vendors = purpose.keys();
                    while (vendors.hasNext()) {
                        String vkey = vendors.next();
                        int vendorID = Integer.parseInt(vkey);
                        IABVendor vendor = getVendorByID(vendorID);
                        if (vendor != null) {
                            // The restriction is applied to the vendor object and also recorded as
                            // a digit in the per-purpose string, so the two stay in step.
                            vendor.applyPublisherRestriction(purposeID, purpose.getInt(vkey));
                            // Character.forDigit with radix 10 turns 0 through 9 into '0' through
                            // '9', so a restriction value of 2 is stored as '2'.
                            addVendorRestriction(dataRestrictions, pkey, vendorID, Character.forDigit(purpose.getInt(vkey), 10));
                        }
                    }
                }

                // Stores one string per purpose key, built by addVendorRestriction.
                TCCMPStorage.setPublisherRestrictions(appContext, dataRestrictions);
            } catch (JSONException e) {
                TCLogger.getInstance().logMessage("Error parsing publisher restrictions: " + e.getMessage(), Log.ERROR);
            }
        }
    }

    /**
     * Linear scan that returns the first vendor with the matching id, or null when it was filtered
     * out, deleted or never listed.
     */
    IABVendor getVendorByID(int ID) {
        if (iabVendors != null) {
            for (IABVendor vendor : iabVendors) {
                if (vendor.getId() == ID) {
                    return vendor;
                }
            }
        }

        return null;
    }

    /**
     * Each purpose maps to a string in which index vendorID - 1 holds that vendor's restriction,
     * and positions without one are padded with '1'. For example, with an empty map, purpose "1",
     * vendor 3 and '2', three '1's are appended and index 2 is set, giving "112". A later vendor 2
     * with '0' adds no padding and gives "102". vendorID must be at least 1, since 0 makes
     * setCharAt throw StringIndexOutOfBoundsException.
     */
    static void addVendorRestriction(HashMap<String, String> dataRestrictions, String purposeID, int vendorID, char restriction) {
        StringBuilder vendorRestriction = new StringBuilder();
        if (dataRestrictions.get(purposeID) != null) {
            vendorRestriction = new StringBuilder(dataRestrictions.get(purposeID));
        }

        // The padding grows the string only when the vendor lies beyond its current end, so
        // existing entries are kept.
        int diff = vendorID - vendorRestriction.length();
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                vendorRestriction.append("1");
            }
        }
        vendorRestriction.setCharAt(vendorID - 1, restriction);

        dataRestrictions.put(purposeID, vendorRestriction.toString());
    }

    /**
     * Order matters because publisher restrictions and category trimming both need the vendor
     * list. If a category parser throws, the lists already assigned keep their new values and the
     * later ones keep their old values.
     */
    void parseIABObjects() throws JSONException {
        purposesIAB = parseIABPurposes();
        specialPurposesIAB = parseIABSpecialPurposes();
        featuresIAB = parseIABFeatures();
        specialFeaturesIAB = parseIABSpecialFeatures();
        legInterestsIAB = parseIABLegInterests();
        parseIABVendors();
        parsePublisherRestrictions();

        filterCategoriesByVendors();
    }

    /**
     * Reads the translation when one is loaded and the base vendor list otherwise, then sorts by
     * the natural ordering of the element type.
     */
    List<IABSpecialFeature> parseIABSpecialFeatures() throws JSONException {
        JSONObject json;
        if (iabJsonTranslationObject != null)
            json = iabJsonTranslationObject.getJSONObject("specialFeatures");
        else
            json = iabJsonObject.getJSONObject("specialFeatures");
        Iterator<String> keys = json.keys();

        List<IABSpecialFeature> specFeatures = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();

            JSONObject iabCatJson = json.getJSONObject(key);

            IABSpecialFeature specialFeature = parseIABSpecialFeature(iabCatJson);
            specFeatures.add(specialFeature);
        }
        Collections.sort(specFeatures);
        return specFeatures;
    }

    List<IABFeature> parseIABFeatures() throws JSONException {
        JSONObject json;
        if (iabJsonTranslationObject != null)
            json = iabJsonTranslationObject.getJSONObject("features");
        else
            json = iabJsonObject.getJSONObject("features");
        Iterator<String> keys = json.keys();

        List<IABFeature> features = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();

            JSONObject iabCatJson = json.getJSONObject(key);

            IABFeature feature = parseIABFeature(iabCatJson);
            features.add(feature);
        }
        Collections.sort(features);
        return features;
    }

    List<IABSpecialPurpose> parseIABSpecialPurposes() throws JSONException {
        JSONObject json;
        if (iabJsonTranslationObject != null)
            json = iabJsonTranslationObject.getJSONObject("specialPurposes");
        else
            json = iabJsonObject.getJSONObject("specialPurposes");
        Iterator<String> keys = json.keys();

        List<IABSpecialPurpose> specPurps = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();

            JSONObject iabCatJson = json.getJSONObject(key);

            IABSpecialPurpose purpose = parseIABSpecialPurpose(iabCatJson);
            specPurps.add(purpose);
        }
        Collections.sort(specPurps);
        return specPurps;
    }

    /**
     * Iterates every key of the "purposes" object and sorts the result. A missing field in any
     * entry throws and aborts the whole list.
     */
    List<IABPurpose> parseIABPurposes() throws JSONException {
        JSONObject iabPurposesJson;
        if (iabJsonTranslationObject != null) {
            iabPurposesJson = iabJsonTranslationObject.getJSONObject("purposes");
        } else {
            iabPurposesJson = iabJsonObject.getJSONObject("purposes");
        }

        Iterator<String> keys = iabPurposesJson.keys();

        List<IABPurpose> purposes = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();

            JSONObject iabPurposeJson = iabPurposesJson.getJSONObject(key);

            IABPurpose purpose = parseIABPurpose(iabPurposeJson);
            purposes.add(purpose);
        }
        Collections.sort(purposes);
        return purposes;
    }

    /**
     * Same source and parsing as parseIABPurposes, so this list holds the same purposes as that
     * one.
     */
    List<IABPurpose> parseIABLegInterests() throws JSONException {
        JSONObject iabPurposesJson;
        if (iabJsonTranslationObject != null) {
            iabPurposesJson = iabJsonTranslationObject.getJSONObject("purposes");
        } else {
            iabPurposesJson = iabJsonObject.getJSONObject("purposes");
        }

        Iterator<String> keys = iabPurposesJson.keys();

        List<IABPurpose> legitimateInterests = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();

            JSONObject iabPurposeJson = iabPurposesJson.getJSONObject(key);

            IABPurpose purpose = parseIABPurpose(iabPurposeJson);
            legitimateInterests.add(purpose);
        }
        Collections.sort(legitimateInterests);
        return legitimateInterests;
    }

    /**
     * Needs all four fields. getInt and getString throw JSONException when one is missing, which
     * stops the calling list parse.
     */
    IABPurpose parseIABPurpose(JSONObject iabObjectJson)
            throws JSONException {
        return new IABPurpose(
                iabObjectJson.getInt("id"),
                iabObjectJson.getString("name"),
                iabObjectJson.getString("description"),
                iabObjectJson.getString("descriptionLegal"));
    }

    IABSpecialPurpose parseIABSpecialPurpose(JSONObject iabCatJson)
            throws JSONException {
        return new IABSpecialPurpose(
                iabCatJson.getInt("id"),
                iabCatJson.getString("name"),
                iabCatJson.getString("description"),
                iabCatJson.getString("descriptionLegal"));
    }

    IABFeature parseIABFeature(JSONObject iabCatJson)
            throws JSONException {
        return new IABFeature(
                iabCatJson.getInt("id"),
                iabCatJson.getString("name"),
                iabCatJson.getString("description"),
                iabCatJson.getString("descriptionLegal"));
    }

    IABSpecialFeature parseIABSpecialFeature(JSONObject iabCatJson)
            throws JSONException {
        return new IABSpecialFeature(
                iabCatJson.getInt("id"),
                iabCatJson.getString("name"),
                iabCatJson.getString("description"),
                iabCatJson.getString("descriptionLegal"));
    }

    /**
     * Runs only when a vendor filter is configured. It keeps each category id that at least one
     * remaining vendor declares, so if the vendors list only purposes 1 and 3, purpose 2 is
     * removed.
     */
    void filterCategoriesByVendors() {
        List<String> customVendorsIDs = mPrivacyJson.getInformation().getVendorList();
        // A null or empty filter means all vendors are in use, so no category is removed.
        if (customVendorsIDs == null || customVendorsIDs.isEmpty()) { //all vendors
            return;
        }

        Set<Integer> customPurposesIds = new HashSet<>();
        Set<Integer> customSpecPurposesIds = new HashSet<>();
        Set<Integer> customFeaturesIds = new HashSet<>();
        Set<Integer> customSpecFeaturesIds = new HashSet<>();

        for (IABVendor v : iabVendors) {
            // A purpose counts as used whether a vendor declares it through its computed purposes
            // or its legitimate-interest purposes.
            customPurposesIds.addAll(v.getComputedPurposes());
            customPurposesIds.addAll(v.getLegIntPurposes());
            customSpecPurposesIds.addAll(v.getSpecialPurposes());
            customFeaturesIds.addAll(v.getFeatures());
            customSpecFeaturesIds.addAll(v.getSpecialFeatures());
        }

        // Iterator.remove is used so entries can be removed during the scan without a
        // ConcurrentModificationException.
        Iterator<IABPurpose> iterP = purposesIAB.iterator();
        while (iterP.hasNext()) {
            if (!customPurposesIds.contains(iterP.next().getId())) {
                iterP.remove();
            }
        }
        Iterator<IABSpecialPurpose> iterSp = specialPurposesIAB.iterator();
        while (iterSp.hasNext()) {
            if (!customSpecPurposesIds.contains(iterSp.next().getId())) {
                iterSp.remove();
            }
        }
        Iterator<IABFeature> iterF = featuresIAB.iterator();
        while (iterF.hasNext()) {
            if (!customFeaturesIds.contains(iterF.next().getId())) {
                iterF.remove();
            }
        }
        Iterator<IABSpecialFeature> iterSF = specialFeaturesIAB.iterator();
        while (iterSF.hasNext()) {
            if (!customSpecFeaturesIds.contains(iterSF.next().getId())) {
                iterSF.remove();
            }
        }
    }

    /**
     * The getters return the stored lists themselves, so changes made by a caller affect this
     * parser's state.
     */
    PrivacyJson getPrivacyJson() {
        return mPrivacyJson;
    }

    List<IABPurpose> getPurposesIAB() {
        return purposesIAB;
    }

    List<IABSpecialPurpose> getSpecialPurposesIAB() {
        return specialPurposesIAB;
    }

    List<IABSpecialFeature> getSpecialFeaturesIAB() {
        return specialFeaturesIAB;
    }

    List<IABFeature> getFeaturesIAB() {
        return featuresIAB;
    }

    public List<IABVendor> getIabVendors() {
        return iabVendors;
    }

    public List<GoogleVendor> getGoogleVendors() {
        return googleVendors;
    }

    public List<TCCustomCategory> getClientCustomCategories() {
        return mPrivacyJson.getCustomCategories();
    }

    public List<TCCustomVendor> getClientCustomVendors() {
        return mPrivacyJson.getCustomVendors();
    }

    /**
     * Applies the "texts_", "categories_" and "vendors_" keys for consentLanguage onto
     * mPrivacyJson, and returns at once when no language is set. Each key is read with getString,
     * so a missing key throws and the rest are skipped silently: if "texts_fr" is absent, French
     * categories and vendors are not applied either.
     */
    public void parsePrivacyTranslatedItems() {
        final String stringJSON = TCConfigurationFileFactory.getInstance().getConfigurationFile("privacy").getFullJson();
        String consentLanguage = TCPrivacy.getInstance().consentLanguage;

        if (consentLanguage == null) {
            return;
        }

        Gson gson = new Gson();

        try {
            JSONObject rawPrivacyJson = new JSONObject(stringJSON);

            String translatedTextsString = rawPrivacyJson.getString("texts_" + consentLanguage);
            Texts texts = gson.fromJson(translatedTextsString, Texts.class);
            if (texts != null) {
                mPrivacyJson.setTexts(texts);
            }

            String translatedCategoriesString = rawPrivacyJson.getString("categories_" + consentLanguage);
            TCCustomCategory[] categories = gson.fromJson(translatedCategoriesString, TCCustomCategory[].class);
            // A null or empty array keeps the categories already in mPrivacyJson.
            if (categories != null && categories.length > 0) {
                mPrivacyJson.setCategories(Arrays.asList(categories));
            }

            String translatedVendorsString = rawPrivacyJson.getString("vendors_" + consentLanguage);
            TCCustomVendor[] vendors = gson.fromJson(translatedVendorsString, TCCustomVendor[].class);
            if (vendors != null && vendors.length > 0) {
                mPrivacyJson.setVendors(Arrays.asList(vendors));
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Verifies if there is something to parse and parses if possible
     *
     * @return if the parsing was effectively made
     */
    public boolean parseIABTranslableItems() {
        // Returns false when there is no language, when the language is "en", or when IAB is
        // disabled, and the caller then parses from the base vendor list.
        String consentLanguage = TCPrivacy.getInstance().consentLanguage;

        if (consentLanguage == null || consentLanguage.equals("en") || !TCPrivacy.getInstance().enableIAB) {
            return false;
        }

        TCConfigurationFile iabTranslation =
                TCConfigurationFileFactory.getInstance().getConfigurationFile("purposes-" + consentLanguage);
        if (iabTranslation != null) {
            try {
                // The translation object is set before parseIABObjects so that the category
                // parsers read from it.
                iabJsonTranslationObject = new JSONObject(iabTranslation.getFullJson());
                parseIABObjects();
                return true;
            } catch (JSONException e) {
                // Clearing the object makes later parses fall back to the base vendor list,
                // although lists assigned before the failure keep their translated values.
                iabJsonTranslationObject = null;
                return false;
            }
        }

        return false;
    }

    /**
     * Re-parses after a language change. When no IAB translation applies but IAB data was loaded,
     * the translation object is cleared and everything is rebuilt from the base list, so texts
     * from a previous language do not remain.
     */
    public void parseTranslatedItems() {
        parsePrivacyTranslatedItems();
        if (!parseIABTranslableItems() && iabJsonObject != null) {
            iabJsonTranslationObject = null;
            try {
                parseIABObjects();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
