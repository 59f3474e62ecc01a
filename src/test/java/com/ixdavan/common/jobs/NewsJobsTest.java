/*
 * Robolectric tests of the news tab against a stub server: the home screen with its greeting,
 * carousel and Instagram segment; the news list with its flag strip; the news detail and how its
 * links are handled; and Instagram posts that open products. Each test launches its own activity.
 * The first signs in through OrderingSteps; the others go to the carte through launchToCarte,
 * which also keeps the controller so deep links can be delivered. Views are found with the
 * recursive all(), and gestures are built as raw down and up touch events by tap().
 */
package com.ixdavan.common.jobs;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.actualites.SSActualiteDetailFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesTableFragment;
import com.ixdavan.common.fragments.actualites.SSInstagramFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.view.actualite.SSInstagramButton;
import com.ixdavan.common.view.actualite.SSProduitInstagramButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 news home, J11 news list and detail with its links, J12 Instagram posts and their products. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class NewsJobsTest {

    private StubServer server;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    @Test
    public void newsTabGreetsTheCustomerShowsTheCarouselAndSwitchesToInstagram() throws Exception {
        // controller stays unset in this test, which is why it sends no deep links.
        activity = OrderingSteps.launchSignedIn();
        View home = toNews();
        TextView account = home.findViewById(R.id.actualitesAccountTextView);
        AppHost.waitFor("the greeting", () -> account.getText().toString().equals("Bonjour Camille"));
        // Swaps no-break and narrow no-break spaces, which French number formatting can insert,
        // for plain spaces before comparing.
        assertEquals("Il vous reste 5,00 € sur votre cagnotte", ((TextView) home.findViewById(R.id.actualitesCagnotteTextView)).getText().toString().replace('\u00a0', ' ').replace('\u202f', ' '));
        ViewPager carousel = home.findViewById(R.id.actualitesViewPaper);
        assertEquals(2, carousel.getAdapter().getCount());
        // The server records each image path it is asked for, so these waits confirm the pictures
        // were requested at their sizes.
        AppHost.waitFor("the news pictures", () -> server.imageAskedFor("/news-7101-600x800/actualite.jpg") && server.imageAskedFor("/news-7201-750x1334/actualite.jpg"));

        // The second segment hides the news layout and shows one button per Instagram post; the
        // stub data has three.
        home.findViewById(R.id.segmentedItem2TextView).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.actualitesActualitesLayout).getVisibility());
        assertEquals(3, all(home, SSInstagramButton.class).size());
        // The test goes back to the news segment before tapping the carousel.
        home.findViewById(R.id.segmentedItem1TextView).performClick();

        // A tap at x = 10 on the overlay pager opens the news on the current carousel page.
        tap(home.findViewById(R.id.actualitesOverlayViewPager), 10);
        AppHost.waitForScreen(activity, SSActualiteDetailFragment.class);
        assertEquals("Nouveau plateau", text(R.id.actualiteDetailTitleTextView));
        AppHost.waitFor("the news banner", () -> server.imageAskedFor("/news-7201-750x500/actualite.jpg"));
    }

    @Test
    public void newsListGroupsTheNewsByFlagAndOpensOne() throws Exception {
        launchToCarte();
        toNews().findViewById(R.id.actualitesActualitesTextView).performClick();
        AppHost.waitForScreen(activity, SSActualitesTableFragment.class);
        // The table's views are read from the fragment on top.
        View table = AppHost.top(activity).getView();
        ListView list = table.findViewById(R.id.actualitesTableListView);
        List<String> rows = new ArrayList<>();
        // The loop stops one short of the count, leaving out the adapter's last item. Each row is
        // built directly with getView and no recycled view, so scrolling does not matter.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.actualiteFlagTextView)).getText() + " " + ((TextView) row.findViewById(R.id.actualiteTitleTextView)).getText());
        }
        // The same news can appear under two flags.
        assertEquals("[NOUVEAUTES Nouveau plateau, NOUVEAUTES Livraison offerte, OFFRES Livraison offerte]", rows.toString());
        ViewGroup flags = table.findViewById(R.id.actualitesFlagsContentLayout);
        assertEquals(20, flags.getChildCount());
        View strip = table.findViewById(R.id.actualitesFlagsOverlayView);
        // A tap 5 pixels inside the strip's right edge moves the selection on. The selected flag
        // shows as full alpha on its first child, and here that is flag 11.
        tap(strip, strip.getWidth() - 5);
        AppHost.waitFor("the next flag", () -> ((ViewGroup) flags.getChildAt(11)).getChildAt(0).getAlpha() == 1);
        // Choosing a flag scrolls the list so that the flag's news start at the top, at position
        // 2.
        AppHost.waitFor("its news on top", () -> list.getFirstVisiblePosition() == 2);

        // With position 2 first on screen, child 0 is that row, and the click opens it.
        list.performItemClick(list.getChildAt(0), 2, 0);
        AppHost.waitForScreen(activity, SSActualiteDetailFragment.class);
        assertEquals("Livraison offerte", text(R.id.actualiteDetailTitleTextView));
        assertEquals("Publié le 15 novembre 2026", text(R.id.actualiteDetailPublicationTextView));
    }

    @Test
    public void newsListStopsAtTheLastFlagOfTheStrip() throws Exception {
        launchToCarte();
        toNews().findViewById(R.id.actualitesActualitesTextView).performClick();
        AppHost.waitForScreen(activity, SSActualitesTableFragment.class);
        View table = AppHost.top(activity).getView();
        ViewGroup flags = table.findViewById(R.id.actualitesFlagsContentLayout);
        View strip = table.findViewById(R.id.actualitesFlagsOverlayView);
        // With 20 flags, i runs from 11 to 20 while selected runs 11 to 19, then 19 again. The
        // last tap, past the end, must leave flag 19 selected.
        for (int i = 11; i <= flags.getChildCount(); i++) {
            int selected = Math.min(i, flags.getChildCount() - 1);
            tap(strip, strip.getWidth() - 5);
            AppHost.waitFor("flag " + selected, () -> ((ViewGroup) flags.getChildAt(selected)).getChildAt(0).getAlpha() == 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the strip takes taps again
        }
        // Tapping past the end of the strip does not leave the list screen.
        assertTrue(AppHost.top(activity) instanceof SSActualitesTableFragment);
    }

    @Test
    public void newsDetailHandsPdfsAndAppLinksOnAndKeepsOtherPagesInside() throws Exception {
        launchToCarte();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://news?link_rewrite=nouveau-plateau")));
        AppHost.waitForScreen(activity, SSActualiteDetailFragment.class);
        // The detail's WebViewClient is taken from the web view so that link handling can be
        // called directly.
        WebView body = AppHost.top(activity).getView().findViewById(R.id.actualiteDetailBodyWebView);
        WebViewClient links = shadowOf(body).getWebViewClient();

        // true means the app took the link over. The upper-case .PDF still opens as a PDF view
        // intent.
        assertTrue(links.shouldOverrideUrlLoading(body, "https://www.ixdavan.fr/USER/menu.PDF"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf https://www.ixdavan.fr/USER/menu.PDF", pdf.getType() + " " + pdf.getData());
        // false keeps the site's recruitment page inside the web view.
        assertFalse(links.shouldOverrideUrlLoading(body, "https://www.ixdavan.fr/recrutement"));
        assertTrue(links.shouldOverrideUrlLoading(body, "ixdavan://product?id_product=101"));
        assertEquals("ixdavan://product?id_product=101", shadowOf(activity).getNextStartedActivity().getDataString());

        // The site's news address is turned into the app's news-list deep link.
        assertTrue(links.shouldOverrideUrlLoading(body, "https://www.ixdavan.fr/actualites"));
        assertEquals("ixdavan://news/liste", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.actualiteDetailActionButton).performClick();
        // The action button starts a product link, which is given back to the activity to route.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        assertEquals("Plateau Saumon", text(R.id.produitTitleTextView));
    }

    @Test
    public void instagramPostOpensItsProduct() throws Exception {
        launchToCarte();
        View home = toNews();
        home.findViewById(R.id.segmentedItem2TextView).performClick();
        all(home, SSInstagramButton.class).get(0).performClick();
        AppHost.waitForScreen(activity, SSInstagramFragment.class);
        assertEquals("Plateau California", text(R.id.instagramTitleTextView));

        productOnPage().performClick();
        AppHost.waitForScreen(activity, SSProduitFragment.class);
        assertEquals("Plateau California", text(R.id.produitTitleTextView));
    }

    @Test
    public void instagramLinkOpensItsPostAndAnExpiredProductIsRefused() throws Exception {
        launchToCarte();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://instagram?id_post=3")));
        AppHost.waitForScreen(activity, SSInstagramFragment.class);
        assertEquals("Maki truffe", text(R.id.instagramTitleTextView));

        // The expired product is refused with an alert, and the Instagram screen stays on top.
        productOnPage().performClick();
        assertEquals("Ce produit n'est pas disponible pour cet horaire.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AppHost.top(activity) instanceof SSInstagramFragment);
    }

    private void launchToCarte() throws Exception {
        // France is chosen before launch, so the launch goes on to the carte.
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.toCarte(activity);
    }

    private View toNews() {
        // Returns the news fragment's root view for the test to search.
        activity.findViewById(R.id.navigationFooterActualitesItemView).performClick();
        AppHost.waitForScreen(activity, SSActualitesFragment.class);
        return AppHost.top(activity).getView();
    }

    private String text(int id) {
        // Searches only within the top fragment's view.
        return ((TextView) AppHost.shown(AppHost.top(activity).getView(), id)).getText().toString();
    }

    /** The product tile on the Instagram page on screen. */
    private View productOnPage() {
        ViewPager pager = AppHost.top(activity).getView().findViewById(R.id.instagramsViewPaper);
        // The current page is the child whose left edge equals the pager's scroll offset. The wait
        // ends once that page holds a product button.
        AppHost.waitFor("the post's page", () -> {
            for (int i = 0; i < pager.getChildCount(); i++)
                if (pager.getChildAt(i).getLeft() == pager.getScrollX() && !all(pager.getChildAt(i), SSProduitInstagramButton.class).isEmpty()) return true;
            return false;
        });
        // This loop has no bound and depends on the wait above having found such a page.
        for (int i = 0; ; i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return all(pager.getChildAt(i), SSProduitInstagramButton.class).get(0);
    }

    /**
     * Depth first with the root before its children, so views come back in layout order. The type
     * check covers subclasses.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** A finger tap at x: down then up (the app hears of it once the double-tap delay is over). */
    private static void tap(View view, float x) {
        // Down and up share the same down time, with the up 50 ms later. y = 10 and metaState 0
        // are fixed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }
}
