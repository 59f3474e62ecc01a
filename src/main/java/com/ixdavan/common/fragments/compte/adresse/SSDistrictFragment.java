/*
 * Lets the user pick a district from a JSON array by typing in a search field and tapping one of
 * the matching rows. setDistricts stores the array and fills the filtered list with every entry.
 * construct binds the views, attaches a text watcher that rebuilds the filtered list by matching
 * the "nom" field, and calls reloadDatas, which turns each filtered entry into a tappable row.
 * Tapping a row hands its JSON object to the listener and goes back. construct draws the rows only
 * from what setDistricts has already filled, so setDistricts has to run first for rows to appear
 * before the user types.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSPredictionView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSDistrictFragment extends SSFragmentParent {


    private EditText districtEditText;
    private LinearLayout districtPredictionsLayout;

    private JSONArray districts;
    /**
     * The subset currently shown. It is final and is cleared and refilled in place, so
     * setDistricts, the text watcher and reloadDatas all work on the same list.
     */
    private final List<JSONObject> filteredDistricts = new ArrayList<>();


    /**
     * A null array leaves the filtered list empty, and the text watcher then ignores typing.
     * Otherwise every entry is shown until the user types.
     */
    public void setDistricts(JSONArray districts) {
        this.districts = districts;
        filteredDistricts.clear();
        if (districts != null) {
            for (int i = 0; i < districts.length(); i++) {
                filteredDistricts.add(SSJSONUtils.getJSONObject(districts, i));
            }
        }
    }

    private OnDistrictFragmentListener onDistrictFragmentListener;

    public void setOnDistrictFragmentListener(OnDistrictFragmentListener onDistrictFragmentListener) {
        this.onDistrictFragmentListener = onDistrictFragmentListener;
    }


    // --
    // Activity

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_district;
    }

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.chercher_un_quartier);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_district, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        districtEditText = getView().findViewById(R.id.districtEditText);
        districtPredictionsLayout = getView().findViewById(R.id.districtPredictionsLayout);

        districtEditText.setTypeface(SSFonts.getHelveticaneue(activity));
        districtEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // With no district array the watcher does nothing, so whatever rows are on screen
                // stay as they are.
                if (districts == null) {
                    return;
                }

                filteredDistricts.clear();
                // An empty query, for example after the user erases the text, brings back every
                // district in array order.
                if (editable.toString().length() == 0) {
                    if (filteredDistricts.size() == 0) {
                        for (int i = 0; i < districts.length(); i++) {
                            filteredDistricts.add(SSJSONUtils.getJSONObject(districts, i));
                        }
                    }
                } else {
                    for (int i = 0; i < districts.length(); i++) {
                        JSONObject districtJSON = SSJSONUtils.getJSONObject(districts, i);
                        // Matching is a case-insensitive substring test on "nom". For example, the
                        // query "PLA" lowercases to "pla" and matches "Plateau".
                        if (SSJSONUtils.getStringValue(districtJSON, "nom").toLowerCase().contains(editable.toString().toLowerCase())) {
                            filteredDistricts.add(districtJSON);
                        }
                    }
                }

                // The rows are rebuilt after every edit, so the list follows each keystroke.
                reloadDatas();
            }
        });

        reloadDatas();
    }


    @Override
    public void onResume() {
        super.onResume();

        activity.showFooter(false);
        activity.getNavigationBar().showBack(true);

        // Focus and the keyboard are requested on every resume, so the user can type straight
        // away. onPause hides the keyboard again.
        districtEditText.requestFocus();
        SSUtils.showKeyboard(activity);

        SSTracking.trackScreen(activity, "livraison", "search", true);
    }

    @Override
    public void onPause() {
        super.onPause();

        SSUtils.hideKeyboard(activity);
    }


    // --
    // Methods

    private void reloadDatas() {
        // The old rows are removed first so that rows from earlier filters don't pile up.
        districtPredictionsLayout.removeAllViews();

        // All rows share one listener. Each row carries its district as its tag, so the listener
        // reads the selection from the clicked view.
        final View.OnClickListener predictionOnClickListener = view -> {
            if (view.getTag() instanceof JSONObject) {
                JSONObject district = (JSONObject) view.getTag();
                if (onDistrictFragmentListener != null) {
                    onDistrictFragmentListener.selectDistrict(district);
                }
                // The screen goes back after a tap even when no listener is set.
                activity.back(true);
            }
        };

        // An exception while building a row is printed and ends the loop, so only the rows built
        // before it stay on screen.
        try {
            for (JSONObject districtJSON : filteredDistricts) {
                SSPredictionView predictionView = new SSPredictionView(activity);
                LinearLayout.LayoutParams predictionViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 45));
                predictionView.setLayoutParams(predictionViewLayoutParams);
                // The tag is what the shared click listener reads back as the selected district.
                predictionView.setTag(districtJSON);
                predictionView.loadDistrict(districtJSON);
                predictionView.setOnClickListener(predictionOnClickListener);

                districtPredictionsLayout.addView(predictionView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // --
    // Listener

    public interface OnDistrictFragmentListener {
        /**
         * Called with the tapped district object just before the fragment goes back.
         */
        void selectDistrict(JSONObject district);
    }

}
