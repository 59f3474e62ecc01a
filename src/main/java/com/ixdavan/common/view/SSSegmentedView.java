/*
 * Runs a two-option switch with a small count badge. construct inflates the layout, styles the
 * outer frame, both items and the badge, and wires each item's tap to its action method.
 * loadWithSegments sets both titles and resets to the first item. selectItem1 and selectItem2 swap
 * which item gets the light rounded background and black text, recording 0 or 1 in selectedItem.
 * item1Action and item2Action wrap them with a no-op check for the current item and a listener
 * callback. reloadBadge shows the count only when it is positive.
 */
package com.ixdavan.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSSegmentedView extends LinearLayout {

    // SUBVIEWS
    private TextView segmentedItem1TextView;
    private TextView segmentedItem2TextView;
    private TextView segmentedBadgeTextView;

    // LISTENER
    public interface OnSegmentedViewListener {
        /**
         * position is 0 for the first item and 1 for the second; it is called from item1Action and
         * item2Action only when the selection changes.
         */
        void selectItem(SSSegmentedView segmentedView, int position);
    }
    private OnSegmentedViewListener onSegmentedViewListener;

    // DATA
    private int selectedItem = 0;

    // Context
    private final Context context;

    // CONSTRUCT
    public SSSegmentedView(Context context) {
        super(context);
        this.context = context;
        construct();
    }
    public SSSegmentedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }
    public SSSegmentedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // GETTERS / SETTERS
    public void setOnSegmentedViewListener(OnSegmentedViewListener onSegmentedViewListener) {
        // Only one listener is kept; null turns callbacks off.
        this.onSegmentedViewListener = onSegmentedViewListener;
    }
    public int getSelectedItem() { return selectedItem; }

    // CONSTRUCTION
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the subview fields stay unassigned.
        if (mInflater == null) { return; }
        View view = mInflater.inflate(R.layout.view_segmented, this, true);

        LinearLayout segmentedBackgroundLayout = view.findViewById(R.id.segmentedBackgroundLayout);
        segmentedItem1TextView = view.findViewById(R.id.segmentedItem1TextView);
        segmentedItem2TextView = view.findViewById(R.id.segmentedItem2TextView);
        segmentedBadgeTextView = view.findViewById(R.id.segmentedBadgeTextView);

        // The outer frame is a black fill with 10 dp corners and a 1 dp mid-gray border, with
        // sizes given in dp through SSUtils.getValueInDP.
        GradientDrawable segmentedBackgroundLayoutBackgroundDrawable = new GradientDrawable();
        segmentedBackgroundLayoutBackgroundDrawable.setColor(Color.BLACK);
        segmentedBackgroundLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
        segmentedBackgroundLayoutBackgroundDrawable.setStroke(SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray));
        segmentedBackgroundLayout.setBackground(segmentedBackgroundLayoutBackgroundDrawable);

        // The first item starts with the selected look, identical to selectItem1, so the view is
        // consistent with selectedItem 0 before loadWithSegments runs.
        GradientDrawable segmentedItem1TextViewBackgroundDrawable = new GradientDrawable();
        segmentedItem1TextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        segmentedItem1TextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
        segmentedItem1TextView.setBackground(segmentedItem1TextViewBackgroundDrawable);
        segmentedItem1TextView.setTextColor(Color.BLACK);
        segmentedItem1TextView.setOnClickListener(item -> item1Action());

        // Unselected look: transparent background and mid-gray text.
        segmentedItem2TextView.setBackgroundColor(Color.TRANSPARENT);
        segmentedItem2TextView.setTextColor(ContextCompat.getColor(context, R.color.ss_mid_gray));
        segmentedItem2TextView.setOnClickListener(item -> item2Action());

        // The badge is a light pill with 8 dp corners and a black 1 dp outline; its visibility is
        // set only by reloadBadge, so it keeps the layout's default until then.
        GradientDrawable segmentedBadgeTextViewBackgroundDrawable = new GradientDrawable();
        segmentedBadgeTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        segmentedBadgeTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 8));
        segmentedBadgeTextViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(context, 1), Color.BLACK);
        segmentedBadgeTextView.setBackground(segmentedBadgeTextViewBackgroundDrawable);
    }

    // FILL DATA
    public void loadWithSegments(String title1, String title2) {
        segmentedItem1TextView.setText(title1);
        segmentedItem2TextView.setText(title2);

        // Resets to the first item without calling the listener.
        selectItem1();
    }
    public void selectItem1() {

        // Neither selectItem1 nor selectItem2 notifies the listener; calling them directly changes
        // only the state and the look.
        this.selectedItem = 0;

        // A new rounded drawable is built on each call because selectItem2 replaces this item's
        // background with a plain transparent colour.
        GradientDrawable segmentedItem1TextViewBackgroundDrawable = new GradientDrawable();
        segmentedItem1TextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        segmentedItem1TextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
        segmentedItem1TextView.setBackground(segmentedItem1TextViewBackgroundDrawable);
        segmentedItem1TextView.setTextColor(Color.BLACK);

        segmentedItem2TextView.setBackgroundColor(Color.TRANSPARENT);
        segmentedItem2TextView.setTextColor(ContextCompat.getColor(context, R.color.ss_mid_gray));

    }
    public void selectItem2() {

        this.selectedItem = 1;

        // The plain colour replaces the rounded drawable, which selectItem1 rebuilds when this
        // item is selected again.
        segmentedItem1TextView.setBackgroundColor(Color.TRANSPARENT);
        segmentedItem1TextView.setTextColor(ContextCompat.getColor(context, R.color.ss_mid_gray));

        GradientDrawable segmentedItem2TextViewBackgroundDrawable = new GradientDrawable();
        segmentedItem2TextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        segmentedItem2TextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
        segmentedItem2TextView.setBackground(segmentedItem2TextViewBackgroundDrawable);
        segmentedItem2TextView.setTextColor(Color.BLACK);

    }
    public void reloadBadge(int count) {
        // Zero and negative counts hide the badge, e.g. 3 shows "3" and 0 hides it; INVISIBLE
        // keeps its space in the layout so the items around it do not shift.
        if (count > 0) {
            segmentedBadgeTextView.setVisibility(VISIBLE);
            segmentedBadgeTextView.setText(String.valueOf(count));
        } else {
            segmentedBadgeTextView.setVisibility(INVISIBLE);
        }
    }

    // ACTIONS
    public void item1Action() {
        // A tap on the already-selected first item is ignored, so no duplicate callback fires.
        if (selectedItem == 0) { return; }
        selectItem1();
        if (onSegmentedViewListener != null) {
            // The listener runs after the restyle, so getSelectedItem inside it already returns 0.
            onSegmentedViewListener.selectItem(this, 0);
        }
    }
    public void item2Action() {
        // Same guard as item1Action, for the second item.
        if (selectedItem == 1) { return; }
        selectItem2();
        if (onSegmentedViewListener != null) {
            onSegmentedViewListener.selectItem(this, 1);
        }
    }

}
