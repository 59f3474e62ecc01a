/*
 * Loads the setup, then uses the minus and plus controls of SSQuantityView on a cart line and
 * checks the shown quantity, price and button label. The first test adds two of product 111 to the
 * server's cart and lowers the quantity to 0, which turns the label into Supprimer. It then raises
 * the quantity to 3, presses the button, and expects the cart given to the listener to hold 3. The
 * second test builds a line by hand for product 101 and expects plus to be refused except to undo
 * a removal.
 */
package com.ixdavan.common.view.carte.panier;

import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J17: a cart line's quantity is changed with minus and plus, then sent as one signed change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSQuantityViewTest {

    private StubServer server;
    private BaseActivity activity;

    @Before
    public void loadSetup() throws Exception {
        server = AppHost.startServer();
        AppHost.chooseFrance();
        activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        assertTrue(SSSetupDAO.updateSetup(activity));
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    /**
     * line is one product entry of a cart, as returned by the server or built by hand.
     */
    private SSQuantityView view(JSONObject line) {
        SSQuantityView view = new SSQuantityView(activity);
        view.loadProduit(line);
        return view;
    }

    /**
     * Presses the control the given number of times and returns the quantity text shown
     * afterwards.
     */
    private static String click(SSQuantityView view, int id, int times) {
        for (int i = 0; i < times; i++) view.findViewById(id).performClick();
        return ((TextView) view.findViewById(R.id.quantityQuantityTextView)).getText().toString();
    }

    private String button(SSQuantityView view) {
        return ((TextView) view.findViewById(R.id.quantityActualiserButton)).getText().toString();
    }

    @Test
    public void quantityStopsAtZeroAndTheChangeIsSentOnRefresh() throws Exception {
        JSONObject add = new JSONObject().put("id_product", "111").put("quantity", 2);
        JSONObject line = SSWebServices.cartAdd(activity, add).getJSONArray("products").getJSONObject(0);
        SSQuantityView view = view(line);

        // From 2, three presses give 1, then 0, then stay at 0.
        assertEquals("0", click(view, R.id.quantityMoinsLayout, 3));
        assertEquals(activity.getString(R.string.supprimer).toUpperCase(), button(view));
        // From 0, three presses give 1, 2 and 3.
        assertEquals("3", click(view, R.id.quantityPlusLayout, 3));
        // The shown price is expected to be the quantity times the line's unit price_ttc,
        // formatted by SSFormatters.prix.
        assertEquals(SSFormatters.prix(3 * line.getDouble("price_ttc")),
                ((TextView) view.findViewById(R.id.quantityPrixTextView)).getText().toString());

        AtomicReference<JSONObject> cart = new AtomicReference<>();
        view.setOnQuantityViewListener((v, result) -> cart.set(result));
        view.findViewById(R.id.quantityActualiserButton).performClick();
        // The listener is called only after the server answers, so waitFor polls until a cart has
        // arrived.
        AppHost.waitFor("the cart", () -> cart.get() != null);
        assertEquals(3, cart.get().getJSONArray("products").getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void crossSellingLineCannotGrowExceptToUndoItsRemoval() throws Exception {
        // Plateau California has cross-selling: more of it is chosen again on the product screen.
        SSQuantityView view = view(new JSONObject().put("id_product", "101").put("quantity", 1).put("total_price_ttc", "18.90"));
        // A line with cross-selling shows Modifier instead of a refresh label.
        assertEquals(activity.getString(R.string.modifier).toUpperCase(), button(view));
        // Plus is refused at the current quantity of 1.
        assertEquals("1", click(view, R.id.quantityPlusLayout, 1));
        assertEquals("0", click(view, R.id.quantityMoinsLayout, 1));
        // The first press undoes the removal back to 1; the second is refused.
        assertEquals("1", click(view, R.id.quantityPlusLayout, 2));
    }
}
