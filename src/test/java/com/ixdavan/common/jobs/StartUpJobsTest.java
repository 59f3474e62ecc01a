/*
 * Robolectric tests of app start-up: the shop data load on first launch and its reload after a
 * long absence, the retry dialog while the stub server is down, and the tutorials and promotional
 * splashscreen that show only when due. Setup resets the static connected flag, starts the stub
 * server, chooses France and records privacy consent. It leaves the tutorial and splashscreen
 * preferences unset, so a first launch shows both screens. click presses a view found only inside
 * the top fragment's view, as AppHost.top reports it.
 */
package com.ixdavan.common.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.ouverture.SSBienvenueFragment;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.fragments.ouverture.SSSplashscreensFragment;
import com.ixdavan.common.fragments.ouverture.SSTutorielsFragment;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 start-up reload and its retry, J5 tutorials, J6 promotional splashscreen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class StartUpJobsTest {

    private StubServer server;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        // The field is static, so it is set back before every test instead of keeping an earlier
        // test's state.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        AppHost.chooseFrance();
        // Without this preference the launch stops on the consent screen, as TrackingJobsTest's
        // push test waits for.
        SSUtils.setSharedPreferenceValue(RuntimeEnvironment.getApplication(), "PRIVACY_ASK", true);
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    private void launchToLogin() throws Exception {
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
    }

    private void click(int id) {
        // Only the top fragment's view is searched, so a view with the same id in a fragment below
        // it is not clicked.
        AppHost.shown(AppHost.top(activity).getView(), id).performClick();
    }

    @Test
    public void firstStartLoadsTheShopAndReloadsItOnlyAfterTwentyMinutes() throws Exception {
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
        // A welcome fragment at the bottom of the history shows that the start sequence ran.
        assertTrue(activity.historyFragment.get(0) instanceof SSBienvenueFragment);
        // The first load stores setup version 3 and fills the local carte, where plateaux has
        // category id "1".
        assertEquals(3, SSUtils.getSharedPreferenceIntValue(activity, "local_setup_version"));
        assertEquals("1", SSCarteDAO.idCategorie(activity, "plateaux"));
        assertNotNull(BaseActivity.mainCart);
        AppHost.toCarte(activity);

        // An immediate pause and resume keeps the carte, so no reload happens.
        controller.pause().resume();
        assertTrue(AppHost.top(activity) instanceof SSCarteFragment);
        controller.pause();
        // The exit date is written between pause and resume, so the resume sees an exit 21 × 60000
        // = 1,260,000 ms old, more than the twenty minutes in the test name.
        SSUtils.setSharedPreferenceValue(activity, "lastExitDate", System.currentTimeMillis() - 21 * 60000L);
        controller.resume();
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
        // The welcome fragment is back at the root, so the resume reloaded the start sequence.
        assertTrue(activity.historyFragment.get(0) instanceof SSBienvenueFragment);
    }

    @Test
    public void withoutTheServerTheRetryDialogWaitsForIt() throws Exception {
        server.stop();
        activity = AppHost.launch(null).get();
        // The server is stopped before launch, so the first load fails and the retry dialog
        // appears.
        AppHost.waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.l_application_necessite_une_connexion_internet_pour_fonctionner), shadowOf(dialog).getMessage());

        server = StubServer.start(443); // the server is back; the app runs on
        // The positive button retries, and the load now reaches the restarted server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitForScreen(activity, SSOuvertureCompteConnexion.class);
    }

    @Test
    public void tutorialsAndTheSplashscreenShowOnceThenTheCarte() throws Exception {
        launchToLogin();
        // Skipping sign-in leads to the tutorials, since "tutoriel" is not set yet.
        click(R.id.ignorerButton);
        AppHost.waitForScreen(activity, SSTutorielsFragment.class);
        click(R.id.tutorielsIgnorerButton);
        AppHost.waitForScreen(activity, SSSplashscreensFragment.class);
        // The splashscreen's action button starts the delivery deep link.
        click(R.id.actionButton);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("ixdavan://livraison", link.getDataString());
        controller.newIntent(link);
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);

        // On the second launch both screens have been seen, so skipping goes straight to the
        // carte.
        launchToLogin();
        click(R.id.ignorerButton);
        AppHost.waitForScreen(activity, SSCarteFragment.class);
    }

    @Test
    public void theSplashscreenIsDueAgainAfterItsVisibilityDays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SSUtils.setSharedPreferenceValue(app, "tutoriel", true);
        // 8 × 86400000 = 691,200,000 ms back, which the test name treats as past the
        // splashscreen's visibility days.
        SSUtils.setSharedPreferenceValue(app, "splascreen_2", System.currentTimeMillis() - 8 * 86400000L);
        launchToLogin();
        click(R.id.ignorerButton);
        AppHost.waitForScreen(activity, SSSplashscreensFragment.class);
    }
}
