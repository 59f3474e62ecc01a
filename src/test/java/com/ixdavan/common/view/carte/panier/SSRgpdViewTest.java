/*
 * Loads the setup and signs in, then opens SSRgpdView on a customer whose first name is empty,
 * whose birthday is twelve years ago and whose opt-in is "0". Valider is pressed after each
 * correction, and each press returns the alert message, or null when no alert appears. The checks
 * are expected in this order: age first, then acceptance of the terms, then empty fields. Once all
 * pass, the listener receives the customer with the chosen birthday and opt-in "1".
 */
package com.ixdavan.common.view.carte.panier;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4, J19, J33: before an order or after a sign-in, an incomplete profile is completed: old enough, terms accepted, every field filled. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSRgpdViewTest {

    private StubServer server;
    private BaseActivity activity;

    @Before
    public void signIn() throws Exception {
        server = AppHost.startServer();
        AppHost.chooseFrance();
        activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        assertTrue(SSSetupDAO.updateSetup(activity));
        // The view later saves the profile for the customer signed in here.
        SSWebServices.signin(activity, "test@example.com", "password1", "");
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    /**
     * Clears earlier alerts so an old message is not returned for this press; null means the press
     * raised no alert.
     */
    private String valider(SSRgpdView view) {
        ShadowAlertDialog.reset();
        view.findViewById(R.id.rgpdValiderButton).performClick();
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void profileIsSentOnlyOnceOldEnoughAcceptedAndComplete() throws Exception {
        // Born twelve years ago, the customer is under the minimum age of 16.
        int twelveYearsAgo = Calendar.getInstance().get(Calendar.YEAR) - 12;
        JSONObject customer = new JSONObject().put("firstname", "").put("lastname", "Martin").put("phone", "0612345678")
                .put("birthday", twelveYearsAgo + "-01-15").put("optin", "0");
        SSRgpdView view = new SSRgpdView(activity, customer);
        AtomicReference<JSONObject> updated = new AtomicReference<>();
        view.setOnRgpdViewListener((v, c) -> updated.set(c));

        // _MIN_YEAR_FORBIDDEN_ is 16.
        assertEquals(activity.getString(R.string.vous_devez_avoir_au_moins_x_ans).replace("{{0}}", "16"), valider(view));
        // The overlay opens a DatePickerDialog, read as the latest dialog.
        view.findViewById(R.id.rgpdBirthdateOverlayView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 3 is April and the saved birthday becomes 1990-04-12.
        picker.updateDate(1990, 3, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the date-set callback update the view before the next
        // press.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.merci_de_valider_les_cgv_et_cgu), valider(view));
        view.findViewById(R.id.rgpdMentionSwitchButton).performClick();
        assertEquals(activity.getString(R.string.tous_les_champs_doivent_etre_renseignes), valider(view));

        ((EditText) view.findViewById(R.id.rgpdFirstnameEditText)).setText("Lea");
        // No alert: every check passed and the profile is sent.
        assertEquals(null, valider(view));
        AppHost.waitFor("the saved profile", () -> updated.get() != null);
        // The three fields are joined so one comparison checks the new first name, the picked
        // birthday and optin "1".
        assertEquals("Lea 1990-04-12 1", updated.get().getString("firstname") + " " + updated.get().getString("birthday") + " " + updated.get().getString("optin"));
    }
}
