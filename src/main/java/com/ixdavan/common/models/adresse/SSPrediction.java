/*
 * Reads one prediction entry from a JSONObject into four strings. place_id and description come
 * from top-level keys, mainText comes from the nested structured_formatting object, and termValue
 * comes from the first element of the terms array. init runs first, so mainText and termValue stay
 * "" when their nested data is absent.
 */
package com.ixdavan.common.models.adresse;

import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPrediction {

    private static final String KEY_PREDICTION_PLACE_ID = "place_id";
    private static final String KEY_PREDICTION_DESCRIPTION = "description";
    private static final String KEY_PREDICTION_STRUCTURED_FORMATTING = "structured_formatting";
    private static final String KEY_PREDICTION_MAIN_TEXT = "main_text";
    private static final String KEY_PREDICTION_TERMS = "terms";
    private static final String KEY_PREDICTION_VALUE = "value";


    private String placeId;
    private String description;
    private String mainText;
    private String termValue;

    public SSPrediction(JSONObject jo){
        this.init();

        this.placeId = SSJSONUtils.getStringValue(jo, KEY_PREDICTION_PLACE_ID);
        this.description = SSJSONUtils.getStringValue(jo, KEY_PREDICTION_DESCRIPTION);

        // mainText is assigned only when structured_formatting exists and contains main_text;
        // otherwise it keeps the "" set by init.
        JSONObject jo2 = SSJSONUtils.getJSONObject(jo, KEY_PREDICTION_STRUCTURED_FORMATTING);
        if (jo2 != null) {
            if (jo2.has(KEY_PREDICTION_MAIN_TEXT)) {
                this.mainText = SSJSONUtils.getStringValue(jo2, KEY_PREDICTION_MAIN_TEXT);
            }
        }

        // Only the first term is kept, and an empty or absent terms array leaves termValue at "".
        // For example, terms [{value:"Paris"},{value:"France"}] gives "Paris".
        JSONArray ja = SSJSONUtils.getJSONArray(jo, KEY_PREDICTION_TERMS);
        if (ja != null && ja.length() > 0) {
            JSONObject jo3 = SSJSONUtils.getJSONObject(ja, 0);
            this.termValue = SSJSONUtils.getStringValue(jo3, KEY_PREDICTION_VALUE);
        }
    }

    private void init(){
        this.placeId = "";
        this.description = "";
        this.mainText = "";
        this.termValue = "";
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getTermValue() {
        return termValue;
    }

    public void setTermValue(String termValue) {
        this.termValue = termValue;
    }
}
