package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells an optional listener when a drag or fling by the user has come
 * to rest, so the listener can snap to a page. Scrolls started from code are not reported.
 */
public class SSCustomHorizontalPagingScrollView extends HorizontalScrollView {

    /**
     * Delay between two reads of the scroll offset. The scroll counts as stopped once two reads
     * in a row give the same offset.
     */
    private static final int SCROLL_STOP_CHECK_DELAY = 100;

    private OnCustomHorizontalPagingScrollViewListener onCustomHorizontalPagingScrollViewListener;

    private int lastScrollX;

    private final Runnable scrollStopChecker = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() == lastScrollX) {
                if (onCustomHorizontalPagingScrollViewListener != null) {
                    onCustomHorizontalPagingScrollViewListener.onScrollStopped(SSCustomHorizontalPagingScrollView.this);
                }
            } else {
                // Still moving, for example during a fling: read again later.
                lastScrollX = getScrollX();
                postDelayed(this, SCROLL_STOP_CHECK_DELAY);
            }
        }
    };

    public void setOnCustomHorizontalPagingScrollViewListener(OnCustomHorizontalPagingScrollViewListener onCustomHorizontalPagingScrollViewListener) {
        this.onCustomHorizontalPagingScrollViewListener = onCustomHorizontalPagingScrollViewListener;
    }

    public SSCustomHorizontalPagingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSCustomHorizontalPagingScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean result = super.onTouchEvent(motionEvent);

        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch replaces any check still pending from the previous gesture.
            removeCallbacks(scrollStopChecker);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastScrollX = getScrollX();
            postDelayed(scrollStopChecker, SCROLL_STOP_CHECK_DELAY);
        }
        return result;
    }

    public interface OnCustomHorizontalPagingScrollViewListener {
        void onScrollStopped(SSCustomHorizontalPagingScrollView customHorizontalPagingScrollView);
    }
}
