package com.zentatix.lib.core;

import android.content.Context;

/**
 * String values of the library (consent, saved configurations), kept in a preferences file of
 * its own so that they never meet the app's values under the same keys.
 */
public class TCSharedPreferences {

    static final String kTCPreferencesFile = "TCPrivacy";

    /**
     * @return the stored value, or "" when nothing is stored under key.
     */
    public static String retrieveInfoFromSharedPreferences(String key, Context context) {
        return context.getSharedPreferences(kTCPreferencesFile, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveInfoToSharedPreferences(String key, String value, Context context) {
        context.getSharedPreferences(kTCPreferencesFile, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
