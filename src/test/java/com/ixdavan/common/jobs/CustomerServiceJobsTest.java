/*
 * Walks the help centre from the account tab, or from a deep link, into an article's contact form,
 * and sends it, including once with a photo. It also checks that when in-app contact is turned off
 * in the local configuration table, the account item starts a landing deep link that leads to a
 * web activity. Setup signs a customer in on a stub server and reloads it into the activity.
 * Started intents are read from Robolectric's queue through started(), which empties that queue as
 * it reads.
 */
package com.ixdavan.common.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientDetailFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientSectionFragment;
import com.ixdavan.common.models.compte.SSCompteItem;
import com.ixdavan.common.sqlite.SSQueriesLibrary;
import com.ixdavan.common.view.SSFormEditText;
import com.ixdavan.common.webservices.SSWebServices;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J41: the help centre's categories, sections and article, and its contact form with a photo; or the support page when the in-app contact is off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class CustomerServiceJobsTest {

    private StubServer server;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void signIn() throws Exception {
        // customerConnected is static, so it is reset before and after each test to keep sign-in
        // state from crossing tests.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.toCarte(activity);
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        // The customer read back after sign-in is loaded into the activity, so the form can
        // prefill the e-mail address.
        activity.reloadCustomer(SSWebServices.customer(activity));
    }

    @After
    public void stopServer() {
        SSWebServices.customerConnected = false;
        AppHost.stop(server);
    }

    private View shown(int id) {
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    private void openCustomerServiceFromTheAccount() {
        shown(R.id.navigationFooterCompteItemView).performClick();
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        ListView items = (ListView) shown(R.id.listViewCompte);
        // Items that aren't SSCompteItem are skipped. Any item whose label is the customer-service
        // string is clicked, with no row view.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i) instanceof SSCompteItem
                    && activity.getString(R.string.service_client).equals(((SSCompteItem) items.getAdapter().getItem(i)).getLibelle()))
                items.performItemClick(null, i, i);
    }

    /** The last activity the app started that matches, as Android hands it over. */
    private Intent started(Predicate<Intent> which) {
        Intent found = null;
        // Drains the whole queue and keeps the last match. It returns null when nothing matches,
        // and later calls see only activities started afterwards.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            if (which.test(i)) found = i;
        return found;
    }

    private ViewGroup openTheForm() {
        AppHost.waitForScreen(activity, SSServiceClientDetailFragment.class);
        shown(R.id.formulaireButton).performClick();
        ViewGroup form = (ViewGroup) shown(R.id.formulaireContentLayout);
        AppHost.waitFor("the form's fields", () -> form.getChildCount() == 3); // e-mail, order number, reason
        return form;
    }

    private void waitForDialog(String message) {
        // contentEquals is used because the shadow returns the message as a CharSequence. The
        // dialog must also still be showing.
        AppHost.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aQuestionIsSentWithAPhoto() throws Exception {
        openCustomerServiceFromTheAccount();
        AppHost.waitForScreen(activity, SSServiceClientFragment.class);
        ((ListView) shown(R.id.serviceClientCategoriesListView)).performItemClick(null, 1, 1); // "Commandes"
        AppHost.waitForScreen(activity, SSServiceClientSectionFragment.class);
        assertEquals("Commandes", ((TextView) shown(R.id.titleLabel)).getText().toString());
        ((ListView) shown(R.id.listeViewSections)).performItemClick(null, 1, 1); // "Ma commande"
        ViewGroup form = openTheForm();
        assertEquals("Ma commande", ((TextView) shown(R.id.titleLabelDetail)).getText().toString());
        assertEquals("test@example.com", ((SSFormEditText) form.getChildAt(0)).getEditText().getText().toString());
        ((SSFormEditText) form.getChildAt(1)).getEditText().setText("12345");

        // With these permissions granted, the upload button goes on to the picker with no
        // permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Clearing the queue first means started() only finds what this click launches.
        shadowOf(activity).clearNextStartedActivities();
        shown(R.id.formulaireTelechargezButton).performClick();
        Intent pick = started(i -> Intent.ACTION_GET_CONTENT.equals(i.getAction()));
        // The picker is answered with a content Uri, which makes the app start its crop activity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(CropImageActivity.class.getName()));
        // A small file is written to the cache and returned as the crop result.
        File photo = new File(activity.getCacheDir(), "cropped.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The form shows the attachment as "file.jpg", not under the cropped file's own name.
        assertEquals("file.jpg", ((TextView) shown(R.id.formulaireFichierTextView)).getText().toString());

        shown(R.id.formulaireEnvoyerButton).performClick();
        waitForDialog(activity.getString(R.string.votre_message_a_bien_ete_pris_en_compte));
        // The confirmation's title names the contact type, and the screen then goes back to the
        // section list.
        assertEquals("Contact commande", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AppHost.waitForScreen(activity, SSServiceClientSectionFragment.class);
    }

    @Test
    public void aRequiredFieldLeftEmptyIsRefused() {
        // A deep link to section 201 opens its article directly, skipping the category and section
        // lists.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://compte/service_client?id_section=201")));
        openTheForm();
        assertEquals("Produit manquant", ((TextView) shown(R.id.titleLabelDetail)).getText().toString());
        shown(R.id.formulaireEnvoyerButton).performClick(); // no order number
        waitForDialog(activity.getString(R.string.tous_les_champs_obligatoires_doivent_etre_renseignes));
    }

    @Test
    public void withoutTheInAppContactTheSupportPageOpens() {
        SSQueriesLibrary base = new SSQueriesLibrary(activity);
        // Turns the in-app contact off in the local configuration table before the account item is
        // clicked. The helper is closed once the update is written.
        base.getWritableDatabase().execSQL("UPDATE configurations SET value = ? WHERE id_configuration = ?", new Object[]{"0", "_USE_ZENDESK_CONTACT_"});
        base.close();
        shadowOf(activity).clearNextStartedActivities();
        openCustomerServiceFromTheAccount();
        // With in-app contact off, the account item starts a landing deep link that carries the
        // help page address.
        Intent landing = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("ixdavan://landing?url=https://www.ixdavan.fr/fr/aide", landing.getDataString());

        // Handing the landing intent back to the activity starts SSWebActivity, with the platform
        // and app version added to the page address.
        controller.newIntent(landing);
        Intent page = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(SSWebActivity.class.getName()));
        assertEquals("https://www.ixdavan.fr/fr/aide?plateform=android&app_version=1.0", page.getStringExtra("urlString"));
    }
}
