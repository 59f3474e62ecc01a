/*
 * Lets the user find an address by typing: once the text reaches a configurable minimum length and
 * a configurable pause has passed with no further edits, AutoCompleteTask fetches predictions and
 * reloadDatas draws up to six tappable rows. Tapping a row runs DetailsTask, which looks up the
 * place and its delivery options. Depending on the result, it opens the add-address screen, a
 * postal-code zone form, the manual address form or an error dialog. A separate manual-entry row
 * opens the address form directly. Whichever of the two listeners is set receives the created
 * address, and this screen then pops itself with back(false).
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSZoneFormulaireFragment;
import com.ixdavan.common.models.adresse.SSPrediction;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSPredictionView;
import com.ixdavan.common.webservices.SSWebServices;
import com.ixdavan.common.webservices.SSWebServicesGoogle;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSRechercheFragment extends SSFragmentParent {

    /**
     * Set when the search is used to create an address: onResume then shows a close button, and
     * the forms opened from here forward their address to it. Both interfaces have the same
     * callback, and if both are set, both are called.
     */
    public interface OnRechercheFragmentForCreationListener {
        void addressCreated(SSRechercheFragment rechercheFragment, JSONObject address);
    }
    private OnRechercheFragmentForCreationListener onRechercheFragmentForCreationListener;

    /**
     * When set, onResume shows a back button; this takes precedence over the creation listener for
     * the navigation button.
     */
    public interface OnRechercheFragmentListener {
        void addressCreated(SSRechercheFragment rechercheFragment, JSONObject address);
    }
    private OnRechercheFragmentListener onRechercheFragmentListener;

    private LinearLayout recherchePredictionsLayout;
    private LinearLayout rechercheAjoutLayout;
    private View rechercheBottomSeparatorView;
    private SSEditText rechercheEditText;

    /**
     * Latest autocomplete results, shared by AutoCompleteTask and reloadDatas. They are replaced
     * only when a request succeeds and emptied when the field is empty. reloadDatas shows at most
     * six of them.
     */
    private final List<SSPrediction> predictions = new ArrayList<>();

    /**
     * Debounce timer: every text change cancels it, and afterTextChanged replaces it with a fresh
     * Timer, because a cancelled java.util.Timer rejects any further schedule call.
     */
    private Timer autocompleteTimer = new Timer();

    /**
     * Defaults, used when the configuration entry is missing, empty or not a number.
     */
    private final int AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT = 3;
    private final long AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT = 500;
    private int minCharacters = AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT;
    private long sleepInterval = AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT;


    //region onRechercheFragmentListener

    public void setOnRechercheFragmentListener(OnRechercheFragmentListener onRechercheFragmentListener) {
        this.onRechercheFragmentListener = onRechercheFragmentListener;
    }

    //endregion

    public void setOnRechercheFragmentForCreationListener(OnRechercheFragmentForCreationListener onRechercheFragmentForCreationListener) {
        this.onRechercheFragmentForCreationListener = onRechercheFragmentForCreationListener;
    }

    //region Override

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_recherche;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.chercher_une_adresse);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recherche, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Everything below looks up views in the inflated layout; without it the view fields stay
        // null.
        if (getView() == null) {
            return;
        }

        rechercheEditText = (SSEditText) getView().findViewById(R.id.rechercheEditText);
        recherchePredictionsLayout = (LinearLayout) getView().findViewById(R.id.recherchePredictionsLayout);
        rechercheAjoutLayout = (LinearLayout) getView().findViewById(R.id.rechercheAjoutLayout);
        ImageView rechercheAjoutPlusImageView = (ImageView) getView().findViewById(R.id.rechercheAjoutPlusImageView);
        TextView rechercheAjoutTextView = (TextView) getView().findViewById(R.id.rechercheAjoutTextView);
        rechercheBottomSeparatorView = getView().findViewById(R.id.rechercheBottomSeparatorView);

        //Nombre de caractères minimum pour l'autocompletion
        String autocompleteShortIgnore = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_SHORT_IGNORE_");
        // Example: a configured "4" sets the minimum to 4, and "abc" falls back to 3. A configured
        // "0" is kept as is, so even an emptied field would schedule a search.
        if (autocompleteShortIgnore == null || autocompleteShortIgnore.isEmpty()) {
            minCharacters = AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT;
        } else {
            try {
                minCharacters = Integer.parseInt(autocompleteShortIgnore);
            } catch (Exception e) {
                minCharacters = AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT;
            }
        }

        //Temps d'attente après la saisie avant l'autocompletion
        String autocompleteBufferDuration = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_BUFFER_DURATION_MOBILE_");
        // The delay is in milliseconds, because it is passed straight to Timer.schedule. For
        // example, "800" waits 800 ms after the last edit, and an unparsable value gives 500 ms.
        if (autocompleteBufferDuration == null || autocompleteBufferDuration.isEmpty()) {
            sleepInterval = AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT;
        } else {
            try {
                sleepInterval = Long.parseLong(autocompleteBufferDuration);
            } catch (Exception e) {
                sleepInterval = AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT;
            }
        }

        rechercheEditText.setTypeface(SSFonts.getHelveticaneue(activity));
        rechercheEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling on each edit means only the last edit within the interval triggers a
                // request. For example, typing "rue" and then "s" within 500 ms drops the search
                // for "rue" and searches only for "rues".
                if (autocompleteTimer != null) {
                    autocompleteTimer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Below the minimum nothing is scheduled, and the timer was already cancelled in
                // onTextChanged, so no request runs for short text.
                if (s.length() >= minCharacters) {
                    autocompleteTimer = new Timer();
                    autocompleteTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread, so the view changes and
                            // the task start are posted to the UI thread.
                            activity.runOnUiThread(() -> {
                                // The view may have been destroyed during the delay; in that case
                                // the fields point at views that are no longer shown, so the
                                // search is skipped.
                                if (getView() == null) {
                                    return;
                                }

                                rechercheAjoutLayout.setVisibility(View.VISIBLE);
                                rechercheBottomSeparatorView.setVisibility(View.VISIBLE);

                                AutoCompleteTask autoCompleteTask = new AutoCompleteTask();
                                // s is the live Editable, so toString here reads the text as it is
                                // when the timer fires, not as it was when the search was
                                // scheduled.
                                autoCompleteTask.setSearchString(s.toString());
                                autoCompleteTask.startTask();
                            });
                        }
                    }, sleepInterval);
                } else {
                    // Short text hides only the manual-entry row and its separator. The
                    // predictions list and its rows are left as they are.
                    rechercheAjoutLayout.setVisibility(View.GONE);
                    rechercheBottomSeparatorView.setVisibility(View.GONE);
                }
            }
        });
        // The manual row passes no street, so the form opens with nothing filled in.
        rechercheAjoutLayout.setOnClickListener(view -> ajout());
        rechercheAjoutPlusImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
        rechercheAjoutTextView.setTypeface(SSFonts.getHelveticaneue(activity));
        // The label of the manual-entry row depends on SSGeolocation's connection state.
        if (SSGeolocation.shared().isConnected()) {
            rechercheAjoutTextView.setText(getString(R.string.ajouter_l_adresse_manuellement));
        } else {
            rechercheAjoutTextView.setText(getString(R.string.selectionner_l_adresse_manuellement));
        }

        // Draws rows for whatever predictions this instance already holds; on a new instance the
        // list is empty.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.showFooter(false);
        // The registered listener decides the navigation button: back for the delivery flow, close
        // for the creation flow, and neither if no listener is set.
        if (onRechercheFragmentListener != null) {
            activity.getNavigationBar().showBack(true);
        } else if (onRechercheFragmentForCreationListener != null) {
            activity.getNavigationBar().showClose();
        }

        // Focus and keyboard are requested on every resume; onPause hides the keyboard again.
        rechercheEditText.requestFocus();
        SSUtils.showKeyboard(activity);

        //Tracking
        SSTracking.trackScreen(activity, "livraison", "search", true);
    }

    @Override
    public void onPause() {
        super.onPause();

        SSUtils.hideKeyboard(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a search that is still waiting. A task that has already been posted to the UI
        // thread is stopped instead by its getView() check.
        if (autocompleteTimer != null) {
            autocompleteTimer.cancel();
        }
    }

    //endregion

    //region reloadDatas

    private void reloadDatas() {
        // Rows are rebuilt from scratch on every call, so repeated results never pile up.
        recherchePredictionsLayout.removeAllViews();

        // A single listener serves every row and reads the prediction from the view tag set below.
        // It shows the loader, which DetailsTask.onPostExecute hides again on every outcome.
        View.OnClickListener predictionOnClickListener = view -> {
            if (view.getTag() instanceof SSPrediction) {
                SSPrediction prediction = (SSPrediction) view.getTag();

                activity.showLoader(true);

                DetailsTask detailsTask = new DetailsTask();
                detailsTask.setPlaceId(prediction.getPlaceId());
                detailsTask.setDescription(prediction.getDescription());
                detailsTask.setStreetValue(prediction.getTermValue());
                detailsTask.startTask();
            }
        };

        //Affiche au plus 6 prédictions
        int i = 0;
        try {
            for (SSPrediction prediction : predictions) {
                SSPredictionView predictionView = new SSPredictionView(activity);
                LinearLayout.LayoutParams predictionViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 45));
                predictionView.setLayoutParams(predictionViewLayoutParams);
                predictionView.setTag(prediction);
                predictionView.loadPrediction(prediction);
                predictionView.setOnClickListener(predictionOnClickListener);
                recherchePredictionsLayout.addView(predictionView);
                // i counts the rows added, so with ten predictions only the first six are drawn.
                if (++i >= 6) {
                    break;
                }
            }
        } catch (Exception e) {
            // On failure the rows built so far are kept and the error is logged.
            SSUtils.log("[reloadDatas]", "Error SSRechercheFragment : " + e.getMessage());
        }
    }

    //endregion

    //region Action

    private void ajout(String streetValue) {
        SSUtils.hideKeyboard(activity);

        SSAdresseFormulaireFragment adresseFormulaireFragment = new SSAdresseFormulaireFragment();
        adresseFormulaireFragment.setStreetValue(streetValue);
        if (onRechercheFragmentListener != null) {
            adresseFormulaireFragment.setOnAdresseFormulaireFragmentForLivraisonListener((formulaireFragment, address) -> {
                onRechercheFragmentListener.addressCreated(SSRechercheFragment.this, address);
                activity.back(false);
            });
        }
        if (onRechercheFragmentForCreationListener != null) {
            adresseFormulaireFragment.setOnAdresseFormulaireFragmentForCreationListener((formulaireFragment, address) -> {
                onRechercheFragmentForCreationListener.addressCreated(SSRechercheFragment.this, address);
                activity.back(false);
            });
        }
        activity.addFragmentToBackStack(adresseFormulaireFragment, true);
    }

    private void ajout() {
        ajout(null);
    }

    //endregion

    //region AsyncTasks

    private class AutoCompleteTask extends SSAsyncTask {

        /**
         * Captured from the field when the timer fires; it does not change while the request runs.
         */
        private String searchString;
        private List<SSPrediction> results;

        private void setSearchString(String searchString) {
            this.searchString = searchString;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                //Récupère les résultats de l'autocompletion
                JSONArray resultArray = SSWebServicesGoogle.autocomplete(activity, searchString);

                //Construit la liste des nouveaux résultats
                List<SSPrediction> newResults = new ArrayList<>();
                for (int i = 0; i < resultArray.length(); i++) {
                    SSPrediction prediction = new SSPrediction(resultArray.getJSONObject(i));
                    newResults.add(prediction);
                }
                // results is assigned only after the whole array has been converted. A failure
                // leaves it null, so onPostExecute keeps the previous predictions.
                results = newResults;
            } catch (Exception e) {
                SSUtils.log("[AutoCompleteTask]", "Error SSRechercheFragment : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //Vide la liste de résultats et insère les nouveaux résultats
            if (results != null) {
                predictions.clear();
                predictions.addAll(results);
            }
            // If the user cleared the field while the request was running, the results are
            // discarded so the list stays empty.
            if (rechercheEditText.getText() != null && rechercheEditText.getText().length() == 0) {
                predictions.clear();
            }
            reloadDatas();
        }
    }

    private class DetailsTask extends SSAsyncTask {

        private String placeId;
        private String description;
        private String streetValue;
        private String errorString;
        private JSONObject resultJSON;
        private String postalCode;
        private boolean goToForm = false;
        private boolean noStoreZone = false;

        private void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        private void setDescription(String description) {
            this.description = description;
        }

        private void setStreetValue(String streetValue) {
            this.streetValue = streetValue;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Without a place id or description, no request is made and the generic retry
                // error is shown.
                if (placeId == null || placeId.isEmpty() || description == null || description.isEmpty()) {
                    errorString = getString(R.string.veuillez_reessayer_ulterieurement);
                } else {
                    // A null place result sets goToForm, which sends the user to the manual form
                    // prefilled with the street term, rather than to an error.
                    resultJSON = SSWebServices.place(activity, placeId, description);
                    if (resultJSON != null) {
                        double latitude = SSJSONUtils.getDoubleValue(resultJSON, "lat");
                        double longitude = SSJSONUtils.getDoubleValue(resultJSON, "lng");
                        postalCode = SSJSONUtils.getStringValue(resultJSON, "postal_code");
                        // Coordinates are copied under "latitude"/"longitude" and delivery options
                        // are fetched only when a postal code is present. With no postal code,
                        // noStoreZone stays false and the place still opens the add-address
                        // screen.
                        if (!postalCode.isEmpty()) {
                            SSJSONUtils.setValue(resultJSON, "latitude", String.valueOf(latitude));
                            SSJSONUtils.setValue(resultJSON, "longitude", String.valueOf(longitude));

                            JSONObject resultDeliveryJSON = SSWebServices.deliveryoptions(activity, resultJSON, true);
                            if (resultDeliveryJSON != null) {
                                // noStoreZone becomes true only when the delivery response has the
                                // type "no_store_zone"; a null response leaves it false.
                                noStoreZone = SSJSONUtils.getStringValue(resultDeliveryJSON, "type").contentEquals("no_store_zone");
                            }
                        }
                    } else {
                        goToForm = true;
                    }
                }
            } catch (Exception e) {
                SSUtils.log("[DetailsTask]", "Error SSRechercheFragment : " + e.getMessage());
                // Any exception during either request becomes the generic retry error shown in
                // onPostExecute.
                errorString = activity.getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);
            SSUtils.hideKeyboard(activity);

            // The order of checks matters. goToForm wins over everything, then an error, then a
            // normal zone opens the add-address screen. Only a "no_store_zone" result with a
            // postal code reaches the zone form.
            if (goToForm) {
                ajout(streetValue);
            } else if (errorString != null && !errorString.isEmpty()) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorString, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorString, "livraison/search");
            } else if (!noStoreZone) {
                // The fetched place JSON, now including latitude/longitude, is handed to the
                // add-address screen as its prediction.
                SSAjoutAdresseFragment ajoutAdresseFragment = new SSAjoutAdresseFragment();
                ajoutAdresseFragment.setParent(getParent(activity));
                ajoutAdresseFragment.setPrediction(resultJSON);
                if (onRechercheFragmentListener != null) {
                    ajoutAdresseFragment.setOnAjoutAdresseFragmentForLivraisonListener((createdFragment, address) -> {
                        // The listener is read again inside the callback because it is a field and
                        // may have changed by the time the address is created.
                        if (onRechercheFragmentListener != null) {
                            onRechercheFragmentListener.addressCreated(SSRechercheFragment.this, address);
                        }
                        activity.back(false);
                    });
                }
                if (onRechercheFragmentForCreationListener != null) {
                    ajoutAdresseFragment.setOnAjoutAdresseFragmentForCreationListener((createdFragment, address) -> {
                        if (onRechercheFragmentForCreationListener != null) {
                            onRechercheFragmentForCreationListener.addressCreated(SSRechercheFragment.this, address);
                        }
                        activity.back(false);
                    });
                }
                activity.addFragmentToBackStack(ajoutAdresseFragment, true);
            } else if (postalCode != null && !postalCode.isEmpty()) {
                //Inscription au code postal
                SubscribePostcodeTask subscribePostcodeTask = new SubscribePostcodeTask();
                subscribePostcodeTask.setPostcode(postalCode);
                subscribePostcodeTask.startTask();

                SSZoneFormulaireFragment zoneFormulaireFragment = new SSZoneFormulaireFragment();
                zoneFormulaireFragment.setCodePostal(postalCode);
                activity.addFragmentToBackStack(zoneFormulaireFragment, true, true);
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.livraison_impossible_a_cette_adresse), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.livraison_impossible_a_cette_adresse), "livraison/search");
            }
        }
    }

    /**
     * Registers a postal code with the web service; its result is ignored and any failure is only
     * logged.
     */
    private class SubscribePostcodeTask extends SSAsyncTask {

        private String postcode;

        private void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSWebServices.subscribePostcode(activity, "", postcode);
            } catch (Exception e) {
                Log.d("SSRechercheFragment", "Error SubscribePostcodeTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    //endregion
}
