package com.ixdavan.common.jobs;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.dialogs.carte.panier.SSComeInDialog;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.SSProduitAccompagnementFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.connexion.SSPanierConnexionFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.carte.panier.SSAccompagnementFragment;
import com.ixdavan.common.fragments.carte.panier.SSFinalisationFragment;
import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.fragments.carte.panier.SSProduitOffertFragment;
import com.ixdavan.common.fragments.compte.connexion.SSComptePasswordFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteFormulaireFragment;
import com.ixdavan.common.sqlite.SSQueriesLibrary;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.view.carte.SSAccompagnementButton;
import com.ixdavan.common.webservices.SSWebServices;
import com.lamudi.phonefield.PhoneInputLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J17-J20: the cart from the cart bar, the free product of an advantage, sauces, chopsticks and cross-selling, and the checkout sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class CartJobsTest {

    private StubServer server;
    private BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        SSWebServices.customerConnected = false; // as in a new process: an earlier test's sign-in must not read as a lost session
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    /** J17: with no delivery choice the cart bar opens the delivery screen; then the cart changes a quantity and deletes a line, and a Come In site shows what the order earns. */
    @Test
    public void cartBarAsksForDeliveryFirstThenChangesAndDeletesLines() throws Exception {
        activity = AppHost.launchToCarte();
        add("111", 2);
        add("201", 1);
        click(R.id.cartLayout);
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);
        back();
        AppHost.waitForScreen(activity, SSCarteFragment.class);

        SSQueriesLibrary base = new SSQueriesLibrary(activity);
        base.getWritableDatabase().execSQL("UPDATE configurations SET value = ? WHERE id_configuration = ?", new Object[]{"0", "_MY_SUSHI_SHOP_ENABLED_"}); // a Come In site
        base.close();
        takeAway();
        ViewGroup rows = openCart();
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        click(R.id.quantityPlusLayout);
        click(R.id.quantityActualiserButton);
        AppHost.waitFor("three makis", () -> text(R.id.panierOrderQuantiteTextView).equals("4"));

        rows.getChildAt(1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the soda deleted", () -> rows.getChildCount() == 1);
        assertEquals(SSFormatters.prix(16.50), text(R.id.panierTotalTextView));
        JSONArray lines = SSWebServices.cart(activity).getJSONArray("products");
        assertEquals(1, lines.length());
        assertEquals(3, lines.getJSONObject(0).getInt("quantity"));

        assertTrue(text(R.id.panierCagnottageTextView).contains(SSFormatters.prix(16.50 * 5 / 100))); // 5 % of the order
        click(R.id.panierCagnottageTextView);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SSComeInDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** J17: editing a line opens its side dish steps with the line's sauce and drink chosen, the paid drinks priced. */
    @Test
    public void editedLineComesBackWithItsSideDishes() throws Exception {
        activity = AppHost.launchToCarte();
        add(new JSONObject().put("id_product", "101").put("quantity", 1).put("sidedish", new JSONObject()
                .put("1001", new JSONArray().put("402")).put("1002", new JSONArray().put(new JSONObject().put("id", "202").put("quantity", 1)))));
        takeAway();
        openCart().getChildAt(0).performClick();
        click(R.id.quantityActualiserButton);
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        click(R.id.produitAddButton);
        AppHost.waitForScreen(activity, SSProduitAccompagnementFragment.class);
        GridLayout sauces = (GridLayout) find(R.id.produitAccompagnementGridLayout);
        AppHost.waitFor("the line's sauce", () -> ((SSAccompagnementButton) sauces.getChildAt(1)).isAdded());
        assertFalse(((SSAccompagnementButton) sauces.getChildAt(0)).isAdded());

        Object sauceStep = AppHost.top(activity);
        click(R.id.produitAccompagnementAddButton);
        AppHost.waitFor("the drink step", () -> AppHost.top(activity) != sauceStep);
        ViewGroup drinks = (ViewGroup) find(R.id.produitAccompagnementGridLayout);
        assertEquals("0 (+ " + SSFormatters.prix(2.50) + ")", drink(drinks.getChildAt(0)));
        assertEquals("1 " + SSFormatters.prix(2.00), drink(drinks.getChildAt(1)));
    }

    /** J17: a signed-in customer sees the advantages; an unknown code gets the server's error, a known one the server's new total. */
    @Test
    public void promoCodeIsCheckedAndAppliedByTheServer() throws Exception {
        signedInCart("111", 4);
        assertEquals("Un plateau offert", text(R.id.avantageTitleTextView));

        click(R.id.panierReductionButton);
        ((EditText) find(R.id.reductionEditText)).setText("inconnu");
        click(R.id.reductionValiderButton);
        assertEquals("Ce code promo n'existe pas", AppHost.closeAlert());

        ((EditText) find(R.id.reductionEditText)).setText("bienvenue");
        click(R.id.reductionValiderButton);
        AppHost.waitFor("the discount", () -> text(R.id.panierReductionTextView).equals(SSFormatters.prix(2.20)));
        assertEquals(SSFormatters.prix(19.80), text(R.id.panierTotalTextView));
        assertEquals("19.80", SSWebServices.cart(activity).getString("total_price_ttc"));
    }

    /** J18: the advantage offers a plateau, chosen with its sauce; validating without a choice is refused. */
    @Test
    public void advantageOffersAPlateauChosenWithItsSauce() throws Exception {
        signedInCart("111", 3);
        click(R.id.avantageLayout);
        AppHost.waitForScreen(activity, SSProduitOffertFragment.class);
        click(R.id.produitOffertValiderButton);
        assertEquals(activity.getString(R.string.vous_devez_choisir_un_produit_dans_la_liste), AppHost.closeAlert());

        ListView list = (ListView) find(R.id.produitOffertListView);
        AppHost.waitFor("the plateaux", () -> list.getChildCount() > 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(R.id.produitOffertValiderButton);
        AppHost.waitForScreen(activity, SSProduitAccompagnementFragment.class);
        GridLayout sauces = (GridLayout) find(R.id.produitAccompagnementGridLayout);
        sauces.getChildAt(1).performClick();
        Object sauceStep = AppHost.top(activity);
        click(R.id.produitAccompagnementAddButton);
        AppHost.waitFor("the drink step", () -> AppHost.top(activity) != sauceStep);
        click(R.id.produitAccompagnementAddButton);

        AppHost.waitForScreen(activity, SSPanierFragment.class);
        ViewGroup rows = (ViewGroup) find(R.id.panierProduitsContentLayout);
        AppHost.waitFor("the offered plateau", () -> rows.getChildCount() == 2);
        JSONObject plateau = SSWebServices.cart(activity).getJSONArray("products").getJSONObject(1);
        assertEquals("101", plateau.getString("id_product"));
        assertEquals("0.00", plateau.getString("total_price_ttc"));
        assertEquals("402", plateau.getJSONArray("accompagnements").getJSONObject(0).getString("id_product"));
        toSides(); // its sauce is on hand at the shop, so the order goes on
    }

    /** J19: wasabi (in the grid), chopsticks and sauces (in the popup) are set, a drink is cross-sold, then a complete signed-in profile goes on to finalisation. */
    @Test
    public void sidesAndCrossSellingThenFinalisation() throws Exception {
        signedInCart("111", 3);
        toSides();

        tapRow(R.id.accompagnementConsommablesGridLayout, R.id.consommableAccompagnementTextView, "Wasabi", R.id.consommablePlusLayout, 1);
        click(R.id.accompagnementModifierQuantitesButton);
        tapRow(R.id.consommableQuantitesContentLayout, R.id.consommableQuantiteNameTextView, "Baguettes", R.id.consommableQuantitePlusLayout, 3);
        // 18 pieces give 2 pairs at most: the third tap leaves the row at 2, as the cart.
        assertEquals("2", ((TextView) row(R.id.consommableQuantitesContentLayout, R.id.consommableQuantiteNameTextView, "Baguettes")
                .findViewById(R.id.consommableQuantiteQuantiteTextView)).getText().toString());
        tapRow(R.id.consommableQuantitesContentLayout, R.id.consommableQuantiteNameTextView, "Sauce salee*", R.id.consommableQuantitePlusLayout, 3);
        click(R.id.consommableQuantitesValiderButton);
        tapRow(R.id.accompagnementCrossLayout, R.id.crossSellingTitleTextView, "SODA 33CL", 0, 1);

        assertEquals(SSFormatters.prix(19.30), text(R.id.accompagnementOrderPrixTextView));
        JSONObject cart = SSWebServices.cart(activity);
        assertEquals("201", cart.getJSONArray("products").getJSONObject(1).getString("id_product"));
        assertEquals(2, cart.getJSONArray("consumables").getJSONObject(0).getInt("quantity"));
        assertEquals(1, cart.getJSONArray("consumables").getJSONObject(4).getInt("quantity"));
        click(R.id.accompagnementOrderLayout);
        AppHost.waitForScreen(activity, SSFinalisationFragment.class);
    }

    /** J19: a signed-in customer whose profile lacks a birthday and phone must complete it before finalisation; the form sends no birth date of its own. */
    @Test
    public void incompleteProfileIsAskedForBeforeFinalisation() throws Exception {
        activity = AppHost.launchToCarte();
        SSWebServices.inscription(activity, new JSONObject().put("email", "new@example.com").put("password", "password2")
                .put("firstname", "Alex").put("lastname", "Durand"));
        add("111", 3);
        takeAway();
        openCart();
        toSides();
        click(R.id.accompagnementOrderLayout);
        AppHost.waitFor("the profile form", () -> find(R.id.rgpdValiderButton) != null);
        assertEquals("Alex", text(R.id.rgpdFirstnameEditText));
        assertTrue(AppHost.top(activity) instanceof SSAccompagnementFragment);
        ((PhoneInputLayout) find(R.id.rgpdTelephoneInputLayout)).getEditText().setText("06 12 34 56 78");
        click(R.id.rgpdMentionSwitchButton);
        click(R.id.rgpdValiderButton);
        AppHost.settle();
        assertEquals("", SSWebServices.customer(activity).getString("birthday")); // no birth date of its own is sent
        assertEquals(activity.getString(R.string.tous_les_champs_doivent_etre_renseignes), AppHost.closeAlert());
    }

    /** J19, J20: signed out, ordering asks to sign in; the checkout sign-in by password goes on to finalisation. */
    @Test
    public void signedOutOrderSignsInWithPasswordThenFinalises() throws Exception {
        activity = AppHost.launchToCarte();
        add("111", 3);
        takeAway();
        openCart();
        toSides();
        click(R.id.accompagnementOrderLayout);
        assertEquals(activity.getString(R.string.merci_de_vous_connecter_pour_pouvoir_valider_votre_commande), text(R.id.connexionPopupDescriptionTextView));
        click(R.id.connexionPopupConnexionButton);
        AppHost.waitForScreen(activity, SSPanierConnexionFragment.class);

        ((EditText) find(R.id.panierConnexionEmailEditText)).setText("test@example.com");
        click(R.id.panierConnexionConnexionButton);
        AppHost.waitForScreen(activity, SSComptePasswordFragment.class);
        ((EditText) find(R.id.comptePasswordPasswordEditText)).setText("password1");
        click(R.id.comptePasswordConnexionButton);
        AppHost.waitForScreen(activity, SSFinalisationFragment.class);
        assertEquals("1", SSWebServices.customer(activity).getString("id_customer"));
    }

    /** J20: the sign-up route refuses a malformed e-mail and a known one, and opens the form for a new one. */
    @Test
    public void checkoutSignUpChecksTheEmail() throws Exception {
        activity = AppHost.launchToCarte();
        add("111", 3);
        takeAway();
        openCart();
        click(R.id.panierReductionButton);
        click(R.id.connexionPopupInscriptionButton);
        AppHost.waitForScreen(activity, SSPanierConnexionFragment.class);
        EditText email = (EditText) find(R.id.panierConnexionEmailEditText);

        email.setText("camille@example");
        click(R.id.panierConnexionConnexionButton);
        assertEquals(activity.getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), AppHost.closeAlert());
        email.setText("test@example.com");
        click(R.id.panierConnexionConnexionButton);
        assertEquals(activity.getString(R.string.l_adresse_email_saisie_est_deja_utilisee_par_un_autre_utilisateur), AppHost.closeAlert());
        email.setText("camille@example.org");
        click(R.id.panierConnexionConnexionButton);
        AppHost.waitForScreen(activity, SSCompteFormulaireFragment.class);
        assertEquals("camille@example.org", text(R.id.compteFormulaireEmailTextView));
    }

    /** The returning customer's cart, signed in, with these products (id, quantity...) to take away, opened from the cart bar. */
    private void signedInCart(Object... products) throws Exception {
        activity = AppHost.launchToCarte();
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        for (int i = 0; i < products.length; i += 2) add((String) products[i], (Integer) products[i + 1]);
        takeAway();
        openCart();
        AppHost.waitFor("the customer's advantages", () -> text(R.id.avantageTitleTextView).length() > 0);
    }

    /** Adds a product as the product page does: cart/current/product, then the new cart on the bus. */
    private void add(String idProduct, int quantity) throws Exception {
        add(new JSONObject().put("id_product", idProduct).put("quantity", quantity));
    }

    private void add(JSONObject product) throws Exception {
        EventBus.getDefault().post(new SSBusMessage(1, SSWebServices.cartAdd(activity, product)));
    }

    /** What a drink of a side dish step shows: its quantity and price label. */
    private static String drink(View view) {
        return ((TextView) view.findViewById(R.id.multipleAccompagnementQuantiteTextView)).getText() + " "
                + ((TextView) view.findViewById(R.id.multipleAccompagnementPrixTextView)).getText();
    }

    /** Click and collect at Bastille, the day after tomorrow at noon, as SSLivraisonFragment.ValiderTask sets it. */
    private void takeAway() {
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DAY_OF_MONTH, 2);
        slot.set(Calendar.HOUR_OF_DAY, 12);
        slot.set(Calendar.MINUTE, 0);
        SSGeolocation.shared().cartSetBackground(activity, -1, slot.getTime(), true, 1, true);
    }

    /** Taps the cart bar and waits for the cart's lines. */
    private ViewGroup openCart() {
        click(R.id.cartLayout);
        AppHost.waitForScreen(activity, SSPanierFragment.class);
        idle();
        ViewGroup rows = (ViewGroup) find(R.id.panierProduitsContentLayout);
        AppHost.waitFor("the cart lines", () -> rows.getChildCount() > 0);
        return rows;
    }

    /** Orders from the cart, on to the side dishes step. */
    private void toSides() {
        click(R.id.panierOrderLayout);
        AppHost.waitForScreen(activity, SSAccompagnementFragment.class);
        idle();
    }

    /** Taps, times over, the view with this id (the row itself for 0) in the list's row whose name view shows this name. */
    private void tapRow(int list, int nameId, String name, int id, int times) {
        ViewGroup rows = (ViewGroup) find(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(nameId);
            for (int n = 0; title != null && title.getText().toString().equals(name) && n < times; n++) {
                (id == 0 ? row : row.findViewById(id)).performClick();
                idle();
            }
        }
    }

    /** The list's row whose name view shows this name. */
    private View row(int list, int nameId, String name) {
        ViewGroup rows = (ViewGroup) find(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(nameId);
            if (title != null && title.getText().toString().equals(name)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** Waits for the screen's data and the app's loader to go (it shows while a task runs, and back is ignored meanwhile). */
    private void idle() {
        AppHost.settle();
        AppHost.waitFor("the loader gone", () -> find(R.id.loaderAnimationLayout) == null);
    }

    private void back() {
        idle();
        activity.onBackPressed();
    }

    /** The shown view with this id, on the top screen first (the screens under it stay in the window). */
    private View find(int id) {
        View view = AppHost.top(activity) == null ? null : AppHost.shown(AppHost.top(activity).getView(), id);
        return view != null ? view : AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> find(id) != null);
        find(id).performClick();
    }

    private String text(int id) {
        View view = find(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
