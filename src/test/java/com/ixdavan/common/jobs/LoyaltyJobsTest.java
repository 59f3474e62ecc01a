/*
 * Covers the signed-in loyalty screens: reaching them from the account list, what the space shows,
 * the advantage tabs, the movement history, the gauges under either loyalty mode, and the opt-in
 * flow. signIn launches the app, reaches the carte and signs a customer in before every test, so
 * each test starts signed in with the controller and activity fields set. Screens are read through
 * shown, which searches the whole window. Loyalty modes are switched by writing the configuration
 * table before a link is sent through the controller.
 */
package com.ixdavan.common.jobs;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.compte.comein.MySushiRegisterConfirmationFragment;
import com.ixdavan.common.fragments.compte.comein.MySushiRegisterFragment;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.compte.comein.SSHistoriqueFragment;
import com.ixdavan.common.models.compte.SSCompteItem;
import com.ixdavan.common.sqlite.SSQueriesLibrary;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J38: the loyalty space (points, history, Come In gauges), the opt-in screens, the links compte/come_in and compte/activation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class LoyaltyJobsTest {

    private StubServer server;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void signIn() throws Exception {
        // The static signed-in flag is reset both before and after each test, so a session never
        // spans two tests.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.toCarte(activity);
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        // The activity only learns of the sign-in through reloadCustomer.
        activity.reloadCustomer(SSWebServices.customer(activity));
    }

    @After
    public void stopServer() {
        SSWebServices.customerConnected = false;
        AppHost.stop(server);
    }

    private View shown(int id) {
        // Searches the whole window, so views of whichever fragment is on top are found; the waits
        // treat a null result as not shown yet.
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    private void openLoyaltyFromTheAccount() {
        // The footer's account entry opens the account list.
        AppHost.shown(activity.getWindow().getDecorView(), R.id.navigationFooterCompteItemView).performClick();
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        ListView items = (ListView) shown(R.id.listViewCompte);
        // Walks the adapter rather than the visible rows, so the loyalty entry is found even when
        // scrolled off screen; it is matched by its label, and each matching row is clicked with a
        // null view.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i) instanceof SSCompteItem
                    && activity.getString(R.string.mes_avantages_fidelite).equals(((SSCompteItem) items.getAdapter().getItem(i)).getLibelle()))
                items.performItemClick(null, i, i);
    }

    /** A tap on the advantage tabs, scrolled into sight, at this fraction of their width; the screen takes it once no second tap follows. */
    private void tapTheTabs(float fraction) {
        View strip = shown(R.id.comeInTypeAvantageOverlayView);
        // With immediate set to true, requestRectangleOnScreen scrolls the strip into sight at
        // once, so the window coordinates taken below fall on it.
        strip.requestRectangleOnScreen(new Rect(0, 0, strip.getWidth(), strip.getHeight()), true);
        int[] xy = new int[2];
        strip.getLocationInWindow(xy);
        // For example, a strip at window x 0 that is 1000 wide gives x 100 at fraction 0.1 and x
        // 900 at 0.9; y is always the strip's vertical middle.
        float x = xy[0] + strip.getWidth() * fraction, y = xy[1] + strip.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at the same point form one tap, dispatched from
        // the root as a real touch would be.
        strip.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper by 400 ms lets the single-tap delay pass, so each tap is acted
        // on before the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The level labels of a gauge, left to right. */
    private static String levels(View gauge) {
        ViewGroup marks = gauge.findViewById(R.id.comeInJaugeContentLayout);
        StringBuilder s = new StringBuilder();
        // Only TextView children are labels, and any other children are skipped; trimming drops
        // the first label's leading space, so marks 1, 4, 5 and 10 read "1 4 5 10".
        for (int i = 0; i < marks.getChildCount(); i++)
            if (marks.getChildAt(i) instanceof TextView) s.append(' ').append(((TextView) marks.getChildAt(i)).getText());
        return s.toString().trim();
    }

    @Test
    public void theLoyaltySpaceShowsKittyAdvantagesAndHistory() {
        openLoyaltyFromTheAccount();
        AppHost.waitForScreen(activity, SSComeInFragment.class);
        AppHost.waitFor("the loyalty space", () -> shown(R.id.avantageLabelTextView) != null);
        assertEquals("Explorateur Camille Martin", text(R.id.comeInMySushiStateTextView) + " " + text(R.id.comeInMySushiNameTextView));
        // The kitty is compared through SSFormatters.prix so the test follows the app's own price
        // format.
        assertEquals(SSFormatters.prix(5.0), text(R.id.comeInCagnotteTextView));
        assertEquals("Expire le 30 juin 2027", text(R.id.comeInExpirationTextView));
        assertEquals(activity.getString(R.string.prochain_statut_dans_x_points).replace("{{0}}", "380"), text(R.id.comeInMySushiStatusNextStatusTextView)); // 500 - 120
        assertEquals("Un plateau offert", text(R.id.avantageLabelTextView)); // the one available now
        assertEquals("\uf06b", text(R.id.avantagePictoTextView)); // its "gift" glyph from the setup's font icons
        ViewGroup tabs = (ViewGroup) shown(R.id.comeInTypeAvantageView);
        // The extra tap at each end checks that the highlight stops at the first or last tab
        // instead of moving past it.
        for (int i = 0; i < 17; i++) tapTheTabs(0.1f); // left of the centre: 16 tabs back to the first, then once more
        // A full alpha of 1 with zero tolerance marks the highlighted tab, read from the first
        // child of tab 0.
        assertEquals(1f, ((ViewGroup) tabs.getChildAt(0)).getChildAt(0).getAlpha(), 0f); // the first tab stays the highlighted one
        for (int i = 0; i < 30; i++) tapTheTabs(0.9f); // right of it: 29 tabs on to the last, then once more
        assertEquals(1f, ((ViewGroup) tabs.getChildAt(29)).getChildAt(0).getAlpha(), 0f);

        shown(R.id.comeInHistoriqueButton).performClick();
        AppHost.waitForScreen(activity, SSHistoriqueFragment.class);
        AppHost.waitFor("the movements", () -> shown(R.id.mouvementStoreTextView) != null);
        assertEquals("Bastille", text(R.id.mouvementStoreTextView));
    }

    @Test
    public void comeInGaugesAndTheNextStatusUseTheConfiguredThresholdsFromBothLinks() {
        SSQueriesLibrary base = new SSQueriesLibrary(activity);
        // The flag is written to the local database and the helper closed before the link is sent,
        // so the space reads the new mode when it opens.
        base.getWritableDatabase().execSQL("UPDATE configurations SET value = ? WHERE id_configuration = ?", new Object[]{"0", "_MY_SUSHI_SHOP_ENABLED_"}); // a Come In site
        base.close();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://compte/come_in")));
        AppHost.waitForScreen(activity, SSComeInFragment.class);
        AppHost.waitFor("the gauges", () -> shown(R.id.comeInStatusLayout) != null);
        assertEquals("Numéro Come In : NL0001", text(R.id.comeInNumeroTextView));
        assertEquals("Ichi : 5% de votre commande en cagnotte", text(R.id.comeInStatusTextView));
        assertEquals("1 4 5 10", levels(shown(R.id.comeInCommandeJaugeView))); // 4 orders in 12 months
        assertEquals("1 96 150 300", levels(shown(R.id.comeInMontantJaugeView))); // 96.40 spent

        base = new SSQueriesLibrary(activity);
        base.getWritableDatabase().execSQL("UPDATE configurations SET value = ? WHERE id_configuration = ?", new Object[]{"1", "_MY_SUSHI_SHOP_ENABLED_"});
        base.getWritableDatabase().execSQL("UPDATE configurations SET value = ? WHERE id_configuration = ?", new Object[]{"", "_MY_IXDAVAN_GOURMET_START_POINT_"}); // a My Sushi site with no next threshold set
        base.close();
        // Kept so the wait below needs a new SSComeInFragment rather than the one already on top.
        SSFragmentParent first = AppHost.top(activity);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://compte/activation")));
        AppHost.waitFor("the loyalty space again", () -> AppHost.top(activity) != first && AppHost.top(activity) instanceof SSComeInFragment);
        AppHost.waitFor("the My Sushi status", () -> shown(R.id.comeInMySushiStatusLayout) != null);
        assertEquals("-", text(R.id.comeInMySushiStatusNextStatusTextView)); // no threshold, so no points left to it
    }

    @Test
    public void aLinkOpenedWhileTheLoyaltySpaceLoadsOpensItsScreenWithoutTheLoader() {
        // The loader belongs to the activity, so the same view can be read before and after the
        // screen changes.
        View loader = activity.findViewById(R.id.loaderAnimationLayout);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://compte/come_in")));
        // stepUntil advances only until the loader appears, so the load is still unfinished when
        // the next link is sent.
        AppHost.stepUntil("the space's load", () -> loader.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, loader.getVisibility());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://compte"))); // e.g. a notification tapped before the load ends
        activity.getSupportFragmentManager().executePendingTransactions(); // its screen replaces the space before the load's result is handled
        AppHost.settle();
        assertTrue(AppHost.top(activity) instanceof SSCompteFragment);
        // The loader must be hidden even though the load it belonged to was cut short.
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void theOptInIsClosedOnceThenAccepted() throws Exception {
        JSONObject customer = SSWebServices.customer(activity);
        customer.put("comein", "0"); // not a member yet
        // SSWebServices.current stores the changed customer and reloadCustomer passes it to the
        // activity, so the loyalty entry now leads to the opt-in screen.
        SSWebServices.current(activity, customer);
        activity.reloadCustomer(SSWebServices.customer(activity));

        openLoyaltyFromTheAccount();
        AppHost.waitForScreen(activity, MySushiRegisterFragment.class);
        assertEquals("Rejoignez le programme fidelite", text(R.id.mySushiRegisterTitleTextView));
        assertEquals("1 euro = 1 point a chaque commande | Des plateaux offerts selon vos points | Des offres reservees aux membres",
                text(R.id.mySushiRegisterItem1TextView) + " | " + text(R.id.mySushiRegisterItem2TextView) + " | " + text(R.id.mySushiRegisterItem3TextView));
        // Closing the opt-in must leave the member flag at 0.
        shown(R.id.mySushiRegisterCloseImageButton).performClick();
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        assertEquals("0", SSWebServices.customer(activity).getString("comein"));

        openLoyaltyFromTheAccount();
        AppHost.waitForScreen(activity, MySushiRegisterFragment.class);
        // Accepting must set the member flag to 1, which is read back from the stored customer.
        shown(R.id.mySushiRegisterValidateButton).performClick();
        AppHost.waitForScreen(activity, MySushiRegisterConfirmationFragment.class);
        assertEquals("Bienvenue dans le programme fidelite", text(R.id.mySushiRegisterTitleTextView));
        assertEquals("1", SSWebServices.customer(activity).getString("comein"));
        shown(R.id.mySushiRegisterContinueButton).performClick();
        AppHost.waitForScreen(activity, SSCompteFragment.class);

        // Once the customer is a member, the same entry opens the loyalty space itself.
        openLoyaltyFromTheAccount();
        AppHost.waitForScreen(activity, SSComeInFragment.class);
    }
}
