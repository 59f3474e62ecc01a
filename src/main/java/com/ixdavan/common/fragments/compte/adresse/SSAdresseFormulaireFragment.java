/*
 * Builds a manual address entry form, checks it, and turns its fields into a JSON address that
 * goes to one of two listeners. construct binds the views and pickers. Every change to the
 * postcode field goes through a TextWatcher into codePostalChangedValue, which reloads districts
 * from the local shop database and preselects the first one; in manual mode the city picker drives
 * that same path from the stored postcodes. ajout checks the required fields and may divert to a
 * zone screen for an unknown postcode. Otherwise it assembles the JSON and either posts it through
 * CreateAddressTask or, when geolocation is not connected, keeps it in the session address list.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSZoneFormulaireFragment;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSAdresseFormulaireFragment extends SSFragmentParent {

    // Elements
    private Button adresseFormulaireAliasButton;
    /**
     * Shown only when a preset alias type or a custom alias is selected; reloadDatas toggles it.
     */
    private LinearLayout adresseFormulaireSelectedAliasTypeLayout;
    private ImageView adresseFormulaireSelectedAliasTypePictoImageView;
    private TextView adresseFormulaireSelectedAliasTextView;
    private SSEditText adresseFormulaireNumeroEditText;
    private SSEditText adresseFormulaireRueEditText;
    /**
     * Hidden whenever codePostalChangedValue finds no districts for the current postcode text.
     */
    private RelativeLayout adresseFormulaireQuartierLayout;
    private SSEditText adresseFormulaireQuartierEditText;
    /**
     * Hidden in manual mode, where the postcode is filled from the city picker instead of being
     * typed.
     */
    private RelativeLayout adresseFormulaireCodePostalLayout;
    private SSEditText adresseFormulaireCodePostalEditText;
    private SSEditText adresseFormulaireVilleEditText;
    /**
     * Made visible by activateManualMode to open the list of stored cities.
     */
    private Button adresseFormulaireVilleButton;
    private SSEditText adresseFormulaireDataEditText;

    // Values
    private String streetValue;
    /**
     * Preset alias chosen in SSAliasFragment; when non-null it wins over customAlias in both
     * reloadDatas and ajout.
     */
    private SSAliasType aliasType;
    /**
     * Free-text alias; the alias callbacks keep it and aliasType mutually exclusive (empty string
     * when a preset is chosen).
     */
    private String customAlias;
    /**
     * Districts for the current postcode; null before the first lookup or after a failed one, and
     * ajout treats null and empty alike as "no districts".
     */
    private JSONArray districts;
    /**
     * Position in districts read by ajout; reset to 0 on every district reload, so a dialog pick
     * lasts only until the postcode text changes.
     */
    private int selectedDistrictIndex = 0;
    /**
     * Rows with "ville" and "postcode" for the city picker; stays empty until activateManualMode
     * loads them.
     */
    private JSONArray postcodes = new JSONArray();
    /**
     * Makes construct call activateManualMode, and switches ajout to the dash-joined description
     * with a district place_id.
     */
    private boolean manualMode = false;

    // Getters - Setters
    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
    }
    public void setStreetValue(String streetValue) {
        this.streetValue = streetValue;
    }

    // Listener
    public interface OnAdresseFormulaireFragmentForLivraisonListener {
        void addressCreated(SSAdresseFormulaireFragment fragment, JSONObject adresse);
    }
    /**
     * Consulted only when no delivery listener is set, and its path always goes through the server
     * call.
     */
    public interface OnAdresseFormulaireFragmentForCreationListener {
        void addressCreated(SSAdresseFormulaireFragment fragment, JSONObject adresse);
    }
    private OnAdresseFormulaireFragmentForLivraisonListener onAdresseFormulaireFragmentForLivraisonListener;
    private OnAdresseFormulaireFragmentForCreationListener onAdresseFormulaireFragmentForCreationListener;
    public void setOnAdresseFormulaireFragmentForLivraisonListener(OnAdresseFormulaireFragmentForLivraisonListener onAdresseFormulaireFragmentForLivraisonListener) {
        this.onAdresseFormulaireFragmentForLivraisonListener = onAdresseFormulaireFragmentForLivraisonListener;
    }
    public void setOnAdresseFormulaireFragmentForCreationListener(OnAdresseFormulaireFragmentForCreationListener onAdresseFormulaireFragmentForCreationListener) {
        this.onAdresseFormulaireFragmentForCreationListener = onAdresseFormulaireFragmentForCreationListener;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    ////////////////
    // OVERRIDE

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_adresse_formulaire;
    }

    @Override
    protected String getNavigationBarTitle() {
        // The connected state picks between "add" and "select" wording, matching the title text
        // and the submit button in construct.
        if (SSGeolocation.shared().isConnected()) {
            return activity.getString(R.string.ajouter_une_adresse);
        }
        else {
            return activity.getString(R.string.selectionner_une_adresse);
        }
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Nothing can be bound until the fragment's view exists.
        if (getView() == null) {
            return;
        }

        View view = getView();

        TextView adresseFormulaireTitreTextView = view.findViewById(R.id.adresseFormulaireTitreTextView);
        if (SSGeolocation.shared().isConnected()) {
            adresseFormulaireTitreTextView.setText(getString(R.string.ajouter_votre_adresse_manuellement));
        }
        else {
            adresseFormulaireTitreTextView.setText(getString(R.string.selectionner_votre_adresse_manuellement));
        }

        RelativeLayout adresseFormulaireAliasLayout = view.findViewById(R.id.adresseFormulaireAliasLayout);
        View adresseFormulaireAliasSeparatorView = view.findViewById(R.id.adresseFormulaireAliasSeparatorView);
        // Naming an address is offered only when connected; otherwise the alias row and its
        // separator are removed from the layout.
        if (SSGeolocation.shared().isConnected()) {
            adresseFormulaireAliasLayout.setVisibility(View.VISIBLE);
            adresseFormulaireAliasSeparatorView.setVisibility(View.VISIBLE);
        }
        else {
            adresseFormulaireAliasLayout.setVisibility(View.GONE);
            adresseFormulaireAliasSeparatorView.setVisibility(View.GONE);
        }

        ImageView adresseFormulairePictoImageView= view.findViewById(R.id.adresseFormulairePictoImageView);
        adresseFormulairePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
        adresseFormulaireAliasButton = view.findViewById(R.id.adresseFormulaireAliasButton);
        adresseFormulaireAliasButton.setOnClickListener(view1 -> alias());
        adresseFormulaireSelectedAliasTypeLayout = view.findViewById(R.id.adresseFormulaireSelectedAliasTypeLayout);
        adresseFormulaireSelectedAliasTypePictoImageView = view.findViewById(R.id.adresseFormulaireSelectedAliasTypePictoImageView);
        adresseFormulaireSelectedAliasTypePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
        adresseFormulaireSelectedAliasTextView = view.findViewById(R.id.adresseFormulaireSelectedAliasTextView);

        adresseFormulaireNumeroEditText = view.findViewById(R.id.adresseFormulaireNumeroEditText);
        adresseFormulaireRueEditText = view.findViewById(R.id.adresseFormulaireRueEditText);
        if (streetValue != null && !streetValue.isEmpty()) {
            adresseFormulaireRueEditText.setText(streetValue);
        }

        adresseFormulaireQuartierLayout = view.findViewById(R.id.adresseFormulaireQuartierLayout);
        adresseFormulaireQuartierEditText = view.findViewById(R.id.adresseFormulaireQuartierEditText);
        Button adresseFormulaireQuartierButton = view.findViewById(R.id.adresseFormulaireQuartierButton);
        // Inert while districts is null or empty, as happens when the postcode matched no
        // district.
        adresseFormulaireQuartierButton.setOnClickListener(view12 -> {
            if (districts == null || districts.length() == 0) {
                return;
            }
            try {
                // Dialog positions map one-to-one to districts indices, which lets the chosen
                // position be reused as selectedDistrictIndex.
                final CharSequence[] items = new CharSequence[districts.length()];
                for (int i = 0; i < districts.length(); i++) {
                    items[i] = SSJSONUtils.getStringValue(districts.getJSONObject(i), "nom");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.quartier));
                builder.setItems(items, (dialogInterface, item) -> {
                    // The index is kept rather than the name because ajout reads id_postcode and
                    // id_district from districts at this position.
                    selectedDistrictIndex = item;

                    String value = items[item].toString();
                    adresseFormulaireQuartierEditText.setText(value);
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (Exception e) {
                SSUtils.log("SSAdresseFormulaire", "Error quartier : " + e.getMessage());
            }
        });

        adresseFormulaireCodePostalLayout = view.findViewById(R.id.adresseFormulaireCodePostalLayout);
        adresseFormulaireCodePostalEditText = view.findViewById(R.id.adresseFormulaireCodePostalEditText);
        // Runs after every edit, including setText calls made by this class, so each change of
        // postcode text triggers a fresh district lookup.
        adresseFormulaireCodePostalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                codePostalChangedValue();
            }
        });

        adresseFormulaireVilleEditText = view.findViewById(R.id.adresseFormulaireVilleEditText);
        adresseFormulaireVilleButton = view.findViewById(R.id.adresseFormulaireVilleButton);
        adresseFormulaireVilleButton.setOnClickListener(view13 -> {
            // Does nothing until activateManualMode has loaded at least one stored postcode.
            if (postcodes == null || postcodes.length() == 0) {
                return;
            }
            try {
                final CharSequence[] items = new CharSequence[postcodes.length()];
                for (int i = 0; i < postcodes.length(); i++) {
                    items[i] = SSJSONUtils.getStringValue(postcodes.getJSONObject(i), "ville");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.ville));
                builder.setItems(items, (dialogInterface, item) -> {
                    String value = items[item].toString();
                    adresseFormulaireVilleEditText.setText(value);

                    selectedDistrictIndex = 0;
                    try {
                        // Setting the postcode text fires the TextWatcher, so
                        // codePostalChangedValue() reloads districts for the picked city and
                        // resets the selection to the first district.
                        adresseFormulaireCodePostalEditText.setText(SSJSONUtils.getStringValue(postcodes.getJSONObject(item), "postcode"));
                    }
                    catch (Exception e) {
                        SSUtils.log("SSAdresseFormulaireFragment", "Error ville : " + e.getMessage());
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (Exception e) {
                SSUtils.log("SSAdresseFormulaire", "Error ville : " + e.getMessage());
            }
        });

        ImageView adresseFormulaireDataPictoImageView = view.findViewById(R.id.adresseFormulaireDataPictoImageView);
        adresseFormulaireDataPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));
        adresseFormulaireDataEditText = view.findViewById(R.id.adresseFormulaireDataEditText);

        Button adresseFormulaireAjoutButton = view.findViewById(R.id.adresseFormulaireAjoutButton);
        adresseFormulaireAjoutButton.setOnClickListener(view14 -> ajout());
        // The submit label follows the connected state, like the title.
        if (SSGeolocation.shared().isConnected()) {
            adresseFormulaireAjoutButton.setText(getString(R.string.ajouter_cette_adresse));
        }
        else {
            adresseFormulaireAjoutButton.setText(getString(R.string.selectionner_cette_adresse));
        }

        // Placed after all views are bound because activateManualMode writes to the postcode, city
        // and district views.
        if (manualMode) {
            activateManualMode();
        }
        // Brings the alias row in line with the current aliasType and customAlias.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSTracking.trackScreen(activity, "livraison", "ajouter adresse manuel", true);
    }

    /**
     * Shows one of three alias states: preset type with its picto and text, custom alias with a
     * fixed picto and the typed text, or the prompt on the button with the selection row hidden.
     * In the first two the button text is cleared so only the selection row carries the label.
     */
    private void reloadDatas() {
        if (aliasType != null) {
            adresseFormulaireAliasButton.setText("");
            adresseFormulaireSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            adresseFormulaireSelectedAliasTypePictoImageView.setImageDrawable(aliasType.getPicto(activity));
            adresseFormulaireSelectedAliasTextView.setText(aliasType.getText(activity));
        }
        else if (customAlias != null && customAlias.length() > 0) {
            adresseFormulaireAliasButton.setText("");
            adresseFormulaireSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            adresseFormulaireSelectedAliasTypePictoImageView.setImageResource(R.drawable.ss_compte_comein);
            adresseFormulaireSelectedAliasTextView.setText(customAlias);
        }
        else {
            adresseFormulaireAliasButton.setText(getString(R.string.donner_un_nom_a_cette_adresse));
            adresseFormulaireSelectedAliasTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the views bound by construct. It swaps the typed postcode for the city picker, loads
     * stored postcodes and preselects the first one. Setting the postcode text already fires
     * codePostalChangedValue through the watcher, so the explicit call after it repeats the lookup
     * with the same value.
     */
    public void activateManualMode() {
        manualMode = true;
        adresseFormulaireCodePostalLayout.setVisibility(View.GONE);
        adresseFormulaireVilleButton.setVisibility(View.VISIBLE);

        postcodes = SSShopDAO.postcodes(activity);
        if (postcodes.length() > 0) {
            try {
                // The city is written before the postcode so that codePostalChangedValue, which
                // fills the city only when empty, keeps this stored name.
                adresseFormulaireVilleEditText.setText(SSJSONUtils.getStringValue(postcodes.getJSONObject(0), "ville"));
                adresseFormulaireCodePostalEditText.setText(SSJSONUtils.getStringValue(postcodes.getJSONObject(0), "postcode"));
                codePostalChangedValue();
            }
            catch (Exception e) {
                SSUtils.log("SSAdresseFormulaireFragment", "Error activateManualMode : " + e.getMessage());
            }
        }
    }

    /**
     * Looks up districts for the trimmed postcode text. If the lookup returns two districts, for
     * example, the row appears showing the first one's "nom", selectedDistrictIndex is 0, and an
     * empty city is filled from that first district. With no match the row is hidden. The district
     * dialog can then move the index to 1.
     */
    private void codePostalChangedValue() {
        try {
            // Cleared first so that a throwing lookup leaves null instead of the previous
            // postcode's districts.
            districts = null;

            String codePostal;
            if (adresseFormulaireCodePostalEditText.getText() == null) {
                codePostal = "";
            }
            else {
                codePostal = adresseFormulaireCodePostalEditText.getText().toString().trim();
            }

            districts = SSShopDAO.districts(activity, codePostal);

            if (districts.length() > 0) {

                adresseFormulaireQuartierLayout.setVisibility(View.VISIBLE);
                selectedDistrictIndex = 0;
                adresseFormulaireQuartierEditText.setText(SSJSONUtils.getStringValue(districts.getJSONObject(0), "nom"));

                // Fills only an empty city, so a city typed by the user or chosen in the picker is
                // kept.
                if (adresseFormulaireVilleEditText.getText() != null && adresseFormulaireVilleEditText.getText().length() == 0) {
                    adresseFormulaireVilleEditText.setText(SSJSONUtils.getStringValue(districts.getJSONObject(0), "ville"));
                }
            }
            else {
                adresseFormulaireQuartierLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            // Any failure is handled like "no districts" by hiding the row.
            adresseFormulaireQuartierLayout.setVisibility(View.GONE);
        }
    }

    private void ajout() {
        try {
            SSUtils.hideKeyboard(activity);

            // Number, street, postcode and city are required; district and extra data are
            // optional. A missing field shows an alert, records a tracking event and stops here.
            if (adresseFormulaireNumeroEditText.getText().length() == 0 || adresseFormulaireRueEditText.getText().length() == 0 || adresseFormulaireCodePostalEditText.getText().length() == 0 || adresseFormulaireVilleEditText.getText().length() == 0) {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes),"livraison/ajouter adresse manuel");
                return;
            }

            // Inscription de la zone
            if (districts == null || districts.length() == 0) {
                // With no districts, the postcode must exist among the stored postcodes. If the
                // lookup returns null, a background subscription for the code starts,
                // SSZoneFormulaireFragment is pushed with it, and no address is built.
                JSONObject postcode = SSShopDAO.postcode(activity, adresseFormulaireCodePostalEditText.getText().toString());
                if (postcode == null){
                    SubscribePostcodeTask subscribePostcodeTask = new SubscribePostcodeTask();
                    subscribePostcodeTask.setPostcode(adresseFormulaireCodePostalEditText.getText().toString());
                    subscribePostcodeTask.startTask();

                    SSZoneFormulaireFragment zoneFormulaireFragment = new SSZoneFormulaireFragment();
                    zoneFormulaireFragment.setCodePostal(adresseFormulaireCodePostalEditText.getText().toString());
                    activity.addFragmentToBackStack(zoneFormulaireFragment, true, true);
                    return;
                }
            }

            JSONObject adresse = new JSONObject();

            SSJSONUtils.setValue(adresse, "deleted", "0");
            // place_id stays empty except in manual mode with districts, where it becomes
            // "id_district_" followed by the selected district's id.
            SSJSONUtils.setValue(adresse, "place_id", "");

            String description;
            // Example: number 12, street Rue A, district Centre, postcode 75001, city Paris gives
            // "12 - Rue A - Centre - Paris" in manual mode and "12 Rue A, 75001 Paris" otherwise.
            if (manualMode) {
                description = adresseFormulaireNumeroEditText.getText().toString() + " - " + adresseFormulaireRueEditText.getText().toString() + " - " + adresseFormulaireQuartierEditText.getText().toString() + " - " + adresseFormulaireVilleEditText.getText().toString();
                if (districts.length() > 0) {
                    JSONObject district = districts.getJSONObject(selectedDistrictIndex);
                    SSJSONUtils.setValue(adresse, "place_id", "id_district_" + SSJSONUtils.getStringValue(district, "id_district"));
                }
            }
            else {
                description = adresseFormulaireNumeroEditText.getText().toString() + " " + adresseFormulaireRueEditText.getText().toString() + ", " + adresseFormulaireCodePostalEditText.getText().toString() + " " + adresseFormulaireVilleEditText.getText().toString();
            }
            // Alias rules: a non-default preset uses its display text. The defaut preset uses
            // customAlias, replaced by the description in manual mode when customAlias is
            // non-empty. With no preset, a non-empty customAlias is used, else no alias is set.
            if (aliasType != null) {
                if (aliasType == SSAliasType.defaut) {
                    SSJSONUtils.setValue(adresse, "alias", customAlias);
                    if (manualMode && customAlias != null && customAlias.length() > 0) {
                        SSJSONUtils.setValue(adresse, "alias", description);
                    }
                }
                else {
                    SSJSONUtils.setValue(adresse, "alias", aliasType.getText(activity));
                }
            }
            else if (customAlias != null && customAlias.length() > 0) {
                SSJSONUtils.setValue(adresse, "alias", customAlias);
            }
            SSJSONUtils.setValue(adresse, "description", description);
            // The same string fills both description and formatted_address.
            SSJSONUtils.setValue(adresse, "formatted_address", description);

            // With districts, both ids come from the entry at selectedDistrictIndex. Without them
            // only id_postcode is set, taken from the stored postcode row; the earlier block
            // already returned when that same lookup gave null.
            if (districts != null && districts.length() > 0) {
                JSONObject district = districts.getJSONObject(selectedDistrictIndex);
                SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(district, "id_postcode"));
                SSJSONUtils.setValue(adresse, "id_district", SSJSONUtils.getStringValue(district, "id_district"));
            }
            else {
                JSONObject postcode = SSShopDAO.postcode(activity, adresseFormulaireCodePostalEditText.getText().toString());
                SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(postcode, "id_postcode"));
            }

            SSJSONUtils.setValue(adresse, "number", adresseFormulaireNumeroEditText.getText().toString());
            SSJSONUtils.setValue(adresse, "street", adresseFormulaireRueEditText.getText().toString());
            SSJSONUtils.setValue(adresse, "postcode", adresseFormulaireCodePostalEditText.getText().toString());
            SSJSONUtils.setValue(adresse, "city", adresseFormulaireVilleEditText.getText().toString());
            SSJSONUtils.setValue(adresse, "phone", "");
            SSJSONUtils.setValue(adresse, "source", "2");
            // Free-text extra information; may be empty.
            SSJSONUtils.setValue(adresse, "data", adresseFormulaireDataEditText.getText().toString());

            // With the delivery listener and a connection, the server creates the address and
            // CreateAddressTask finishes the flow. Without a connection the address gets a session
            // id, joins the session list, goes straight to the listener and the screen closes,
            // with no server call.
            if (onAdresseFormulaireFragmentForLivraisonListener != null) {
                if (SSGeolocation.shared().isConnected()) {
                    activity.showLoader(true);
                    CreateAddressTask createAddressTask = new CreateAddressTask();
                    createAddressTask.setAdresse(adresse);
                    createAddressTask.startTask();
                } else {
                    // Generate num id
                    adresse.put("id_address_session", String.valueOf(SSGeolocation.shared().generateIdAdresseSession()));

                    SSGeolocation.shared().getSessionAdresses().add(adresse);
                    onAdresseFormulaireFragmentForLivraisonListener.addressCreated(this, adresse);
                    activity.back(true);
                }
            }
            else if (onAdresseFormulaireFragmentForCreationListener != null) {
                // The creation path always posts to the server; with neither listener set, the
                // built address is simply dropped.
                activity.showLoader(true);
                CreateAddressTask createAddressTask = new CreateAddressTask();
                createAddressTask.setAdresse(adresse);
                createAddressTask.startTask();
            }
        }
        catch (Exception e) {
            // Any exception, such as a JSON error, is only logged; the form stays open with no
            // message to the user.
            SSUtils.log("SSAdresseFormulaireFragment", "Error ajout : " + e.getMessage());
        }
    }

    /**
     * Opens SSAliasFragment preloaded with the current selection. Each callback sets one alias
     * field and clears the other, then refreshes the row.
     */
    private void alias() {
        SSUtils.hideKeyboard(activity);

        SSAliasFragment fragment = new SSAliasFragment();
        fragment.setParent(getParent(activity));
        fragment.setSelectedAliasType(aliasType);
        fragment.setSelectedCustomAlias(customAlias);
        fragment.setOnAliasFragmentListener(new SSAliasFragment.OnAliasFragmentListener() {
            @Override
            public void selectAliasType(SSAliasFragment aliasFragment, SSAliasType selectedAliasType) {
                aliasType = selectedAliasType;
                customAlias = "";
                reloadDatas();
            }

            @Override
            public void selectCustomAlias(SSAliasFragment aliasFragment, String selectedCustomAlias) {
                aliasType = null;
                customAlias = selectedCustomAlias;
                reloadDatas();
            }
        });
        activity.addFragmentToBackStack(fragment, true);
    }

    ////////////////
    // API REST :  SUBSCRIBE POSTCODE

    private class SubscribePostcodeTask extends SSAsyncTask {

        /**
         * Code to subscribe; set before startTask.
         */
        private String postcode;
        private void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        ////////////////
        // OVERRIDE

        @Override
        protected Void doInBackground(Void... voids) {
            // The call's result is ignored and failures are only logged; onPostExecute does
            // nothing beyond the base class, so the flow never waits on this task.
            try {
                SSWebServices.subscribePostcode(activity, "", postcode);
            }
            catch (Exception e) {
                Log.d("SSAdresseFormulaireF", "Error SubscribePostcodeTask : " + e.getMessage());
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    ////////////////
    // API REST :  CREATE ADDRESS

    private class CreateAddressTask extends SSAsyncTask {

        /**
         * Address to send; addressCreate receives the server's response and stays null on any
         * failure.
         */
        private JSONObject adresse;
        private JSONObject addressCreate;
        public void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        ////////////////
        // OVERRIDE

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                addressCreate = SSWebServices.addressCreate(activity, adresse);
            }
            catch (Exception e) {
                // Every exception becomes a null result, which onPostExecute reads as failure.
                addressCreate = null;
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loader is hidden in every outcome; on failure the form stays open and shows
            // nothing.
            activity.showLoader(false);

            // The server's returned object, not the locally built one, goes to the listener,
            // delivery first. The screen then closes.
            if (addressCreate != null) {
                if (onAdresseFormulaireFragmentForLivraisonListener != null) {
                    onAdresseFormulaireFragmentForLivraisonListener.addressCreated(SSAdresseFormulaireFragment.this, addressCreate);
                }
                else if (onAdresseFormulaireFragmentForCreationListener != null) {
                    onAdresseFormulaireFragmentForCreationListener.addressCreated(SSAdresseFormulaireFragment.this, addressCreate);
                }
                activity.back(true);
            }
        }
    }
}
