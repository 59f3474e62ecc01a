package com.zentatix.lib.privacy;

import android.content.Context;
import android.util.Log;

import com.zentatix.lib.core.TCConfigurationFileFactory;
import com.zentatix.lib.core.TCEventManager;
import com.zentatix.lib.core.TCLogger;
import com.zentatix.lib.core.TCSharedPreferences;
import com.zentatix.lib.tciab.consent.TCCMPStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Entry point of the privacy library: loads the privacy configuration and saves the user's
 * consent, which TCPrivacyAPI reads back.
 */
public class TCPrivacy implements TCEventManager.TCConfigurationListener {

    private static final TCPrivacy instance = new TCPrivacy();

    /** IAB mode: the privacy center also shows the IAB purposes and vendors. */
    public boolean enableIAB = false;
    /** When true, back does nothing in the privacy center. */
    public boolean deactivateBackButton = false;
    /** Language of the translated texts ("texts_&lt;language&gt;" in the configuration), null for none. */
    public String consentLanguage;

    private Context appContext;
    private TCPrivacyJsonParser jsonParser;

    public static TCPrivacy getInstance() {
        return instance;
    }

    /**
     * Sets the context the consent is saved with. The IDs are those initWithCustomPCM loads the
     * configuration for.
     */
    public void setSiteIDPrivacyIDAppContext(int siteID, int privacyID, Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Loads the privacy configuration for an app that shows its own consent screens (custom
     * privacy center): nothing is displayed by the library.
     */
    public void initWithCustomPCM(int siteID, int privacyID, Context appContext) {
        setSiteIDPrivacyIDAppContext(siteID, privacyID, appContext);
        TCEventManager.getInstance().registerConfigurationListener(this);
        new TCPrivacyConfiguration(siteID, privacyID, TCPrivacyConstants.kTCPrivacyConfiguration, this.appContext);
        jsonParser = null;
    }

    /**
     * The parser of the loaded configuration, made on first use.
     */
    public TCPrivacyJsonParser getJsonParser() {
        if (jsonParser == null) {
            jsonParser = new TCPrivacyJsonParser(appContext);
        }
        return jsonParser;
    }

    /**
     * Google's Additional Consent string is used in IAB mode when a Google ATP list is loaded.
     */
    public boolean isACStringEnabled() {
        return enableIAB && TCConfigurationFileFactory.getInstance().getConfigurationFile(TCPrivacyConstants.kTCGoogleAtpListConfiguration) != null;
    }

    /**
     * Saves each key of consent with its value ("1" accepted, "0" refused, "2" mandatory), the
     * lists of saved keys per kind, the consent itself and its time. With AcceptAll or RefuseAll,
     * every key that is not mandatory is saved accepted or refused, whatever its value.
     * @param consent Keys such as "PRIVACY_CAT_1", "PRIVACY_VEN_3", "acm_12", "PRIVACY_FEAT_13001".
     * @param source The screen the consent comes from.
     * @param action What the user did.
     */
    public void saveConsentFromConsentSourceWithPrivacyAction(Map<String, String> consent, ETCConsentSource source, ETCConsentAction action) {
        List<String> categories = new ArrayList<>();
        List<String> vendors = new ArrayList<>();
        List<String> googleVendors = new ArrayList<>();
        List<String> features = new ArrayList<>();
        List<String> acceptedAtps = new ArrayList<>();

        Map<String, String> savedConsent = new TreeMap<>(consent);
        for (Map.Entry<String, String> entry : savedConsent.entrySet()) {
            String key = entry.getKey();
            // Accept all and refuse all apply to every key but the mandatory ones.
            if (!ETCConsentType.TC_CONSENT_MANDATORY.toString().equals(entry.getValue())) {
                if (action == ETCConsentAction.AcceptAll) {
                    entry.setValue(ETCConsentType.TC_CONSENT_ACCEPTED.toString());
                } else if (action == ETCConsentAction.RefuseAll) {
                    entry.setValue("0");
                }
            }
            TCSharedPreferences.saveInfoToSharedPreferences(key, entry.getValue(), appContext);
            if (key.startsWith(TCPrivacyConstants.kTCCategoryPrefix)) {
                categories.add(key);
            } else if (key.startsWith(TCPrivacyConstants.kTCVendorPrefix)) {
                vendors.add(key);
            } else if (key.startsWith(TCPrivacyConstants.kTCFeaturePrefix)) {
                features.add(key);
            } else if (key.startsWith(TCPrivacyConstants.kTCGoogleVendorPrefix)) {
                googleVendors.add(key);
                if (ETCConsentType.TC_CONSENT_ACCEPTED.toString().equals(entry.getValue())) {
                    acceptedAtps.add(key.substring(TCPrivacyConstants.kTCGoogleVendorPrefix.length()));
                }
            }
        }

        TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCSavedCategories, String.join(";", categories), appContext);
        TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCSavedVendors, String.join(";", vendors), appContext);
        TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCSavedGoogleVendors, String.join(";", googleVendors), appContext);
        TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCSavedFeatures, String.join(";", features), appContext);
        TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCPrivacyConsent, new JSONObject(savedConsent).toString(), appContext);
        TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCConsentTime, String.valueOf(System.currentTimeMillis()), appContext);
        TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCShouldDisplayPrivacyCenter, "0", appContext);
        if (isACStringEnabled()) {
            TCCMPStorage.setACString(appContext, "1~" + String.join(".", acceptedAtps));
        }

        stat((action == ETCConsentAction.Save ? TCPrivacyConstants.kTCTypeActionSavePrivacyCenter : action.name()) + " from " + source.name());
    }

    public void statViewBanner() {
        stat(TCPrivacyConstants.kTCTypeActionViewBanner);
    }

    public void statViewPrivacyCenter() {
        stat(TCPrivacyConstants.kTCTypeActionViewPrivacyCenter);
    }

    public void statShowVendorScreen() {
        stat(TCPrivacyConstants.kTCTypeActionViewVendorScreen);
    }

    /**
     * Usage statistics go to the log: nothing in this app collects them.
     */
    private void stat(String action) {
        TCLogger.getInstance().logMessage("Privacy statistic: " + action, Log.INFO);
    }

    /**
     * A new privacy configuration asks for the consent again: the privacy center should be shown,
     * and with resetSave the saved consent no longer counts.
     */
    @Override
    public void onConfigurationChanged(String name, Boolean resetSave, Boolean significantChange) {
        if (TCPrivacyConstants.kTCConfigurationOfflineKey.equals(name)) {
            if (resetSave) {
                TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCPrivacyConsent, "", appContext);
            }
            TCSharedPreferences.saveInfoToSharedPreferences(TCPrivacyConstants.kTCShouldDisplayPrivacyCenter, "1", appContext);
        }
    }

    @Override
    public void onConfigurationRequest(String name, String url) {
    }

    @Override
    public void onConfigurationResponse(String name, String response) {
    }
}
