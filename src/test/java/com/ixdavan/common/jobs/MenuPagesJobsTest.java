package com.ixdavan.common.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.commande.connexion.SSCommandeConnexionFragment;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.menu.SSMentionsLegalesFragment;
import com.ixdavan.common.fragments.menu.cgv.SSCgvFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageLandingFragment;
import com.ixdavan.common.fragments.menu.recrutement.SSJobFragment;
import com.ixdavan.common.fragments.menu.recrutement.SSRecrutementFragment;
import com.ixdavan.common.webservices.SSWebServices;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J43-J45: sponsorship, recruitment and the legal pages, opened by their deep links or from the account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class MenuPagesJobsTest {

    /**
     * Started before each test and stopped after it. Recruitment tests read the last uploaded CV
     * back from it with lastCv().
     */
    private StubServer server;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void startOnTheCarte() throws Exception {
        server = AppHost.startServer();
        // France is chosen before launch, so setup goes straight on to the carte.
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        AppHost.toCarte(activity);
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    @Test
    public void sponsorshipSharesTheCustomersCode() {
        click(R.id.navigationFooterCommandesItemView);
        AppHost.waitForScreen(activity, SSCommandeConnexionFragment.class);
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("test@example.com");
        ((EditText) activity.findViewById(R.id.mdpEditText)).setText("password1");
        click(R.id.connexionButton);
        AppHost.waitForScreen(activity, SSCommandesFragment.class);
        click(R.id.navigationFooterCompteItemView);
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        ListView rows = activity.findViewById(R.id.listViewCompte);
        // Each poll scrolls to the end and then checks again. row() looks only at the list's
        // laid-out children, so the sponsorship row is found only once it is on screen.
        AppHost.waitFor("the sponsorship row", () -> {
            rows.setSelection(rows.getCount() - 1);
            return row(rows, "Parrainage") != null;
        });
        View row = row(rows, "Parrainage");
        // performItemClick with the row's own position goes through the list's item-click
        // listener, as a real touch would.
        rows.performItemClick(row, rows.getPositionForView(row), 0);

        AppHost.waitForScreen(activity, SSParrainageFragment.class);
        // text() returns null while the code view is not shown. "CAMILLE10".equals(null) is false,
        // so the wait keeps polling instead of failing.
        AppHost.waitFor("the code", () -> "CAMILLE10".equals(text(R.id.parrainageCodeTextView)));
        assertEquals("Camille, parrainez vos amis", text(R.id.parrainageHeaderTextView));
        // The screen builds one child view per sponsorship step. The stub data gives three.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.parrainageStepsLayout)).getChildCount());
        click(R.id.parrainagePartagerButton);
        // Sharing starts a chooser, and the actual share intent is wrapped inside its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Camille vous offre une réduction sur votre première commande Ixdavan avec le code CAMILLE10 !", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLinkOpenedWhileTheSponsorshipLoadsOpensItsScreenWithoutTheLoader() {
        // Signing in through the web services and reloading the customer makes the sponsorship
        // link pass its signed-in check without going through the form.
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        activity.reloadCustomer(SSWebServices.customer(activity));
        View loader = activity.findViewById(R.id.loaderAnimationLayout);
        open("ixdavan://parrainage");
        // Stops as soon as the loader shows, so the second link arrives while the sponsorship load
        // is still running.
        AppHost.stepUntil("the screen's load", () -> loader.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, loader.getVisibility());
        open("ixdavan://compte"); // e.g. a notification tapped before the load ends
        activity.getSupportFragmentManager().executePendingTransactions(); // its screen replaces the sponsorship before the load's result is handled
        // Lets the remaining work run, including the late result of the sponsorship load.
        AppHost.settle();
        assertTrue(AppHost.top(activity) instanceof SSCompteFragment);
        // The late result must not bring the loader back over the account screen.
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void sponsorshipLandingIsForAllButTheCodeOnlySignedIn() {
        // Signed out, the sponsorship link is ignored and the carte stays on top.
        open("ixdavan://parrainage");
        assertTrue(AppHost.top(activity) instanceof SSCarteFragment);

        // The landing page opens without signing in.
        open("ixdavan://parrainage-landing");
        AppHost.waitForScreen(activity, SSParrainageLandingFragment.class);
        assertEquals("Votre ami vous offre 5 euros", text(R.id.parrainageLandingHeaderTextView));
        click(R.id.parrainageLandingStep2CtaButton);
        // The landing page's second-step button starts the app's default deep link.
        assertEquals("ixdavan://default", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void recruitmentSendsTheApplicationWithItsCv() throws Exception {
        open("ixdavan://recrutement");
        AppHost.waitForScreen(activity, SSRecrutementFragment.class);
        // The post button shows the first job of the stub list.
        assertEquals("Sushiman", text(R.id.recrutementPosteButton));
        View pages = activity.findViewById(R.id.recrutementTemoignagesViewPager);
        AppHost.waitFor("a testimonial", () -> AppHost.shown(pages, R.id.temoignageNomTextView) != null);
        assertEquals("Lea, sushiman", ((TextView) AppHost.shown(pages, R.id.temoignageNomTextView)).getText().toString());
        // page() only searches the pager's existing child views, so the Livreur page must already
        // be built here.
        page(activity.findViewById(R.id.recrutementJobsViewPager), "Livreur").performClick();
        AppHost.waitForScreen(activity, SSJobFragment.class);
        assertEquals("Livraison a velo ou scooter", text(R.id.jobDescriptionTextView));
        // Back returns from the job detail to the recruitment form, where the application is then
        // sent.
        activity.onBackPressed();
        AppHost.waitForScreen(activity, SSRecrutementFragment.class);

        // The file holds plain text starting with a PDF header; the test only compares bytes, so
        // the content needs no real PDF structure.
        File cv = new File(activity.getFilesDir(), "cv.pdf");
        Files.writeString(cv.toPath(), "%PDF-1.4 CV de Camille");
        // The URI imitates a downloads document whose id is raw: followed by the file's encoded
        // path. apply() registers the provider for this authority.
        apply("content://com.android.providers.downloads.documents/document/raw%3A" + Uri.encode(cv.getPath()));

        // After sending, the form is emptied, so the name field reads empty.
        assertEquals("", text(R.id.recrutementNomEditText));
        // ISO-8859-1 maps each byte to one char, so the bytes the server got compare exactly with
        // the text that was written.
        assertEquals("%PDF-1.4 CV de Camille", new String(server.lastCv(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void recruitmentSendsAPictureCvAsAOnePagePdf() throws Exception {
        open("ixdavan://recrutement");
        AppHost.waitForScreen(activity, SSRecrutementFragment.class);
        File cv = new File(activity.getFilesDir(), "cv-photo");
        // A blank 300 by 400 JPEG, saved without a file extension.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", cv);
        // This time the URI imitates a media document with an image: id.
        apply("content://com.android.providers.media.documents/document/image%3A" + Uri.encode(cv.getPath()));

        byte[] received = server.lastCv();
        // The app turns the picture into a PDF before sending it. The check is the header bytes, a
        // single page, and one XObject in that page's resources.
        assertEquals("%PDF", new String(received, 0, 4, StandardCharsets.ISO_8859_1));
        PdfReader pdf = new PdfReader(received);
        assertEquals(1, pdf.getNumberOfPages());
        assertEquals(1, pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size()); // the picture
    }

    /** Fills the application form, attaches the document the picker hands back, sends it and waits for the answer. */
    private void apply(String document) {
        // fields and values are parallel arrays: the value at index i goes into the field at index
        // i.
        int[] fields = {R.id.recrutementNomEditText, R.id.recrutementPrenomEditText, R.id.recrutementAdresseEditText, R.id.recrutementCodePostalEditText,
                R.id.recrutementVilleEditText, R.id.recrutementPaysEditText, R.id.recrutementTelephoneEditText, R.id.recrutementEmailEditText};
        String[] values = {"Martin", "Camille", "20 rue de la Roquette", "75011", "Paris", "France", "0612345678", "camille@example.com"};
        for (int i = 0; i < fields.length; i++) ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        // Reads of the document URI through the content resolver go to AppHost.Documents,
        // registered under that URI's authority.
        Robolectric.setupContentProvider(AppHost.Documents.class, Uri.parse(document).getAuthority());
        // Granting these permissions ahead of time keeps a permission request from coming between
        // the button and the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.recrutementTelechargezButton);
        // The upload button starts an activity for a result. The test checks the request code and
        // then answers that same started intent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(98, chooser.requestCode);
        // The result carries the document URI as its data, the way a picker returns a chosen file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(document)));
        // The label reads cv.pdf for either document, including the picture saved as cv-photo.
        assertEquals("cv.pdf", text(R.id.recrutementFichierTextView));

        click(R.id.envoyerButton);

        // The send is asynchronous, so the test waits for the alert that reports the server's
        // answer.
        AppHost.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Votre candidature a bien ete envoyee", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void recruitmentRefusesAnIncompleteForm() {
        open("ixdavan://recrutement");
        AppHost.waitForScreen(activity, SSRecrutementFragment.class);
        ((EditText) activity.findViewById(R.id.recrutementNomEditText)).setText("Martin");

        click(R.id.envoyerButton);

        // The alert is there with no wait. The empty fields are refused at once, on the click
        // itself.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tous les champs doivent être renseignés.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void legalPagesShowTheirArticlesFromSetup() {
        open("ixdavan://cgv");
        AppHost.waitForScreen(activity, SSCgvFragment.class);
        String cgv = page();
        // The articles must be present and in order: article 1 comes before article 3.
        assertTrue(cgv, cgv.contains("ARTICLE 1 - OBJET") && cgv.indexOf("ARTICLE 1 - OBJET") < cgv.indexOf("ARTICLE 3 - LIVRAISON"));
        // The HTML entity is still there, so the text is loaded as HTML and not unescaped first.
        assertTrue(cgv.contains("Les prix sont indiqu&eacute;s en euros TTC."));

        activity.onBackPressed();
        open("ixdavan://mention");
        AppHost.waitForScreen(activity, SSMentionsLegalesFragment.class);
        String mentions = page();
        // The legal mentions carry up to Article 2 and nothing past it.
        assertTrue(mentions, mentions.contains("EDITEUR") && mentions.contains("Article 2") && !mentions.contains("Article 3"));
    }

    /** The HTML the legal page loads into its web view, once loaded. */
    private String page() {
        WebView web = activity.findViewById(R.id.webviewInstance);
        // Waits until loadDataWithBaseURL has been called on the web view, then returns the HTML
        // it was given.
        AppHost.waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private void open(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** The pager's page that shows this text. */
    private static View page(ViewGroup pager, String label) {
        // Only the pager's existing children are searched. The result is null when none of them
        // shows the label.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView name = pager.getChildAt(i).findViewById(R.id.jobLabelTextView);
            if (label.contentEquals(name.getText())) return pager.getChildAt(i);
        }
        return null;
    }

    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Unlike page(), rows without the label view are skipped, because the account list
            // mixes in rows that lack it.
            TextView name = list.getChildAt(i).findViewById(R.id.textViewImageView);
            if (name != null && label.contentEquals(name.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private void click(int id) {
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> AppHost.shown(activity.getWindow().getDecorView(), id) != null);
        AppHost.shown(activity.getWindow().getDecorView(), id).performClick();
    }

    private String text(int id) {
        View view = AppHost.shown(activity.getWindow().getDecorView(), id);
        // Returns null rather than throwing when the view is not shown, so waits can keep polling
        // on it.
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
