/*
 * Drives the delivery part of the app end to end under Robolectric: each test starts a fresh stub
 * server, launches the app, taps through the delivery, search, address form and out-of-zone
 * screens, then reads the result back through SSWebServices (cart or saved addresses) or from the
 * screen. The private helpers chain together: openSearch reaches the search screen, search picks
 * the first suggestion, and searchOutsideEveryZone combines both for an address no zone covers.
 * storeLocation seeds the last location before launch. The activity field is shared by the
 * helpers, so every test must assign it before calling any of them.
 */
package com.ixdavan.common.jobs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.actualites.SSActualitesTableFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.carte.livraison.SSZoneConfirmationFragment;
import com.ixdavan.common.fragments.carte.livraison.SSZoneFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAjoutAdresseFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAliasFragment;
import com.ixdavan.common.fragments.compte.adresse.SSRechercheFragment;
import com.ixdavan.common.sqlite.SSQueriesLibrary;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

import static com.ixdavan.common.jobs.OrderingSteps.chooseLaterSlot;
import static com.ixdavan.common.jobs.OrderingSteps.click;
import static com.ixdavan.common.jobs.OrderingSteps.launchSignedIn;
import static com.ixdavan.common.jobs.OrderingSteps.shown;
import static com.ixdavan.common.jobs.OrderingSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21-J24: delivery or takeaway and its slot, address search and entry, the out-of-zone form, a cart set up from a stored location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class DeliveryJobsTest {

    /**
     * Started in start and stopped in stop for each test, so no server state carries over from one
     * test to the next.
     */
    private StubServer server;
    /**
     * Assigned by each test, or by searchOutsideEveryZone, before any helper runs; shopStrip,
     * openSearch and search all read it.
     */
    private BaseActivity activity;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        OrderingSteps.forgetEarlierRuns();
    }

    @After
    public void stop() {
        AppHost.stop(server);
    }

    private ViewGroup shopStrip() {
        // The shops row of the delivery screen is null until that screen is inflated, which is why
        // the waits test for null before counting its children.
        return activity.findViewById(R.id.livraisonShopsContentLayout);
    }

    private String message() {
        // Reads the most recent alert dialog, so it is only meaningful right after an action that
        // raises one; otherwise an earlier dialog would be read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void openSearch() {
        click(activity, R.id.carteLivraisonLayout);
        // The add button is tapped only once the shop row holds children and pending work has
        // settled, so the tap lands on a fully built delivery screen.
        AppHost.waitFor("the delivery screen", () -> shopStrip() != null && shopStrip().getChildCount() > 0);
        AppHost.settle();
        click(activity, R.id.livraisonAjoutLayout);
        AppHost.waitForScreen(activity, SSRechercheFragment.class);
    }

    /** Types into the search and picks the first suggestion of the places stand-in. */
    private void search(String text) {
        type(activity, R.id.rechercheEditText, text);
        // Suggestions arrive asynchronously after typing, hence the wait for at least one child
        // before clicking the child at index 0.
        ViewGroup predictions = activity.findViewById(R.id.recherchePredictionsLayout);
        AppHost.waitFor("the suggestions", () -> predictions.getChildCount() > 0);
        predictions.getChildAt(0).performClick();
    }

    @Test
    public void takeawayAtAShopThenALaterSlotSetsTheCart() throws Exception {
        activity = AppHost.launchToCarte();
        click(activity, R.id.carteLivraisonLayout);
        AppHost.waitFor("the shops", () -> shopStrip() != null && shopStrip().getChildCount() > 0);
        click(activity, R.id.livraisonShopLayout);
        click(activity, R.id.livraisonHoraireLayout);
        // Asking for a slot before a store or an address is chosen must raise this alert;
        // onBackPressed then dismisses it before the real flow starts.
        assertEquals(activity.getString(R.string.vous_devez_d_abord_selectionner_une_adresse_ou_un_store), message());
        activity.onBackPressed();

        chooseLaterSlot(activity, "bastille", 2);
        JSONObject cart = SSWebServices.cart(activity);
        // Only yyyy, MM and dd are pattern letters here; the digits, spaces, colons and hyphens
        // stay literal. A run on day D therefore expects "1 1 <D plus 48 hours> 11:00:00 -1",
        // which is vae, id_store, order_date, order_time and now joined by spaces. The 2 *
        // 86400000 ms matches the 2 passed to chooseLaterSlot.
        assertEquals(new SimpleDateFormat("1 1 yyyy-MM-dd 11:00:00 -1").format(new Date(System.currentTimeMillis() + 2 * 86400000L)),
                cart.getString("vae") + " " + cart.getString("id_store") + " " + cart.getString("order_date") + " " + cart.getString("order_time") + " " + cart.getString("now"));
    }

    @Test
    public void aSearchedAddressIsSavedToTheAccountWithItsAlias() throws Exception {
        activity = launchSignedIn();
        openSearch();
        search("50 rue oberkampf");
        AppHost.waitForScreen(activity, SSAjoutAdresseFragment.class);
        assertEquals("50 Rue Oberkampf, 75011 Paris", ((TextView) activity.findViewById(R.id.ajoutAdresseAdresseTextView)).getText().toString());

        click(activity, R.id.ajoutAdresseAliasButton);
        AppHost.waitForScreen(activity, SSAliasFragment.class);
        ListView aliases = activity.findViewById(R.id.aliasTypeListView);
        AppHost.waitFor("the aliases", () -> aliases.getChildCount() > 2);
        // Position 2 selects the third alias row, which the wait above guarantees exists; the
        // alias expected in the saved record is Travail.
        aliases.performItemClick(aliases.getChildAt(2), 2, 0);
        AppHost.waitForScreen(activity, SSAjoutAdresseFragment.class);
        type(activity, R.id.ajoutAdresseDataEditText, "Digicode 42");
        click(activity, R.id.ajoutAdresseAjoutButton);
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);

        JSONArray saved = SSWebServices.address(activity);
        // Index 1 is read because the new address is expected as the second entry of the account's
        // list.
        JSONObject added = saved.getJSONObject(1);
        assertEquals("place-oberkampf-50 Travail Digicode 42 75011",
                added.getString("place_id") + " " + added.getString("alias") + " " + added.getString("data") + " " + added.getString("postcode"));
    }

    @Test
    public void anAddressTypedByHandGetsTheDistrictOfItsPostcode() throws Exception {
        activity = launchSignedIn();
        openSearch();
        type(activity, R.id.rechercheEditText, "20 rue de la roq");
        click(activity, R.id.rechercheAjoutLayout);
        AppHost.waitForScreen(activity, SSAdresseFormulaireFragment.class);
        type(activity, R.id.adresseFormulaireNumeroEditText, "20");
        type(activity, R.id.adresseFormulaireRueEditText, "rue de la Roquette");
        type(activity, R.id.adresseFormulaireCodePostalEditText, "75011");
        // The district field must become visible and be filled from the postcode alone: 75011
        // gives Bastille, and the city Paris, with no further input.
        assertEquals("Bastille", ((TextView) shown(activity, R.id.adresseFormulaireQuartierEditText)).getText().toString());
        assertEquals("Paris", ((TextView) activity.findViewById(R.id.adresseFormulaireVilleEditText)).getText().toString());
        click(activity, R.id.adresseFormulaireAjoutButton);
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);

        JSONObject added = SSWebServices.address(activity).getJSONObject(1);
        // The saved record carries the typed description plus numeric ids: postcode id 1 and
        // district id 11 for 75011.
        assertEquals("20 rue de la Roquette, 75011 Paris 1 11", added.getString("description") + " " + added.getString("id_postcode") + " " + added.getString("id_district"));
    }

    @Test
    public void theManualModeOfTheSetupOpensTheFormWhichWantsEveryField() throws Exception {
        activity = AppHost.launchToCarte();
        // The configuration row is rewritten directly in the local database, and
        // try-with-resources closes the helper before the screens read the mode again.
        try (SSQueriesLibrary db = new SSQueriesLibrary(activity)) {
            db.getWritableDatabase().execSQL("UPDATE configurations SET value = ? WHERE id_configuration = ?", new Object[]{"manual", "_ADDRESS_AUTOCOMPLETE_MODE_"});
        }
        click(activity, R.id.carteLivraisonLayout);
        // In manual mode the add button leads straight to the form, skipping the search screen.
        click(activity, R.id.livraisonAjoutLayout);
        AppHost.waitForScreen(activity, SSAdresseFormulaireFragment.class);
        // Manual mode hides the postcode row and offers a city picker button in its place.
        assertEquals(View.GONE, activity.findViewById(R.id.adresseFormulaireCodePostalLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adresseFormulaireVilleButton).getVisibility());

        // Submitting the untouched form must be refused with the all-fields alert.
        click(activity, R.id.adresseFormulaireAjoutButton);
        assertEquals(activity.getString(R.string.tous_les_champs_doivent_etre_renseignes), message());
    }

    @Test
    public void anAddressOfTheManualModeIsSavedWithItsCitysPostcode() throws Exception {
        activity = launchSignedIn();
        try (SSQueriesLibrary db = new SSQueriesLibrary(activity)) {
            db.getWritableDatabase().execSQL("UPDATE configurations SET value = ? WHERE id_configuration = ?", new Object[]{"manual", "_ADDRESS_AUTOCOMPLETE_MODE_"});
        }
        click(activity, R.id.carteLivraisonLayout);
        click(activity, R.id.livraisonAjoutLayout);
        AppHost.waitForScreen(activity, SSAdresseFormulaireFragment.class);
        type(activity, R.id.adresseFormulaireNumeroEditText, "12");
        type(activity, R.id.adresseFormulaireRueEditText, "rue Neuve");
        // Only the number and the street are typed; no city is picked.
        click(activity, R.id.adresseFormulaireAjoutButton);
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);

        JSONObject added = SSWebServices.address(activity).getJSONObject(1);
        // Postcode and city still come back as 1000 and Bruxelles even though none was entered.
        assertEquals("1000 Bruxelles", added.getString("postcode") + " " + added.getString("city"));
    }

    @Test
    public void anAddressOutsideEveryZoneSubscribesItsPostcodeAndOffersTakeaway() throws Exception {
        ActivityController<BaseActivity> controller = searchOutsideEveryZone();
        AppHost.waitForScreen(activity, SSZoneFormulaireFragment.class);
        AppHost.settle(); // the form fills in the customer's e-mail first

        // An e-mail with no dot after the at sign must fail the format check before the complete
        // one is accepted.
        type(activity, R.id.zoneFormulaireEmailEditText, "camille@example");
        click(activity, R.id.zoneFormulaireSendButton);
        assertEquals(activity.getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), message());
        type(activity, R.id.zoneFormulaireEmailEditText, "camille@example.com");
        click(activity, R.id.zoneFormulaireSendButton);
        AppHost.waitForScreen(activity, SSZoneConfirmationFragment.class);
        assertEquals(activity.getString(R.string.c_est_enregistre_nous_vous_dirons_quand_nous_aurons_des_nouvelles),
                ((TextView) activity.findViewById(R.id.zoneConfirmationMessageTextView)).getText().toString());
        // The stub server must have recorded the subscription for postcode 75001 with the accepted
        // e-mail.
        assertTrue(server.subscribed("75001", "camille@example.com"));

        // Cleared so that the started activity read below is the one this button starts, not an
        // earlier one.
        shadowOf(activity).clearNextStartedActivities();
        click(activity, R.id.zoneConfirmationBoutiqueButton);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("ixdavan://clic_collect", link.getDataString());
        // Robolectric only records started activities, so the app's own link is handed back
        // through the controller the way Android would deliver it.
        controller.newIntent(link);
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);
        // Takeaway mode is detected by the shop block becoming visible on the delivery screen.
        AppHost.waitFor("takeaway", () -> activity.findViewById(R.id.livraisonShopContentLayout).getVisibility() == View.VISIBLE);
    }

    /** Back is ignored while the form waits for the customer's e-mail; a news link (a notification tapped) still leaves it, and no loader stays over the news. */
    @Test
    public void aLinkOpenedWhileTheOutOfZoneFormLoadsLeavesNoLoaderOnTheNextScreen() throws Exception {
        ActivityController<BaseActivity> controller = searchOutsideEveryZone();
        // The loader view is fetched once, and the same view is checked after the news screen
        // appears.
        View loader = activity.findViewById(R.id.loaderAnimationLayout);
        // Up to the form built with its loader on (the e-mail not back yet).
        AppHost.stepUntil("the form loading", () -> AppHost.top(activity) instanceof SSZoneFormulaireFragment && AppHost.top(activity).getView() != null && loader.isShown());

        // Sent while the form is still loading, before its e-mail answer arrives.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://news/liste")));
        AppHost.waitForScreen(activity, SSActualitesTableFragment.class);
        AppHost.settle();
        // Checked after settle, so any late result of the form's load has already been handled.
        assertFalse("a loader over the news", loader.isShown());
    }

    /** Launches the app in France to the carte and searches an address that no zone holds. */
    private ActivityController<BaseActivity> searchOutsideEveryZone() throws Exception {
        // The country is chosen before the launch so that start-up uses it.
        AppHost.chooseFrance();
        // The controller is returned because the out-of-zone tests feed it new intents later.
        ActivityController<BaseActivity> controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.toCarte(activity);
        openSearch();
        search("100 rue de rivoli");
        return controller;
    }

    /** The location BaseActivity.initLocation reads back from the last fix, with location allowed and on. */
    private static void storeLocation(float latitude, float longitude) {
        // Everything here is written to the application before launchToCarte, since the tests call
        // this helper first.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The coordinates are stored as floats under the two keys that start-up reads back.
        SSUtils.setSharedPreferenceValue(app, "default_user_location_latitude", latitude);
        SSUtils.setSharedPreferenceValue(app, "default_user_location_longitude", longitude);
        // Tooltip seen already: its blur (Blurry) can fire on a carte the start-up is replacing, whose view draws no cache (NPE).
        SSUtils.setSharedPreferenceValue(app, "infobulle1_carte", true);
    }

    @Test
    public void aStoredLocationInAZoneSetsTheCartUpForItsStore() throws Exception {
        // These coordinates are expected to resolve to store 1 with vae 0 and a customer postcode
        // of 75011.
        storeLocation(48.865f, 2.376f);
        activity = AppHost.launchToCarte();

        JSONObject cart = SSWebServices.cart(activity);
        assertEquals("1 0 75011", cart.getString("id_store") + " " + cart.getString("vae") + " " + cart.getString("customer_postcode"));
    }

    @Test
    public void aStoredLocationOutsideEveryZoneSetsNothingUp() throws Exception {
        // These coordinates are expected to match no zone, which leaves id_store empty in the
        // cart.
        storeLocation(48.86f, 2.345f);
        activity = AppHost.launchToCarte();

        assertEquals("", SSWebServices.cart(activity).getString("id_store"));
    }
}
