/*
 * A HorizontalScrollView that reports every scroll position change to one optional listener,
 * passing itself along with the new and old offsets. Setting a listener replaces the previous one,
 * and null stops reporting.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SSCustomHorizontalScrollView extends HorizontalScrollView {

    private OnCustomHorizontalScrollViewListener onCustomHorizontalScrollViewListener;

    public void setOnCustomHorizontalScrollViewListener(OnCustomHorizontalScrollViewListener onCustomHorizontalScrollViewListener) {
        this.onCustomHorizontalScrollViewListener = onCustomHorizontalScrollViewListener;
    }

    public SSCustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSCustomHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base handling runs first, so the listener sees the view after the scroll change is
        // applied.
        super.onScrollChanged(l, t, oldl, oldt);

        if (onCustomHorizontalScrollViewListener != null) {
            onCustomHorizontalScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface OnCustomHorizontalScrollViewListener {
        void onScrollChanged(SSCustomHorizontalScrollView customScrollView, int x, int y, int oldx, int oldy);
    }
}
