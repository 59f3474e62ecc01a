/*
 * Places orders through the payment screen end to end, against a stub server, in a French locale.
 * Each test fills the cart and picks a slot through OrderingSteps, chooses a payment mode, then
 * checks the screen and the order, cart or customer that SSWebServices reads back. Before each
 * test a new server starts, OrderingSteps.forgetEarlierRuns runs, and a signed-in activity is
 * launched. Dialogs are matched by their exact message through ShadowAlertDialog, and order()
 * waits for the tracking screen that a placed order opens.
 */
package com.ixdavan.common.jobs;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.commande.SSCommandeSuiviFragment;
import com.ixdavan.common.view.carte.panier.SSCvcView;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubserver.StubServer;

import static com.ixdavan.common.jobs.OrderingSteps.addToCart;
import static com.ixdavan.common.jobs.OrderingSteps.checkout;
import static com.ixdavan.common.jobs.OrderingSteps.chooseLaterSlot;
import static com.ixdavan.common.jobs.OrderingSteps.chooseMode;
import static com.ixdavan.common.jobs.OrderingSteps.click;
import static com.ixdavan.common.jobs.OrderingSteps.launchSignedIn;
import static com.ixdavan.common.jobs.OrderingSteps.shown;
import static com.ixdavan.common.jobs.OrderingSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: the payment screen, its modes and the server's answers to doPayment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class CheckoutJobsTest {

    private StubServer server;
    private BaseActivity activity;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        OrderingSteps.forgetEarlierRuns();
        activity = launchSignedIn();
    }

    @After
    public void stop() {
        AppHost.stop(server);
    }

    private String text(int id) {
        return ((TextView) shown(activity, id)).getText().toString();
    }

    /** The dialog showing this message, once it shows. */
    private AlertDialog dialog(String message) {
        AppHost.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void order() {
        // Pressing order counts as done only once the tracking screen is on top.
        click(activity, R.id.finalisationCommanderLayout);
        AppHost.waitForScreen(activity, SSCommandeSuiviFragment.class);
    }

    @Test
    public void cashWithChangePlacesTheDeliveryOrderAndOpensItsTracking() throws Exception {
        // Order n° 1 again: 14,90 € of products, whose 2,90 € fee takes the total over the 15 € minimum.
        addToCart(activity, "113", 2);
        addToCart(activity, "201", 1);
        chooseLaterSlot(activity, null, 2);
        checkout(activity);
        chooseMode(activity, "CashOnDeliveryProvider");
        // A 50 € note to change is entered and confirmed. The mode line then names cash and the
        // change to bring.
        type(activity, R.id.monnaieEditText, "50");
        click(activity, R.id.monnaieValiderButton);
        // The "." in the pattern stands for whatever space the locale puts before €.
        assertTrue(text(R.id.finalisationModeTextView), text(R.id.finalisationModeTextView).matches("Especes \\(monnaie à prévoir : 50,00.€\\)"));
        order();

        // Placing the order empties the cart.
        assertEquals(0, SSWebServices.cart(activity).getJSONArray("products").length());
        JSONObject placed = SSWebServices.orders(activity).getJSONObject(0);
        // Total 14.90 + 2.90 = 17.80. The date is two days ahead (86400000 ms is one day) at
        // 11:00:00, because the digits and colons in the pattern are not pattern letters and are
        // written as they stand.
        assertEquals("Especes 17.80 1 " + new SimpleDateFormat("yyyy-MM-dd 11:00:00").format(new Date(System.currentTimeMillis() + 2 * 86400000L)),
                placed.getString("payment") + " " + placed.getString("total_paid") + " " + placed.getString("id_address_delivery") + " " + placed.getString("delivery_date_desired"));
    }

    @Test
    public void aWrongTaxNumberAndASavedCardWithoutItsCvcAreNotPaid() throws Exception {
        // An empty tax identification number on the current record makes the screen ask for one.
        SSWebServices.current(activity, new JSONObject().put("tax_indentification_number", ""));
        addToCart(activity, "103", 1);
        chooseLaterSlot(activity, "bastille", 2);
        checkout(activity);
        // The saved card shows masked, and it is the selected mode.
        AppHost.waitFor("the saved card", () -> text(R.id.finalisationModeTextView).equals("XXXXXXXXXXXX4242"));
        // The first number is refused with a dialog. After it is dismissed, the second number
        // passes and the order asks for the card's CVC.
        type(activity, R.id.finalisationFiscalEditText, "123456780");
        click(activity, R.id.finalisationCommanderLayout);
        dialog(activity.getString(R.string.ce_numero_fiscal_n_est_pas_valide)).dismiss();
        type(activity, R.id.finalisationFiscalEditText, "123456789");
        click(activity, R.id.finalisationCommanderLayout);
        // A two-digit CVC is refused, and the CVC popup stays on screen.
        type(activity, R.id.cvcEditText, "12");
        click(activity, R.id.cvcValiderButton);
        dialog(activity.getString(R.string.merci_de_saisir_un_cvc_valide));
        assertTrue(AppHost.shown(activity.getWindow().getDecorView(), R.id.cvcEditText).getParent().getParent() instanceof SSCvcView);
        assertEquals(1, SSWebServices.orders(activity).length()); // only the customer's earlier, finished order
    }

    @Test
    public void theLoyaltyBalanceCoveringTheTotalPaysWithTheZeroMode() throws Exception {
        addToCart(activity, "112", 1);
        chooseLaterSlot(activity, "bastille", 2);
        checkout(activity);
        // The customer has a 5,00 € balance.
        assertTrue(text(R.id.finalisationCagnotteBalanceTextView).matches("Solde : 5,00.€"));
        click(activity, R.id.finalisationCagnotteSwitchButton);
        AppHost.waitFor("the zero mode", () -> text(R.id.finalisationModeTextView).equals("Gratuit"));
        order();

        JSONObject placed = SSWebServices.orders(activity).getJSONObject(0);
        assertEquals("Gratuit 0.00", placed.getString("payment") + " " + placed.getString("total_paid"));
        // 5.00 − 4.90 for maki 112 leaves 0.10 on the balance, and the order itself is paid 0.00.
        assertEquals("0.10", SSWebServices.customer(activity).getString("customer_loyalty_cagnotte"));
    }

    @Test
    public void aTypedPartOfTheLoyaltyBalanceIsDeductedToTheCent() throws Exception {
        addToCart(activity, "113", 2);
        addToCart(activity, "201", 1);
        chooseLaterSlot(activity, null, 2);
        checkout(activity);
        // The balance is first switched on in full, then a typed 2,30 replaces the amount. Each
        // change waits for the screen to reload.
        click(activity, R.id.finalisationCagnotteSwitchButton);
        OrderingSteps.loaded(activity);
        click(activity, R.id.finalisationCagnotteAmountButton);
        type(activity, R.id.cagnotteEditText, "2,30");
        click(activity, R.id.cagnotteValiderButton);
        OrderingSteps.loaded(activity);
        chooseMode(activity, "CashOnDeliveryProvider");
        click(activity, R.id.monnaieNoMonnaieButton);
        order();

        // 17.80 − 2.30 = 15.50, the same cart as the cash test with the typed part taken off to
        // the cent.
        assertEquals("15.50", SSWebServices.orders(activity).getJSONObject(0).getString("total_paid"));
    }

    @Test
    public void aLargeCashOrderIsConfirmedWithTheCodeTheServerSends() throws Exception {
        // Two of product 103 make an order large enough that cash must be confirmed by a code sent
        // by SMS.
        addToCart(activity, "103", 2);
        chooseLaterSlot(activity, null, 2);
        checkout(activity);
        chooseMode(activity, "CashOnDeliveryProvider");
        click(activity, R.id.monnaieNoMonnaieButton);
        click(activity, R.id.finalisationCommanderLayout);
        dialog("Pour confirmer ce paiement en especes, un code va vous etre envoye par SMS au +33612345678").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Saisissez le code recu par SMS", text(R.id.smsCodeTitleTextView));
        // A wrong code keeps the popup open, and its title changes to say the code was wrong.
        type(activity, R.id.smsCodeEditText, "1357");
        click(activity, R.id.smsCodeValiderButton);
        AppHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the closed popup's fade is over
        assertEquals("Code incorrect, saisissez le code recu par SMS", text(R.id.smsCodeTitleTextView));
        type(activity, R.id.smsCodeEditText, "2468");
        click(activity, R.id.smsCodeValiderButton);
        AppHost.waitForScreen(activity, SSCommandeSuiviFragment.class);

        // Only the right code places the order, for 79.80.
        assertEquals("79.80", SSWebServices.orders(activity).getJSONObject(0).getString("total_paid"));
    }

    @Test
    public void aProductTheShopRanOutOfIsOfferedForRemoval() throws Exception {
        addToCart(activity, "111", 1);
        addToCart(activity, "301", 1);
        chooseLaterSlot(activity, "bastille", 2);
        checkout(activity);
        // Product 301 runs out after the payment screen has loaded, so the shortage only shows
        // when the order is placed.
        server.runOut("1", "301");
        chooseMode(activity, "CashOnDeliveryProvider");
        click(activity, R.id.finalisationCommanderLayout);
        dialog("Certains produits sont indisponibles\n" + activity.getString(R.string.souhaitez_vous_retirer_le_produit_du_panier))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The JSON read can throw a checked exception, which the polling lambda cannot declare, so
        // it is wrapped in an AssertionError.
        AppHost.waitFor("the product removed", () -> {
            try {
                return SSWebServices.cart(activity).getJSONArray("products").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Only the product that ran out is removed, and 111 stays.
        assertEquals("111", SSWebServices.cart(activity).getJSONArray("products").getJSONObject(0).getString("id_product"));
    }
}
