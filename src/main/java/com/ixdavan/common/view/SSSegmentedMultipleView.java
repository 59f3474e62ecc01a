/*
 * Builds a row of tappable text segments from a list of titles and keeps exactly one of them
 * highlighted once segments exist. construct inflates the layout and styles the container once,
 * and loadWithSegments then rebuilds one text view per title, tags each with its index and selects
 * index 0. A tap goes through itemAction, which ignores the index that is already selected,
 * restyles the segments through selectItem and only then notifies the listener. The selectedItem
 * field and the itemsTextViews list are the shared state that keep the highlight and the reported
 * index in step.
 */
package com.ixdavan.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueMediumTextView;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSSegmentedMultipleView extends LinearLayout {

    // SUBVIEWS
    private LinearLayout segmentedMultipleBackgroundLayout;

    // LISTENER
    public interface OnSegmentedMultipleViewListener {
        /**
         * Called from itemAction only when the index actually changes; selectItem and
         * loadWithSegments never call it.
         */
        void selectItem(SSSegmentedMultipleView segmentedMultipleView, int position);
    }
    private OnSegmentedMultipleViewListener onSegmentedMultipleViewListener;

    // DATA
    private final List<String> items = new ArrayList<>();
    /**
     * Holds one text view per entry of items, in the same order, so a position indexes both lists;
     * both are rebuilt on every loadWithSegments.
     */
    private final List<TextView> itemsTextViews = new ArrayList<>();
    /**
     * Starts at 0 even before any segment exists, so getSelectedItem returns 0 on an empty view.
     */
    private int selectedItem = 0;

    // Context
    private final Context context;

    // CONSTRUCT
    public SSSegmentedMultipleView(Context context) {
        super(context);
        this.context = context;
        construct();
    }
    public SSSegmentedMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }
    public SSSegmentedMultipleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // GETTERS / SETTERS
    public int getSelectedItem() { return selectedItem; }
    /**
     * Only one listener is kept; a new one replaces the old, and null turns callbacks off.
     */
    public void setOnSegmentedMultipleViewListener(OnSegmentedMultipleViewListener onSegmentedMultipleViewListener) {
        this.onSegmentedMultipleViewListener = onSegmentedMultipleViewListener;
    }

    // CONSTRUCTION
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the view stays empty and no subview field is assigned.
        if (mInflater == null) { return; }
        // With attachToRoot true the layout's children are added to this view, so the lookup below
        // searches them.
        View view = mInflater.inflate(R.layout.view_segmented_multiple, this, true);

        segmentedMultipleBackgroundLayout = view.findViewById(R.id.segmentedMultipleBackgroundLayout);

        // The container gets the same 22 dp value as the selected segment's highlight below, so
        // the two backgrounds match.
        SSUtils.setCustomBackground(segmentedMultipleBackgroundLayout, ContextCompat.getColor(context, R.color.ss_color_background), SSUtils.getValueInDP(context, 22));
    }

    // FILL DATA
    public void loadWithSegments(List<String> items) {
        // Copies the caller's titles, so later changes to that list do not alter items.
        this.items.clear();
        this.items.addAll(items);

        // Old segment views and their list are cleared together so indices restart at 0; with an
        // empty list no segment is built, and the selectItem(0) below returns without changing
        // anything.
        segmentedMultipleBackgroundLayout.removeAllViews();
        this.itemsTextViews.clear();
        // A single listener serves every segment and reads the index from the view's tag, e.g.
        // tapping the third title reads tag 2 and calls itemAction(2).
        View.OnClickListener itemOnClickListener = v -> {
            int index = (int) v.getTag();
            itemAction(index);
        };
        for (int i = 0; i < this.items.size(); i++) {
            String title = this.items.get(i);
            SSHelveticaNeueMediumTextView titleTextView = new SSHelveticaNeueMediumTextView(context);
            LinearLayout.LayoutParams titleTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            titleTextView.setLayoutParams(titleTextViewLayoutParams);
            // The width wraps the title but never drops below 110 dp, so short titles get
            // equal-sized segments and long ones grow.
            titleTextView.setMinWidth(SSUtils.getValueInDP(context, 110));
            titleTextView.setPadding(SSUtils.getValueInDP(context, 20),0,SSUtils.getValueInDP(context, 20),0);
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleTextView.setTextColor(Color.WHITE);
            titleTextView.setText(title);
            // The tag is stored as a boxed Integer, which the click listener casts back to an int.
            titleTextView.setTag(i);
            titleTextView.setOnClickListener(itemOnClickListener);
            segmentedMultipleBackgroundLayout.addView(titleTextView);
            this.itemsTextViews.add(titleTextView);
        }
        // Resets the selection to the first segment without notifying the listener.
        selectItem(0);
    }
    public void selectItem(int position) {
        // An out-of-range position, including any position on an empty list, is ignored and leaves
        // selectedItem unchanged.
        if (position < 0 || position >= this.itemsTextViews.size()) { return; }
        this.selectedItem = position;

        // Every segment is cleared first so only the one at position keeps a highlight.
        for (TextView view : this.itemsTextViews) {
            view.setBackgroundColor(0);
        }

        SSUtils.setCustomBackground(this.itemsTextViews.get(position), ContextCompat.getColor(context, R.color.ss_color_medium), SSUtils.getValueInDP(context, 22));
    }

    // ACTIONS
    public void itemAction(int item) {
        // Tapping the segment that is already selected does nothing, so the listener never hears
        // the same index twice in a row.
        if (this.selectedItem == item) { return; }
        selectItem(item);
        if (onSegmentedMultipleViewListener != null) {
            // The callback runs after the restyle, so getSelectedItem inside it already returns
            // item.
            onSegmentedMultipleViewListener.selectItem(this, item);
        }
    }

}
