/*
 * Robolectric job tests for the saved payment means screen. Setup starts the stub server, reaches
 * the carte, signs in directly and passes the customer to the activity. It then opens the screen
 * with a view intent and waits for the list to hold the saved card and its footer. One test
 * deletes the card through a long press and its confirmation dialog. The other goes through the
 * add row to the shop picker, then checks that the chosen shop's payment restrictions are stored
 * and that the customer still has exactly one card.
 */
package com.ixdavan.common.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.compte.paiement.SSPaiementFragment;
import com.ixdavan.common.fragments.compte.paiement.SSPaiementShopFragment;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37: the saved cards, listed and deleted; "add" only refreshes a shop's payment modes. Reached by the link compte/payment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PaymentJobsTest {

    private StubServer server;
    private BaseActivity activity;
    /**
     * The list captured in setup. Its child 0 is the saved card, and the last child is the add
     * footer.
     */
    private ListView cards;

    @Before
    public void openPaymentMeans() throws Exception {
        // Reset before the launch because the static survives the previous test.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        AppHost.chooseFrance();
        ActivityController<BaseActivity> controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.toCarte(activity);
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        // signin alone gives the activity nothing. reloadCustomer passes it the signed-in customer
        // before the account screen opens.
        activity.reloadCustomer(SSWebServices.customer(activity));
        // The link is delivered to the running activity through newIntent, as a tapped link would
        // be, and it routes to the payment means screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://compte/payment")));
        AppHost.waitForScreen(activity, SSPaiementFragment.class);
        cards = (ListView) shown(R.id.paiementListView);
        AppHost.waitFor("the saved card", () -> cards.getChildCount() > 1); // the card and the "add" footer
    }

    @After
    public void stopServer() {
        SSWebServices.customerConnected = false;
        AppHost.stop(server);
    }

    private View shown(int id) {
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void aSavedCardIsListedThenDeleted() throws Exception {
        assertEquals("XXXX-XXXX-XXXX-4242", ((TextView) cards.getChildAt(0).findViewById(R.id.carteNumeroTextView)).getText().toString());
        AppHost.waitFor("the card's Visa picture", () -> server.imageAskedFor("/paymentbrand-811-120x80/visa.png")); // its brand from the setup
        // The long press is simulated by calling the list's listener directly for position 0, the
        // saved card.
        cards.getOnItemLongClickListener().onItemLongClick(cards, cards.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.etes_vous_sur_de_vouloir_supprimer_cette_carte), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppHost.waitFor("the empty list", () -> shown(R.id.paiementEmptyLayout) != null);
        // The card is gone on the server too, not only from the list.
        assertEquals(0, SSWebServices.customer(activity).getJSONArray("card").length());
    }

    @Test
    public void addingOnlyStoresTheChosenShopsPaymentModes() throws Exception {
        // Before the shop is picked, no restrictions are stored for shop 2.
        assertTrue(SSSetupDAO.paiementsRestrictions(activity, 2, true).isEmpty());
        shown(R.id.ajouterLayout).performClick();
        AppHost.waitForScreen(activity, SSPaiementShopFragment.class);
        ((EditText) shown(R.id.paiementShopRechercheEditText)).setText("opera");
        ((ListView) shown(R.id.paiementShopListView)).performItemClick(null, 1, 1);

        AppHost.waitForScreen(activity, SSPaiementFragment.class);
        // After the shop in the search results is picked, four payment modes are stored for shop
        // 2.
        assertEquals(4, SSSetupDAO.paiementsRestrictions(activity, 2, true).size());
        AppHost.waitFor("the list again", () -> shown(R.id.paiementListView) != null && ((ListView) shown(R.id.paiementListView)).getChildCount() > 1);
        // Still exactly one card, so going through add does not create a card.
        assertEquals(1, SSWebServices.customer(activity).getJSONArray("card").length());
    }
}
