/*
 * Shows an info label on a rounded, medium-coloured background next to a shape clipped to a
 * triangle. construct inflates the layout, gives the label a background with a 13dp corner radius
 * and installs the triangle clip path. setInfo changes the text and, after the label has been laid
 * out, replaces that background with one whose radius is half the label's height, which makes its
 * ends fully round.
 */
package com.ixdavan.common.view.carte;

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

public class SSValidationBlurView extends LinearLayout {

    private final Context context;

    private TextView validationBlurInfoTextView;


    // region constructors
    public SSValidationBlurView(Context c) {
        super(c);
        this.context = c;
        construct();
    }

    public SSValidationBlurView(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.context = c;
        construct();
    }

    public SSValidationBlurView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        this.context = c;
        construct();
    }
    // endregion

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return ;

        View layout = mInflater.inflate(R.layout.view_validation_blur, this, true);
        ShapeOfView validationBlurTriangleShape = layout.findViewById(R.id.validationBlurTriangleShape);
        this.validationBlurInfoTextView =  layout.findViewById(R.id.validationBlurInfoTextView);

        GradientDrawable validationBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
        validationBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
        // This radius is a starting value used until the label's height is known in setInfo.
        validationBlurInfoTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 13));
        this.validationBlurInfoTextView.setBackgroundDrawable(validationBlurInfoTextViewBackgroundDrawable);

        // The path runs from bottom-left to top-centre to bottom-right, giving an upward-pointing
        // triangle across the whole shape. For example, w=40 and h=20 give the points (0,20),
        // (20,0) and (40,20). Odd widths are rounded down at the apex.
        validationBlurTriangleShape.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int w, int h) {
                android.graphics.Path path = new android.graphics.Path();
                path.moveTo(0, h);
                path.lineTo(w / 2, 0);
                path.lineTo(w, h);
                path.close();
                return path;
            }

            @Override
            public boolean requiresBitmap() {
                return false;
            }
        });
    }

    public void setInfo(String info) {
        this.validationBlurInfoTextView.setText(info);

        // The work is posted so it runs after the pending layout, letting getHeight reflect the
        // new text. Before the first layout the height would be 0. The radius uses integer
        // division, so a 41px height gives a radius of 20.
        this.validationBlurInfoTextView.post(() -> {
            GradientDrawable validationBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
            validationBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
            validationBlurInfoTextViewBackgroundDrawable.setCornerRadius(validationBlurInfoTextView.getHeight() / 2);
            this.validationBlurInfoTextView.setBackgroundDrawable(validationBlurInfoTextViewBackgroundDrawable);
        });
    }
}
