/*
 * Inflates a layout into this LinearLayout and styles it as an info bubble: a text view with a
 * filled, rounded background above a shape view clipped to a triangle, plus two more text views
 * for a title and a label. The three setters only push strings into the text views found during
 * construction, so they rely on construct() having inflated the layout.
 */
package com.ixdavan.common.view.carte.livraison;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.github.florent37.shapeofview.ShapeOfView;
import io.github.florent37.shapeofview.manager.ClipPathManager;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSDateHeureBlurView extends LinearLayout {

    /**
     * Kept from the constructor because construct() reads the inflater service, colours and
     * dimensions through it.
     */
    private final Context context;

    private TextView dateHeureBlurInfoTextView;
    private TextView dateHeureBlurHoraireTitleTextView;
    private TextView dateHeureBlurHoraireLabelTextView;

    public SSDateHeureBlurView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSDateHeureBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSDateHeureBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {

        final LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, construction stops here and the text view fields stay null; the
        // setters below assume they were found.
        if (mInflater == null) {
            return;
        }

        // attachToRoot is true, so the inflated views become children of this view and the ids are
        // looked up inside it.
        final View view = mInflater.inflate(R.layout.view_date_heure_blur, this, true);

        final ShapeOfView dateHeureBlurTriangleShape = view.findViewById(R.id.dateHeureBlurTriangleShape);
        this.dateHeureBlurInfoTextView = view.findViewById(R.id.dateHeureBlurInfoTextView);
        this.dateHeureBlurHoraireTitleTextView = view.findViewById(R.id.dateHeureBlurHoraireTitleTextView);
        this.dateHeureBlurHoraireLabelTextView = view.findViewById(R.id.dateHeureBlurHoraireLabelTextView);

        final GradientDrawable dateHeureBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
        dateHeureBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
        // Corner radius is 13 passed through SSUtils.getValueInDP with this context, not a raw
        // pixel count.
        dateHeureBlurInfoTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 13));
        this.dateHeureBlurInfoTextView.setBackground(dateHeureBlurInfoTextViewBackgroundDrawable);

        dateHeureBlurTriangleShape.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // Triangle pointing down: top-left corner, bottom middle, top-right corner, then
                // closed; a 40x20 view gives (0,0), (20,20), (40,0), with width / 2 in integer
                // division.
                final Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(width / 2, height);
                path.lineTo(width, 0);
                path.close();
                return path;
            }

            @Override
            public boolean requiresBitmap() {
                return false;
            }
        });

    }

    /**
     * Each setter writes straight to its text view; none of them keeps the value.
     */
    public void setText(String text) {
        this.dateHeureBlurInfoTextView.setText(text);
    }

    public void setDateHeureTitle(String dateHeureTitle) {
        this.dateHeureBlurHoraireTitleTextView.setText(dateHeureTitle);
    }

    public void setDateHeureLabel(String label) {
        this.dateHeureBlurHoraireLabelTextView.setText(label);
    }
}
