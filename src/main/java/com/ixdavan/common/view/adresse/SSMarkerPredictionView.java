/*
 * Builds a map marker made of a pin image and a logo image, inflated from a layout into a relative
 * container and tinted once at construction. Each constructor records the context and calls
 * construct. The constructor taking a BaseActivity uses the activity itself as the context.
 */
package com.ixdavan.common.view.adresse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;

public class SSMarkerPredictionView extends RelativeLayout {

    private Context context;

    private ImageView pinImageView;
    private ImageView logoImageView;

    public SSMarkerPredictionView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public SSMarkerPredictionView(BaseActivity baseActivity) {
        super(baseActivity);
        this.context = baseActivity;
        this.construct();
    }

    public SSMarkerPredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSMarkerPredictionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lookups and tints run only when an inflater is available. Otherwise both image
        // fields stay null and the view has no children.
        if(mInflater != null) {

            mInflater.inflate(R.layout.marker_prediction, this, true);

            this.pinImageView = findViewById(R.id.pinImageView);
            this.logoImageView = findViewById(R.id.logoImageView);

            // The tints are applied only here: the pin is drawn black and the logo in the light
            // theme colour.
            this.pinImageView.setColorFilter(this.context.getResources().getColor(android.R.color.black));
            this.logoImageView.setColorFilter(this.context.getResources().getColor(R.color.ss_color_light));
        }
    }
}
