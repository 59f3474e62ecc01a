/*
 * Robolectric tests drive the app's BaseActivity against a stub server started for each test. They
 * cover the sign-in screen, the carte, the side menu's language list, and what the server's
 * session and shop-hours answers show. Setup stores a returning user's preferences, and each test
 * then launches through AppHost, clicks views and waits for screens, dialogs or started intents
 * with AppHost.waitFor. The helpers all read the shared activity field, so launchToLogin or
 * chooseFranceOnTheWheel must run before shown, signIn, dialog, started or openLanguageDialog.
 */
package com.ixdavan.common.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.SSLocaleManager;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.ouverture.SSCountriesFragment;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Predicate;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 language and country from the side menu, J4 the opening sign-in screen, J9 what the server's session and shop signals show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SessionJobsTest {

    /**
     * The current stub server; the lost-session test replaces it, so teardown stops whichever
     * server is running at the end.
     */
    private StubServer server;
    /**
     * Kept so tests can pause and resume the activity or hand it new intents, as Android would on
     * return or on a deep link.
     */
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        // This is a static field, so it is set back before every test rather than keeping whatever
        // state an earlier test left in it.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        // a returning user: consent given, tutorials and splashscreen already seen
        Context app = RuntimeEnvironment.getApplication();
        SSUtils.setSharedPreferenceValue(app, "PRIVACY_ASK", true);
        SSUtils.setSharedPreferenceValue(app, "tutoriel", true);
        // Storing the current time marks the splashscreen as just seen; StartUpJobsTest shows that
        // a time eight days back makes it due again.
        SSUtils.setSharedPreferenceValue(app, "splascreen_2", System.currentTimeMillis());
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    private void launchToLogin() throws Exception {
        // Choosing France beforehand lets the launch go straight to the sign-in screen, skipping
        // the country wheel that chooseFranceOnTheWheel goes through.
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
    }

    /** The first start's choice (J3), which also stores the site's languages. */
    private void chooseFranceOnTheWheel() throws Exception {
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.waitForScreen(activity, SSCountriesFragment.class);
        // The start button is pressed only after the wheel is visible with the sites, so the
        // choice is made on loaded data.
        AppHost.waitFor("the sites", () -> activity.findViewById(R.id.countryLoopView).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.countryStartButton).performClick();
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
    }

    private View shown(int id) {
        // The search is limited to the activity's content view; ShopJobsTest's assertNull checks
        // rely on AppHost.shown giving null for a view that is not on screen.
        return AppHost.shown(activity.findViewById(android.R.id.content), id);
    }

    private void signIn(String email, String password) {
        ((EditText) shown(R.id.emailEditText)).setText(email);
        ((EditText) shown(R.id.mdpEditText)).setText(password);
        // Both fields are filled before the click, so the app validates the pair in a single
        // attempt.
        shown(R.id.connexionButton).performClick();
    }

    /** The dialog showing this message, once it shows. */
    private AlertDialog dialog(String message) {
        // The check passes only when the latest alert dialog is showing and its message equals the
        // given text exactly, so an older dialog or a different message keeps the wait going.
        AppHost.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next activity the app started that matches, as Android would hand it over. */
    private Intent started(String what, Predicate<Intent> which) {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // record the match.
        Intent[] found = new Intent[1];
        AppHost.waitFor(what, () -> {
            // Each poll drains every started intent and keeps the last one that matches; intents
            // that do not match are consumed and will not be seen by later calls.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
                if (which.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The menu's language row opens its list (the store-closed alert may come in over it, out of the opening hours). */
    private AlertDialog openLanguageDialog() {
        // The menu button opens the side menu, and its language row opens the list dialog.
        shown(R.id.carteMenuButton).performClick();
        activity.findViewById(R.id.footerMenuLangueLayout).performClick();
        AlertDialog[] list = new AlertDialog[1];
        AppHost.waitFor("the language dialog", () -> {
            // All shown dialogs are scanned instead of only the latest, because the store-closed
            // alert may be on top; the language list is the AlertDialog that has a ListView.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) list[0] = (AlertDialog) dialog;
            return list[0] != null;
        });
        return list[0];
    }

    @Test
    public void signInWithEmailAndPasswordOpensTheCarteSignedIn() throws Exception {
        launchToLogin();
        signIn("test@example.com", "password1");
        AppHost.waitForScreen(activity, SSCarteFragment.class);
        // Reaching the carte is not enough on its own, so the test also checks the shared
        // geolocation state and the name the stub server returns in the menu header.
        assertTrue(SSGeolocation.shared().isConnected());
        assertEquals("Camille", ((TextView) activity.findViewById(R.id.menuHeaderAccountTextView)).getText().toString());
    }

    @Test
    public void signInMistakesShowTheirMessage() throws Exception {
        launchToLogin();
        // The first address has no dot after the at sign and gets the app's own format message
        // from its strings; the second is well formed with a wrong password and gets a literal
        // text instead.
        signIn("test@example", "password1");
        dialog(activity.getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct));
        signIn("test@example.com", "password2");
        dialog("E-mail ou mot de passe incorrect");
    }

    @Test
    public void forgottenPasswordShowsTheServersAnswer() throws Exception {
        launchToLogin();
        ((EditText) shown(R.id.emailEditText)).setText("test@example.com");
        // The forgotten-password button sends the address currently in the email field, so each
        // click is preceded by setting that field.
        shown(R.id.mdpOublieButton).performClick();
        dialog("Un e-mail de reinitialisation vous a ete envoye");
        ((EditText) shown(R.id.emailEditText)).setText("nobody@example.com");
        shown(R.id.mdpOublieButton).performClick();
        dialog("Aucun compte n'existe avec cet e-mail");
    }

    @Test
    public void backSkipsToTheCarteWithAnAnonymousCart() throws Exception {
        launchToLogin();
        // Leaving the sign-in screen with back still opens the carte, but without a customer.
        activity.onBackPressed();
        AppHost.waitForScreen(activity, SSCarteFragment.class);
        assertFalse(SSGeolocation.shared().isConnected());
        // Even an anonymous visitor gets a cart with a non-empty id.
        assertFalse(BaseActivity.mainCart.getString("id_cart").isEmpty());
    }

    @Test
    public void theMenuLanguageRowRestartsTheAppInEnglish() throws Exception {
        chooseFranceOnTheWheel();
        AppHost.toCarte(activity);
        // Item 0 is English because the list is ordered en, fr, change country, cancel.
        shadowOf(openLanguageDialog()).clickOnItem(0); // en, fr (sorted), change country, cancel
        assertEquals("en", SSUtils.getSSAppLanguage(activity));
        // The language change finishes the current activity so that a new one starts in English.
        assertTrue(activity.isFinishing());

        // Robolectric does not relaunch on its own, so a new BaseActivity is built from the
        // started intent that carries an explicit component.
        activity = Robolectric.buildActivity(BaseActivity.class, started("the restart", i -> i.getComponent() != null)).setup().get();
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
        // The English cart title shows that the new locale reached the resources.
        assertEquals("View cart", ((TextView) activity.findViewById(R.id.cartTitleTextView)).getText().toString());
    }

    @Test
    public void changingCountrySignsOutAndAsksForTheCountryAgain() throws Exception {
        chooseFranceOnTheWheel();
        signIn("test@example.com", "password1");
        AppHost.waitForScreen(activity, SSCarteFragment.class);
        // Item 2 is the change-country row of the same list.
        shadowOf(openLanguageDialog()).clickOnItem(2);

        AppHost.waitForScreen(activity, SSCountriesFragment.class);
        AppHost.waitFor("the signed-out customer", () -> !SSGeolocation.shared().isConnected());
        // The stored country is cleared, which sends the app back to the country wheel.
        assertTrue(SSLocaleManager.getCountry(activity).isEmpty());
        View wheel = activity.findViewById(R.id.countryLoopView);
        // The wheel shows again only after the sites are fetched from the server again.
        AppHost.waitFor("the sites from the server", () -> wheel.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLostSessionSignsTheCustomerOutWithItsDialog() throws Exception {
        launchToLogin();
        signIn("test@example.com", "password1");
        AppHost.waitForScreen(activity, SSCarteFragment.class);
        // A fresh stub is started on port 443 so that the app's stored session is no longer
        // recognised.
        server.stop();
        server = StubServer.start(443); // the server forgot its sessions; the app still holds its "yes"

        controller.pause().resume(); // back on the carte, which reloads the cart
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
        // The neutral button closes the signed-out dialog, and the customer flag then falls to
        // false.
        dialog(activity.getString(R.string.vous_avez_ete_deconnecte)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor("the customer signed out", () -> !SSGeolocation.shared().isConnected());
    }

    @Test
    public void aClosedStoreAlertOffersADeferredOrderOnce() throws Exception {
        launchToLogin();
        AppHost.toCarte(activity);
        // Times are set as Paris local times so they fall on the intended side of the shop's
        // hours.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Paris"));
        // At noon the delivery options are accepted as an order at once.
        server.setTime(today.atTime(12, 0));
        SSWebServices.deliveryoptions(activity, new JSONObject("{\"vae\":\"1\",\"id_store\":\"1\",\"now\":\"1\"}")); // pick-up at once at Bastille
        // Moving the clock to 3:00 makes the next cart reload find the shop closed.
        server.setTime(today.atTime(3, 0));

        controller.pause().resume();
        AlertDialog dialog = dialog(activity.getString(R.string.cher_client_malheureusement_votre_shop_a_ferme));
        // Earlier intents are cleared so started only sees what the positive button launches.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delivery link is handed back as a new intent, as Android would deliver it to the
        // running activity.
        controller.newIntent(started("the delivery link", i -> "ixdavan://livraison".equals(i.getDataString())));
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);

        // A further cart request while the shop is still closed must leave the same dialog
        // dismissed, which is the test name's "once".
        SSWebServices.cart(activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aServerMessageShowsInTheBannerAndCollapses() throws Exception {
        launchToLogin();
        AppHost.toCarte(activity);
        TextView message = (TextView) shown(R.id.expandableMessageTextView);
        // The banner text comes from the stub server's message.
        assertEquals("Livraison offerte des 30 euros", message.getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        message.performClick();
        // The filter accepts any intent, so the first one started after the click is the message's
        // link.
        assertEquals("ixdavan://livraison", started("the message link", i -> true).getDataString());

        View collapse = shown(R.id.messageCollapseButton);
        collapse.performClick();
        // The collapse button turns to 180 degrees when open and back to 0 when closed, and the
        // test waits for each turn to finish.
        AppHost.waitFor("the message open", () -> collapse.getRotation() == 180);
        collapse.performClick();
        AppHost.waitFor("the message closed", () -> collapse.getRotation() == 0);
    }
}
