package com.ixdavan.common.custom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal flings to an OnSimpleSwipeListener. swipeLeft asks for the item on the left
 * (the finger moves right) and swipeRight for the item on the right (the finger moves left). The
 * touch is never consumed, so the view keeps its own touch handling, such as pinch-zoom.
 */
public class OnSimpleSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    private OnSimpleSwipeListener onSimpleSwipeListener;

    public OnSimpleSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setOnSimpleSwipeListener(OnSimpleSwipeListener onSimpleSwipeListener) {
        this.onSimpleSwipeListener = onSimpleSwipeListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || onSimpleSwipeListener == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Only a mostly horizontal fling of at least 100 px at 100 px/s counts.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSimpleSwipeListener.swipeLeft(OnSimpleSwipeTouchListener.this);
                } else {
                    onSimpleSwipeListener.swipeRight(OnSimpleSwipeTouchListener.this);
                }
                return true;
            }
            return false;
        }
    }

    public interface OnSimpleSwipeListener {
        void swipeLeft(OnSimpleSwipeTouchListener listener);
        void swipeRight(OnSimpleSwipeTouchListener listener);
    }
}
