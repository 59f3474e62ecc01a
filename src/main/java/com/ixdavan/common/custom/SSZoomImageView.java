/*
 * Scales the image view itself with a two-finger pinch and, when the pinch ends, animates it back
 * to normal size. All touch events go to a ScaleGestureDetector, whose inner listener updates the
 * shared zoom value and calls an optional listener at the start and end of each pinch. The
 * endZooming flag locks the view for 200 ms after a pinch while the scale-down animation runs.
 */
package com.ixdavan.common.custom;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class SSZoomImageView extends androidx.appcompat.widget.AppCompatImageView {
    private Context context;
    private ScaleGestureDetector mScaleGestureDetector;
    private float mScaleFactor = 1.0f;
    private OnZoomImageViewListener onZoomImageViewListener;

    /**
     * Set at the end of a pinch and cleared 200 ms later; while it is set, scale updates and the
     * start callback are skipped.
     */
    private boolean endZooming = false;

    public SSZoomImageView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    public void setOnZoomImageViewListener(OnZoomImageViewListener onZoomImageViewListener) {
        this.onZoomImageViewListener = onZoomImageViewListener;
    }

    private void construct() {
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (endZooming) {
                return true;
            }
            // Detector factors are relative to the previous event, so they multiply: starting at
            // 1.0, factors 1.5 then 1.5 give 2.25, and a pinch-in factor of 0.8 from 1.0 gives
            // 0.8, which the next line clamps back up to 1.0.
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 10.0f));
            setScaleX(mScaleFactor);
            setScaleY(mScaleFactor);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!endZooming && onZoomImageViewListener != null) {
                onZoomImageViewListener.startZooming(SSZoomImageView.this);
            }
            // The superclass returns true, so a gesture that begins during the lock still runs,
            // but onScale ignores its updates.
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            if (endZooming) {
                return;
            }
            endZooming = true;
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(SSZoomImageView.this, "scaleX", mScaleFactor, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(SSZoomImageView.this, "scaleY", mScaleFactor, 1.0f);

            scaleX.setDuration(200);
            scaleY.setDuration(200);

            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.play(scaleX).with(scaleY);

            scaleDown.start();

            // Reset at once rather than after the animation, so the next pinch compounds from 1.0.
            mScaleFactor = 1.0f;

            if (onZoomImageViewListener != null) {
                onZoomImageViewListener.endZooming(SSZoomImageView.this);
            }

            // The 200 ms delay matches the animation length, so a pinch that starts during the
            // scale-down has no effect.
            new Handler().postDelayed(() -> endZooming = false, 200);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true without calling the superclass makes this view consume every touch
        // stream, so only the pinch detector handles them.
        mScaleGestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    public interface OnZoomImageViewListener {
        void startZooming(SSZoomImageView ssZoomImageView);
        void endZooming(SSZoomImageView ssZoomImageView);
    }
}
