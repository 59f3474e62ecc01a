package com.ixdavan.common.custom.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFonts;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items. The item on the centre line is the selected one; the others fade
 * out towards the edges, and only itemsVisibleCount rows are drawn. The wheel stops at the first
 * and last item.
 *
 * The listener is told the new index when a drag or fling comes to rest on an item, and at once
 * when an item is tapped (the wheel then scrolls to it without a second call). A tap on the
 * centre item therefore reports the index that is already selected.
 */
public class LoopView extends View {

    private static final int SNAP_DURATION = 200;

    private final List<String> items = new ArrayList<>();

    /**
     * Scroll position in items: 0 puts the first item on the centre line, 2.5 is half-way between
     * the third and the fourth.
     */
    private float position = 0;

    private float textSize;
    private float lineSpacingMultiplier = 2;
    private int itemsVisibleCount = 7;

    /**
     * Set by a drag or fling, so the item it stops on is reported once the wheel is at rest.
     */
    private boolean notifyOnStop = false;

    private OnItemSelectedListener listener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final int centerTextColor;
    private final int outerTextColor;

    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());

        centerTextColor = ContextCompat.getColor(context, R.color.ss_color_light);
        outerTextColor = ContextCompat.getColor(context, R.color.ss_mid_gray);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(SSFonts.getHelveticaneue(context));
        linePaint.setColor(outerTextColor);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources().getDisplayMetrics()));

        setTextSize(16);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        position = Math.max(0, Math.min(position, this.items.size() - 1));
        invalidate();
    }

    public void setInitPosition(int initPosition) {
        scroller.forceFinished(true);
        position = Math.max(0, Math.min(initPosition, items.size() - 1));
        invalidate();
    }

    public int getSelectedItem() {
        return Math.max(0, Math.min(Math.round(position), items.size() - 1));
    }

    /**
     * Size in sp.
     */
    public void setTextSize(float size) {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    /**
     * Row height as a multiple of the text size.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        requestLayout();
        invalidate();
    }

    public void setItemsVisibleCount(int itemsVisibleCount) {
        this.itemsVisibleCount = itemsVisibleCount;
        requestLayout();
        invalidate();
    }

    private float getItemHeight() {
        return textSize * lineSpacingMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact height the view is as tall as its visible rows.
        int height = (int) (itemsVisibleCount * getItemHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float itemHeight = getItemHeight();
        if (itemHeight <= 0) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = itemsVisibleCount / 2f * itemHeight;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float baselineShift = -(fontMetrics.ascent + fontMetrics.descent) / 2f;
        int selectedItem = getSelectedItem();

        int first = Math.max(0, (int) Math.floor(position - itemsVisibleCount / 2f));
        int last = Math.min(items.size() - 1, (int) Math.ceil(position + itemsVisibleCount / 2f));
        for (int i = first; i <= last; i++) {
            float y = centerY + (i - position) * itemHeight;
            float distance = Math.abs(y - centerY);
            if (distance >= radius) {
                continue;
            }
            // setColor also resets the alpha, so the fade is applied after it.
            textPaint.setColor(i == selectedItem ? centerTextColor : outerTextColor);
            textPaint.setAlpha((int) (255 * (1 - distance / radius)));
            canvas.drawText(items.get(i), centerX, y + baselineShift, textPaint);
        }

        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            position = scroller.getCurrY() / getItemHeight();
            invalidate();
            if (scroller.isFinished()) {
                settle();
            }
        }
    }

    /**
     * Snaps to the nearest item, then, once there, reports it if a drag or fling brought it.
     */
    private void settle() {
        int selectedItem = getSelectedItem();
        int current = Math.round(position * getItemHeight());
        int target = Math.round(selectedItem * getItemHeight());
        if (current != target) {
            scroller.startScroll(0, current, 0, target - current, SNAP_DURATION);
            invalidate();
        } else if (notifyOnStop) {
            notifyOnStop = false;
            if (listener != null) {
                listener.onItemSelected(selectedItem);
            }
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            notifyOnStop = true;
            position = Math.max(0, Math.min(position + distanceY / getItemHeight(), items.size() - 1));
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (items.isEmpty()) {
                return false;
            }
            notifyOnStop = true;
            scroller.fling(0, Math.round(position * getItemHeight()), 0, (int) -velocityY, 0, 0, 0, Math.round((items.size() - 1) * getItemHeight()));
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (items.isEmpty()) {
                return false;
            }
            // The tapped row, counted from the centre line: a tap one row below the centre selects
            // the next item.
            int index = Math.round(position + (e.getY() - getHeight() / 2f) / getItemHeight());
            index = Math.max(0, Math.min(index, items.size() - 1));

            notifyOnStop = false;
            int current = Math.round(position * getItemHeight());
            scroller.startScroll(0, current, 0, Math.round(index * getItemHeight()) - current, SNAP_DURATION);
            invalidate();

            if (listener != null) {
                listener.onItemSelected(index);
            }
            return true;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }
}
