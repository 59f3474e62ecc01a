package com.ixdavan.common;

import android.view.View;

import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.ouverture.SSBienvenueFragment;
import com.ixdavan.common.fragments.ouverture.SSCountriesFragment;
import com.ixdavan.common.utils.SSUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** J3: the first start asks for the country, from the server's sites, and goes on with the chosen one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class StartTest {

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
    public void firstStartChoosesTheCountryThenWelcomes() throws Exception {
        BaseActivity activity = AppHost.launch(null).get();
        AppHost.waitForScreen(activity, SSCountriesFragment.class);
        View wheel = activity.findViewById(R.id.countryLoopView);
        AppHost.waitFor("the sites from the server", () -> wheel.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.countryStartButton).performClick();

        // The welcome screen may already have the onboarding screens above it once the looper has run.
        AppHost.waitFor("the welcome screen", () -> !activity.historyFragment.isEmpty() && activity.historyFragment.get(0) instanceof SSBienvenueFragment);
        assertEquals("https://www.ixdavan.fr", SSUtils.getSSAppBaseUrl(activity));
        assertEquals("fr", SSUtils.getSSAppLanguage(activity));
    }
}
