/*
 * Builds a panel with a title, a body text and an info badge under a triangular shape, all
 * inflated from view_livraison_blur. construct fetches the views, gives the badge a rounded
 * ss_color_medium background and clips the ShapeOfView to an upward triangle. The setters change
 * only texts, except setInfo, which also rebuilds the badge background in a posted task so the
 * corner radius can depend on the badge's height.
 */
package com.ixdavan.common.view.carte;

import android.app.Activity;
import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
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

public class SSLivraisonBlurView extends LinearLayout {

    private TextView livraisonBlurTitleTextView;
    private TextView livraisonBlurTextView;
    private TextView livraisonBlurInfoTextView;

    private final Context context;

    /**
     * SSLivraisonBlurView Constructors
     * @param context Context
     */
    public SSLivraisonBlurView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * SSLivraisonBlurView Constructors
     * @param context Context
     * @param attrs AttributeSet
     */
    public SSLivraisonBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * SSLivraisonBlurView Constructors
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public SSLivraisonBlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    /**
     * Builds the SSLivraisonBlurView
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {
            return;
        }

        View view = mInflater.inflate(R.layout.view_livraison_blur, this, true);

        livraisonBlurTitleTextView = view.findViewById(R.id.livraisonBlurTitleTextView);
        livraisonBlurTextView = view.findViewById(R.id.livraisonBlurTextView);
        ShapeOfView livraisonBlurTriangleShape = view.findViewById(R.id.livraisonBlurTriangleShape);
        livraisonBlurInfoTextView = view.findViewById(R.id.livraisonBlurInfoTextView);

        // A fixed 13dp radius is the badge shape until the first setInfo call replaces it.
        GradientDrawable livraisonBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
        livraisonBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
        livraisonBlurInfoTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 13));

        livraisonBlurInfoTextView.setBackground(livraisonBlurInfoTextViewBackgroundDrawable);

        livraisonBlurTriangleShape.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // The path runs bottom-left, top-centre, bottom-right, so the triangle points up;
                // for a 30 by 12 view the corners are (0,12), (15,0), (30,12). width / 2 is
                // integer division, so an odd width such as 31 puts the apex at 15.
                Path path = new Path();
                path.moveTo(0, height);
                path.lineTo(width / 2, 0);
                path.lineTo(width, height);
                path.close();
                return path;
            }

            @Override
            public boolean requiresBitmap() {
                // No bitmap is requested for this clip; the path alone defines the shape.
                return false;
            }
        });
    }

    /**
     * Sets title
     * @param title String
     */
    public void setTitle(String title) {
        livraisonBlurTitleTextView.setText(title);
    }

    /**
     * Sets text
     * @param text String
     */
    public void setText(String text) {
        livraisonBlurTextView.setText(text);
    }

    /**
     * Sets info
     * @param info String
     * @param large boolean
     */
    public void setInfo(String info, boolean large) {
        livraisonBlurInfoTextView.setText(info);

        // Posting runs the background change later on the UI thread, so getHeight can reflect a
        // layout done after setText; a height still at 0 would give square corners.
        livraisonBlurInfoTextView.post(() -> {
            GradientDrawable livraisonBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
            livraisonBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
            // Large badges get a fixed 10dp radius; others get half their height for a pill shape,
            // e.g. a 26px-tall badge gets a 13px radius, and a 27px one also gets 13 through
            // integer division.
            livraisonBlurInfoTextViewBackgroundDrawable.setCornerRadius(large ? SSUtils.getValueInDP(context, 10) : livraisonBlurInfoTextView.getHeight() / 2);

            livraisonBlurInfoTextView.setBackground(livraisonBlurInfoTextViewBackgroundDrawable);
        });
    }

    /**
     * Sets info
     * @param info Spanned
     * @param large boolean
     */
    public void setInfo(Spanned info, boolean large) {
        // Behaves like the String version but keeps the Spanned text's styling spans.
        livraisonBlurInfoTextView.setText(info);

        livraisonBlurInfoTextView.post(() -> {
            GradientDrawable livraisonBlurInfoTextViewBackgroundDrawable = new GradientDrawable();
            livraisonBlurInfoTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
            livraisonBlurInfoTextViewBackgroundDrawable.setCornerRadius(large ? SSUtils.getValueInDP(context, 10) : livraisonBlurInfoTextView.getHeight() / 2);

            livraisonBlurInfoTextView.setBackground(livraisonBlurInfoTextViewBackgroundDrawable);
        });
    }

    /**
     * Sets info
     * @param info String
     */
    public void setInfo(String info) {
        // Defaults to the pill-shaped, non-large badge.
        setInfo(info, false);
    }
}
