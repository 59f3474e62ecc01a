/*
 * Types amounts into SSCagnotteView with 20 available and an order of 15, pressing Valider after
 * each one. An amount above the balance, or above the order, is expected to raise an alert and
 * leave the used amount at 0. A valid amount is expected to be stored on SSGeolocation, cut down
 * to whole cents. Amounts use a decimal comma, matching the fr-rFR locale.
 */
package com.ixdavan.common.view.carte.panier;

import android.widget.EditText;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.utils.SSGeolocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J25: the loyalty balance used for an order is at most what the customer has and what the order costs, in whole cents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSCagnotteViewTest {

    @Test
    public void amountIsBoundedByBalanceAndOrderThenFloored() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        // The balance and the amount used are kept on the SSGeolocation singleton, which the view
        // reads and writes.
        SSGeolocation.shared().setCagnotteDisponible(20);
        SSGeolocation.shared().setCagnotte(0);
        SSCagnotteView view = new SSCagnotteView(activity);
        // 15 is the order total, the second upper bound on the amount.
        view.loadWithCagnotte(15);
        EditText amount = view.findViewById(R.id.cagnotteEditText);

        // 20,01 is one cent above the balance of 20.
        amount.setText("20,01");
        view.findViewById(R.id.cagnotteValiderButton).performClick();
        assertEquals(activity.getString(R.string.le_montant_saisi_depasse_le_montant_de_la_cagnotte), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // 15,01 is within the balance but one cent above the order.
        amount.setText("15,01");
        view.findViewById(R.id.cagnotteValiderButton).performClick();
        assertEquals(activity.getString(R.string.le_montant_saisi_depasse_le_montant_de_la_commande), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, SSGeolocation.shared().getCagnotte(), 0);

        // 12,349 is expected to give 12.34: floored to cents, not rounded to 12.35.
        amount.setText("12,349");
        view.findViewById(R.id.cagnotteValiderButton).performClick();
        assertEquals(12.34, SSGeolocation.shared().getCagnotte(), 0.0001);
    }
}
