/*
 * Robolectric tests that drive the account screen's address list and favourite shop against a stub
 * server. Before each test, the static sign-in flag is reset, the server is started, the customer
 * signs in, and the address screen is opened through the account tab. After the test, the flag is
 * reset again and the server is stopped. Each test acts through the views and then checks both
 * what is shown and what SSWebServices returns from the server.
 */
package com.ixdavan.common.jobs;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.compte.SSAdresseFragment;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseShopFragment;
import com.ixdavan.common.fragments.compte.adresse.SSEditionAdresseFragment;
import com.ixdavan.common.models.compte.SSCompteItem;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36: the customer's addresses (edit, delete) and favourite shop, from the account screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class AddressJobsTest {

    private StubServer server;
    private BaseActivity activity;

    @Before
    public void signIn() throws Exception {
        // Reset before signing in, since the flag is static and outlives each test.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        activity = AppHost.launchToCarte();
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        // Pushes the signed-in customer into the activity so the account screen reflects the
        // sign-in made just above.
        activity.reloadCustomer(SSWebServices.customer(activity));
        AppHost.shown(activity.getWindow().getDecorView(), R.id.navigationFooterCompteItemView).performClick();
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        ListView items = (ListView) shown(R.id.listViewCompte);
        // The adapter can hold entries that are not SSCompteItem, so each entry is type-checked
        // before its label is compared; every entry with a matching label is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i) instanceof SSCompteItem
                    && activity.getString(R.string.mes_adresses_et_mes_shops).equals(((SSCompteItem) items.getAdapter().getItem(i)).getLibelle()))
                items.performItemClick(null, i, i);
        AppHost.waitForScreen(activity, SSAdresseFragment.class);
    }

    @After
    public void stopServer() {
        // Cleared again so the next test does not start as signed in.
        SSWebServices.customerConnected = false;
        AppHost.stop(server);
    }

    /**
     * Searches the whole window, so a view on a screen under the top one can also match.
     */
    private View shown(int id) {
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    /** The first address row, once the list has loaded. */
    private View firstRow() {
        // Waits until the container exists and holds at least one row, because the rows are filled
        // in after the screen opens.
        AppHost.waitFor("the addresses", () -> shown(R.id.adressesContentLayout) != null && ((ViewGroup) shown(R.id.adressesContentLayout)).getChildCount() > 0);
        return ((ViewGroup) shown(R.id.adressesContentLayout)).getChildAt(0);
    }

    /** A finger held on the row past the long-press delay, then lifted; the delete question stays alone on the list. */
    private void confirmDelete() {
        // The hold lasts the tap timeout plus the long-press timeout plus 100 ms, so the gesture
        // is read as a long press and not as a tap.
        AppHost.touch(firstRow(), ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        AppHost.settle();
        // A long press must not also fire the row's click, which would open the edit screen.
        assertTrue("no edit screen under the question", AppHost.top(activity) instanceof SSAdresseFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.etes_vous_sur_de_vouloir_supprimer_cette_adresse), shadowOf(dialog).getMessage());
        // Confirming is what sends the delete; each caller then checks the outcome.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anAddressIsEditedThenDeleted() throws Exception {
        View row = firstRow();
        assertEquals("Maison", ((TextView) row.findViewById(R.id.aliasLabel)).getText().toString());
        assertTrue("the address's name on screen", AppHost.wholeOnScreen(row.findViewById(R.id.aliasLabel)));
        // A plain click on the row opens the edit screen, unlike the long press in confirmDelete.
        row.performClick();
        AppHost.waitForScreen(activity, SSEditionAdresseFragment.class);
        assertEquals("20 rue de la Roquette, 75011 Paris", ((TextView) shown(R.id.editionAdresseAdresseTextView)).getText().toString());
        ((EditText) shown(R.id.editionAdresseDataEditText)).setText("Code 9999, 5e etage");
        shown(R.id.editionAdresseModifierButton).performClick();

        AppHost.waitForScreen(activity, SSAdresseFragment.class);
        // Waits on the row's text because the list is rebuilt after the save returns.
        AppHost.waitFor("the edited row", () -> "Code 9999, 5e etage".contentEquals(((TextView) firstRow().findViewById(R.id.dataLabel)).getText()));
        JSONObject edited = SSWebServices.address(activity).getJSONObject(0); // its name kept as the index of "Maison"
        // The expected text joins the new data, a space, and the type "1".
        assertEquals("Code 9999, 5e etage 1", edited.getString("data") + " " + edited.getString("type"));

        confirmDelete();
        // The deleted row is hidden with GONE, not removed, so firstRow still returns it.
        AppHost.waitFor("the row hidden", () -> firstRow().getVisibility() == View.GONE);
        // The server must hold no addresses after the delete.
        assertEquals(0, SSWebServices.address(activity).length());
    }

    @Test
    public void aShopFoundBySearchBecomesTheFavourite() throws Exception {
        // Called only to wait until the list has loaded.
        firstRow();
        shown(R.id.shopTitleLayout).performClick();
        assertEquals(activity.getString(R.string.aucun_shop_prefere), ((TextView) shown(R.id.shopNomLabel)).getText().toString());
        shown(R.id.shopLayout).performClick();
        AppHost.waitForScreen(activity, SSAdresseShopFragment.class);
        ListView shops = (ListView) shown(R.id.adresseShopListView);
        assertEquals(4, shops.getAdapter().getCount()); // the search header and the three shops
        ((EditText) shown(R.id.adresseShopRechercheEditText)).setText("bast");
        // Typing "bast" leaves the search header plus one matching shop, so the count is 2.
        assertEquals(2, shops.getAdapter().getCount());
        // Position 1 is the first shop after the header at position 0.
        shops.performItemClick(null, 1, 1);

        AppHost.waitForScreen(activity, SSAdresseFragment.class);
        AppHost.waitFor("the favourite shop", () -> "Bastille".contentEquals(((TextView) shown(R.id.shopNomLabel)).getText()));
        // Once a favourite is set, the action label changes to the "modify" string.
        assertEquals(activity.getString(R.string.modifier), ((TextView) shown(R.id.shopModifierLabel)).getText().toString());
        // The server's customer record now stores shop "1" as the favourite.
        assertEquals("1", SSWebServices.customer(activity).getString("shopLike"));
    }

    @Test
    public void deletingAnAddressAlreadyGoneIsRefused() throws Exception {
        firstRow();
        // Deletes the address on the server directly, while the row is still on screen.
        SSWebServices.addressDelete(activity, "1"); // removed meanwhile, from another device
        confirmDelete();
        // Waits until the latest dialog is showing and carries the "try again later" message.
        AppHost.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(R.string.veuillez_reessayer_ulterieurement).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // After a refused delete, the row stays visible.
        assertEquals(View.VISIBLE, firstRow().getVisibility());
    }
}
