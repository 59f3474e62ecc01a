package com.zentatix.lib.tciab.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Consent values that other SDKs read, kept in the app's default shared preferences under the
 * IAB TCF keys.
 */
public class TCCMPStorage {

    /** Google's Additional Consent string, "1~" followed by the accepted provider ids joined by ".". */
    static final String kAddtlConsent = "IABTCF_AddtlConsent";
    /** Prefix of the publisher restrictions, one key per purpose id. */
    static final String kPublisherRestrictions = "IABTCF_PublisherRestrictions";

    /**
     * @return the stored AC string, or null when none is stored.
     */
    public static String getACString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(kAddtlConsent, null);
    }

    public static void setACString(Context context, String acString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(kAddtlConsent, acString).apply();
    }

    /**
     * Replaces the stored restrictions: for each purpose id, one digit per vendor id (the first
     * digit is vendor 1).
     */
    public static void setPublisherRestrictions(Context context, Map<String, String> restrictions) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(kPublisherRestrictions)) {
                editor.remove(key);
            }
        }
        for (Map.Entry<String, String> restriction : restrictions.entrySet()) {
            editor.putString(kPublisherRestrictions + restriction.getKey(), restriction.getValue());
        }
        editor.apply();
    }
}
