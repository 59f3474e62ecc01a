/*
 * Shows a product's verified rating inside view_avis as five stars, a score out of 5 and,
 * optionally, an underlined link counting the reviews. construct binds the five star ImageViews
 * and keeps them in an ordered list. load reads avisVerifie from an SSProduit and hides the whole
 * view when there is no rating. When there is a rating, load lights or dims each star, formats the
 * score and shows or hides the link. A tap anywhere on the view reaches the listener only while
 * both the view and the link are visible.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SSAvisView extends LinearLayout {

    /**
     * Used for the inflater and for reading the x_avis string.
     */
    private final Context context;

    // Views
    private final List<ImageView> avisStarImageViews = new ArrayList<>();
    private TextView avisNoteTextView;
    private TextView avisNoteLinkTextView;

    // Listeners
    private OnAvisViewListener onAvisViewListener;

    public void setOnAvisViewListener(OnAvisViewListener onAvisViewListener) {
        this.onAvisViewListener = onAvisViewListener;
    }

    // Initializers

    public SSAvisView(@NonNull Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAvisView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAvisView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        View view = mInflater.inflate(R.layout.view_avis, this, true);

        // Get views
        ImageView avisStar1ImageView = view.findViewById(R.id.avisStar1ImageView);
        ImageView avisStar2ImageView = view.findViewById(R.id.avisStar2ImageView);
        ImageView avisStar3ImageView = view.findViewById(R.id.avisStar3ImageView);
        ImageView avisStar4ImageView = view.findViewById(R.id.avisStar4ImageView);
        ImageView avisStar5ImageView = view.findViewById(R.id.avisStar5ImageView);
        avisNoteTextView = view.findViewById(R.id.avisNoteTextView);
        avisNoteLinkTextView = view.findViewById(R.id.avisNoteLinkTextView);

        // Add views in array
        avisStarImageViews.add(avisStar1ImageView);
        // The list holds stars 1 to 5 in order, but load decides each star's state from its view
        // tag, not from its position in the list.
        avisStarImageViews.add(avisStar2ImageView);
        avisStarImageViews.add(avisStar3ImageView);
        avisStarImageViews.add(avisStar4ImageView);
        avisStarImageViews.add(avisStar5ImageView);
    }

    public void load(SSProduit produit, boolean displayLink) {

        // A null rating hides the whole view; any non-null value shows it.
        Double avis = produit.avisVerifie();
        if (avis != null) {

            // Visibility
            setVisibility(VISIBLE);

            // Stars
            for (ImageView avisStarImageView : avisStarImageViews) {
                // Rounds to the nearest whole star count: 3.6 gives 4, and 3.4 gives 3.
                int stars = (int) Math.round(avis);
                // Each star's tag must be a String holding an integer. A star is fully opaque only
                // when the rounded score is strictly greater than its tag; otherwise it is dimmed
                // to 0.3. With a score of 4, a star tagged "3" is lit and a star tagged "4" is
                // dimmed.
                if (stars > Integer.parseInt((String) avisStarImageView.getTag())) {
                    avisStarImageView.setAlpha(1f);
                } else {
                    avisStarImageView.setAlpha(0.3f);
                }
            }

            // Note
            String strAvis = String.format(
                    Locale.getDefault(),
                    "%.1f",
                    avis
            ).replace(".", ",").replace(",0", "") + " / 5";
            // The score has one decimal in the default locale, with any dot turned into a comma
            // and a trailing ",0" dropped: 4.0 becomes "4 / 5" and 4.5 becomes "4,5 / 5".
            avisNoteTextView.setText(strAvis);

            // Link
            if (displayLink) {
                avisNoteLinkTextView.setVisibility(VISIBLE);
                // The {{0}} placeholder in x_avis is replaced by the review count, and the <u>
                // tags make Html.fromHtml underline the text.
                String format = "<u>" + context.getString(R.string.x_avis).replace("{{0}}", String.valueOf(produit.getCountAvisVerifie())) + "</u>";
                avisNoteLinkTextView.setText(Html.fromHtml(format));
                // Click
                setOnClickListener(v -> {
                    // The click listener stays attached if load runs again with displayLink false.
                    // Checking visibility here keeps the callback from firing when the link is
                    // hidden.
                    if (onAvisViewListener != null && getVisibility() == VISIBLE && avisNoteLinkTextView.getVisibility() == VISIBLE) {
                        onAvisViewListener.clickOnAvis(this);
                    }
                });
            } else {
                avisNoteLinkTextView.setVisibility(GONE);
            }

        } else {
            // The link's visibility and the click listener are left untouched here; the visibility
            // check above still blocks callbacks while the view is hidden.
            setVisibility(GONE);
        }
    }

    // Listener

    public interface OnAvisViewListener {
        /**
         * Receives this view, so the listener can tell which rating block was tapped.
         */
        void clickOnAvis(SSAvisView avisView);
    }

}
