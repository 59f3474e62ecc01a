/*
 * Presents one SSBoost as a popup card inflated from view_boost, with a title, a message, an
 * optional image, a call-to-action button and a skip button. The SSBoost constructor stores the
 * boost before construct runs. construct binds the views, wires both buttons, underlines the skip
 * label and then fills the card through reloadDatas. Either button notifies the listener with this
 * view and the boost, then casts the context to BaseActivity and calls hidePopupView. The view
 * therefore needs a BaseActivity context. The XML constructors leave the boost null and the card
 * unfilled.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.commons.SSPictureType;

public class SSBoostView extends LinearLayout {

    private final Context context;
    /**
     * Must be set before construct runs, as the SSBoost constructor does, because reloadDatas
     * reads it only once, at the end of construct.
     */
    private SSBoost boost;

    // Views
    private TextView boostTitleTextView;
    private TextView boostMessageTextView;
    private ImageView boostImageView;
    private Button boostCtaButton;

    // Listeners
    private OnBoostViewListener onBoostViewListener;

    public void setOnBoostViewListener(OnBoostViewListener onBoostViewListener) {
        this.onBoostViewListener = onBoostViewListener;
    }

    // Initializers

    public SSBoostView(@NonNull Context context, SSBoost boost) {
        super(context);
        this.context = context;
        this.boost = boost;
        construct();
    }

    public SSBoostView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSBoostView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        View view = mInflater.inflate(R.layout.view_boost, this, true);

        // Get views
        boostTitleTextView = view.findViewById(R.id.boostTitleTextView);
        boostMessageTextView = view.findViewById(R.id.boostMessageTextView);
        boostImageView = view.findViewById(R.id.boostImageView);
        boostCtaButton = view.findViewById(R.id.boostCtaButton);
        // Kept local: after construct the skip button only needs its click listener and underlined
        // label.
        Button boostSkipButton = view.findViewById(R.id.boostSkipButton);

        // Listeners
        boostCtaButton.setOnClickListener(v -> ctaAction());

        // Set underline on skip button
        SpannableString skipUnderlineText = new SpannableString(boostSkipButton.getText());
        // The underline spans the whole current label, from 0 to its length. A later setText on
        // this button would drop it.
        skipUnderlineText.setSpan(new UnderlineSpan(), 0, boostSkipButton.getText().length(), 0);
        boostSkipButton.setText(skipUnderlineText);

        // Skip listener
        boostSkipButton.setOnClickListener(v -> skipAction());

        // Runs last, because it writes into the views bound above.
        reloadDatas();
    }

    private void reloadDatas() {

        // XML-built views have no boost, so the card keeps the layout's default content.
        if (boost == null) {
            return;
        }

        // Datas
        boostTitleTextView.setText(boost.getTitre());
        boostMessageTextView.setText(boost.getMessage());

        // Image
        String imageUrl = boost.pictureURL(context, SSPictureType.boost);
        // A null or empty URL clears the image view instead of loading anything.
        if (imageUrl != null && imageUrl.length() > 0) {
            // Glide loads the image asynchronously and scales it to fit inside the image view.
            Glide.with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .into(boostImageView);
        } else {
            boostImageView.setImageDrawable(null);
        }

        // CTA
        boostCtaButton.setText(boost.getCta());
    }

    // Actions

    private void ctaAction() {
        // Listener
        if (onBoostViewListener != null) {
            // The listener is notified before the popup is hidden, so it runs while this view is
            // still shown.
            onBoostViewListener.boostSelect(this, boost);
        }
        // Hide
        BaseActivity baseActivity = (BaseActivity) context;
        // Hiding happens whether or not a listener is set.
        baseActivity.hidePopupView();
    }

    /**
     * Same order as ctaAction: notify first with boostSkip, then hide the popup.
     */
    private void skipAction() {
        // Listener
        if (onBoostViewListener != null) {
            onBoostViewListener.boostSkip(this, boost);
        }
        // Hide
        BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.hidePopupView();
    }

    // Listener

    public interface OnBoostViewListener {
        /**
         * Both callbacks pass the boost, which is null for XML-built views.
         */
        void boostSelect(SSBoostView boostView, SSBoost boost);
        void boostSkip(SSBoostView boostView, SSBoost boost);
    }

}
