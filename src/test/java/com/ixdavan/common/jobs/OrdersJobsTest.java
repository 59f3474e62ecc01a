/*
 * Robolectric job tests for the orders tab, its reorder button and order tracking. Before each
 * test a fresh stub server starts and AppHost.launchToCarte builds the activity. Most tests then
 * sign in directly through SSWebServices, place orders on the server with pay, and call signedIn
 * so that the screens receive the customer and the cart. pay moves the server's clock to place
 * each order before or after DAY. The private helpers find views in the window's decor view. click
 * waits until its target is shown and the loader is gone. text returns an empty string for a
 * missing view, so a waitFor condition can keep polling.
 */
package com.ixdavan.common.jobs;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.fragments.commande.SSCommandeSuiviFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.commande.connexion.SSCommandeConnexionFragment;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29 orders and reorder, J30 order tracking, J31 sign-in from the orders tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class OrdersJobsTest {

    /** The server's "today": a Wednesday, so that every shop is open the days around it. */
    private static final LocalDate DAY = LocalDate.now(ZoneId.of("Europe/Paris")).with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));

    /**
     * Started again for each test. pay and the tracking test move its clock with setTime, so it
     * also serves as the app's notion of now.
     */
    private StubServer server;
    private BaseActivity activity;

    /**
     * customerConnected is a static, so it keeps the previous test's value unless it is reset
     * before the app launches.
     */
    @Before
    public void start() throws Exception {
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        activity = AppHost.launchToCarte();
    }

    /**
     * The static is reset and the server stopped here as well, so a failing test leaves neither a
     * signed-in flag nor a running server for the next one.
     */
    @After
    public void stop() {
        SSWebServices.customerConnected = false;
        AppHost.stop(server);
    }

    /**
     * One order's slot falls before DAY and one after it. The finished tab should show the first
     * order, the in-progress tab the second, and the footer badge the count 1.
     */
    @Test
    public void ordersTabSplitsTheOrdersShowsTheBadgeAndReorderRefillsTheCart() throws Exception {
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        // Because the day is before DAY, pay sets the clock to 10:00 of that day. The noon slot is
        // still ahead when the order is paid, and it is behind once the clock returns to DAY.
        String past = pay(DAY.minusDays(2), "1", "111", "201");
        // Because this day is after DAY, the order is paid at 10:00 of DAY for noon the next day,
        // so it stays in progress.
        String current = pay(DAY.plusDays(1), "1", "113");
        // The signin call above changes no screen. These messages hand the new customer and cart
        // to the app, as a sign-in screen does.
        signedIn();

        click(R.id.navigationFooterCommandesItemView);
        AppHost.waitForScreen(activity, SSCommandesFragment.class);
        // The orders load asynchronously, so the badge is polled rather than read once.
        AppHost.waitFor("the badge", () -> text(R.id.navigationFooterCommandesBadgeTextView).equals("1"));
        assertEquals(number(past), text(R.id.commandeNumeroTextView));
        click(R.id.segmentedItem2TextView);
        // The in-progress list shows the same formatted number as number(), but in upper case.
        AppHost.waitFor("the order in progress", () -> text(R.id.encoursNumeroTextView).equals(number(current).toUpperCase()));
        // The test switches back to the finished orders, whose row carries the reorder button
        // clicked next.
        click(R.id.segmentedItem1TextView);

        click(R.id.commandeRepasserButton);
        AppHost.waitForScreen(activity, SSPanierFragment.class);
        LinearLayout rows = activity.findViewById(R.id.panierProduitsContentLayout);
        // The test waits for two rows, one for each product of the past order. The server cart is
        // then expected to list them in the order they were paid.
        AppHost.waitFor("the cart lines", () -> rows.getChildCount() == 2);
        JSONArray lines = SSWebServices.cart(activity).getJSONArray("products");
        assertEquals("111", lines.getJSONObject(0).getString("id_product"));
        assertEquals("201", lines.getJSONObject(1).getString("id_product"));
    }

    @Test
    public void reorderWithAProductOutOfStockAsksFirstThenAddsTheRest() throws Exception {
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        // Product 302 is paid at store 1. The next line moves the cart's slot to store 2, where
        // the reorder cannot supply it.
        pay(DAY.minusDays(2), "1", "111", "302");
        slot(DAY.plusDays(1), "2"); // the Opera shop has no coconut pearls
        signedIn();

        click(R.id.navigationFooterCommandesItemView);
        click(R.id.commandeRepasserButton);
        // The alert comes before anything is added, which is why the cart is still empty on the
        // next line.
        AppHost.waitFor("the question", () -> AppHost.alertMessage().equals(activity.getString(R.string.certains_produits_de_cette_commande_ne_sont_plus_disponibles)));
        assertEquals(0, SSWebServices.cart(activity).getJSONArray("products").length());
        // Accepting the alert adds only the products still available, so the cart ends with 111
        // alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitForScreen(activity, SSPanierFragment.class);
        JSONArray lines = SSWebServices.cart(activity).getJSONArray("products");
        assertEquals(1, lines.length());
        assertEquals("111", lines.getJSONObject(0).getString("id_product"));
    }

    @Test
    public void trackingShowsTheOrderAndMovesOnEveryMinute() throws Exception {
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        // The same id is passed twice, so pay calls cartAdd twice with a quantity of 1 each time.
        pay(DAY.plusDays(1), "1", "111", "111");
        signedIn();

        click(R.id.navigationFooterCommandesItemView);
        click(R.id.segmentedItem2TextView);
        click(R.id.encoursLayout);
        AppHost.waitForScreen(activity, SSCommandeSuiviFragment.class);
        AppHost.waitFor("the order", () -> text(R.id.commandeEtatTextView).equals(activity.getString(R.string.commande_validee)));
        assertTrue(text(R.id.commandeTitreSuiviTextView).contains("Bastille"));
        assertEquals(SSFormatters.prix(11.0), text(R.id.commandeSuiviTotalTextView));
        assertEquals(activity.getString(R.string.x_pieces).replace("{{0}}", "12"), text(R.id.commandeSuiviPieceTextView));
        // The tracking screen lists three steps for this order.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.commandeEtapesLayout)).getChildCount());

        // setTime moves the server's clock to midnight of the slot's day.
        server.setTime(DAY.plusDays(1).atStartOfDay()); // half-way to the slot
        // The main looper is idled for 60 seconds of virtual time, so delayed work posted on it
        // runs and the screen asks the server again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppHost.waitFor("the next step", () -> text(R.id.commandeEtatTextView).equals(activity.getString(R.string.commande_en_preparation)));
        assertEquals(activity.getString(R.string.etape_a_venir_n).replace("{{0}}", activity.getString(R.string.commande_prete)),
                text(R.id.commandeProchaineEtapeTextView));
    }

    @Test
    public void signedOutTheOrdersTabSignsInThenShowsTheOrders() throws Exception {
        click(R.id.navigationFooterCommandesItemView);
        AppHost.waitForScreen(activity, SSCommandeConnexionFragment.class);
        type(R.id.emailEditText, "test@example");
        click(R.id.connexionButton);
        // The malformed address is rejected without a server call, so the alert is read at once
        // rather than awaited.
        assertEquals(activity.getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), AppHost.alertMessage());

        type(R.id.emailEditText, "test@example.com");
        type(R.id.mdpEditText, "password2");
        click(R.id.connexionButton);
        // This message comes from the server's refusal, so the test has to wait for it.
        AppHost.waitFor("the server's refusal", () -> AppHost.alertMessage().equals("E-mail ou mot de passe incorrect"));

        type(R.id.mdpEditText, "password1");
        click(R.id.connexionButton);
        AppHost.waitForScreen(activity, SSCommandesFragment.class);
        // The stub already holds a finished order with id "1" for this customer, although this
        // test paid nothing.
        AppHost.waitFor("the finished order", () -> text(R.id.commandeNumeroTextView).equals(number("1")));
        click(R.id.commandeDetailButton);
        AppHost.waitFor("the order's lines", () -> text(R.id.produitTitleTextView).equals("California poulet"));
        click(R.id.commandeRepasserButton);
        // With the cart refilled, the app opens the delivery screen before the cart.
        AppHost.waitForScreen(activity, SSLivraisonFragment.class); // the refilled cart asks where first
        JSONArray lines = SSWebServices.cart(activity).getJSONArray("products");
        // The ids and quantities of both lines are joined into one string, so a failure shows the
        // whole cart at once.
        assertEquals("113 x2, 201 x1", lines.getJSONObject(0).getString("id_product") + " x" + lines.getJSONObject(0).getInt("quantity") + ", "
                + lines.getJSONObject(1).getString("id_product") + " x" + lines.getJSONObject(1).getInt("quantity"));
        assertTrue(SSGeolocation.shared().isConnected());
    }

    /** Pays cash a takeaway order of these products (one of each) at this shop for noon that day, at 10:00 of it or of DAY. */
    private String pay(LocalDate day, String store, String... products) throws Exception {
        // Examples: DAY minus 2 is paid at 10:00 of that day. DAY plus 1 is paid at 10:00 of DAY,
        // because a payment is never placed later than DAY.
        server.setTime((day.isBefore(DAY) ? day : DAY).atTime(10, 0));
        // Each id gets its own cartAdd with a quantity of 1, so a repeated id adds to that
        // product's quantity.
        for (String product : products)
            SSWebServices.cartAdd(activity, new JSONObject().put("id_product", product).put("quantity", 1));
        // The slot is set after the products are added and before the payment, the order in which
        // the checkout screens reach the server.
        slot(day, store);
        // The id of the new order is read from the payment response.
        String id = SSWebServices.paiement(activity, new JSONObject("{\"id_payment_mode\":\"2\",\"use_multiple_payment\":\"false\"}")).getString("id_order");
        // The clock returns to 10:00 of DAY whatever day was paid, so later calls all see the same
        // present.
        server.setTime(DAY.atTime(10, 0));
        return id;
    }

    /** Takeaway at this shop at noon that day, as the delivery screen sets it. */
    private void slot(LocalDate day, String store) throws Exception {
        // LocalDate.toString writes the date in yyyy-MM-dd form, and the hour is always noon.
        SSWebServices.deliveryoptions(activity, new JSONObject().put("vae", "1").put("id_store", store).put("now", "0")
                .put("order_date", day.toString()).put("order_time", "12:00:00"));
    }

    /** What a sign-in screen hands the app once the customer is signed in: the customer and the cart. */
    private void signedIn() {
        EventBus.getDefault().post(new SSBusMessage(3, SSWebServices.customer(activity)));
        EventBus.getDefault().post(new SSBusMessage(1, SSWebServices.cart(activity)));
    }

    private String number(String idOrder) {
        // Fills the {{0}} placeholder of the localized order label with the id. For example, "1"
        // gives the label as the orders list shows it for order 1.
        return activity.getString(R.string.commande_n_x).replace("{{0}}", idOrder);
    }

    private View view(int id) {
        // Returns null when the view is not shown, which text relies on.
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        // The check for the loader keeps a click from landing while a screen is still loading. The
        // resource entry name labels the wait if it times out.
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> view(id) != null && view(R.id.loaderAnimationLayout) == null);
        view(id).performClick();
    }

    /**
     * Nothing waits here, so this helper is only used once its screen is known to be shown.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * A missing view reads as "" rather than throwing, so that waitFor conditions comparing text
     * keep polling.
     */
    private String text(int id) {
        View view = view(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
