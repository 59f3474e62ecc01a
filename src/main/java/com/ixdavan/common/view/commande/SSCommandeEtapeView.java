/*
 * Runs a looping progress animation inside a horizontal row. animates() clears the row, adds one
 * green horizontal ProgressBar that fills it, and starts an AnimatorSet that fills the bar from 0
 * to 100 while fading it out, repeating every 2000 ms. The set is held in a field that the window
 * callbacks share: detaching cancels it and reattaching starts it again, so the loop runs only
 * while the view is attached.
 */
package com.ixdavan.common.view.commande;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;

public class SSCommandeEtapeView extends LinearLayout {

    // private
    private Context context;
    /**
     * Null until animates() is first called; the attach and detach callbacks check for that before
     * using it.
     */
    private AnimatorSet animatorSet;

    public SSCommandeEtapeView(Context context) {
        super (context);
        this.context = context;
        this.construct();
    }

    public SSCommandeEtapeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSCommandeEtapeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    /* privates */
    private void construct() {
        this.setOrientation(HORIZONTAL);
        this.setBaselineAligned(false);
        this.setGravity(Gravity.CENTER_VERTICAL);
        // Child layout weights in this row are measured against a total of 100.
        this.setWeightSum(100);
    }

    /* publics */
    public void animates() {
        // Cancelling first stops the earlier infinite animators, which would otherwise keep
        // driving a bar that removeAllViews is about to drop.
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
        }
        this.removeAllViews();

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        LinearLayout.LayoutParams progressBarLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        progressBar.setLayoutParams(progressBarLayoutParams);

        progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.ss_color_green)));

        // ProgressBar.setMin exists only from API 26; on older versions the minimum stays at its
        // default of 0.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            progressBar.setMin(0);
        }
        progressBar.setMax(100);
        this.addView(progressBar);

        // ObjectAnimator resolves the property name to setProgress on the bar, so each frame goes
        // through the normal ProgressBar setter.
        ObjectAnimator progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", new int[] {0, 100});
        progressAnimation.setInterpolator(new DecelerateInterpolator());
        // Both animators repeat forever with the same 2000 ms duration and start together, so in
        // each cycle the bar fills as it fades, then jumps back to empty and opaque.
        progressAnimation.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimation.setDuration(2000);
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(progressBar, "alpha", new float[] {1f, 0f});
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimation.setDuration(2000);

        this.animatorSet = new AnimatorSet();
        this.animatorSet.play(progressAnimation).with(alphaAnimation);
        this.animatorSet.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.animatorSet != null && !this.animatorSet.isStarted()) {
            this.animatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
        }
        super.onDetachedFromWindow();
    }
}
