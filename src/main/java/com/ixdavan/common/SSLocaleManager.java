/*
 * Resolves the app language, stores it in shared preferences, applies it to the default Locale and
 * the context's resources, and passes it with the stored country to SSFormatters. setLocale picks
 * a fallback when no language has been saved, and setNewLocale does the persisting and applying.
 */
package com.ixdavan.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSUtils;

import java.util.Locale;

public class SSLocaleManager {

    public static void setLocale(Context c) {
        String newLocaleIdentifier = getLanguage(c);
        // A missing or empty stored language falls back to "fr" when the base_url resource equals
        // one fixed site address; otherwise the device language is used.
        if (newLocaleIdentifier == null || newLocaleIdentifier.length() == 0) {
            if (c.getString(R.string.base_url).contentEquals("https://www.ixdavan.be")) {
                newLocaleIdentifier = "fr";
            } else {
                newLocaleIdentifier = Locale.getDefault().getLanguage();
            }
        }
        setNewLocale(c, newLocaleIdentifier);
    }

    /**
     * The language is saved before anything else, so a later getLanguage returns it. The country
     * may be null if it was never set or was cleared by removeCountry.
     */
    public static void setNewLocale(Context c, String newLocaleIdentifier) {
        persistLanguage(c, newLocaleIdentifier);
        updateResources(c, newLocaleIdentifier);
        String countryIdentifier = getCountry(c);
        SSFormatters.setLocaleIdentifier(newLocaleIdentifier, countryIdentifier);
    }

    public static String getLanguage(Context c) {
        return SSUtils.getSharedPreferenceValue(c, c.getString(R.string.SSLanguageKey));
    }

    public static String getCountry(Context c) {
        return SSUtils.getSharedPreferenceValue(c, c.getString(R.string.SSCountryKey));
    }

    public static void removeCountry(Context c) {
        SSUtils.deleteSharedPreferenceValue(c, c.getString(R.string.SSCountryKey));
    }

    private static void persistLanguage(Context c, String language) {
        SSUtils.setSharedPreferenceValue(c,c.getString(R.string.SSLanguageKey), language);
    }

    /**
     * The Locale is built from the language alone, with no country. It becomes the JVM default and
     * is written into a copy of the current configuration.
     */
    private static void updateResources(Context context, String language) {
        Locale newLocale = new Locale(language);
        Locale.setDefault(newLocale);
        Resources res = context.getResources();
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.locale = newLocale;
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }
}
