/*
 * Builds an overlay inflated from view_by_desire_blur. It contains a disabled two-segment control
 * labelled from the menu and mes_envies strings, a white rounded info box with an upward triangle
 * pointer, and a close button. construct sets up these fixed parts once. setValues fills the
 * message and decides whether tapping the info box opens a link in SSWebActivity. Both the close
 * button and closeAction only notify the listener; removing the overlay is left to that listener.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.github.florent37.shapeofview.ShapeOfView;
import io.github.florent37.shapeofview.manager.ClipPathManager;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSSegmentedView;

import java.util.Locale;

public class SSByDesireBlurView extends LinearLayout {

    /**
     * Used for the inflater, string and dimension lookups, and for starting SSWebActivity.
     */
    private final Context context;

    // Views
    private TextView byDesireBlurInfoMessageTextView;
    private TextView byDesireBlurInfoMoreTextView;
    private LinearLayout byDesireBlurInfoLinearLayout;

    // Listeners
    private OnByDesireBlurViewListener onByDesireBlurViewListener;

    public void setOnByDesireBlurViewListener(OnByDesireBlurViewListener onByDesireBlurViewListener) {
        this.onByDesireBlurViewListener = onByDesireBlurViewListener;
    }

    // Initializers

    public SSByDesireBlurView(@NonNull Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSByDesireBlurView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSByDesireBlurView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        // attachToRoot true places the layout inside this view, and the lookups below search it.
        View layout = mInflater.inflate(R.layout.view_by_desire_blur, this, true);

        // Get views
        SSSegmentedView byDesireSegmentedView = layout.findViewById(R.id.byDesireSegmentedView);
        // The segmented view, the triangle, the info box and the close button are only configured
        // here, so they stay local variables.
        ShapeOfView byDesireBlurTriangleShape = layout.findViewById(R.id.byDesireBlurTriangleShape);
        RelativeLayout byDesireBlurInfoLayout = layout.findViewById(R.id.byDesireBlurInfoLayout);
        byDesireBlurInfoLinearLayout = layout.findViewById(R.id.byDesireBlurInfoLinearLayout);
        byDesireBlurInfoMessageTextView = layout.findViewById(R.id.byDesireBlurInfoMessageTextView);
        byDesireBlurInfoMoreTextView = layout.findViewById(R.id.byDesireBlurInfoMoreTextView);
        ImageButton byDesireCloseButton = layout.findViewById(R.id.byDesireCloseButton);

        // Segments
        byDesireSegmentedView.loadWithSegments(
                context.getString(R.string.menu).toUpperCase(Locale.getDefault()),
                context.getString(R.string.mes_envies).toUpperCase(Locale.getDefault())
        );
        // Segment labels are upper-cased with the default locale before the control is disabled.
        byDesireSegmentedView.setEnabled(false);

        // Info background
        GradientDrawable byDesireBlurInfoLayoutBackground = new GradientDrawable();
        // The info box background is built in code: a white fill with corners rounded by 8 dp.
        byDesireBlurInfoLayoutBackground.setColor(Color.WHITE);
        byDesireBlurInfoLayoutBackground.setCornerRadius(SSUtils.getValueInDP(context, 8));
        byDesireBlurInfoLayout.setBackground(byDesireBlurInfoLayoutBackground);

        // Triangle shape
        byDesireBlurTriangleShape.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // The triangle's base runs along the bottom edge and its apex sits at the top
                // centre. For a 20 x 10 shape the points are (0,10), (10,0) and (20,10); with an
                // odd width, width / 2 rounds down.
                Path path = new Path();
                path.moveTo(0, height);
                path.lineTo(width / 2, 0);
                path.lineTo(width, height);
                path.close();
                return path;
            }

            @Override
            public boolean requiresBitmap() {
                return false;
            }
        });

        // Close listener
        byDesireCloseButton.setOnClickListener(view -> closeAction());
    }

    /**
     * Needs construct to have bound the views. It can be called again: each call resets both the
     * link text and the click behaviour.
     */
    public void setValues(String info, String link) {

        byDesireBlurInfoMessageTextView.setText(info);

        // Link
        if (link != null && link.length() > 0) {
            // The "more" text is shown only when the link is non-null and non-empty.
            byDesireBlurInfoMoreTextView.setVisibility(VISIBLE);
            // The whole info row is the tap target. It starts SSWebActivity with the link passed
            // in the urlString extra.
            byDesireBlurInfoLinearLayout.setOnClickListener(view -> {
                Intent webIntent = new Intent(context, SSWebActivity.class);
                webIntent.putExtra("urlString", link);
                context.startActivity(webIntent);
            });
        } else {
            byDesireBlurInfoMoreTextView.setVisibility(GONE);
            // Removing the listener alone would not undo clickability, because setting a listener
            // on a View also marks it clickable. setClickable(false) therefore clears what an
            // earlier call with a link left behind.
            byDesireBlurInfoLinearLayout.setOnClickListener(null);
            byDesireBlurInfoLinearLayout.setClickable(false);
        }
    }

    // Actions

    public void closeAction() {
        // Public, so a host can trigger the same notification as the close button.
        if (onByDesireBlurViewListener != null) {
            onByDesireBlurViewListener.close(this);
        }
    }

    // Listener

    public interface OnByDesireBlurViewListener {
        /**
         * Receives this view so the listener can remove or hide it.
         */
        void close(SSByDesireBlurView blurView);
    }

}
