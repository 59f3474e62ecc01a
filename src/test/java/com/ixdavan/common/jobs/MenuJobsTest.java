/*
 * Robolectric tests that drive the app's BaseActivity against a stub server, checking the side
 * menu: how it opens and closes, the intent each row starts, the footer's version and the
 * sign-out. Each test begins on the orders tab's sign-in screen. To get there, setup starts on the
 * country screen, presses its start button, goes to the carte and then opens the orders tab. The
 * helpers work on the menu's ListView and return the intent a touched row starts. A test either
 * checks that intent or hands it back to the controller as a new intent, so the running activity
 * routes it as it would a deep link.
 */
package com.ixdavan.common.jobs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.commande.connexion.SSCommandeConnexionFragment;
import com.ixdavan.common.fragments.menu.recrutement.SSRecrutementFragment;
import com.ixdavan.common.fragments.ouverture.SSCountriesFragment;
import com.ixdavan.common.models.commons.SSMenuItem;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J42: the side menu in a new install's first session, opened from the navigation bar, whose button
 * closes it again: on screen at its width, the server's items by touch, the app version and the sign-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class MenuJobsTest {

    /**
     * Started before each test and stopped after it, so no test sees another test's server.
     */
    private StubServer server;
    /**
     * The controller is kept as well as the activity, because newIntent on it is how a test
     * delivers a started intent back to the running activity.
     */
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startOnTheOrdersTab() throws Exception {
        server = AppHost.startServer();
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.waitForScreen(activity, SSCountriesFragment.class);
        // Waiting for the sites list to be visible first means the start button is pressed only
        // after the country data has loaded.
        AppHost.waitFor("the sites", () -> activity.findViewById(R.id.countryLoopView).getVisibility() == View.VISIBLE);
        click(R.id.countryStartButton);
        AppHost.toCarte(activity);
        click(R.id.navigationFooterCommandesItemView);
        // Setup ends here on purpose: footerSignsOut fills the email and password fields of this
        // sign-in screen without navigating anywhere first.
        AppHost.waitForScreen(activity, SSCommandeConnexionFragment.class);
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    @Test
    public void firstOpeningClosesByItsButtonAndAnItemOpensItsDeepLink() {
        openMenu();
        // The screen has slid aside: its menu button, touched where it shows, closes the menu.
        AppHost.touch(AppHost.shown(activity.getWindow().getDecorView(), R.id.showMenuLayout), 0);
        // The overlay turning GONE is the sign that the menu has closed. openMenu waits for the
        // same overlay to become VISIBLE.
        AppHost.waitFor("the menu closed", () -> activity.findViewById(R.id.menuOpenOverlayView).getVisibility() == View.GONE);
        openMenu();
        toFooter();
        // text() reads only a view that is shown, so this must follow toFooter. Before that, the
        // version row is scrolled out of reach and shown() finds nothing.
        assertEquals("V1.0", text(R.id.footerAppVersionTextView));

        Intent link = tap("Recrutement");

        // Touching a row closes the menu as well as starting its intent.
        assertEquals(View.GONE, activity.findViewById(R.id.menuOpenOverlayView).getVisibility());
        assertEquals("ixdavan://recrutement", link.getDataString());
        // Delivering the link through newIntent stands in for the system handing the deep link
        // back to the same activity, which then opens the recruitment screen.
        controller.newIntent(link);
        AppHost.waitForScreen(activity, SSRecrutementFragment.class);
    }

    @Test
    public void eachTargetOpensItsOwnWay() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);

        openMenu();
        assertEquals("ixdavan://news/liste", tap("Actualites").getDataString());
        openMenu();
        Intent blog = tap("Blog");
        assertEquals("https://blog.example/", blog.getDataString());
        assertEquals("org.example.browser", blog.getPackage());
        openMenu();
        // The allergens row is checked by its MIME type, because it starts a PDF viewer rather
        // than a deep link.
        assertEquals("application/pdf", tap("Allergenes").getType());

        openMenu();
        controller.newIntent(tap("Nos engagements"));
        // tap() has already taken the first started intent off the queue. The next one is
        // therefore the SSWebActivity that the activity starts while handling the link, with the
        // platform and app version added to the URL.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SSWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.ixdavan.fr/engagements?plateform=android&app_version=1.0", page.getStringExtra("urlString"));
    }

    @Test
    public void footerSignsOut() throws Exception {
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("test@example.com");
        ((EditText) activity.findViewById(R.id.mdpEditText)).setText("password1");
        // The stub account signs in as Camille, and the menu header then greets that name.
        click(R.id.connexionButton);
        AppHost.waitForScreen(activity, SSCommandesFragment.class);
        openMenu();
        assertEquals("Camille", text(R.id.menuHeaderAccountTextView));
        toFooter();

        click(R.id.footerDeconnexionTextView);

        // The wait ends only when the sign-out row can no longer be found among the shown views.
        AppHost.waitFor("the sign-out row gone", () -> AppHost.shown(activity.getWindow().getDecorView(), R.id.footerDeconnexionTextView) == null);
        // An empty id_customer in the stored customer shows that signing out reached the saved
        // data, not just the menu.
        assertEquals("", SSWebServices.customer(activity).optString("id_customer"));
        ((ListView) activity.findViewById(R.id.menuListView)).setSelection(0);
        // After scrolling back to the top, the header must offer sign-in in place of the account
        // name.
        AppHost.waitFor("the sign-in button", () -> AppHost.shown(activity.getWindow().getDecorView(), R.id.menuHeaderConnexionTextView) != null);
    }

    /** Opens the menu and waits until it is wholly on screen, as wide as its rows make it. */
    private void openMenu() {
        // The wait needs both conditions. The overlay shows at once, but later touches must land
        // where the menu finally rests, not on its way in.
        click(R.id.showMenuLayout);
        View menu = activity.findViewById(R.id.menuView);
        AppHost.waitFor("the menu on screen", () -> activity.findViewById(R.id.menuOpenOverlayView).getVisibility() == View.VISIBLE
                && AppHost.wholeOnScreen(menu));
    }

    /** Scrolls the list to its end, where a long menu keeps its footer. */
    private void toFooter() {
        ListView list = activity.findViewById(R.id.menuListView);
        // The last position is the list's end, so setSelection brings the footer row into the
        // laid-out children.
        list.setSelection(list.getCount() - 1);
        AppHost.waitFor("the footer", () -> AppHost.shown(list, R.id.footerAppVersionTextView) != null);
    }

    /** Scrolls to the row with this label, touches it where it is on screen and returns the intent it starts. */
    private Intent tap(String label) {
        ListView list = activity.findViewById(R.id.menuListView);
        // Searches adapter items from position 0. Items that are not SSMenuItem, such as the
        // header or footer, are skipped by the instanceof test. The label must belong to some row.
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof SSMenuItem && label.equals(((SSMenuItem) list.getItemAtPosition(position)).getLabel()))) position++;
        list.setSelection(position);
        // The lambda below needs an effectively final copy of position.
        int row = position;
        AppHost.waitFor(label, () -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
        // Clearing the queue first means the intent read afterwards is the one this touch starts,
        // not one left over from an earlier step.
        shadowOf(activity).clearNextStartedActivities();
        // ListView children cover only the rows on screen, so the child index is the position
        // minus the first visible position. For example, position 12 with row 9 first on screen is
        // child 3.
        AppHost.touch(list.getChildAt(row - list.getFirstVisiblePosition()), 0);
        // A one-element array lets the polling lambda store the intent it finds, so the method can
        // return it.
        Intent[] started = new Intent[1];
        AppHost.waitFor("what " + label + " opens", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void click(int id) {
        // Waits until the view is shown; the resource entry name only labels the wait. The click
        // then goes to the shown view itself.
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> AppHost.shown(activity.getWindow().getDecorView(), id) != null);
        AppHost.shown(activity.getWindow().getDecorView(), id).performClick();
    }

    private String text(int id) {
        // The view must be shown. shown() gives null otherwise, and getText() would then throw.
        return ((TextView) AppHost.shown(activity.getWindow().getDecorView(), id)).getText().toString();
    }
}
