package com.zentatix.lib.privacy;

import android.content.Context;

import com.zentatix.lib.core.TCSharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The TCPrivacyAPI class is meant to expose methods related to:
 * 
 * - Check if a consent has already been saved.<br>
 * - Get the status of categories and vendors (accepted / refused)
 *   
 */

public class TCPrivacyAPI {

    /**
     * Tells you if the user has given his consent
     *
     * @param appContext The context of the activity.
     * @return true if a save has already been
     *         performed, false otherwise.
     */
    public static boolean isConsentAlreadyGiven(Context appContext) {

        // Any non-empty stored value counts as consent given, and its content is not checked.
        String consent = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CONSENT", appContext);
        return (!consent.isEmpty());
    }

    /**
     * Tells you when the user has saved his consent for the last time.
     *
     * @param appContext The context of the activity.
     * @return time stamp of the last time the consent was
     *         saved, 0 if none could be read.
     */
    public static Long getLastTimeConsentWasSaved(Context appContext) {
        // An empty or non-numeric stored value yields 0.
        try {
            return Long.parseLong(TCSharedPreferences.retrieveInfoFromSharedPreferences("TIMESTAMP", appContext));
        } catch (NumberFormatException e) {
            return (long) 0;
        }
    }

    /**
     * Tells you if the user has accepted  a category for the last time he
     * saved his consent.
     *
     * @param ID The ID of the category.
     * @param appContext The context of the activity.
     * @return true if the category is accepted, false otherwise.
     */
    public static boolean isCategoryAccepted(int ID, Context appContext) {

        // Only the exact string "1" counts as accepted, and any other stored value means refused.
        return TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + ID, appContext).equals("1");
    }

    /**
     * Tells you if the user has accepted  a vendor for the last time he saved
     * his consent.
     *
     * @param ID The ID of the vendor.
     * @param appContext The context of the activity.
     * @return true if the vendor is accepted, false otherwise.
     */
    public static boolean isVendorAccepted(int ID, Context appContext) {
        return TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_VEN_" + ID, appContext).equals("1");
    }

    /**
     * Tells you if the user has accepted a category (IAB standard) for the last
     * time he saved his consent.
     *
     * @param ID The ID of the category.
     * @param appContext The context of the activity.
     * @return true if the category is accepted, false otherwise.
     */
    public static boolean isIABPurposeAccepted(int ID, Context appContext) {

        // IAB purposes share the PRIVACY_CAT_ prefix with ordinary categories. The key is ID * 2 -
        // 1 plus the offset, so purpose 1 reads offset + 1 and purpose 3 reads offset + 5, always
        // an odd distance above the offset.
        return TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + Integer.toString(ID * 2 + TCPrivacyConstants.TC_PURPOSE_OFFSET - 1), appContext).equals("1");
    }

    /**
     * Tells you if the user has accepted a vendor (IAB standard) for the last time he
     * saved his consent.
     *
     * @param ID The ID of the vendor.
     * @param appContext The context of the activity.
     * @return true if the vendor is accepted, false otherwise.
     */
    public static boolean isIABVendorAccepted(int ID, Context appContext) {
        // The vendor key is ID * 2 plus the offset, so vendor 1 reads offset + 2 and vendor 4
        // reads offset + 8.
        return TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_VEN_" + Integer.toString(ID * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET), appContext).equals("1");
    }

    /**
     * Tells you if the user has accepted a special feature for the last time he
     * saved his consent.
     *
     * @param ID The ID of the special feature.
     * @param appContext The context of the activity.
     * @return true if the special feature is accepted, false otherwise.
     */
    public static boolean isIABSpecialFeatureAccepted(int ID, Context appContext) {
        // Special features are not doubled, so feature 2 reads the offset + 2 key under
        // PRIVACY_FEAT_.
        return TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_FEAT_" + Integer.toString(ID + TCPrivacyConstants.TC_SPE_FEATURE_OFFSET), appContext).equals("1");
    }

    // Consent status for categories and vendors
    //=========================================================================

    /**
     * Get the list of accepted categories (non IAB) by the user last time
     * the consent is saved.
     * 
     * @param appContext The context of the activity.
     * @return A list of Strings containing the Keys of accepted categories
     */
    public static List<String> getAcceptedCategories(Context appContext) {
        // SAVED_CATEGORIES holds category keys separated by ';', and each key is then read for its
        // own stored consent value.
        String savedConsent = TCSharedPreferences.retrieveInfoFromSharedPreferences("SAVED_CATEGORIES", appContext);
        ArrayList<String> acceptedCategories = new ArrayList<String>();
        if((!savedConsent.isEmpty())) {
            String[] categories = savedConsent.split(";");
            for (String cat:categories) {
                String saved = TCSharedPreferences.retrieveInfoFromSharedPreferences(cat, appContext);
                // Mandatory categories count as accepted too, while the vendor lists below accept
                // only TC_CONSENT_ACCEPTED.
                if (saved.equals(ETCConsentType.TC_CONSENT_ACCEPTED.toString()) || saved.equals(ETCConsentType.TC_CONSENT_MANDATORY.toString())) {
                    acceptedCategories.add(cat);
                }
            }
        }
        // The stored order is kept, and the list is empty when nothing was saved.
        return acceptedCategories;
    }
    
    /**
     * Get the list of accepted vendors (non IAB) by the user last time
     * the consent is saved.
     * 
     * @param appContext The context of the activity.
     * @return A list of Strings containing the Keys of accepted vendors
     */
    public static List<String> getAcceptedVendors(Context appContext) {
        String savedConsent = TCSharedPreferences.retrieveInfoFromSharedPreferences("SAVED_VENDORS", appContext);
        ArrayList<String> acceptedVendors = new ArrayList<String>();
        if((!savedConsent.isEmpty())) {
            String[] vendors = savedConsent.split(";");
            for (String vendor:vendors) {
                String saved = TCSharedPreferences.retrieveInfoFromSharedPreferences(vendor, appContext);
                if (saved.equals(ETCConsentType.TC_CONSENT_ACCEPTED.toString())) {
                    acceptedVendors.add(vendor);
                }
            }
        }
        return acceptedVendors;
    }

    /**
     * Get the list of google accepted vendors (non IAB) by the user last time
     * the consent is saved.
     *
     * @param appContext The context of the activity.
     * @return A list of Strings containing the Keys of accepted vendors
     */
    public static List<String> getAcceptedGoogleVendors(Context appContext) {
        List<String> acceptedGoogleVendors = new ArrayList<>();
        String savedConsent = TCSharedPreferences.retrieveInfoFromSharedPreferences("SAVED_GOOGLE_VENDORS", appContext);
        // This is the same test as isEmpty.
        if ((savedConsent.length() != 0)) {
            String[] googleVendors = savedConsent.split(";");
            for (String googleVendorKey : googleVendors) {
                String saved = TCSharedPreferences.retrieveInfoFromSharedPreferences(googleVendorKey, appContext);
                if (saved.equals(ETCConsentType.TC_CONSENT_ACCEPTED.toString())) {
                    acceptedGoogleVendors.add(googleVendorKey);
                }
            }
        }
        return acceptedGoogleVendors;
    }

    /**
     * Get the list of all accepted consent (categories + vendors + google vendors) by the user last time
     * the consent is saved.
     *
     * @param appContext The context of the activity.
     * @return A list of Strings containing the Keys of all Accepted consent : categories + vendors + google vendors
     */
    public static List<String> getAllAcceptedConsent(Context appContext) {
        // Categories come first, then vendors, then Google vendors, and duplicates across the
        // three lists are not removed.
        List<String> result = new ArrayList<>(getAcceptedCategories(appContext));
        result.addAll(getAcceptedVendors(appContext));
        result.addAll(getAcceptedGoogleVendors(appContext));
        return result;
    }

    /**
     * Check if the Privacy Center Activity should be displayed to the user
     *
     * @param context The context of the activity.
     * @return true if the Privacy Center should be displayed, false otherwise.
     */
    public static boolean shouldDisplayPrivacyCenter(Context context) {
        String shouldDisplayPC = TCSharedPreferences.retrieveInfoFromSharedPreferences("TCShouldDisplayPrivacyCenter", context);
        // Nothing stored means the center should be shown. Otherwise only "1" shows it, so "0" or
        // any other value hides it.
        return (shouldDisplayPC.isEmpty() || shouldDisplayPC.equals("1"));
    }

}
