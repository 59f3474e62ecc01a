/*
 * Shows a two-line suggestion row, with a title and a subtitle beside a grey pictogram, inflated
 * from a layout. construct looks up the text views and sets their regular font once.
 * loadPrediction fills both lines from an SSPrediction. loadDistrict fills the title from a JSON
 * object and clears the subtitle.
 */
package com.ixdavan.common.view.adresse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.adresse.SSPrediction;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

public class SSPredictionView extends RelativeLayout {

    private Context context;

    private TextView predictionTitleTextView;
    private TextView predictionSubtitleTextView;

    public SSPredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSPredictionView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mInflater == null) return;

        View view = mInflater.inflate(R.layout.view_prediction, this, true);

        ImageView predictionPictoImageView = view.findViewById(R.id.predictionPictoImageView);
        predictionPictoImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.ss_light_gray));

        this.predictionTitleTextView = view.findViewById(R.id.predictionTitleTextView);
        this.predictionTitleTextView.setTypeface(SSFonts.getHelveticaneue(this.context));

        this.predictionSubtitleTextView = view.findViewById(R.id.predictionSubtitleTextView);
        this.predictionSubtitleTextView.setTypeface(SSFonts.getHelveticaneue(this.context));
    }

    public void loadPrediction(SSPrediction prediction) {

        // A null prediction leaves the row showing whatever it held before.
        if(prediction == null) return;

        this.predictionTitleTextView.setText(prediction.getMainText());
        // The subtitle is the description with every occurrence of the main text removed:
        // description "Rue A, Ville" with main text "Rue A" gives ", Ville".
        this.predictionSubtitleTextView.setText(prediction.getDescription().replace(prediction.getMainText(), ""));
    }

    public void loadDistrict(JSONObject jsonObject) {

        if(jsonObject == null) return;

        String nomString = SSJSONUtils.getStringValue(jsonObject, "nom");
        if(nomString != null && nomString.length() > 0) {
            // The half-grey title colour is applied only when a name exists, and nothing in this
            // class resets it, so it stays on this view for later loads.
            this.predictionTitleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_half_gray));
            this.predictionTitleTextView.setText(nomString);
        }
        else this.predictionTitleTextView.setText("");

        // The subtitle is always emptied here, so a district row shows only its name.
        this.predictionSubtitleTextView.setText("");
    }
}
