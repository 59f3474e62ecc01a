/*
 * Adds three of product 111 to the server's cart, then types two promo codes into SSReductionView
 * and presses Valider after each. The refused code is expected to show the server's message in an
 * alert. The free-product code is expected to call selectFreeProduct with the product ids, then
 * loadCart with a cart holding one discount. events records both listener calls in the order they
 * arrive.
 */
package com.ixdavan.common.view.carte.panier;

import android.widget.EditText;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J17: a promo code typed in the cart is sent to the server; its refusal is shown, a free product code offers the product. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSReductionViewTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    @Test
    public void refusedCodeIsShownAndFreeProductCodeOffersTheProduct() throws Exception {
        // France is chosen before the activity is built and the cart is filled.
        AppHost.chooseFrance();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        SSWebServices.cartAdd(activity, new JSONObject().put("id_product", "111").put("quantity", 3));
        List<String> events = new ArrayList<>();
        SSReductionView view = new SSReductionView(activity);
        view.setOnReductionViewListener(new SSReductionView.OnReductionViewListener() {
            @Override
            public void loadCart(SSReductionView v, JSONObject result) {
                // Only the number of discounts in the returned cart is recorded.
                events.add("cart " + result.optJSONArray("discounts").length());
            }

            @Override
            public void selectFreeProduct(SSReductionView v, JSONArray result) {
                events.add("free " + result);
            }
        });
        EditText code = view.findViewById(R.id.reductionEditText);

        // The cart (16.50) is under this code's minimum.
        code.setText("moins5");
        view.findViewById(R.id.reductionValiderButton).performClick();
        // The refusal arrives after a server round trip, so waitFor polls until an alert exists.
        AppHost.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ce code promo demande 25.00 EUR d'achat minimum", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        code.setText("cadeau");
        view.findViewById(R.id.reductionValiderButton).performClick();
        // Two events are expected in total, the free product first and the cart second.
        AppHost.waitFor("the discount", () -> events.size() == 2);
        assertEquals("[free [\"4\"], cart 1]", events.toString());
    }
}
