/*
 * Checks that the setup fetched from a local server by SSSetupDAO.updateSetup is stored and then
 * read back by the catalogue, shop, news and help-centre DAOs. Before each test, loadSetup starts
 * the server through AppHost, selects France, clears the current address, opens SSQueriesLibrary,
 * installs a new cookie manager and loads the setup. After each test the server is stopped. So
 * every test body starts from a setup loaded from the same server data. One test restarts the
 * server on a copied data folder whose store and news arrays are empty, and expects the rows
 * loaded earlier to stay.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2: the setup the server sends is stored by SSSetupDAO.updateSetup and read back by the screens' DAO calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SetupDAOTest {

    /**
     * Robolectric application context used for every DAO call; the database is opened on it in
     * loadSetup.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One instant passed to every catalogue query, so all lookups in a test are made for the same
     * time.
     */
    private final Date date = new Date();
    /**
     * Replaced in emptyArrayLeavesItsTableAsItWas when the server restarts on a new data folder,
     * so stopServer stops whichever server is running.
     */
    private StubServer server;
    /**
     * JUnit creates a new folder for each test and deletes it afterwards; it holds the rewritten
     * server data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void loadSetup() throws Exception {
        server = AppHost.startServer();
        AppHost.chooseFrance();
        // No address chosen yet: the default catalogue.
        SSGeolocation.shared().setCurrentAdresse(null);
        // As SSActivity.onCreate and BaseActivity.onCreate do before any call.
        SSQueriesLibrary.open(ctx);
        // A new CookieManager starts with an empty cookie store, so cookies from an earlier test
        // are not sent with this test's requests.
        CookieHandler.setDefault(new CookieManager());
        // If this is false, the test fails here, before its own steps run.
        assertTrue(SSSetupDAO.updateSetup(ctx));
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    @Test
    public void setupIsReadBackForEveryScreen() {
        // The catalogue queries all take the same arguments after ctx; ids() reduces the
        // categories to their ids in returned order, so order is checked as well as content.
        assertEquals("[1, 2, 3, 4]", ids(SSCarteDAO.categories(ctx, false, false, null, null, 3, 1200, date, true)));
        // Index 0 is the first category returned, expected to be the one holding products 101 to
        // 104 and 120.
        SSCategorie plateaux = SSCarteDAO.produits(ctx, false, false, new ArrayList<>(), new ArrayList<>(), null, 3, 1200, date, true).get(0);
        assertEquals("[101, 102, 103, 104, 120]", produits(plateaux.getProduits()));
        assertEquals("Plateau California", SSCarteDAO.produit(ctx, 101, 3, 1200, date).getNom());
        // Side-dish groups for product 101: two groups, the first required and offering 401 and
        // 402.
        List<SSAccompagnement> sides = SSCarteDAO.accompagnements(ctx, 101, 0, 3, 1200, date, true);
        assertEquals(2, sides.size());
        assertTrue(sides.get(0).isRequired());
        assertEquals("[401, 402]", produits(sides.get(0).getProduits()));
        assertEquals(7, SSCarteDAO.visibilites(ctx, 101).length());

        assertEquals(3, SSShopDAO.shops(ctx).size());
        List<SSHoraire> hours = SSShopDAO.horaires(ctx, 2);
        // The server's week starts on Sunday (closed here), the stored one on Monday.
        assertTrue(hours.get(6).isClosedAm() && !hours.get(0).isClosedAm());
        // Index 0 is Monday after the shift described above, so this is Monday's morning opening
        // of store 2.
        assertEquals(1100, (int) hours.get(0).getTimeOpeningAm());
        assertEquals(2, SSShopDAO.polygons(ctx, 1).size());

        List<SSActualite> home = SSCmsDAO.actualitesInHome(ctx);
        assertEquals(2, home.size());
        // The list and a news link show the same publication date as the home page.
        assertEquals("2026-12-01", new SimpleDateFormat("yyyy-MM-dd").format(home.get(0).getDate()));
        assertEquals(home.get(0).getDate(), SSCmsDAO.flags(ctx).get(0).getActualites().get(0).getDate());
        assertEquals(home.get(0).getDate(), SSCmsDAO.actualite(ctx, 1).getDate());
        assertEquals(3, SSCmsDAO.instagrams(ctx, 0).size());
        assertEquals("Mentions legales", SSCmsDAO.menusItems(ctx).get(0).getLabel());

        // The help-centre data is loaded by its own call here, before its sections are read for
        // category "100".
        SSZendeskDAO.updateZendesk(ctx);
        assertEquals("Ma commande", SSZendeskDAO.sectionsInCategorie(ctx, "100").get(0).getNom());
    }

    @Test
    public void storeIsSkippedUnlessActiveAndComplete() throws Exception {
        // Fetches the setup straight from the server and edits its store array in memory before
        // saving it: the first store gets active "0" and the second loses its city.
        JSONArray stores = SSWebServices.setup(ctx).getJSONArray("store");
        stores.getJSONObject(0).put("active", "0");
        stores.getJSONObject(1).remove("city");
        // Of the three stores only the third is complete and active, so exactly one row with id 3
        // is expected afterwards.
        SSShopDAO.saveShops(ctx, stores);
        assertEquals(1, SSShopDAO.shops(ctx).size());
        assertEquals(3, SSShopDAO.shops(ctx).get(0).getIdShop());
    }

    @Test
    public void emptyArrayLeavesItsTableAsItWas() throws Exception {
        // The same server, but sending no stores and no news.
        Path data = tmp.newFolder("data").toPath();
        // The certificate is placed next to the data folder, not inside it, in the same layout as
        // under stubs/server.
        Files.copy(Path.of("stubs/server/stub.p12"), data.resolveSibling("stub.p12"));
        // Every data file is copied so that only setup.json differs from what the first server
        // sent.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of("stubs/server/data"))) {
            for (Path f : files) Files.copy(f, data.resolve(f.getFileName()));
        }
        JSONObject setup = new JSONObject(Files.readString(data.resolve("setup.json")));
        // The store and news arrays are replaced by empty arrays; all other setup keys keep their
        // values.
        Files.writeString(data.resolve("setup.json"), setup.put("store", new JSONArray()).put("news", new JSONArray()).toString());
        server.stop();
        // The restarted server listens on 443 again, the same port the first server used, and
        // serves the edited copy.
        server = StubServer.start(443, data.toString());
        // The stored setup version is removed before the reload; after a successful reload it is
        // expected to be 3 again.
        SSUtils.deleteSharedPreferenceValue(ctx, "local_setup_version");

        assertTrue(SSSetupDAO.updateSetup(ctx));
        assertEquals(3, SSUtils.getSharedPreferenceIntValue(ctx, "local_setup_version"));
        // 3 stores and 2 home news are what loadSetup stored, so an empty array must leave its
        // table untouched rather than clear it.
        assertEquals(3, SSShopDAO.shops(ctx).size());
        assertEquals(2, SSCmsDAO.actualitesInHome(ctx).size());
    }

    /**
     * Collects category ids in list order; List.toString gives the form "[1, 2, 3, 4]" that the
     * assertions compare.
     */
    private static String ids(List<SSCategorie> categories) {
        List<Integer> ids = new ArrayList<>();
        for (SSCategorie c : categories) ids.add(c.getIdCategorie());
        return ids.toString();
    }

    /**
     * Same as ids(), for product ids.
     */
    private static String produits(List<SSProduit> produits) {
        List<Integer> ids = new ArrayList<>();
        for (SSProduit p : produits) ids.add(p.getIdProduit());
        return ids.toString();
    }
}
