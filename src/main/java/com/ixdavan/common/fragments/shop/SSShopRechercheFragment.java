/*
 * Lets the user search for an address and pick one of the suggestions. Text typed in the edit
 * field is debounced with a Timer, and an AutoCompleteTask then fetches predictions from the
 * autocomplete web service. Those predictions fill the shared predictions list, which reloadDatas
 * renders as clickable rows. Tapping a row starts a DetailsTask that resolves the place to
 * latitude and longitude, hands them to the registered listener and navigates back. construct must
 * run once the view exists, because it looks up the views and reads the minimum length and the
 * debounce delay from setup configuration.
 */
package com.ixdavan.common.fragments.shop;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.adresse.SSPrediction;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFonts;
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

public class SSShopRechercheFragment extends SSFragmentParent {

    /**
     * Holds the latest autocomplete results; AutoCompleteTask replaces its contents, and
     * reloadDatas reads it to build the rows.
     */
    private final List<SSPrediction> predictions = new ArrayList<>();
    private SSEditText shopRechercheEditText;
    private LinearLayout shopRecherchePredictionsLayout;

    /**
     * Each keystroke cancels this timer and a new Timer is built before scheduling again, because
     * a cancelled java.util.Timer throws IllegalStateException if asked to schedule.
     */
    private Timer autocompletionTimer = new Timer();
    private final int AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT = 3;
    private final long AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT = 500;
    /**
     * Both values start at their defaults (3 characters and 500 ms) and are overridden in
     * construct from configuration.
     */
    private int minCharacters = AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT;
    private long sleepInterval = AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT;

    /**
     * May be null, in which case choosing an address only navigates back.
     */
    private OnShopRechercheFragmentListener onShopRechercheFragmentListener;

    public interface OnShopRechercheFragmentListener {
        void selectAdresse(SSShopRechercheFragment shopRechercheFragment, double latitude, double longitude, String displayAdresse);
    }

    public void setOnShopRechercheFragmentListener(OnShopRechercheFragmentListener onShopRechercheFragmentListener) {
        this.onShopRechercheFragmentListener = onShopRechercheFragmentListener;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_shop_recherche;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.chercher_une_adresse);
    }

    /**
     * Inflates the same layout that getViewLayout reports, without attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_recherche, container, false);
        return rootView;
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        // Every later step needs views found in the fragment's view, so nothing is set up if it
        // does not exist yet.
        if (getView() == null) { return; }

        // CustomViews
        shopRechercheEditText = (SSEditText)getView().findViewById(R.id.shopRechercheEditText);
        shopRecherchePredictionsLayout = (LinearLayout)getView().findViewById(R.id.shopRecherchePredictionsLayout);


        // Configuration
        String autocompleteShortIgnore = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_SHORT_IGNORE_");
        // A missing, empty or non-numeric value falls back to 3; for example "5" delays searching
        // until five characters are typed.
        if (autocompleteShortIgnore != null && autocompleteShortIgnore.length() > 0) {
            try { minCharacters = Integer.parseInt(autocompleteShortIgnore); } catch (Exception e) { minCharacters = AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT; }
        } else {
            minCharacters = AUTOCOMPLETION_MIN_CHARACTERS_DEFAULT;
        }

        // The value is a delay in milliseconds passed to Timer.schedule; a missing, empty or
        // unparsable value falls back to 500.
        String autocompleteBufferDuration = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_BUFFER_DURATION_MOBILE_");
        if (autocompleteBufferDuration != null && autocompleteBufferDuration.length() > 0) {
            try { sleepInterval = Long.parseLong(autocompleteBufferDuration); } catch (Exception e) { sleepInterval = AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT; }
        } else {
            sleepInterval = AUTOCOMPLETION_SLEEP_INTERVAL_DEFAULT;
        }

        // Fonts
        shopRechercheEditText.setTypeface(SSFonts.getHelveticaneue(activity));

        // Actions
        shopRechercheEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling the pending search on every change means only the last edit within
                // sleepInterval sends a request.
                if (autocompletionTimer != null) { autocompletionTimer.cancel(); }
            }

            @Override
            public void afterTextChanged(final Editable editable) {

                // Shorter text schedules nothing, so the current rows stay on screen; with
                // minCharacters 3, "ab" sends nothing, while "abc" searches 500 ms later.
                if(editable.length() >= minCharacters) {
                    autocompletionTimer = new Timer();
                    autocompletionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so the task is started on
                            // the UI thread, and it is skipped if the fragment's view is gone by
                            // then.
                            activity.runOnUiThread(() -> {
                                if (getView() == null) { return; }
                                SSShopRechercheFragment.AutoCompleteTask autoCompleteTask = new SSShopRechercheFragment.AutoCompleteTask();
                                // The Editable is read when the timer fires, so the search uses
                                // the text as it stands at that moment.
                                autoCompleteTask.setSearchString(editable.toString());
                                autoCompleteTask.startTask();
                            });
                        }
                    }, sleepInterval);
                }
            }
        });


        // Datas
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The navigation chrome is set on every resume rather than once, so it is reapplied
        // whenever this screen returns.
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideMenu();
        activity.getNavigationBar().showClose();
        activity.showFooter(false, true);

        SSTracking.trackScreen(activity, "shops", "search", true);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open after the user leaves this screen.
        SSUtils.hideKeyboard(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so that no pending search fires after the fragment is destroyed.
        if (autocompletionTimer != null) { autocompletionTimer.cancel(); }
    }

    /**
     * Rebuilds all rows from scratch from predictions; an exception is only logged, and any rows
     * already added stay on screen.
     */
    private void reloadDatas() {
        shopRecherchePredictionsLayout.removeAllViews();

        // A single listener serves every row, and each row's tag carries its prediction; taps on
        // views without one are ignored.
        View.OnClickListener predictionOnClickListener = view -> {
            if(!(view.getTag() instanceof SSPrediction)) { return; }

            SSUtils.hideKeyboard(activity);
            SSPrediction prediction = (SSPrediction) view.getTag();
            // The loader shown here is hidden in DetailsTask.onPostExecute on both success and
            // error.
            activity.showLoader(true);
            DetailsTask detailsTask = new DetailsTask();
            detailsTask.setPlaceId(prediction.getPlaceId());
            detailsTask.setDescription(prediction.getDescription());
            detailsTask.startTask();
        };

        try {
            for(SSPrediction prediction : predictions) {

                SSPredictionView predictionView = new SSPredictionView(activity);
                // Each row is full width and 45 dp high, with the height converted to pixels by
                // getValueInDP.
                LinearLayout.LayoutParams predictionViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 45));
                predictionView.setLayoutParams(predictionViewLayoutParams);

                predictionView.setTag(prediction);
                predictionView.loadPrediction(prediction);
                predictionView.setOnClickListener(predictionOnClickListener);

                shopRecherchePredictionsLayout.addView(predictionView);

                // Stops after the sixth row, so for example ten predictions yield six rows.
                if(shopRecherchePredictionsLayout.getChildCount() >= 6) { break; }
            }
        } catch (Exception e) {
            SSUtils.log("[reloadDatas]", "Error SSRechercheFragment : " + e.getMessage());
        }
    }

    /**
     * Details Task
     **/

    private class DetailsTask extends SSAsyncTask {

        private String placeId;
        private String description;
        private JSONObject details;
        /**
         * Starts empty; any non-empty value marks the lookup as failed when onPostExecute runs.
         */
        private String errorString = "";

        private void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        private void setDescription(String description) {
            this.description = description;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The place lookup needs both placeId and description. A missing value, a null
                // response and an exception all produce the same retry-later message.
                if(placeId != null && placeId.length() > 0 && description != null && description.length() > 0) {
                    details = SSWebServices.place(activity, placeId, description);
                    if(details == null) {
                        errorString = getString(R.string.veuillez_reessayer_ulterieurement);
                    }
                } else {
                    errorString = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) { errorString = getString(R.string.veuillez_reessayer_ulterieurement); }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // On failure the user sees an alert and an error event is tracked, and the screen
            // stays open.
            if(errorString.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorString, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "shops/search");
            } else {

                double lat = SSJSONUtils.getDoubleValue(details, "lat");
                double lng = SSJSONUtils.getDoubleValue(details, "lng");

                // description is passed on as the display address, not a value taken from the
                // place details.
                if(onShopRechercheFragmentListener != null) {
                    onShopRechercheFragmentListener.selectAdresse(SSShopRechercheFragment.this, lat, lng, description);
                }

                // The screen closes only after the listener has received the coordinates.
                activity.back(true);
            }
        }
    }

    /**
     * Autocomplete Task
     **/

    private class AutoCompleteTask extends SSAsyncTask {

        private String searchString;
        private List<SSPrediction> results;

        private void setSearchString(String searchString) {
            this.searchString = searchString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray resultArray = SSWebServicesGoogle.autocomplete(activity, searchString);
                // results is created only after the request returns, so a request that throws
                // leaves it null. A failure while parsing leaves a partial list that still
                // replaces the predictions.
                results = new ArrayList<>();
                for (int i = 0; i < resultArray.length(); i++) {
                    SSPrediction prediction = new SSPrediction(resultArray.getJSONObject(i));
                    results.add(prediction);
                }
            } catch (Exception e) {
                SSUtils.log("[AutoCompleteTask]", "Error SSRechercheFragment : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Null results keep the previous predictions instead of clearing them.
            if (results != null) {
                predictions.clear();
                predictions.addAll(results);
            }
            // If the field was emptied while the request was running, the suggestions are dropped.
            // Text that is non-empty but shorter than minCharacters keeps them.
            if (shopRechercheEditText.getText() != null && shopRechercheEditText.getText().length() == 0) {
                predictions.clear();
            }

            reloadDatas();
        }
    }
}
