/*
 * A ScrollView whose touch scrolling can be switched off: while scrollEnabled is false,
 * onTouchEvent reports every event as unhandled. It also keeps a gesture detector and a swipe view
 * set from outside.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class SSCustomScrollView extends ScrollView {

    private GestureDetector gestureDetector;
    private View swipeView;
    /**
     * Starts true, so the view scrolls normally until setScrollEnabled(false) is called.
     */
    private boolean scrollEnabled = true;

    public SSCustomScrollView(Context context) {
        super(context);
    }

    public SSCustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeView(View swipeView) {

        this.swipeView = swipeView;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {

        this.gestureDetector = gestureDetector;
    }

    public void setScrollEnabled(boolean scrollEnabled) {

        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        } else {
            // Returning false for ACTION_DOWN means this view receives no further events of that
            // gesture.
            return false;
        }
    }
}
