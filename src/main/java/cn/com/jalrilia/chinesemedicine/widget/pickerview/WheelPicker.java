/*
 * Renders a list as a vertical wheel whose whole state is one pixel offset, scrollOffset. An
 * offset of k*itemHeight puts item k in the centre band. Finger moves drag the offset within the
 * range clamp allows. On release, a fling is used only to predict an end point, and startScroll
 * then animates to the nearest row there. computeScroll advances that animation each frame. When
 * it ends after a gesture, computeScroll rounds to a row, stores selectedPosition and calls the
 * listener. setData and setSelectedItemPosition move the wheel without notifying.
 */
package cn.com.jalrilia.chinesemedicine.widget.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items, each shown as String.valueOf(item). The middle row is the selected
 * one; after the user scrolls, the wheel snaps to a row and reports it when it stops.
 */
public class WheelPicker extends View {
    /**
     * The number of rows shown at once. It sets the measured height and how many rows are drawn
     * around the centre.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final OverScroller scroller;
    private final int maxFlingVelocity;
    private VelocityTracker tracker;
    private List data = new ArrayList();
    private OnItemSelectedListener listener;
    private int itemHeight;
    /**
     * Pixels scrolled past item 0 in the centre, kept between 0 and (size - 1) * itemHeight.
     */
    private int scrollOffset;
    private int selectedPosition;
    private float lastY;
    /**
     * Set on release, so computeScroll reports a selection only after a user gesture.
     */
    private boolean userScrolled;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        textPaint.setColor(Color.parseColor("#333333"));
        linePaint.setColor(Color.parseColor("#D9D9D9"));
        // Row height is 2.4 times the text size. For example, 16 sp at density 2 is 32 px of text
        // and 76 px per row.
        itemHeight = (int) (textPaint.getTextSize() * 2.4f);
    }

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        // Stops any running snap animation so it cannot later overwrite the reset offset.
        scroller.forceFinished(true);
        selectedPosition = 0;
        scrollOffset = 0;
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        scroller.forceFinished(true);
        // Clamped into the data range. With empty data, min gives -1 and max brings it back to 0.
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        scrollOffset = selectedPosition * itemHeight;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selectedPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + (int) (textPaint.getTextSize() * 6);
        // The width allows about six characters of text, and the height is five rows, both plus
        // padding.
        int height = getPaddingTop() + getPaddingBottom() + itemHeight * VISIBLE_ITEMS;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Only rows near the centre are drawn, plus one extra on each side. An offset of 10 rows
        // draws items 7 to 13.
        int first = Math.max(0, scrollOffset / itemHeight - VISIBLE_ITEMS / 2 - 1);
        int last = Math.min(data.size() - 1, scrollOffset / itemHeight + VISIBLE_ITEMS / 2 + 1);
        for (int i = first; i <= last; i++) {
            // Item i sits i rows below the centre, moved up by the offset.
            float y = centerY + i * itemHeight - scrollOffset;
            // Rows fade out towards the edges.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_ITEMS / 2f)));
            // Alpha runs from 255 at the centre down to 76 at two and a half rows away and beyond.
            textPaint.setAlpha((int) (255 * (1 - 0.7f * distance)));
            canvas.drawText(String.valueOf(data.get(i)), centerX, y - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                userScrolled = false;
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up lowers y and raises the offset, bringing later items into
                // the centre.
                scrollOffset = clamp(scrollOffset + (int) (lastY - event.getY()));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                // Negated so a positive value means the offset grows, matching the drag direction.
                int velocity = (int) -tracker.getYVelocity();
                tracker.recycle();
                tracker = null;
                userScrolled = true;
                // The upper bound clamp(Integer.MAX_VALUE) is the largest valid offset, the last
                // row.
                scroller.fling(0, scrollOffset, 0, velocity, 0, 0, 0, clamp(Integer.MAX_VALUE));
                // Only the fling's predicted end is used, rounded to a row. With 76 px rows, a
                // predicted end of 500 gives round(6.58) = 7 and a target of 532.
                int target = clamp(Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight);
                scroller.forceFinished(true);
                // The duration grows with speed: 300 ms plus a tenth of the velocity, so 2000 px/s
                // gives 500 ms.
                scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, 300 + Math.abs(velocity) / 10);
                postInvalidateOnAnimation();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            postInvalidateOnAnimation();
        } else if (userScrolled) {
            userScrolled = false;
            // Rounds to the nearest row and puts the offset exactly on it.
            selectedPosition = Math.round(scrollOffset / (float) itemHeight);
            scrollOffset = selectedPosition * itemHeight;
            // The size check skips reporting when the data is empty, where the position is 0 but
            // there is no item.
            if (listener != null && selectedPosition < data.size()) {
                listener.onItemSelected(this, data.get(selectedPosition), selectedPosition);
            }
            invalidate();
        }
    }

    private int clamp(int offset) {
        // The upper limit is the last row's offset. Empty data gives 0 through the inner max.
        return Math.max(0, Math.min(offset, Math.max(0, data.size() - 1) * itemHeight));
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }
}
