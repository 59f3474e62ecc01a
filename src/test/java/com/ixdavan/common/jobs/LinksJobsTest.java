/*
 * Checks that links delivered to the running app open the expected screens, both signed out and
 * signed in, and that only the site's own pages reach the in-app browser. Each test starts a stub
 * server, seeds the preferences of a returning user and reaches the carte through toCarte. It then
 * sends VIEW intents through the stored controller, and open waits for each screen in turn,
 * feeding back any link the app starts for itself. The controller and activity fields are shared
 * by launch, toCarte and open, so launch must run before either of the others.
 */
package com.ixdavan.common.jobs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.actualites.SSActualiteDetailFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesTableFragment;
import com.ixdavan.common.fragments.actualites.SSInstagramFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.SSCategorieFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.commande.connexion.SSCommandeConnexionFragment;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteConnexionFragment;
import com.ixdavan.common.fragments.compte.paiement.SSPaiementFragment;
import com.ixdavan.common.fragments.compte.profil.SSProfilFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientFragment;
import com.ixdavan.common.fragments.menu.SSMentionsLegalesFragment;
import com.ixdavan.common.fragments.menu.cgv.SSCgvFragment;
import com.ixdavan.common.fragments.menu.consentement.SSParametreFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageLandingFragment;
import com.ixdavan.common.fragments.menu.recrutement.SSRecrutementFragment;
import com.ixdavan.common.fragments.ouverture.SSResetPasswordFragment;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J8: app links, the site's web links through the universal-link table, and landing pages in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class LinksJobsTest {

    private StubServer server;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        // The signed-in flag is static, so it is reset here; otherwise a sign-in from an earlier
        // test would leak into this one.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        AppHost.chooseFrance();
        // a returning user: consent given, tutorials and splashscreen already seen
        Context app = RuntimeEnvironment.getApplication();
        SSUtils.setSharedPreferenceValue(app, "PRIVACY_ASK", true);
        SSUtils.setSharedPreferenceValue(app, "tutoriel", true);
        SSUtils.setSharedPreferenceValue(app, "splascreen_2", System.currentTimeMillis());
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    private void launch(Uri uri) throws Exception {
        // Keeps the controller so that later links can be delivered with newIntent to this same
        // activity.
        controller = AppHost.launch(uri);
        activity = controller.get();
    }

    private void toCarte() throws Exception {
        launch(null);
        AppHost.toCarte(activity);
        // Cleared so that later checks of started activities see only those caused by the links.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Opens each link as Android hands it to the running app and waits for its screen and its data (a user reads a screen
     * before leaving it); a link the app sends to itself is handed back the same way.
     */
    private void open(Object[][] links) {
        for (Object[] link : links) {
            // The screen on top before the link is kept so that a new screen of the same class
            // still counts as a change; for example, product 102 follows product 101, and both are
            // SSProduitFragment.
            SSFragmentParent before = AppHost.top(activity);
            Class<?> screen = (Class<?>) link[1];
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse((String) link[0])));
            AppHost.waitFor(link[0] + " -> " + screen.getSimpleName(), () -> {
                // getNextStartedActivity consumes the intent, so each link the app sends with its
                // own scheme is fed back once; intents with other schemes are ignored.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && "ixdavan".equals(next.getScheme())) controller.newIntent(next);
                // Passes only when the top screen is a different instance from before and is of
                // the expected class.
                return AppHost.top(activity) != before && screen.isInstance(AppHost.top(activity));
            });
            // Lets the screen's data load before the next link is sent.
            AppHost.settle();
        }
    }

    @Test
    public void everyLinkOpensItsScreen() throws Exception {
        // While signed out, account links such as orders history and payment are expected to land
        // on sign-in screens.
        toCarte();
        open(new Object[][]{
                {"ixdavan://product?id_product=101", SSProduitFragment.class},
                {"https://www.ixdavan.fr/produit/102", SSProduitFragment.class},
                {"ixdavan://category?link_rewrite=makis", SSCategorieFragment.class},
                {"ixdavan://default", SSCarteFragment.class},
                {"ixdavan://livraison", SSLivraisonFragment.class},
                {"ixdavan://news?link_rewrite=nouveau-plateau", SSActualiteDetailFragment.class},
                {"https://www.ixdavan.fr/actualites", SSActualitesTableFragment.class},
                {"ixdavan://instagram?id_post=1", SSInstagramFragment.class},
                {"ixdavan://parrainage-landing", SSParrainageLandingFragment.class},
                {"ixdavan://login", SSCompteConnexionFragment.class},
                {"ixdavan://clic_collect", SSLivraisonFragment.class},
                {"ixdavan://reset_password?link=abc", SSResetPasswordFragment.class},
                {"ixdavan://compte/orders_history", SSCommandeConnexionFragment.class},
                {"ixdavan://compte/payment", SSCompteConnexionFragment.class},
                {"ixdavan://recrutement", SSRecrutementFragment.class},
                {"ixdavan://cgv", SSCgvFragment.class},
                {"ixdavan://mention", SSMentionsLegalesFragment.class},
                {"ixdavan://rgpd", SSParametreFragment.class},
                {"https://www.ixdavan.fr/carte", SSCarteFragment.class},
        });
    }

    @Test
    public void accountLinksOpenTheirScreenOnceSignedIn() throws Exception {
        toCarte();
        // Signs in on the server, then reloadCustomer informs the activity, so the account links
        // below open their own screens instead of the sign-in ones.
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        activity.reloadCustomer(SSWebServices.customer(activity));
        open(new Object[][]{
                {"ixdavan://compte", SSCompteFragment.class},
                {"ixdavan://compte/profile", SSProfilFragment.class},
                {"ixdavan://compte/come_in", SSComeInFragment.class},
                {"ixdavan://compte/activation", SSComeInFragment.class},
                {"ixdavan://compte/payment", SSPaiementFragment.class},
                {"ixdavan://compte/service_client", SSServiceClientFragment.class},
                {"ixdavan://compte/orders_history", SSCommandesFragment.class},
                {"ixdavan://checkout/confirmation", SSCommandesFragment.class},
                {"ixdavan://parrainage", SSParrainageFragment.class},
        });
    }

    @Test
    public void aLaunchLinkOpensOnceTheCarteIsReached() throws Exception {
        launch(Uri.parse("ixdavan://compte/activation?come_in=123")); // no login screen first for this link
        // While signed out, the activation link ends on the sign-in screen once start-up is done.
        AppHost.waitForScreen(activity, SSCompteConnexionFragment.class);
    }

    @Test
    public void onlyTheSitesOwnPagesOpenInTheBrowser() throws Exception {
        toCarte();
        // Neither a landing link to a foreign site nor a foreign web link may start any activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://landing?url=https://www.example.org/offre")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/carte")));
        // A single null check covers both intents, since neither of them started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://landing?url=https://www.ixdavan.fr/offre")));
        // The own-site landing starts an activity, and its intent is replayed into a freshly built
        // SSWebActivity.
        Intent page = shadowOf(activity).getNextStartedActivity();
        SSWebActivity browser = Robolectric.buildActivity(SSWebActivity.class, page).setup().get();
        // The browser must load the page with the platform and the app version appended as query
        // parameters.
        assertEquals("https://www.ixdavan.fr/offre?plateform=android&app_version=" + SSUtils.getAppVersionString(activity),
                shadowOf((WebView) browser.findViewById(R.id.webWebView)).getLastLoadedUrl());
    }
}
