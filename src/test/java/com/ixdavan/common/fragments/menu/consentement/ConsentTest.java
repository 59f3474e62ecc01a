/*
 * Runs three consent flows, each starting from the consent popup. Before each test, the stub
 * server is started, the French base URL and language are stored, the app is launched, and the
 * test waits until the popup is on top. Each test then accepts, saves the settings screen with one
 * row changed, or refuses and reopens through the rgpd link. It then checks the categories
 * TCPrivacyAPI reports and the state of Adjust and Batch.
 */
package com.ixdavan.common.fragments.menu.consentement;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.utils.SSUtils;
import com.zentatix.lib.privacy.TCPrivacyAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J7 and J1: the consent popup BaseActivity stacks over the first screen, its settings screen and
 * ixdavan://rgpd; the choice is what TCPrivacyAPI reports and what loadLibraries turns on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class ConsentTest {

    private StubServer server;
    /**
     * The controller is kept so the refusal test can send a new intent to the same running
     * activity.
     */
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startOnThePopup() throws Exception {
        server = AppHost.startServer();
        Context app = RuntimeEnvironment.getApplication();
        SSUtils.setSharedPreferenceValue(app, app.getString(R.string.SSBaseUrlKey), "https://www.ixdavan.fr");
        SSUtils.setSharedPreferenceValue(app, app.getString(R.string.SSLanguageKey), "fr");
        controller = AppHost.launch(null);
        activity = controller.get();
        // If the popup is not on top within 20 s, this fails and names the top screen and the last
        // alert.
        AppHost.waitForScreen(activity, SSConsentementFragment.class);
    }

    @After
    public void stopServer() {
        // AppHost.stop first lets background tasks finish, so none posts into the next test's
        // looper.
        AppHost.stop(server);
    }

    @Test
    public void acceptingThePopupTurnsEveryCategoryOn() throws Exception {
        // Until the choice, Firebase runs with the manifest's defaults: Analytics and Crashlytics collect nothing.
        Bundle defaults = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // With a default of true, this also fails when the key is missing, so the manifest must
        // set false explicitly.
        assertFalse(defaults.getBoolean("firebase_analytics_collection_enabled", true));
        assertFalse(defaults.getBoolean("firebase_crashlytics_collection_enabled", true));
        activity.findViewById(R.id.consentementAccepterButton).performClick();

        // The click's effects run on the main looper, so the test waits for the popup to leave
        // before reading consent.
        AppHost.waitFor("the popup to close", () -> !(AppHost.top(activity) instanceof SSConsentementFragment));
        assertTrue(TCPrivacyAPI.isCategoryAccepted(1, activity));
        assertTrue(TCPrivacyAPI.isCategoryAccepted(5, activity));
        // The whole list is compared as text, so its order and the extra category 14 are part of
        // the expectation.
        assertEquals("[PRIVACY_CAT_1, PRIVACY_CAT_14, PRIVACY_CAT_5]", TCPrivacyAPI.getAcceptedCategories(activity).toString());
        // Adjust may switch on only after later looper work, so its state is awaited rather than
        // asserted at once.
        AppHost.waitFor("Adjust on", Adjust::isEnabled);
        assertFalse(Batch.isOptedOut(activity));
    }

    @Test
    public void settingsSaveEachCategoryOnItsOwn() {
        activity.findViewById(R.id.consentementParametreButton).performClick();
        AppHost.waitForScreen(activity, SSParametreFragment.class);
        // This tap is the only change made, and the asserts below expect category 1 off and
        // category 5 on afterwards.
        activity.findViewById(R.id.parametreAudienceLayout).performClick();
        activity.findViewById(R.id.parametreEnregistrerButton).performClick();

        // Saving is expected to close the settings screen and the popup under it.
        AppHost.waitFor("both screens to close", () -> !(AppHost.top(activity) instanceof SSParametreFragment || AppHost.top(activity) instanceof SSConsentementFragment));
        assertFalse(TCPrivacyAPI.isCategoryAccepted(1, activity));
        assertTrue(TCPrivacyAPI.isCategoryAccepted(5, activity));
        AppHost.waitFor("Adjust off", () -> !Adjust.isEnabled());
        // Batch stays opted in here although category 1 is off, unlike after a full refusal.
        assertFalse(Batch.isOptedOut(activity));
    }

    @Test
    public void refusalIsShownBackByTheRgpdLink() {
        activity.findViewById(R.id.consentementRefuserButton).performClick();
        // These are checked straight after the click, with no wait, so the refusal must be stored
        // synchronously.
        assertFalse(TCPrivacyAPI.isCategoryAccepted(1, activity));
        assertFalse(TCPrivacyAPI.isCategoryAccepted(5, activity));
        assertTrue(Batch.isOptedOut(activity));

        // The link goes to the running activity through onNewIntent instead of starting a new
        // launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://rgpd")));

        AppHost.waitForScreen(activity, SSParametreFragment.class);
        // The switches must show the stored refusal, with both unchecked.
        assertFalse(((CompoundButton) activity.findViewById(R.id.parametreAudienceSwitch)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.parametrePersonnaliseSwitch)).isChecked());
    }
}
