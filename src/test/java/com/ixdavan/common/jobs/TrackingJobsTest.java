/*
 * Robolectric tests of push and in-app message handling, and of the analytics events and user
 * properties the app passes to Firebase Analytics and to Batch. The nested Analytics shadow
 * replaces FirebaseAnalytics' logEvent and setUserProperty and keeps each call in static
 * collections, which setup clears before every test. Batch calls are checked through the lines
 * logged under the "Batch" tag in ShadowLog. Tests either drive the activity to a screen or call
 * SSTracking directly, then read the last event of a given name with Analytics.last.
 */
package com.ixdavan.common.jobs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.menu.consentement.SSConsentementFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.services.PSMessagingService;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J46-J47: push and in-app messages, and the analytics the screens and the cart hand to the SDKs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = TrackingJobsTest.Analytics.class)
public class TrackingJobsTest {

    private StubServer server;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
        // The collections are static and would otherwise keep events from earlier tests, so last
        // could return an older bundle.
        Analytics.events.clear();
        Analytics.properties.clear();
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    @Test
    public void pushMessageHeldDuringOnboardingShowsOnTheCarte() throws Exception {
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        // No consent preference is stored here, so the launch stops on the consent screen, which
        // is still onboarding.
        AppHost.waitForScreen(activity, SSConsentementFragment.class);

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("com.batch", "Le plateau du jour"));
        // A message delivered during onboarding is held back and not shown yet.
        assertFalse(logged("Batch", "message shown: Le plateau du jour"));

        AppHost.toCarte(activity);
        // The held message is shown once the carte is reached.
        assertTrue(logged("Batch", "message shown: Le plateau du jour"));
    }

    @Test
    public void messagingServiceReceivesTheFirebaseMessage() {
        // setupService creates the service and runs its onCreate, so onMessageReceived can be
        // called on it directly.
        PSMessagingService service = Robolectric.setupService(PSMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("offre", "plateau").build());

        // Receipt of the message is checked through the line the service logs under this tag.
        assertTrue(logged("TODO:", "onMessageReceived 2"));
    }

    @Test
    public void screenViewReachesFirebaseAndBatch() throws Exception {
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.toCarte(activity);
        // The home page promotion passed on the way is a promotion seen, not an item.
        assertEquals(1, Analytics.last("view_promotion").getParcelableArrayList("promotions").size());
        assertNull(Analytics.last("view_item"));

        // The legal terms deep link is handed in as a new intent, which opens that screen and
        // triggers a screen event.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://cgv")));

        Bundle screen = Analytics.last("screen");
        assertEquals("mentions legales/cgv", screen.getString("screen_name"));
        assertEquals("mentions legales", screen.getString("screen_cat1"));
        assertTrue(logged("Batch", "event viewed_page mentions legales/cgv null"));
        // The default base URL gives "prod", while the last test shows a preprod URL giving
        // "preprod".
        assertEquals("prod", Analytics.properties.get("env_work"));
        assertEquals("FR", Analytics.properties.get("user_country"));
    }

    @Test
    public void cartEventsGoToBatchOnlyWhenAdding() throws Exception {
        activity = AppHost.launchToCarte();
        // The product is read from the local carte loaded at start, by its id "111".
        SSProduit maki = SSCarteDAO.produitsWithIds(activity, new JSONArray().put("111")).get("111");

        SSTracking.trackQuantityItem(activity, maki, null, 2);
        // A change of -1 is reported as remove_from_cart with quantity 1, the size of the change
        // without its sign.
        SSTracking.trackQuantityItem(activity, maki, null, -1);

        assertEquals(2, Analytics.last("add_to_cart").<Bundle>getParcelableArrayList("items").get(0).getInt("quantity"));
        assertEquals("Makis", Analytics.last("add_to_cart").<Bundle>getParcelableArrayList("items").get(0).getString("item_category"));
        assertEquals(1, Analytics.last("remove_from_cart").<Bundle>getParcelableArrayList("items").get(0).getInt("quantity"));
        assertTrue(logged("Batch", "event add_to_cart null {quantity=2, name=Maki saumon, type=Makis}"));
        // Only one Batch add_to_cart line exists, so the removal is sent to Firebase only.
        assertEquals(1, ShadowLog.getLogsForTag("Batch").stream().filter(l -> l.msg.startsWith("event add_to_cart")).count());
    }

    @Test
    public void purchaseCountsTheLoyaltyPotAsALine() throws Exception {
        activity = AppHost.launchToCarte();
        JSONObject order = new JSONObject().put("id_order", "77").put("id_store", "1").put("total_paid_real", "16.00")
                .put("date_add", "2026-12-01 12:00:00").put("delivery_date_desired", "2026-12-01 12:45:00")
                .put("detail", new JSONArray().put(new JSONObject().put("id_product", "111").put("quantity", 3)));

        // The 0.5 passed here is the loyalty pot, and it comes out as its own line in the items.
        SSTracking.trackPurchase(activity, order, "MOINS5", 0.5, "VISA");

        Bundle purchase = Analytics.last("purchase");
        assertEquals(16.0, purchase.getDouble("value"), 0);
        assertEquals(2700, purchase.getLong("shipping"));
        ArrayList<Bundle> items = purchase.getParcelableArrayList("items");
        assertEquals(3, items.get(0).getInt("quantity"));
        // The pot line is priced at -0.5, the amount passed with its sign flipped.
        assertEquals(-0.5, items.get(1).getDouble("price"), 0);
        String batch = ShadowLog.getLogsForTag("Batch").stream().filter(l -> l.msg.startsWith("event purchase")).findFirst().get().msg;
        // nb_products is 2 while the single product has quantity 3, so it counts lines (product
        // plus pot), not units.
        assertTrue(batch, batch.contains("transaction_id=77") && batch.contains("total_amount=16.0") && batch.contains("nb_products=2") && batch.contains("currency=EUR"));
    }

    @Test
    public void workEnvironmentIsPreprodOnlyForAPreprodBaseUrl() {
        Context app = RuntimeEnvironment.getApplication();
        // The base URL is read from preferences under the app's key, and loadBaseProperties
        // derives env_work from it.
        SSUtils.setSharedPreferenceValue(app, app.getString(R.string.SSBaseUrlKey), "https://preprod.app-fr.example");
        SSTracking.loadBaseProperties(app);
        assertEquals("preprod", Analytics.properties.get("env_work"));
    }

    private static boolean logged(String tag, String message) {
        // Only an exact match of the whole message counts, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    /** Keeps what the app hands to Firebase Analytics, whose SDK keeps nothing readable here. */
    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        /**
         * Each entry is a name and its Bundle, kept in call order.
         */
        static final List<Object[]> events = new ArrayList<>();
        static final Map<String, String> properties = new HashMap<>();

        static Bundle last(String name) {
            Bundle found = null;
            // The loop keeps the last event with the name, so later events win; it returns null
            // when none was logged.
            for (Object[] event : events) if (event[0].equals(name)) found = (Bundle) event[1];
            return found;
        }

        /**
         * Replaces the SDK method so the app's call is recorded instead of sent.
         */
        @Implementation
        protected void logEvent(String name, Bundle params) {
            events.add(new Object[]{name, params});
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            // A later value for the same property name overwrites the earlier one.
            properties.put(name, value);
        }
    }
}
