package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;

/*
 * Stand-in for com.contrarywind.view.WheelView of Android-PickerView (not served by any registry
 * here): a vertical wheel showing the rows of its adapter, the selected one in the middle between
 * two lines. Dragging, flinging or tapping a row moves the wheel; once it rests on a row, that row
 * becomes the current item and is reported to the OnItemSelectedListener. setCurrentItem and
 * setAdapter (which goes back to row 0) report nothing.
 */
public class WheelView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Rows shown when the height is wrap_content.
     */
    private static final int VISIBLE_ROWS = 7;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    private ArrayWheelAdapter<?> adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private int currentItem;
    private boolean cyclic = true;
    private float lineSpacingMultiplier = 1.6f;
    private int textColorCenter = 0xFF2A2A2A;
    /**
     * The colour of rows off the middle is fixed here, whereas the library's WheelView lets it be
     * changed with setTextColorOut.
     */
    private static final int TEXT_COLOR_OUT = 0xFFA8A8A8;

    /**
     * Scroll position in pixels: row i is in the middle when offset is i * rowHeight().
     */
    private float offset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(0xFFD5D5D5);
        setTextSize(18f);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                offset = Math.max(minOffset(), Math.min(maxOffset(), offset + distanceY));
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(0, (int) offset, 0, (int) -velocityY, 0, 0, (int) minOffset(), (int) maxOffset());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float target = (Math.round(offset / rowHeight()) + Math.round((e.getY() - getHeight() / 2f) / rowHeight())) * rowHeight();
                target = Math.max(minOffset(), Math.min(maxOffset(), target));
                scroller.startScroll(0, (int) offset, 0, Math.round(target - offset));
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int currentItem) {
        // A wheel always has a row selected: an index outside the rows selects the nearest one.
        this.currentItem = Math.max(0, Math.min(currentItem, count() - 1));
        scroller.forceFinished(true);
        offset = this.currentItem * rowHeight();
        invalidate();
    }

    /**
     * When cyclic, the first row follows the last one.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * Row height as a multiple of the text size.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        offset = currentItem * rowHeight();
        requestLayout();
        invalidate();
    }

    /**
     * Size in sp.
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        offset = currentItem * rowHeight();
        requestLayout();
        invalidate();
    }

    public void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    private int count() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    private float rowHeight() {
        return textPaint.getTextSize() * lineSpacingMultiplier;
    }

    private float minOffset() {
        return cyclic ? -1e6f : 0;
    }

    private float maxOffset() {
        return cyclic ? 1e6f : Math.max(0, count() - 1) * rowHeight();
    }

    /**
     * Moves to the nearest row, and once there makes it the current item.
     */
    private void settle() {
        int row = Math.round(offset / rowHeight());
        int distance = Math.round(row * rowHeight() - offset);
        if (distance != 0) {
            scroller.startScroll(0, (int) offset, 0, distance);
            postInvalidateOnAnimation();
            return;
        }
        offset = row * rowHeight();
        if (count() > 0) {
            currentItem = cyclic ? Math.floorMod(row, count()) : row;
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(currentItem);
            }
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // A scrolling parent must not take the vertical drags of the wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) Math.ceil(rowHeight() * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = rowHeight();
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, dividerPaint);
        int count = count();
        if (count == 0) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2;
        int first = (int) Math.floor((offset - centerY) / rowHeight);
        int last = (int) Math.ceil((offset + centerY) / rowHeight);
        for (int row = first; row <= last; row++) {
            int index = cyclic ? Math.floorMod(row, count) : row;
            if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + row * rowHeight - offset;
            textPaint.setColor(Math.abs(y - centerY) < rowHeight / 2 ? textColorCenter : TEXT_COLOR_OUT);
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f, y + baseline, textPaint);
        }
    }
}
