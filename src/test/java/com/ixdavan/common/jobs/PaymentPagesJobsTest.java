/*
 * Robolectric job tests for the screens that the payment screen opens. Most tests start with
 * toPayment, which signs in through the UI, adds a product, picks takeaway at a shop two days on,
 * and checks out to the payment screen. The started helper waits for the payment screen to start a
 * screen for a result and builds that screen from the recorded intent. returnFrom then feeds the
 * screen's result back to the payment screen. Both use the request field, so started must run
 * before returnFrom. The test of error and cancel addresses builds its screens directly, with no
 * checkout.
 */
package com.ixdavan.common.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSAjoutCarteActivity;
import com.ixdavan.common.activities.SSEdenredActivity;
import com.ixdavan.common.activities.SSOgoneActivity;
import com.ixdavan.common.fragments.carte.panier.SS3DSecureFragment;
import com.ixdavan.common.fragments.carte.panier.SSFinalisationFragment;
import com.ixdavan.common.fragments.commande.SSCommandeSuiviFragment;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static com.ixdavan.common.jobs.OrderingSteps.addToCart;
import static com.ixdavan.common.jobs.OrderingSteps.checkout;
import static com.ixdavan.common.jobs.OrderingSteps.chooseLaterSlot;
import static com.ixdavan.common.jobs.OrderingSteps.chooseMode;
import static com.ixdavan.common.jobs.OrderingSteps.click;
import static com.ixdavan.common.jobs.OrderingSteps.launchSignedIn;
import static com.ixdavan.common.jobs.OrderingSteps.shown;
import static com.ixdavan.common.jobs.OrderingSteps.tagged;
import static com.ixdavan.common.jobs.OrderingSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J26-J28: the pages the payment screen opens (card entry, 3-D Secure, the hosted Ogone page,
 * Edenred). Robolectric's WebView loads no page: what the page would do (its form sent by the
 * user) is sent here, and the address the page then goes to is handed to the screen's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PaymentPagesJobsTest {

    private StubServer server;
    private BaseActivity activity;
    /**
     * Set by started and read by returnFrom, so returnFrom hands back the result for the last
     * screen started.
     */
    private Intent request; // what the payment screen started, to hand its result back

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        OrderingSteps.forgetEarlierRuns();
    }

    @After
    public void stop() {
        AppHost.stop(server);
    }

    /** The page's form as the user sends it: the address the page is redirected to. */
    private static String send(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, the reply's redirect is returned instead of being followed. The
        // method returns null when the reply has no Location header.
        connection.setInstanceFollowRedirects(false);
        // Asking for output turns the request into a POST carrying the form body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getHeaderField("Location");
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // The pattern is the failure message, so a page missing the expected field names what was
        // looked for. Group 1 is the first capture.
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /** The screen the payment screen started for a result (other links started meanwhile are passed over), built as Android would. */
    private <T extends Activity> T started(Class<T> screen) {
        // Cleared first, so an intent left from an earlier screen is never reused.
        request = null;
        AppHost.waitFor(screen.getSimpleName(), () -> {
            // Each poll takes one intent off the started-for-result queue. Intents for other
            // screens are dropped, which is how other links are passed over.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName()))
                request = next.intent;
            return request != null;
        });
        // setup runs the screen through create, start and resume, with the recorded intent as its
        // launch intent.
        return Robolectric.buildActivity(screen, request).setup().get();
    }

    /** Hands a finished screen's result back to the payment screen. */
    private void returnFrom(Activity screen) {
        // The screen must have called finish before its result code and result intent are final.
        AppHost.waitFor("the result", screen::isFinishing);
        ShadowActivity shadow = shadowOf(screen);
        // The original request intent goes back with the result, so the payment screen matches it
        // to the request it made.
        shadowOf(activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    private String text(int id) {
        return ((TextView) shown(activity, id)).getText().toString();
    }

    private void toPayment(String product, int quantity) throws Exception {
        activity = launchSignedIn();
        addToCart(activity, product, quantity);
        chooseLaterSlot(activity, "bastille", 2);
        checkout(activity);
    }

    private void chooseCardType(String brand) {
        chooseMode(activity, "OgoneProvider");
        // The view is looked up again after the wait, because the wait only proves that a view
        // with the tag exists.
        AppHost.waitFor(brand, () -> tagged(activity.getWindow().getDecorView(), tag -> tag instanceof SSMarque && ((SSMarque) tag).getBrand().equals(brand)) != null);
        tagged(activity.getWindow().getDecorView(), tag -> tag instanceof SSMarque && ((SSMarque) tag).getBrand().equals(brand)).performClick();
    }

    private void payWithCvc() {
        // The order button opens the security-code dialog, which is filled and confirmed.
        click(activity, R.id.finalisationCommanderLayout);
        type(activity, R.id.cvcEditText, "123");
        click(activity, R.id.cvcValiderButton);
    }

    @Test
    public void aCardAddedOnTheHostedPageIsOfferedForPayment() throws Exception {
        toPayment("103", 1);
        chooseCardType("VISA");
        // Choosing this card type opens the card-adding screen instead of paying.
        SSAjoutCarteActivity adding = started(SSAjoutCarteActivity.class);
        WebView page = adding.findViewById(R.id.ajoutWebView);
        AppHost.waitFor("the card page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String form = shadowOf(page).getLastLoadedUrl();

        // The first number sent is refused. The page's redirect makes the screen show an alert,
        // which closeAlert reads and dismisses.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, send(form, "card_number=4111111111111112&expiry=12/30&cvc=123"));
        assertEquals(adding.getString(R.string.veuillez_verifier_les_informations_saisies), AppHost.closeAlert());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, send(form, "card_number=5555555555554444&expiry=13/30&cvc=123"));
        assertEquals(adding.getString(R.string.veuillez_verifier_les_informations_saisies), AppHost.closeAlert()); // no 13th month
        // Only this third form is accepted, so only now does the screen finish and returnFrom
        // succeed.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, send(form, "card_number=5555555555554444&expiry=12/30&cvc=123"));
        returnFrom(adding);

        // The new card becomes the selected mode, shown masked.
        AppHost.waitFor("the new card", () -> text(R.id.finalisationModeTextView).equals("XXXXXXXXXXXX4444"));
        assertTrue(SSWebServices.customer(activity).getJSONArray("card").toString().contains("XXXXXXXXXXXX4444"));
    }

    @Test
    public void aSavedCardPaysThroughThreeDSecure() throws Exception {
        toPayment("103", 1);
        // The customer's saved card is selected on arrival, so no mode needs choosing.
        AppHost.waitFor("the saved card", () -> text(R.id.finalisationModeTextView).equals("XXXXXXXXXXXX4242"));
        payWithCvc();
        AppHost.waitForScreen(activity, SS3DSecureFragment.class);
        WebView page = (WebView) shown(activity, R.id.secureWebView);
        // The security page arrives as HTML loaded with a base URL. The address its form posts to
        // is taken from that HTML.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;

        // Posting the code redirects the page, and the payment completes on the tracking screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, send(find("action=\"([^\"]+)\"", html), "code=123456"));
        AppHost.waitForScreen(activity, SSCommandeSuiviFragment.class);
        assertEquals("Carte bancaire 39.90", SSWebServices.orders(activity).getJSONObject(0).getString("payment") + " "
                + SSWebServices.orders(activity).getJSONObject(0).getString("total_paid"));
    }

    @Test
    public void aCardTypeWithoutDirectLinkPaysOnTheHostedPage() throws Exception {
        toPayment("103", 1);
        chooseCardType("CB");
        // The chosen card type is shown as the mode. Paying then starts the hosted page rather
        // than the security step.
        AppHost.waitFor("the card type", () -> text(R.id.finalisationModeTextView).equals("CB"));
        payWithCvc();
        SSOgoneActivity hosted = started(SSOgoneActivity.class);
        WebView page = hosted.findViewById(R.id.ogoneWebView);

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, send(shadowOf(page).getLastLoadedUrl(), "card_number=4111111111111111&expiry=12/30&cvc=123"));
        // The hosted screen has set RESULT_OK before its result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(hosted).getResultCode());
        returnFrom(hosted);
        AppHost.waitForScreen(activity, SSCommandeSuiviFragment.class);
        assertEquals("Carte bancaire", SSWebServices.orders(activity).getJSONObject(0).getString("payment"));
    }

    @Test
    public void errorAndCancelAddressesLeaveThePaymentPagesUnpaid() throws Exception {
        // No sign-in and no checkout are needed. The provider's error and cancel addresses come
        // from the setup stored in SSSetupDAO.
        activity = AppHost.launchToCarte();
        SSPaiement ogone = SSSetupDAO.paiements(activity, Collections.singletonList("OgoneProvider")).get(0);
        Intent request = new Intent(activity, SSOgoneActivity.class).putExtra("url", "https://www.ixdavan.fr/payment/hosted?ref=0");
        // The loop runs three times: the error address, the cancel address, and a link with
        // another scheme. Each round builds a fresh screen from the same intent.
        for (String url : new String[]{ogone.getErreur(), ogone.getAnnulation(), "BEP://pay?ref=0"}) {
            // Resetting makes getLatestAlertDialog see only this round's alert.
            ShadowAlertDialog.reset();
            SSOgoneActivity hosted = Robolectric.buildActivity(SSOgoneActivity.class, request).setup().get();
            WebView page = hosted.findViewById(R.id.ogoneWebView);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "?ref=0");
            // All three addresses leave the screen's result as canceled.
            assertEquals(url, Activity.RESULT_CANCELED, shadowOf(hosted).getResultCode());
            // Only the error address keeps the screen open until its alert is confirmed.
            if (url.equals(ogone.getErreur())) { // the error is read before the page closes
                assertFalse(url, hosted.isFinishing());
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                AppHost.settle();
            }
            // The error and cancel addresses close the screen. The other scheme keeps it open and
            // starts a view intent instead.
            assertEquals(url, !url.startsWith("BEP"), hosted.isFinishing());
            assertEquals(url, url.equals(ogone.getErreur()), ShadowAlertDialog.getLatestAlertDialog() != null);
            if (url.startsWith("BEP")) assertEquals(Intent.ACTION_VIEW, shadowOf(hosted).getNextStartedActivity().getAction());
        }

        // The same two addresses on the security fragment. The listener throws if either one leads
        // to a payment, and the page must close in both cases.
        for (String url : new String[]{ogone.getErreur(), ogone.getAnnulation()}) {
            ShadowAlertDialog.reset();
            SS3DSecureFragment secure = new SS3DSecureFragment();
            secure.setHtmlString("<html></html>");
            secure.setPaiement(ogone);
            secure.setOn3DSecureFragmentListener(fragment -> { throw new AssertionError("paid on " + url); });
            // The fragment is pushed onto the activity's back stack directly, with hand-built HTML
            // and payment.
            activity.addFragmentToBackStack(secure, true, true);
            WebView page = (WebView) shown(activity, R.id.secureWebView);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
            AppHost.waitFor("the page closed", () -> !(AppHost.top(activity) instanceof SS3DSecureFragment));
            assertEquals(url, url.equals(ogone.getErreur()), ShadowAlertDialog.getLatestAlertDialog() != null);
        }
    }

    /** The ticket row opens the Edenred page, where the user signs in; the page's success brings the account back. */
    private void connectEdenred() throws Exception {
        click(activity, R.id.finalisationTicketButton);
        SSEdenredActivity edenred = started(SSEdenredActivity.class);
        WebView page = edenred.findViewById(R.id.edenredWebView);
        AppHost.waitFor("the Edenred page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String login = shadowOf(page).getLastLoadedUrl();
        // The login page is fetched with a plain GET to read its form.
        HttpURLConnection get = (HttpURLConnection) new URL(login).openConnection();
        String html = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The query is built from the form's action, its hidden s value and the user's
        // credentials, as the form would send it.
        String sent = find("action=\"([^\"]+)\"", html) + "?s=" + find("name=\"s\" value=\"([^\"]+)\"", html) + "&login=camille&password=secret";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, sent);
        returnFrom(edenred);
        // The dot in the pattern matches any one character between the amount and the euro sign,
        // whatever space the formatter puts there.
        AppHost.waitFor("the balance", () -> text(R.id.finalisationTicketEdenredSoldeTextView).matches("Solde : 25,00.€"));
    }

    @Test
    public void edenredConnectedOnItsPagePaysTheOrderFromItsBalance() throws Exception {
        toPayment("111", 2);
        connectEdenred();
        // Switching the ticket balance on makes the order button pay from the ticket account.
        click(activity, R.id.finalisationTicketEdenredSwitchButton);
        click(activity, R.id.finalisationCommanderLayout);
        AppHost.waitForScreen(activity, SSCommandeSuiviFragment.class);
        // The payment label and the amount taken from the ticket balance are joined, so both are
        // checked in one assertion.
        assertEquals("Edenred 11.00", SSWebServices.orders(activity).getJSONObject(0).getString("payment") + " "
                + SSWebServices.orders(activity).getJSONObject(0).getString("edenred_amount"));
    }

    @Test
    public void disconnectingEdenredOffersItsPageAgain() throws Exception {
        toPayment("111", 2);
        connectEdenred();
        // This button disconnects the account, and the ticket page is started again. started
        // consumes that request, so the page is never driven.
        click(activity, R.id.finalisationPreTicketButton);
        started(SSEdenredActivity.class);

        // The account is no longer authorised, the button reads "add" again, and the payment
        // screen stays on top.
        assertFalse(SSWebServices.edenred(activity).getBoolean("auth"));
        assertEquals(activity.getString(R.string.ajouter), text(R.id.finalisationPreTicketButton));
        assertTrue(AppHost.top(activity) instanceof SSFinalisationFragment);
    }
}
