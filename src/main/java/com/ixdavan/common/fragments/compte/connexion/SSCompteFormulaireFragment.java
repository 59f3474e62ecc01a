/*
 * Shows an account form that collects a first name, last name, birth date and phone number
 * alongside an email and an optional number supplied by the caller. The setters must run before
 * construct, because construct ends with reloadDatas, which reads email and numero to fill the
 * header labels. Tapping the activate button runs activer, which checks the birth date against a
 * configured minimum age and then checks that every field is filled. When both checks pass, it
 * hands the values to a new SSCompteInscriptionFragment pushed onto the back stack. When that
 * fragment reports a customer, this form closes itself and forwards the customer to its own
 * listener.
 */
package com.ixdavan.common.fragments.compte.connexion;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class SSCompteFormulaireFragment extends SSFragmentParent {

    // Interface
    public interface OnCompteFormulaireFragmentListener {
        void success(SSCompteFormulaireFragment activerCompteFragment, JSONObject customer);
    }

    // Properties
    private boolean fromCart = false;
    private String email;
    private String numero;
    private OnCompteFormulaireFragmentListener onCompteFormulaireFragmentListener;
    /**
     * Holds the picked birth date and stays null until the user confirms a date in the picker, so
     * activer treats null as "no birth date entered".
     */
    private Calendar calendar = null;

    // Views
    private TextView compteFormulaireEmailTextView;
    private LinearLayout compteFormulaireNumeroLayout;
    private TextView compteFormulaireNumeroTextView;
    private SSEditText prenomEditText;
    private SSEditText nomEditText;
    private SSEditText naissanceEditText;
    private PhoneInputLayout telephoneInputLayout;

    public void setFromCart(boolean fromCart) {
        this.fromCart = fromCart;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    /**
     * Shown in a sentence on the form when non-empty, and forwarded to the inscription fragment.
     */
    public void setNumero(String numero) {
        this.numero = numero;
    }
    /**
     * Notified only after the inscription step succeeds and this form has been closed.
     */
    public void setOnCompteFormulaireFragmentListener(OnCompteFormulaireFragmentListener onCompteFormulaireFragmentListener) { this.onCompteFormulaireFragmentListener = onCompteFormulaireFragmentListener; }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getResources().getString(R.string.compte);
    }
    @Override
    public boolean isChildren() {
        return true;
    }
    @Override
    protected int getViewLayout() {
        return R.layout.fragment_compte_formulaire;
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        // Views
        if (this.getView() == null) return;

        compteFormulaireEmailTextView = this.getView().findViewById(R.id.compteFormulaireEmailTextView);
        compteFormulaireNumeroLayout = this.getView().findViewById(R.id.compteFormulaireNumeroLayout);
        compteFormulaireNumeroTextView = this.getView().findViewById(R.id.compteFormulaireNumeroTextView);
        prenomEditText = this.getView().findViewById(R.id.prenomEditText);
        nomEditText = this.getView().findViewById(R.id.nomEditText);
        naissanceEditText = this.getView().findViewById(R.id.naissanceEditText);
        telephoneInputLayout = this.getView().findViewById(R.id.telephoneInputLayout);
        View overlayNaissanceView = this.getView().findViewById(R.id.overlayNaissanceView);
        Button activerCompteButton = this.getView().findViewById(R.id.activerCompteButton);
        activerCompteButton.setOnClickListener(view ->
                activer()
        );

        // Input type
        prenomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        //  OnDateSelectListener
        DatePickerDialog.OnDateSetListener dateListener = (view, year, monthOfYear, dayOfMonth) -> {
            // The calendar is created here, when the user picks a date for the first time.
            if (calendar == null) calendar = Calendar.getInstance();
            // Only the date fields are overwritten, so the time of day stays whatever it was when
            // the calendar was first created. DatePicker months are zero-based like
            // Calendar.MONTH, so monthOfYear can be passed straight through.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            naissanceEditText.setText(SSFormatters.string(activity, calendar.getTime(), SSFormattersTemplate.dMMMMyyyy));
        };

        // The birth date text field is not typed into directly; this overlay catches taps and
        // opens a date picker instead.
        overlayNaissanceView.setOnClickListener(v -> {

            SSUtils.hideKeyboard(activity);

            // Init if null
            Calendar initial = calendar;
            if (initial == null) {
                initial = Calendar.getInstance();
                // Opens the picker further in the past than the max date set below (568036800000
                // ms is larger than 315576000000 ms), so the initial date is always selectable.
                // Once a date is picked, the calendar is reused, so reopening shows the last
                // picked date.
                initial.setTimeInMillis(System.currentTimeMillis() + (-568036800000L));
            }

            DatePickerDialog datePickerDialog = new DatePickerDialog(activity, R.style.CustomDatePickerDialog, dateListener, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
            // Dates later than this offset from the current time cannot be chosen in the picker.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + (-315576000000L));
            datePickerDialog.show();

        });

        /** SET DEFAULT COUNTRY CODE **/
        telephoneInputLayout.setDefaultCountry(SSFormatters.getLocaleCountry());
        if (telephoneInputLayout.getTextInputLayout().getEditText() != null) {
            telephoneInputLayout.getTextInputLayout().getEditText().setBackgroundColor(Color.TRANSPARENT);
            telephoneInputLayout.getTextInputLayout().getEditText().setTextColor(Color.WHITE);
        }

        // Labels
        reloadDatas();
    }

    // Activities
    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view each time the fragment resumes, including when the user returns to
        // it from the inscription step.
        SSTracking.trackScreen(activity, "compte", "activer", "activer");
    }

    private void reloadDatas() {

        compteFormulaireEmailTextView.setText(email);

        if (numero != null && !numero.isEmpty()) {
            compteFormulaireNumeroLayout.setVisibility(View.VISIBLE);

            String string = activity.getResources().getString(R.string.numero_come_in_x);
            // Fills the {{0}} placeholder of the localized sentence with the number, so "{{0}}"
            // becomes, for example, "42" when numero is "42".
            string = string.replace("{{0}}", numero);
            compteFormulaireNumeroTextView.setText(string);
        } else {
            compteFormulaireNumeroLayout.setVisibility(View.GONE);
        }
    }

    // Utils
    public static boolean hasYearsPassed(Date date, int x) {
        // Créer une instance de Calendar avec la date donnée
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Ajouter x années à la date originale
        calendar.add(Calendar.YEAR, x);

        // Obtenir la date résultante
        Date result = calendar.getTime();

        // Obtenir la date actuelle
        Date now = new Date();

        // Comparer les dates
        return result.before(now);
    }

    // Actions
    private void activer() {

        String prenom  = prenomEditText.getText().toString().trim();
        String nom = nomEditText.getText().toString().trim();
        String telephone = telephoneInputLayout.getPhoneNumber();

        // Check if age is ok
        if (calendar != null) {

            String min_year_forbidden_string = SSSetupDAO.configuration(activity, "_MIN_YEAR_FORBIDDEN_");
            int min_year_forbidden = 18;
            try {
                min_year_forbidden = Integer.parseInt(min_year_forbidden_string);
            } catch (Exception exception) {
                //Do Nothing
            }

            // Stops here with an alert and an error event when the minimum age has not yet been
            // reached.
            if (!hasYearsPassed(calendar.getTime(), min_year_forbidden)) {
                // AlertDialog
                activity.showAlertDialog(getString(R.string.activation_impossible), getString(R.string.vous_devez_avoir_au_moins_x_ans).replace("{{0}}", min_year_forbidden_string), getString(R.string.ok), null);
                // Tracking
                SSTracking.trackEvent(activity, "erreur", getString(R.string.activation_impossible), getString(R.string.vous_devez_avoir_au_moins_x_ans).replace("{{0}}", min_year_forbidden_string), "compte/activer");
                return;
            }
        }

        // Check if ok
        if (prenom.isEmpty() || nom.isEmpty() || calendar == null || telephone.isEmpty()) {
            // AlertDialog
            activity.showAlertDialog(getString(R.string.activation_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
            // Tracking
            SSTracking.trackEvent(activity, "erreur", getString(R.string.activation_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), "compte/activer");
            return;
        }

        // Congrats
        SSCompteInscriptionFragment compteInscriptionFragment = new SSCompteInscriptionFragment();
        compteInscriptionFragment.setFromCart(fromCart);
        compteInscriptionFragment.setNumero(numero);

        // Builds a two-line summary, "prenom nom" then "date / telephone", for the next step to
        // display.
        String nomLabel = prenom;
        nomLabel += " ";
        nomLabel += nom;
        nomLabel += "\n";

        if (calendar != null) {
            // The summary shows the date for reading, with dashes replaced by slashes. The next
            // step receives the date separately in the yyyyMMdd template.
            nomLabel += SSFormatters.string(activity, calendar.getTime(), SSFormattersTemplate.ddMMyyyy).replace("-", "/");
            compteInscriptionFragment.setNaissance(SSFormatters.string(activity, calendar.getTime(), SSFormattersTemplate.yyyyMMdd));
        } else {
            nomLabel += naissanceEditText.getText().toString();
            compteInscriptionFragment.setNaissance(naissanceEditText.getText().toString());
        }

        nomLabel += " / ";
        nomLabel += telephone;

        compteInscriptionFragment.setNomLabel(nomLabel);
        compteInscriptionFragment.setPrenom(prenom);
        compteInscriptionFragment.setNom(nom);
        compteInscriptionFragment.setEmail(email);
        compteInscriptionFragment.setTelephone(telephone);
        // On success, this form is popped first and the listener is notified after, so the
        // listener does not find this fragment still on top.
        compteInscriptionFragment.setOnCompteInscriptionFragmentListener(customer -> {
            // Close this
            activity.back(false);
            // Callback
            if (onCompteFormulaireFragmentListener != null) onCompteFormulaireFragmentListener.success(this, customer);
        });
        // Opens the inscription step on top of this form, so going back from it returns here with
        // the fields still filled.
        activity.addFragmentToBackStack(compteInscriptionFragment, true);

    }

}
