/*
 * Robolectric tests that run the app's SSWebServices calls from the carte screen against a
 * StubServer: a late server clock that closes the shop, a lost session cookie that signs the
 * customer out, cart totals that outlive the in-memory cookies, discount codes, and a payment that
 * empties the cart and creates an order. Each test gets a newly started server and a newly
 * launched activity. The class runs with fr-rFR qualifiers, so every R.string text it compares is
 * the French one.
 */
package com.ixdavan.common.webservices;

import android.app.AlertDialog;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.utils.SSCookieManager;
import com.ixdavan.common.utils.SSGeolocation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.LocalDate;
import java.time.ZoneId;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's REST calls against the server: the headers it acts on, the session it keeps, the cart and payment rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSWebServicesTest {

    /** A tray with a free sauce and two sodas, as the side-dish screen sends it. */
    private static final String TRAY = "{\"id_product\":\"101\",\"quantity\":1,\"sidedish\":{\"1001\":[\"402\"],\"1002\":[{\"id\":\"201\",\"quantity\":2}]}}";
    /**
     * Dates are computed in this zone, so "3:00 today" and "tomorrow" are Paris calendar days
     * rather than the JVM's own days.
     */
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    private StubServer server;
    private BaseActivity activity;

    @Before
    public void openTheCarte() throws Exception {
        // customerConnected is static and so outlives a test within one JVM; it is reset so that
        // each test starts signed out.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        activity = AppHost.launchToCarte();
    }

    @After
    public void stopServer() {
        // It is reset again after the test, because a test that signs in leaves it set.
        SSWebServices.customerConnected = false;
        AppHost.stop(server);
    }

    @Test
    public void serverHeadersCloseTheStoreAndSignTheCustomerOut() throws Exception {
        // With the server clock at 3:00, asking to order right away ("now":"1") must bring up the
        // alert that the shop has closed.
        server.setTime(LocalDate.now(PARIS).atTime(3, 0));
        SSWebServices.deliveryoptions(activity, new JSONObject("{\"vae\":\"1\",\"id_store\":\"1\",\"now\":\"1\"}"));
        assertEquals(activity.getString(R.string.cher_client_malheureusement_votre_shop_a_ferme), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        SSWebServices.signin(activity, "test@example.com", "password1", null);
        activity.reloadCustomer(SSWebServices.customer(activity));
        assertTrue(SSGeolocation.shared().isConnected());
        // Both the app's stored cookies and the process-wide CookieHandler are replaced, so no
        // copy of the session is left for the cart request.
        SSCookieManager.clearCookies(activity); // the session is lost
        CookieHandler.setDefault(new CookieManager());
        SSWebServices.cart(activity);
        // The lost session must send the app back to the sign-in screen and show the disconnected
        // alert.
        assertTrue(AppHost.top(activity) instanceof SSOuvertureCompteConnexion);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.vous_avez_ete_deconnecte), shadowOf(dialog).getMessage());
        // The customer only becomes signed out after the alert's neutral button is tapped, and
        // then not at once, hence the wait.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor("the customer signed out", () -> !SSGeolocation.shared().isConnected());
    }

    @Test
    public void cartPricesKeepsDiscountsAndDeletesLines() throws Exception {
        // 18.90 the tray, the sauce free, 2 x 2.50 the sodas
        assertEquals("23.90", SSWebServices.cartAdd(activity, new JSONObject(TRAY)).getString("total_price_ttc"));
        CookieHandler.setDefault(new CookieManager()); // a new process: only the stored cookies are left
        JSONObject line = SSWebServices.cart(activity).getJSONArray("products").getJSONObject(0);
        // The cart read back with only the stored cookies still carries the side dishes' prices,
        // so its total matches the one given by cartAdd.
        assertEquals("23.90", line.getString("total_price_ttc"));

        assertEquals("Ce code promo n'existe pas", SSWebServices.discount(activity, "NOPE").getString("error"));
        // BIENVENUE takes 10% off: 23.90 × 0.9 = 21.51.
        assertEquals("21.51", SSWebServices.discount(activity, "BIENVENUE").getString("total_price_ttc"));

        // The line goes back to cartDelete as the cart listed it, less its quantity; after this
        // the cart must hold no products.
        line.remove("quantity");
        assertEquals(0, SSWebServices.cartDelete(activity, line).getJSONArray("products").length());
    }

    @Test
    public void paymentOrdersTheCartAndListsTheOrder() throws Exception {
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        SSWebServices.cartAdd(activity, new JSONObject(TRAY));
        String tomorrow = LocalDate.now(PARIS).plusDays(1).toString();
        // "now":"0" with a date and time sets the delivery for tomorrow at 12:00, so the order has
        // a slot in the future.
        SSWebServices.deliveryoptions(activity, new JSONObject("{\"vae\":\"1\",\"id_store\":\"1\",\"now\":\"0\",\"order_date\":\"" + tomorrow + "\",\"order_time\":\"12:00:00\"}"));

        // The total sent, 23.9, is the cart's 23.90 from the tray above, paid in a single payment.
        JSONObject paid = SSWebServices.paiement(activity, new JSONObject("{\"id_payment_mode\":\"2\",\"use_multiple_payment\":\"false\",\"total_price_ttc\":\"23.9\"}"));
        assertEquals(1, paid.getInt("status"));
        // The payment must empty the cart, and the new order must come first in the order list.
        assertEquals(0, SSWebServices.cart(activity).getJSONArray("products").length());
        assertEquals(paid.getString("id_order"), SSWebServices.orders(activity).getJSONObject(0).getString("id_order"));
    }
}
