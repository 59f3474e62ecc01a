/*
 * Drives the catalogue screens end to end under Robolectric, in a French locale, against a stub
 * server. Each test starts from the carte, opens a category, a product sheet, its side-dish steps
 * or the custom box, and checks what the screens show and what the server-side cart holds through
 * SSWebServices.cart. The server and activity fields are built fresh before each test and stopped
 * after it. The helpers find views on the top screen or else in the activity's decor view, poll
 * with AppHost.waitFor until a view or condition appears, and read list rows by building each
 * row's view afresh with getView(i, null, list).
 */
package com.ixdavan.common.jobs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.dialogs.carte.custombox.SSTutoCustomBoxDialog;
import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.SSCategorieFragment;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitAccompagnementFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.view.carte.SSAccompagnementItemView;
import com.ixdavan.common.view.carte.SSByDesireBlurView;
import com.ixdavan.common.view.carte.SSLivraisonBlurView;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J13 carte, J14 category list, J15 product sheet and side dishes, J16 custom box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class CatalogueJobsTest {

    /**
     * Started in startServer and stopped in stopServer, so each test gets its own server.
     */
    private StubServer server;
    /**
     * Already on the carte when a test begins, because launchToCarte runs in startServer.
     */
    private BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        // The server is started before the activity is launched, so the activity reaches the carte
        // with a running server.
        server = AppHost.startServer();
        activity = AppHost.launchToCarte();
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    @Test
    public void carteListsTheSetupCategoriesItsDesiresAndEachTooltipOnce() {
        View carte = AppHost.top(activity).getView();
        ListView categories = carte.findViewById(R.id.categoriesListView);
        // The labels come back in adapter order, so this checks both the categories and their
        // order. The labels helper never reads the adapter's last position.
        assertEquals("[Plateaux, Makis, Boissons, Desserts]", labels(categories, R.id.categorieLabelTextView).toString());
        // waitFor polls the carte's view tree until the livraison tip has been added, then returns
        // the first one found.
        SSLivraisonBlurView livraisonTip = waitFor(carte, SSLivraisonBlurView.class);
        assertEquals("Choisissez entre livraison et à emporter", ((TextView) livraisonTip.findViewById(R.id.livraisonBlurInfoTextView)).getText().toString());
        // Clicking the tip here is why, after the round trip below, the carte shows the desire tip
        // and no livraison tip.
        livraisonTip.performClick();

        // The second segment switches the carte to by-desire navigation, so the same list now
        // holds a single desire instead of the four categories.
        carte.findViewById(R.id.carteByDesireSegmentedView).findViewById(R.id.segmentedItem2TextView).performClick();
        assertEquals("[Envie de frais]", labels(categories, R.id.categorieLabelTextView).toString());

        // Leaving for the news screen and coming back builds a new carte view, which is then read
        // again from the top fragment.
        click(R.id.navigationFooterActualitesItemView);
        AppHost.waitForScreen(activity, SSActualitesFragment.class);
        click(R.id.navigationFooterCarteItemView);
        AppHost.waitForScreen(activity, SSCarteFragment.class);
        View again = AppHost.top(activity).getView();
        SSByDesireBlurView desireTip = waitFor(again, SSByDesireBlurView.class);
        assertEquals("Vous pouvez ici activer la navigation par envies", ((TextView) desireTip.findViewById(R.id.byDesireBlurInfoMessageTextView)).getText().toString());
        // The livraison tip already shown once must not come back, while the desire tip shows for
        // the first time.
        assertTrue(all(again, SSLivraisonBlurView.class).isEmpty());
    }

    @Test
    public void categoryListsPricedProductsFiltersByTagAndAddsQuickly() throws Exception {
        ListView list = openCategory("Makis");
        // containsAll ignores order and any extra rows. Prices read with plain spaces because
        // rows() replaces the locale's no-break spaces.
        assertTrue(rows(list).containsAll(List.of("Maki saumon 5,50 €", "Maki avocat 4,90 €", "California poulet 6,20 €")));
        // A banner row shows as "bannière" in rows() instead of a name and price.
        assertTrue(rows(list).contains("bannière"));
        assertEquals("Makis", selectedTab());
        // Back up to the first plateau: the tabs follow the scroll once the list has settled.
        AppHost.waitFor("the Plateaux tab", () -> {
            // setSelection runs again on every poll, so the scroll is redone until the tabs have
            // caught up.
            list.setSelection(0);
            return "Plateaux".equals(selectedTab());
        });

        // Open the filter, pick the Vegetarien tag and validate. The badge then counts one active
        // filter.
        click(R.id.categorieFiltreButton);
        tagButton("Vegetarien").performClick();
        click(R.id.validerTextView);
        assertEquals("1", text(R.id.categorieFiltreBadgeTextView));
        // The salmon maki is dropped by the tag while the other two makis stay.
        assertFalse(rows(list).contains("Maki saumon 5,50 €"));
        assertTrue(rows(list).containsAll(List.of("Maki avocat 4,90 €", "California poulet 6,20 €")));

        plus(list, "Maki avocat 4,90 €");
        // The "+" adds without leaving the list. The row's badge is polled because the cart
        // updates after the click returns.
        AppHost.waitFor("the cart badge", () -> "1".equals(row(list, "Maki avocat 4,90 €").<TextView>findViewById(R.id.produitBadgeTextView).getText().toString()));
        // 112 is the id the stub server gives the avocat maki, read from the first cart line.
        assertEquals("112", SSWebServices.cart(activity).getJSONArray("products").getJSONObject(0).getString("id_product"));
    }

    @Test
    public void boostOffersItsProductOnQuickAddOrLetsTheAddThrough() throws Exception {
        // A slot two days ahead at 12:00 is stored on the cart before the category opens. With it
        // set, the salmon maki's quick add shows a boost offer instead of adding at once.
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DAY_OF_MONTH, 2);
        slot.set(Calendar.HOUR_OF_DAY, 12);
        slot.set(Calendar.MINUTE, 0);
        SSGeolocation.shared().cartSetBackground(activity, -1, slot.getTime(), true, 1, true);
        ListView list = openCategory("Makis");

        plus(list, "Maki saumon 5,50 €");
        assertEquals("Et un maki avocat ?", text(R.id.boostTitleTextView));
        // Skipping the boost lets the first add through, and the row's badge reaches 1.
        click(R.id.boostSkipButton);
        AppHost.waitFor("the maki in the cart", () -> "1".equals(row(list, "Maki saumon 5,50 €").<TextView>findViewById(R.id.produitBadgeTextView).getText().toString()));

        // The second quick add shows the boost again. This time its call to action opens the
        // offered product's sheet.
        plus(list, "Maki saumon 5,50 €");
        click(R.id.boostCtaButton);
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        assertEquals("Maki avocat", text(R.id.produitTitleTextView));
    }

    @Test
    public void productSheetShowsTheProductAndAddsItWithSideDishesStepByStep() throws Exception {
        ListView list = openCategory("Plateaux");
        // This plateau has side dishes, so its "+" opens the product sheet instead of adding
        // straight to the cart.
        plus(list, "Plateau California 18,90 €");
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        assertEquals("Plateau California", text(R.id.produitTitleTextView));
        // Price and quantity are joined and their no-break spaces made plain, so one assert checks
        // both.
        assertEquals("18,90 € 18 pièces", plain(text(R.id.produitPriceTextView) + " " + text(R.id.produitQuantiteTextView)));
        assertEquals(1, ((ViewPager) find(R.id.produitPhotosViewPager)).getAdapter().getCount());
        // The header's TextViews are read depth first, so this also checks the order of the five
        // info tabs.
        assertEquals("[Composition, Description, Allergènes, Réseaux sociaux, Informations nutritionnelles]", labels(find(R.id.produitInfosHeaderLayout)).toString());
        View infos = find(R.id.produitInfosViewPager);
        // The composition fills the info pager after the sheet shows, so it is polled.
        AppHost.waitFor("the composition", () -> labels(infos).containsAll(List.of("INGREDIENTS :", "Riz", "Saumon", "Avocat")));
        // Clicks the tab whose text matches, which brings up the nutrition page.
        for (TextView tab : all(find(R.id.produitInfosHeaderLayout), TextView.class))
            if (tab.getText().toString().equals("Informations nutritionnelles")) tab.performClick();
        // The stand-in's 900 kJ, in kcal.
        assertEquals("215 kcal", text(R.id.nutritionnelleTextView));

        // Adding opens the first side-dish step. Adding again with nothing chosen is refused with
        // an alert, whose message closeAlert returns.
        click(R.id.produitAddButton);
        AppHost.waitForScreen(activity, SSProduitAccompagnementFragment.class);
        click(R.id.produitAccompagnementAddButton);
        assertEquals("Vous devez sélectionner un produit.", AppHost.closeAlert());
        GridLayout sauces = (GridLayout) find(R.id.produitAccompagnementGridLayout);
        // Both sauces must be wholly visible, not just present in the grid.
        for (int i = 0; i < 2; i++) assertTrue("sauce " + i + " on screen", AppHost.wholeOnScreen(sauces.getChildAt(i)));
        assertEquals(List.of("SAUCE SOJA SALEE", "SAUCE SOJA SUCREE"), List.of(
                ((TextView) sauces.getChildAt(0).findViewById(R.id.accompagnementLabelTextView)).getText().toString(),
                ((TextView) sauces.getChildAt(1).findViewById(R.id.accompagnementLabelTextView)).getText().toString()));
        // Picks the second sauce, the sweet one.
        sauces.getChildAt(1).performClick();
        // The drink step is another SSProduitAccompagnementFragment, so waiting by class would
        // pass at once. Holding this instance lets the wait tell the two steps apart.
        Object sauceStep = AppHost.top(activity);
        click(R.id.produitAccompagnementAddButton);
        AppHost.waitFor("the drink step", () -> AppHost.top(activity) != sauceStep && AppHost.top(activity) instanceof SSProduitAccompagnementFragment);
        String drinks = plain(labels(find(R.id.produitAccompagnementGridLayout)).toString());
        // The drinks show their surcharges. The assert message carries the whole text when it
        // fails.
        assertTrue(drinks, drinks.contains("SODA 33CL, (+ 2,50 €)") && drinks.contains("EAU MINERALE 50CL, (+ 2,00 €)"));
        // Adding with no drink chosen goes through, unlike the sauce step.
        click(R.id.produitAccompagnementAddButton);

        sheetClosed();
        JSONObject line = SSWebServices.cart(activity).getJSONArray("products").getJSONObject(0);
        // "101 402" is the plateau's id and the id of its first side-dish line, joined so that one
        // assert shows both.
        assertEquals("101 402", line.getString("id_product") + " " + line.getJSONArray("accompagnements").getJSONObject(0).getString("id_product"));
    }

    @Test
    public void categoryBannerOpensTheProductItsLinkNamesAndItsCrossLeavesIt() {
        select(openCategory("Plateaux"), "bannière");
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        // The banner is tied to another product than the plateau rows around it. Touching the
        // sheet's cross returns to the category.
        assertEquals("Plateau Saumon", text(R.id.produitTitleTextView));
        AppHost.touch(find(R.id.closeModale), 0);
        AppHost.waitForScreen(activity, SSCategorieFragment.class);
    }

    @Test
    public void groupedStepIsHeldBackUntilItsChoiceIsMade() throws Exception {
        select(openCategory("Plateaux"), "Plateau duo 16,90 €");
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        click(R.id.produitAddButton);
        AppHost.waitForScreen(activity, SSProduitAccompagnementFragment.class);
        // No side dish is chosen yet, so the button shows only the product's own 16,90 €.
        assertEquals("AJOUTER POUR 16,90 €", plain(text(R.id.produitAccompagnementAddButton)));

        // The grouped step refuses to add and shows how many sauces are still needed, and the
        // screen stays on this step.
        click(R.id.produitAccompagnementAddButton);
        assertEquals("Choisissez encore 1 sauce", text(R.id.accompagnementErrorTextView));
        assertTrue(AppHost.top(activity) instanceof SSProduitAccompagnementFragment);

        // The first item of the grouped layout is chosen by clicking its root layout, which is the
        // clickable part.
        all(find(R.id.produitAccompagnementGroupedLayout), SSAccompagnementItemView.class).get(0).findViewById(R.id.accompagnementItemRootLayout).performClick();
        click(R.id.produitAccompagnementAddButton);
        sheetClosed();
        JSONObject line = SSWebServices.cart(activity).getJSONArray("products").getJSONObject(0);
        // "104 401": the duo's id and its chosen sauce.
        assertEquals("104 401", line.getString("id_product") + " " + line.getJSONArray("accompagnements").getJSONObject(0).getString("id_product"));
    }

    @Test
    public void comingProductOpensItsSheetOnQuickAddAndIsPreorderedThere() {
        ListView list = openCategory("Plateaux");
        plus(list, "Plateau des fetes 39,90 €");
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        // A product not yet available shows a preorder button. Pressing it leads to the delivery
        // screen instead of adding to the cart.
        assertEquals("Précommander", text(R.id.produitAddButton));
        click(R.id.produitAddButton);
        AppHost.waitForScreen(activity, SSLivraisonFragment.class);
    }

    @Test
    public void customBoxTeachesOnceThenAddsTheComposedBox() throws Exception {
        ListView list = openCategory("Plateaux");
        plus(list, "Box a composer 12,90 €");
        AppHost.waitForScreen(activity, SSCustomBoxFragment.class);
        // The first opening of the custom box shows its tutorial dialog over the screen.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof SSTutoCustomBoxDialog && tutorial.isShowing());
        // Layout must settle before the widths and on-screen checks below are measured.
        AppHost.settle();
        TextView description = tutorial.findViewById(R.id.customBoxTutoDescriptionTextView);
        TextView next = tutorial.findViewById(R.id.customBoxTutoNextButton);
        assertEquals("Composez votre box avec les produits de votre choix.", description.getText().toString());
        // A luminance under 0.2 means dark text, so it stays readable on the dialog's white
        // background.
        assertTrue("dark text on the white dialog", Color.luminance(description.getCurrentTextColor()) < 0.2f);
        assertTrue("the tutorial wider than half the screen", tutorial.getWindow().getDecorView().getWidth() > activity.getWindow().getDecorView().getWidth() / 2);
        assertTrue(AppHost.wholeOnScreen(description) && AppHost.wholeOnScreen(next) && AppHost.wholeOnScreen(tutorial.findViewById(R.id.customBoxTutoViewPager)));
        // The next button's label must fit on one line.
        assertEquals(1, next.getLineCount());
        // Three clicks move through the pages. The last page renames the button, and one more
        // click closes the dialog.
        for (int page = 1; page <= 3; page++) next.performClick();
        AppHost.waitFor("the last page", () -> next.getText().toString().equals("Composer ma box"));
        next.performClick();
        assertFalse(tutorial.isShowing());

        // The box needs two more products before it can be added. The button text counts down as
        // products are chosen.
        AppHost.waitFor("the box's rule", () -> text(R.id.customBoxAddButton).equals("Ajoutez encore 2 produits"));
        // The first cross-selling button holds the salmon maki. Its "+" layout is the part that
        // takes the click.
        SSCrossSellingButton saumonButton = all(find(R.id.customBoxCrossSellingsLayout), SSCrossSellingButton.class).get(0);
        TextView saumonTitle = saumonButton.findViewById(R.id.crossSellingTitleTextView);
        View saumon = saumonButton.findViewById(R.id.crossSellingPlusLayout);
        assertEquals("MAKI SAUMON", saumonTitle.getText().toString());
        assertTrue("the product's title and + on screen", AppHost.wholeOnScreen(saumonTitle) && AppHost.wholeOnScreen(saumon));
        saumon.performClick();
        assertEquals("Ajoutez encore 1 produit", text(R.id.customBoxAddButton));
        // The same "+" clicked twice gives one side line with quantity 2, not two lines. That is
        // why the cart line reads "120 111 2": the box, the maki and its quantity.
        saumon.performClick();
        click(R.id.customBoxAddButton);

        AppHost.waitForScreen(activity, SSCategorieFragment.class);
        JSONObject line = SSWebServices.cart(activity).getJSONArray("products").getJSONObject(0);
        assertEquals("120 111 2", line.getString("id_product") + " " + line.getJSONArray("accompagnements").getJSONObject(0).getString("id_product")
                + " " + line.getJSONArray("accompagnements").getJSONObject(0).getInt("quantity"));

        // Reopening the box leaves the latest dialog as the same instance, so no second tutorial
        // is shown.
        select(list, "Box a composer 12,90 €");
        AppHost.waitForScreen(activity, SSCustomBoxFragment.class);
        assertTrue(ShadowDialog.getLatestDialog() == tutorial);
    }

    /** Opens a category from the carte and returns its product list (all categories, scrolled to this one). */
    private ListView openCategory(String name) {
        // The category is found by its label. An unknown name gives indexOf -1, which is passed on
        // to the adapter as is.
        ListView categories = AppHost.top(activity).getView().findViewById(R.id.categoriesListView);
        int position = labels(categories, R.id.categorieLabelTextView).indexOf(name);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        categories.performItemClick(categories.getAdapter().getView(position, null, categories), position, position);
        AppHost.waitForScreen(activity, SSCategorieFragment.class);
        return AppHost.top(activity).getView().findViewById(R.id.categorieProduitsListView);
    }

    /** The name on the category tab drawn as the current one. */
    private String selectedTab() {
        // The current tab is the one whose GradientDrawable background has the medium colour. This
        // returns null when no tab has it.
        int current = ContextCompat.getColor(activity, R.color.ss_color_medium);
        for (TextView tab : all(find(R.id.categorieCategoriesLayout), TextView.class))
            if (((GradientDrawable) tab.getBackground()).getColor().getDefaultColor() == current) return tab.getText().toString();
        return null;
    }

    /** What each cell of the product list shows: name and price, or a banner. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Stops one before the adapter's count, so the last position is never read.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row.findViewById(R.id.produitBanniereImageView).getVisibility() == View.VISIBLE ? "bannière"
                    : plain(((TextView) row.findViewById(R.id.produitLabelTextView)).getText() + " " + ((TextView) row.findViewById(R.id.produitPrixTextView)).getText()));
        }
        return rows;
    }

    private static View row(ListView list, String shows) {
        // Builds a fresh view for the first row showing this text. An unknown text gives position
        // -1.
        return list.getAdapter().getView(rows(list).indexOf(shows), null, list);
    }

    private void select(ListView list, String shows) {
        int position = rows(list).indexOf(shows);
        list.performItemClick(row(list, shows), position, position);
    }

    /** The quick add "+" of a product row. */
    private static void plus(ListView list, String shows) {
        row(list, shows).findViewById(R.id.produitPlusLayout).performClick();
    }

    /** The flavour button the filter shows for this tag, once laid out in its rows. */
    private View tagButton(String name) {
        // A one-element array lets the polling lambda hand the button out. When several views
        // match, the last one found wins.
        View[] button = new View[1];
        AppHost.waitFor("the tag " + name, () -> {
            for (View view : all(activity.findViewById(R.id.containerSaveurFilter), View.class))
                if (view.getTag() instanceof SSTag && ((SSTag) view.getTag()).getNom().equals(name)) button[0] = view;
            return button[0] != null;
        });
        return button[0];
    }

    /** Adding with side dishes closes the product sheet and its steps (SSProduitFragment's step listener then leaves the category too). */
    private void sheetClosed() {
        // Waits until neither the sheet nor any of its steps is on top.
        AppHost.waitFor("the sheet closed", () -> !(AppHost.top(activity) instanceof SSProduitAccompagnementFragment || AppHost.top(activity) instanceof SSProduitFragment));
    }

    private static List<String> labels(ListView list, int id) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Like rows(), this reads every position but the adapter's last.
        for (int i = 0; i < adapter.getCount() - 1; i++) labels.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        return labels;
    }

    private static List<String> labels(View layout) {
        List<String> labels = new ArrayList<>();
        // Collects every TextView under the layout, depth first, in tree order.
        for (TextView view : all(layout, TextView.class)) labels.add(view.getText().toString());
        return labels;
    }

    private <T extends View> T waitFor(View root, Class<T> type) {
        // The tree is walked once to poll and once more to take the first match.
        AppHost.waitFor(type.getSimpleName(), () -> !all(root, type).isEmpty());
        return all(root, type).get(0);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order search that includes the root itself, so results follow the order in which
        // views are drawn.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The view on the screen on top, else in the activity's own layout (popups, footer). */
    private View find(int id) {
        // Looks under the top screen first, then under the whole window, for popups and the
        // footer.
        View onTop = AppHost.shown(AppHost.top(activity).getView(), id);
        return onTop != null ? onTop : AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        // Polls until the view is shown, naming it in the wait by its resource entry name, then
        // clicks the view found.
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> find(id) != null);
        find(id).performClick();
    }

    private String text(int id) {
        // Same wait as click(). The view found must be a TextView.
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> find(id) != null);
        return ((TextView) find(id)).getText().toString();
    }

    /** Prices are written with the locale's no-break spaces. */
    private static String plain(String text) {
        // U+00A0 and U+202F both become ordinary spaces, so expected strings can use plain spaces.
        return text.replace('\u00a0', ' ').replace('\u202f', ' ');
    }
}
