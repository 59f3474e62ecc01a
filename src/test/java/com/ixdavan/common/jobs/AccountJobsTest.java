/*
 * Robolectric tests that drive the account screens of BaseActivity in French against a stub
 * server: the account home and sign-out, password sign-in and the mailed reset link, registration,
 * and the profile. Each test starts on the carte screen with France chosen. It moves through the
 * screens by clicking views by id and waits on AppHost conditions, then checks alerts and reads
 * the customer record back through SSWebServices. The static customerConnected flag outlives a
 * single test, so it is cleared both before and after each one. Most tests sign in through the UI,
 * while toProfile uses signIn, which calls signin directly and posts the customer on the EventBus.
 */
package com.ixdavan.common.jobs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.adapter.compte.SSCompteAdapter;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.compte.comein.MySushiRegisterFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteConnexionFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteFormulaireFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteInscriptionFragment;
import com.ixdavan.common.fragments.compte.connexion.SSComptePasswordFragment;
import com.ixdavan.common.fragments.compte.profil.SSProfilFragment;
import com.ixdavan.common.fragments.ouverture.SSResetPasswordFragment;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.webservices.SSWebServices;
import com.lamudi.phonefield.PhoneInputLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 account home and sign-out, J33 sign-in with password and password reset, J34 registration, J35 profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class AccountJobsTest {

    /**
     * Started anew for each test in start and stopped in stop; reset links and password checks
     * come from this server.
     */
    private StubServer server;
    /**
     * Kept alongside activity so that a test can deliver new intents to the running activity, as
     * the reset-link step does.
     */
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void start() throws Exception {
        // Cleared before launch so that a signed-in state left by an earlier test cannot change
        // the screens this activity shows.
        SSWebServices.customerConnected = false;
        server = AppHost.startServer();
        AppHost.chooseFrance();
        controller = AppHost.launch(null);
        activity = controller.get();
        // Every test begins from the carte screen, so each one first reaches the account screens
        // through the footer item.
        AppHost.toCarte(activity);
    }

    @After
    public void stop() {
        SSWebServices.customerConnected = false;
        AppHost.stop(server);
    }

    @Test
    public void accountTabOffersSignInListsTheItemsAndSignsOutWithoutTheLostSessionAlert() throws Exception {
        click(R.id.navigationFooterCompteItemView);
        AppHost.waitForScreen(activity, SSCompteConnexionFragment.class);
        signIn();
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        AppHost.waitFor("the customer's name", () -> text(R.id.compteMySushiNameTextView).equals("Camille Martin"));
        ListView list = activity.findViewById(R.id.listViewCompte);
        // The list has header or footer views, so its adapter is a HeaderViewListAdapter and the
        // account adapter must be unwrapped to read the items.
        SSCompteAdapter adapter = (SSCompteAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).getLibelle());
        // The six labels must appear in exactly this order, so adding, removing or reordering an
        // item breaks this assertion.
        assertEquals(Arrays.asList(activity.getString(R.string.mon_profil), activity.getString(R.string.mes_adresses_et_mes_shops),
                activity.getString(R.string.mes_avantages_fidelite), activity.getString(R.string.mes_commandes),
                activity.getString(R.string.parrainage), activity.getString(R.string.service_client)), items);

        // Scrolls to the end so that the footer holding the sign-out button is shown, because view
        // only finds views that are shown.
        list.setSelection(list.getCount() - 1);
        click(R.id.compteFooterDeconnexionButton);
        AppHost.waitForScreen(activity, SSCompteConnexionFragment.class);
        AppHost.waitFor("the sign-out", () -> !SSGeolocation.shared().isConnected());
        // After sign-out the stored customer keeps an id_customer key, but its value is empty.
        assertEquals("", SSWebServices.customer(activity).getString("id_customer"));
        // A sign-out the user asked for must not raise the alert shown when a session is lost.
        assertNotEquals(activity.getString(R.string.vous_avez_ete_deconnecte), AppHost.alertMessage());
    }

    @Test
    public void passwordSignInAfterAForgottenPasswordResetThroughTheMailedLink() throws Exception {
        click(R.id.navigationFooterCompteItemView);
        AppHost.waitForScreen(activity, SSCompteConnexionFragment.class);
        // Without a domain suffix the address fails the format check on the device, so the alert
        // appears at once with no wait.
        type(R.id.emailEditText, "test@example");
        click(R.id.validerButton);
        assertEquals(activity.getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), AppHost.alertMessage());
        toPassword();
        click(R.id.comptePasswordOublieButton);
        AppHost.waitFor("the mail sent", () -> AppHost.alertMessage().equals("Un e-mail de reinitialisation vous a ete envoye"));

        // Delivers a VIEW intent carrying the stub server's reset link for this address to the
        // activity that is already running, which must open the reset screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.resetLink("test@example.com"))));
        AppHost.waitForScreen(activity, SSResetPasswordFragment.class);
        type(R.id.resetPasswordPasswordEditText, "Nouveau12");
        type(R.id.resetPasswordConfirmationEditText, "Nouveau12");
        click(R.id.resetPasswordValidateButton);
        AppHost.waitFor("the new password", () -> AppHost.alertMessage().equals("Votre mot de passe a ete modifie"));
        // Confirming the success alert must lead back to the sign-in screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitForScreen(activity, SSCompteConnexionFragment.class);

        toPassword();
        type(R.id.comptePasswordPasswordEditText, "password1");
        click(R.id.comptePasswordConnexionButton);
        // The password from before the reset must now be refused by the server.
        AppHost.waitFor("the server's refusal", () -> AppHost.alertMessage().equals("E-mail ou mot de passe incorrect"));
        type(R.id.comptePasswordPasswordEditText, "Nouveau12");
        click(R.id.comptePasswordConnexionButton);
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        assertTrue(SSGeolocation.shared().isConnected());
    }

    @Test
    public void registrationChecksThePasswordAndCreatesTheAccount() throws Exception {
        click(R.id.navigationFooterCompteItemView);
        AppHost.waitForScreen(activity, SSCompteConnexionFragment.class);
        // With this radio button on, validating the address opens the registration form rather
        // than the password screen.
        click(R.id.pasDeMotDePasseRadioButton);
        type(R.id.emailEditText, "lou@example.com");
        click(R.id.validerButton);
        AppHost.waitForScreen(activity, SSCompteFormulaireFragment.class);
        type(R.id.prenomEditText, "Lou");
        type(R.id.nomEditText, "Durand");
        ((PhoneInputLayout) view(R.id.telephoneInputLayout)).getEditText().setText("06 12 34 56 78");
        click(R.id.overlayNaissanceView);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // closed, no date picked
        click(R.id.activerCompteButton);
        assertEquals(activity.getString(R.string.tous_les_champs_doivent_etre_renseignes), AppHost.closeAlert());
        // Cancelling the picker must leave the birth date empty, so the form stays on top after
        // the "all fields" alert.
        assertTrue(AppHost.top(activity) instanceof SSCompteFormulaireFragment); // no made-up birth date goes on
        click(R.id.overlayNaissanceView);
        // The month is zero-based, so 5 means June, which gives the 1995-06-20 checked below.
        pick(1995, 5, 20);
        click(R.id.activerCompteButton);

        AppHost.waitForScreen(activity, SSCompteInscriptionFragment.class);
        type(R.id.mdpEditText, "lou1234");
        click(R.id.activerCompteButton);
        // "lou1234" has seven characters, one short of the minimum. The next try uses eight.
        assertEquals(activity.getString(R.string.le_mot_de_passe_doit_avoir_huit_caracteres_minimum), AppHost.alertMessage());
        type(R.id.mdpEditText, "lou12345");
        click(R.id.inscriptionOptinSwitchButton);
        click(R.id.activerCompteButton);
        AppHost.waitForScreen(activity, MySushiRegisterFragment.class); // the loyalty programme's offer comes next
        JSONObject customer = SSWebServices.customer(activity);
        // The national number 06 12 34 56 78 must come back stored as +33612345678. The birth date
        // and phone are joined into a single string so that one assertion checks all five fields.
        assertEquals("lou@example.com Lou Durand 1995-06-20 +33612345678", customer.getString("email") + " " + customer.getString("firstname")
                + " " + customer.getString("lastname") + " " + customer.getString("birthday") + " " + customer.getString("phone"));
        click(R.id.mySushiRegisterCloseImageButton);
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        AppHost.waitFor("the new customer's name", () -> text(R.id.compteMySushiName2TextView).equals("Lou Durand"));
    }

    @Test
    public void profileSavesNamesPhoneBirthDateAndAlerts() throws Exception {
        toProfile();
        // Moving focus away from a profile field saves it, so each change below is followed by
        // focusing another field.
        view(R.id.profilPrenomEditText).requestFocus();
        type(R.id.profilPrenomEditText, "");
        view(R.id.profilNomEditText).requestFocus();
        // An empty first name is refused with the retry alert, and closeAlert dismisses it so that
        // it does not block later clicks.
        assertEquals(activity.getString(R.string.veuillez_reessayer_ulterieurement), AppHost.closeAlert());
        assertEquals("Camille", saved("firstname")); // a refused update changes nothing
        view(R.id.profilPrenomEditText).requestFocus();
        type(R.id.profilPrenomEditText, "Camille-Anne");
        view(R.id.profilNomEditText).requestFocus();
        AppHost.waitFor("the first name saved", () -> saved("firstname").equals("Camille-Anne"));
        EditText phone = ((PhoneInputLayout) view(R.id.profilTelephoneInputLayout)).getEditText();
        phone.requestFocus();
        AppHost.settle(); // the save that focusing the field starts ends before the typing, as it does for a user
        phone.setText("06 98 76 54 32");
        view(R.id.profilNomEditText).requestFocus();
        AppHost.waitFor("the phone saved", () -> saved("phone").equals("+33698765432"));
        click(R.id.profilDateNaissanceOverlayView);
        // Month 0 is January, so the stored birthday is 1991-01-02.
        pick(1991, 0, 2);
        AppHost.waitFor("the birth date saved", () -> saved("birthday").equals("1991-01-02"));

        click(R.id.profilAlertesHeaderLayout);
        click(R.id.profilAlertesSmsImageView);
        AppHost.waitFor("the SMS alerts on", () -> text(R.id.profilAlertesSmsTextView).equals(activity.getString(R.string.je_suis_abonne_au_sms)));
        click(R.id.profilAlertesNewsletterImageView);
        AppHost.waitFor("the newsletter off", () -> text(R.id.profilAlertesNewsletterTextView).equals(activity.getString(R.string.m_abonner_a_la_newsletter)));
        // Tapping SMS turns it on (1) and tapping newsletter turns it off (0), so the stored pair
        // reads "1 0".
        assertEquals("1 0", saved("sms") + " " + saved("mail_alert"));

        click(R.id.profilGestionCompteHeaderLayout);
        click(R.id.profilGestionCompteSupprimerButton);
        // Takes the next intent Robolectric recorded for startActivity, which should be the one
        // started by the delete button.
        Intent opened = shadowOf(activity).getNextStartedActivity(); // the latest
        assertEquals("ixdavan://compte/service_client", opened.getDataString()); // the deletion goes through customer service
    }

    @Test
    public void profilePasswordChangeNeedsTheCurrentPasswordAndEightCharacters() throws Exception {
        toProfile();
        click(R.id.profilModifierMdpHeaderLayout);
        password("password2", "motdepasse2");
        // A wrong current password passes the checks on the device and is refused by the server,
        // hence the wait.
        AppHost.waitFor("the server's refusal", () -> AppHost.alertMessage().equals("Ancien mot de passe incorrect"));
        password("password1", "mdp2");
        // "mdp2" has four characters, so it is rejected on the device before any request and the
        // alert is checked at once.
        assertEquals(activity.getString(R.string.le_nouveau_mot_de_passe_doit_avoir_huit_caracteres_minimum), AppHost.alertMessage());
        password("password1", "motdepasse2");
        AppHost.waitFor("the change", () -> AppHost.alertMessage().equals(activity.getString(R.string.le_mot_de_passe_a_ete_modifie_avec_succes)));
        // Signing in again with each password shows that the server now accepts only the new one.
        assertTrue(SSWebServices.signin(activity, "test@example.com", "motdepasse2", null).getBoolean("connectionStatus"));
        assertFalse(SSWebServices.signin(activity, "test@example.com", "password1", null).getBoolean("connectionStatus"));
    }

    /** Signs test@example.com in as the sign-in screens do: signin, then the customer on the bus. */
    private void signIn() {
        SSWebServices.signin(activity, "test@example.com", "password1", null);
        EventBus.getDefault().post(new SSBusMessage(3, SSWebServices.customer(activity)));
    }

    private void toPassword() {
        type(R.id.emailEditText, "test@example.com");
        click(R.id.validerButton);
        AppHost.waitForScreen(activity, SSComptePasswordFragment.class);
        // The password screen must echo the address typed on the previous screen.
        assertEquals("test@example.com", text(R.id.comptePasswordEmailTextView));
    }

    private void toProfile() {
        signIn();
        click(R.id.navigationFooterCompteItemView);
        AppHost.waitForScreen(activity, SSCompteFragment.class);
        ListView list = activity.findViewById(R.id.listViewCompte);
        // Waits until the rows exist. Position 1 counts the header rows of the wrapped adapter,
        // and it opens the profile.
        AppHost.waitFor("the items", () -> list.getChildCount() > 1);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AppHost.waitForScreen(activity, SSProfilFragment.class);
        // The profile is ready once the first name has loaded, so the edits that follow start from
        // "Camille".
        AppHost.waitFor("the profile", () -> text(R.id.profilPrenomEditText).equals("Camille"));
    }

    private void password(String current, String next) {
        type(R.id.profilAncienMdpEditText, current);
        type(R.id.profilNouveauMdpEditText, next);
        type(R.id.profilConfirmeNouveauMdpEditText, next);
        click(R.id.profilValiderButton);
    }

    /** Picks this date in the date picker on screen and confirms it. */
    private void pick(int year, int month, int day) {
        // Assumes the latest dialog is the date picker opened by the click just before.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The customer's value as the server now holds it. */
    private String saved(String key) {
        // optString gives an empty string for a missing key, so waitFor conditions on a value not
        // yet saved keep polling instead of throwing.
        return SSWebServices.customer(activity).optString(key);
    }

    /** The visible view with this id, on the screen on top first. */
    private View view(int id) {
        // Looks in the top fragment first so that a view with the same id on a screen underneath
        // is not picked. It then falls back to the whole window, for views outside the fragment
        // such as the navigation footer.
        View view = AppHost.shown(AppHost.top(activity).getView(), id);
        return view != null ? view : AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        // Waits until the view is shown and the loader overlay is gone, so a click is not lost
        // while a request is running. The resource entry name labels the wait.
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> view(id) != null && view(R.id.loaderAnimationLayout) == null);
        // view is called again here because the view found during the wait is not kept.
        view(id).performClick();
    }

    /**
     * setText fills the field directly, so text watchers run but no key events are sent.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        // A missing view reads as an empty string, so waiting conditions compare false instead of
        // failing with a null view.
        View view = view(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
