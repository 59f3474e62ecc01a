/*
 * Draws an overlay inflated from view_categorie_blur with a white filter button, a rounded info
 * label and a triangle pointing right. construct styles these once and gives the label an initial
 * 13 dp corner radius. setInfo replaces the label text and then, on a posted task, rebuilds the
 * label background so its corner radius is half the label's measured height, giving fully rounded
 * ends whatever the text height.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.github.florent37.shapeofview.ShapeOfView;
import io.github.florent37.shapeofview.manager.ClipPathManager;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSCategorieBlurView extends LinearLayout {

    private final Context context;

    // Views
    private ShapeOfView categorieBlurTriangleShape;
    /**
     * setInfo writes both the text and the background of this label, so it must already be bound
     * by construct.
     */
    private TextView categorieBlurInfoTextView;

    // Initializers

    public SSCategorieBlurView(@NonNull Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSCategorieBlurView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSCategorieBlurView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {

        // Inflate layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }
        // If no inflater is available, construct returns here and no view field is bound.
        View view = mInflater.inflate(R.layout.view_categorie_blur, this, true);

        // Get views
        ImageView categorieBlurImageButtonFiltre = view.findViewById(R.id.categorieBlurImageButtonFiltre);
        categorieBlurInfoTextView = view.findViewById(R.id.categorieBlurInfoTextView);
        categorieBlurTriangleShape = view.findViewById(R.id.categorieBlurTriangleShape);

        // Filter background
        SSUtils.setCustomBackground(categorieBlurImageButtonFiltre, Color.WHITE, SSUtils.getValueInDP(context, 22));

        // Background info text view
        GradientDrawable categorieBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
        categorieBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
        // 13 dp is the radius used until setInfo recomputes it from the real height.
        categorieBlurInfoTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 13));
        categorieBlurInfoTextView.setBackground(categorieBlurInfoTextViewBackgroundDrawable);

        // Triangle
        categorieBlurTriangleShape.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // Points right: the left edge is the base and the apex sits at the middle of the
                // right edge. For a 12 x 20 shape the points are (0,0), (12,10) and (0,20).
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(width, height / 2);
                path.lineTo(0, height);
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
     * Sets the text immediately; the rounded background follows once the posted task runs.
     */
    public void setInfo(String info) {
        categorieBlurInfoTextView.setText(info);
        // Posted to run later on the UI thread, when the label has normally been measured with the
        // new text. Reading getHeight right away could return the height from before the change.
        categorieBlurInfoTextView.post(() -> {
            GradientDrawable categorieBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
            categorieBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
            // Half the height gives semicircular ends: a 40 px tall label gets a radius of 20, and
            // an odd 41 px rounds down to 20 by integer division.
            categorieBlurInfoTextViewBackgroundDrawable.setCornerRadius(categorieBlurInfoTextView.getHeight() / 2);
            categorieBlurInfoTextView.setBackground(categorieBlurInfoTextViewBackgroundDrawable);
        });
    }

}
