/*
 * Robolectric tests of the shops tab and a shop's detail, run against a stub server whose clock is
 * set to noon Paris time. Setup launches to the carte, taps the shops footer item and waits for a
 * shop label. It leaves the activity and the shops ListView in fields for each test to use. Views
 * are found from the window's decor view through AppHost.shown, count walks a view tree to tally
 * matching texts, and answerPermissionRequest replays the result Android delivers for a pending
 * permission request.
 */
package com.ixdavan.common.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.shop.SSShopDetailFragment;
import com.ixdavan.common.fragments.shop.SSShopFragment;
import com.ixdavan.common.fragments.shop.SSShopRechercheFragment;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.function.Predicate;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J39 the shops tab (list, type counts, address search) and J40 a shop's detail (hours, services, zones, call, order here). The map itself needs Play services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class ShopJobsTest {

    private StubServer server;
    private BaseActivity activity;
    private ListView shops;

    @Before
    public void openShops() throws Exception {
        server = AppHost.startServer();
        // Paris local time, so noon is in the shops' opening hours whatever zone the machine runs
        // in.
        server.setTime(LocalDate.now(ZoneId.of("Europe/Paris")).atTime(12, 0)); // the shops are open
        activity = AppHost.launchToCarte();
        shown(R.id.navigationFooterShopItemView).performClick();
        AppHost.waitForScreen(activity, SSShopFragment.class);
        shops = (ListView) shown(R.id.listViewShop);
        // Waiting for a shop label ensures the adapter is filled before tests read counts or click
        // rows.
        AppHost.waitFor("the shops", () -> shown(R.id.shopLabel) != null);
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    private View shown(int id) {
        // The decor view covers the whole window, a wider root than the content view that
        // SessionJobsTest searches.
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /** How many text views under root show a text that matches. */
    private static int count(View root, Predicate<String> which) {
        // The root counts 1 when it is a TextView whose text matches; every child of a ViewGroup
        // is then added recursively, so a group holding two matching TextViews gives 2.
        int n = root instanceof TextView && which.test(((TextView) root).getText().toString()) ? 1 : 0;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += count(((ViewGroup) root).getChildAt(i), which);
        return n;
    }

    @Test
    public void theShopsAreCountedByTypeAndSearchedByAddress() {
        assertEquals(4, shops.getAdapter().getCount()); // the header and the three shops
        // The three shops are all corners, and the label shows that count.
        assertEquals("3 corners", text(R.id.cornerButtonLabel));
        assertNull(shown(R.id.shopsLayout)); // no shop of the other two types
        assertNull(shown(R.id.retailLayout));

        // The address button opens the search screen, where typing asks for suggestions.
        shown(R.id.adresseButton).performClick();
        AppHost.waitForScreen(activity, SSShopRechercheFragment.class);
        ((EditText) shown(R.id.shopRechercheEditText)).setText("50 rue oberkampf");
        ViewGroup predictions = (ViewGroup) shown(R.id.shopRecherchePredictionsLayout);
        AppHost.waitFor("the suggestions", () -> predictions.getChildCount() > 0);
        // The stub returns exactly one suggestion for this query.
        assertEquals(1, predictions.getChildCount());
        predictions.getChildAt(0).performClick();

        AppHost.waitForScreen(activity, SSShopFragment.class);
        // After a suggestion is picked, the list screen's address button shows the full formatted
        // address.
        AppHost.waitFor("the address searched", () -> "50 Rue Oberkampf, 75011 Paris".equals(text(R.id.adresseButton)));
    }

    @Test
    public void aShopsDetailShowsItsTabsAndOrdersThere() throws Exception {
        // Position 1 is the first shop, because position 0 holds the header counted above.
        shops.performItemClick(null, 1, 1);
        AppHost.waitForScreen(activity, SSShopDetailFragment.class);
        assertEquals("Bastille", text(R.id.shopDetailsLabelTextView));
        assertEquals("12 rue de la Roquette\n75011 Paris", text(R.id.shopDetailsAdresseTextView));
        assertEquals("01 23 45 67 81", text(R.id.shopDetailsTelephoneButton));
        TabLayout tabs = (TabLayout) shown(R.id.shopDetailsTabLayout);
        // The tabs appear after the detail loads, so the test waits for all three before reading
        // their titles.
        AppHost.waitFor("the tabs", () -> tabs.getTabCount() == 3);
        assertEquals(activity.getString(R.string.horaires), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.services), tabs.getTabAt(1).getText().toString());
        assertEquals(activity.getString(R.string.zones_de_livraison), tabs.getTabAt(2).getText().toString());
        View pages = shown(R.id.shopDetailsTabViewPager);
        // Seven matching lines mean every day of the week shows the same hours.
        AppHost.waitFor("the week's hours", () -> count(pages, t -> t.startsWith("11:00 - 14:30")) == 7);
        assertEquals(1, count(pages, "Parking"::equals)); // the shop's second service

        // Ordering from the detail returns to the carte with a cart holding the same vae and
        // id_store pair that SessionJobsTest sends for Bastille.
        shown(R.id.shopDetailsSelectButton).performClick();
        AppHost.waitForScreen(activity, SSCarteFragment.class);
        JSONObject cart = SSWebServices.cart(activity);
        assertEquals("1", cart.getString("vae"));
        assertEquals("1", cart.getString("id_store"));
    }

    /** Answers the permission request on screen as the user would, through the result Android delivers. */
    private void answerPermissionRequest(int answer) {
        Intent asked = null;
        // Robolectric records a permission request as a started activity with this action; all
        // pending intents are drained, and the last request found is kept.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) asked = i;
        // A request must already be pending; if none is, asked stays null and the next line
        // throws.
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] answers = new int[names.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(answers, answer);
        // The names and results go in the extras that the request-permissions result carries, so
        // the app's callback sees them as if the user had answered.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
    }

    @Test
    public void callingAsksForThePhonePermissionFirst() {
        // The location request made at start is denied first, so the next request read is the
        // phone one.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED); // the location asked at start
        shops.performItemClick(null, 1, 1);
        AppHost.waitForScreen(activity, SSShopDetailFragment.class);
        shown(R.id.shopDetailsTelephoneButton).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // Once the permission is granted, the call intent is the next activity started.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is dialled as digits only, while the button shows it spaced as 01 23 45 67
        // 81.
        assertEquals("tel:0123456781", call.getDataString());
    }
}
