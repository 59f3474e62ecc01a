/*
 * Draws a horizontal step indicator: numbered circles for the steps up to the current one, a text
 * label, a stretching dashed line, then circles for the steps still ahead. load rebuilds all of it
 * inside filArianeContentLayout on every call. Each circle's container carries an integer tag, and
 * its click listener passes that tag to the registered OnFilArianeViewListener. The constructors
 * inflate the layout through construct, and load depends on filArianeContentLayout having been
 * found there.
 */
package com.ixdavan.common.view.carte;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldTextView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueMediumTextView;
import com.ixdavan.common.utils.SSUtils;

public class SSFilArianeView extends LinearLayout {

    /**
     * Callbacks receive the tag of the clicked circle: back gets how many steps behind the current
     * one it is, next gets how many steps ahead.
     */
    public interface OnFilArianeViewListener {
        void back(int id);
        void next(int id);
    }

    private final Context context;

    private LinearLayout filArianeContentLayout;

    /**
     * May stay null; clicks then do nothing.
     */
    private OnFilArianeViewListener onFilArianeViewListener;

    /**
     * Sets On Fil Ariane View Listener
     * @param onFilArianeViewListener OnFilArianeViewListener
     */
    public void setOnFilArianeViewListener(OnFilArianeViewListener onFilArianeViewListener) {
        this.onFilArianeViewListener = onFilArianeViewListener;
    }

    /**
     * SSFilArianeView Constructors
     * @param context Context
     */
    public SSFilArianeView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * SSFilArianeView Constructors
     * @param context Context
     * @param attrs AttributeSet
     */
    public SSFilArianeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * SSFilArianeView Constructors
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public SSFilArianeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    /**
     * Builds the SSFilArianeView
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {
            return;
        }

        View view = mInflater.inflate(R.layout.view_fil_ariane, this, true);
        filArianeContentLayout = view.findViewById(R.id.filArianeContentLayout);
    }

    /**
     * Loads view
     * @param stepText String
     * @param steps Int
     * @param currentStep Int
     */
    public void load(String stepText, int steps, int currentStep) {
        // Clearing first lets load be called repeatedly without stacking a second indicator onto
        // the first.
        filArianeContentLayout.removeAllViews();

        View.OnClickListener backClickListener = v -> {
            // Both loops set the tag to an int before attaching a listener, so this unboxing cast
            // holds for every clickable circle.
            int id = (int) v.getTag();
            if (onFilArianeViewListener != null) {
                onFilArianeViewListener.back(id);
            }
        };

        View.OnClickListener nextClickListener = v -> {
            int id = (int) v.getTag();
            if (onFilArianeViewListener != null) {
                onFilArianeViewListener.next(id);
            }
        };

        // Draws currentStep + 1 completed circles. With steps = 5 and currentStep = 2 this makes
        // three circles labelled 1, 2, 3 with tags 2, 1, 0, so tapping the current step reports
        // back(0).
        for (int i = 0; i < currentStep + 1; i++) {
            RelativeLayout roundLayout = new RelativeLayout(context);
            // The clickable area is a 36dp-wide, full-height container; the 24dp circle sits
            // centred inside it.
            LinearLayout.LayoutParams layoutParams = new LayoutParams(SSUtils.getValueInDP(context,  36), LayoutParams.MATCH_PARENT);
            roundLayout.setLayoutParams(layoutParams);

            roundLayout.setTag(currentStep - i);
            roundLayout.setOnClickListener(backClickListener);

            filArianeContentLayout.addView(roundLayout);


            SSHelveticaNeueBoldTextView roundButton = new SSHelveticaNeueBoldTextView(context);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(context, 24), SSUtils.getValueInDP(context, 24));
            layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            roundButton.setLayoutParams(layoutParams2);
            roundButton.setGravity(Gravity.CENTER);
            roundButton.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
            roundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            GradientDrawable roundButtonBackgroundDrawable = new GradientDrawable();
            roundButtonBackgroundDrawable.setColor(Color.TRANSPARENT);
            roundButtonBackgroundDrawable.setStroke(SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_light));
            // A 12dp radius on a 24dp square turns the stroked outline into a circle.
            roundButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 12));
            roundButton.setBackgroundDrawable(roundButtonBackgroundDrawable);

            roundButton.setText(String.valueOf(i + 1));

            roundLayout.addView(roundButton);
        }


        SSHelveticaNeueMediumTextView stepLabel = new SSHelveticaNeueMediumTextView(context);
        LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A 3dp left margin separates the label from the last completed circle.
        layoutParams.setMargins(SSUtils.getValueInDP(context,  3), 0, 0, 0);
        stepLabel.setLayoutParams(layoutParams);

        stepLabel.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
        stepLabel.setText(stepText);

        filArianeContentLayout.addView(stepLabel);


        View line = new View(context);
        // Weight 1 lets the dashed line take the remaining width, pushing the future circles to
        // the far end.
        LayoutParams layoutParams5 = new LinearLayout.LayoutParams(SSUtils.getValueInDP(context,  100), SSUtils.getValueInDP(context,  10), 1);
        line.setLayoutParams(layoutParams5);
        line.setBackgroundResource(R.drawable.dashed_separator);
        line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        filArianeContentLayout.addView(line);


        // Draws steps - currentStep - 1 future circles; in the example above that is two circles
        // labelled 4 and 5 with tags 1 and 2. When currentStep is the last step (4 of 5), the
        // count is 0 and none are drawn.
        for (int i = 0; i < steps - currentStep - 1; i++) {
            RelativeLayout roundLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams layoutParams3 = new LayoutParams(SSUtils.getValueInDP(context,  36), LayoutParams.MATCH_PARENT);
            roundLayout.setLayoutParams(layoutParams3);

            roundLayout.setTag(i + 1);
            roundLayout.setOnClickListener(nextClickListener);

            filArianeContentLayout.addView(roundLayout);


            SSHelveticaNeueBoldTextView roundButton = new SSHelveticaNeueBoldTextView(context);
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(context, 24), SSUtils.getValueInDP(context, 24));
            layoutParams4.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            roundButton.setLayoutParams(layoutParams4);
            roundButton.setGravity(Gravity.CENTER);
            // Future circles use ss_color_quarter_gray for text and outline, which sets them apart
            // from the light completed ones.
            roundButton.setTextColor(ContextCompat.getColor(context, R.color.ss_color_quarter_gray));
            roundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            GradientDrawable roundButtonBackgroundDrawable = new GradientDrawable();
            roundButtonBackgroundDrawable.setColor(Color.TRANSPARENT);
            roundButtonBackgroundDrawable.setStroke(SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_quarter_gray));
            roundButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 12));
            roundButton.setBackgroundDrawable(roundButtonBackgroundDrawable);

            // i + currentStep + 2 continues the numbering after the completed circles, which end
            // at currentStep + 1.
            roundButton.setText(String.valueOf(i + currentStep + 2));

            roundLayout.addView(roundButton);
        }
    }
}
