/*
 * A ListView that reports scroll changes to one optional listener. It passes the computed vertical
 * scroll offset as y, and exposes that protected base computation publicly through
 * getComputeVerticalScrollOffset.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SSCustomListView extends ListView {

    private OnCustomListViewListener onCustomListViewListener;

    public void setOnCustomListViewListener(OnCustomListViewListener onCustomListViewListener) {
        this.onCustomListViewListener = onCustomListViewListener;
    }

    public SSCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSCustomListView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (onCustomListViewListener != null) {
            // A ListView scrolls by moving its children, so its own t stays mostly 0; the computed
            // offset is used instead. oldt is passed unchanged, so oldy is still the raw value.
            onCustomListViewListener.onScrollChanged(this, l, super.computeVerticalScrollOffset(), oldl, oldt);
        }
    }

    public int getComputeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }


    public interface OnCustomListViewListener {
        void onScrollChanged(SSCustomListView customListView, int x, int y, int oldx, int oldy);
    }
}
