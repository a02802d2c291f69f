/*
 * Replaces TabLayout's own indicator with a bar drawn after the children, spanning the custom view
 * of the selected tab. redrawIndicator stores a position and a fraction. dispatchDraw then blends
 * between the custom views of that tab and the next one. customViewBounds finds a custom view's
 * horizontal extent in this view's coordinates by adding up left offsets along the parent chain.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;

/**
 * TabLayout whose indicator is drawn under the tabs' custom views, as wide as the custom view,
 * and follows the pager through redrawIndicator.
 */
public class MJTabLayout extends TabLayout {
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicatorHeight;
    private int position;
    private float positionOffset;

    public MJTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // A 3 dp bar height converted to pixels.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        // Zero height hides the built-in indicator, so only the bar drawn here shows.
        setSelectedTabIndicatorHeight(0);
        setWillNotDraw(false);
    }

    public void redrawIndicator(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int[] bounds = customViewBounds(position);
        if (bounds == null) {
            return;
        }
        float left = bounds[0];
        float right = bounds[1];
        // Only a positive offset blends toward the next tab. If that tab has no attached custom
        // view, the bar stays on the current tab.
        int[] next = positionOffset > 0 ? customViewBounds(position + 1) : null;
        if (next != null) {
            // Linear blend. With an offset of 0.25, a left of 0 and a next left of 200, the bar's
            // left edge is 50.
            left += (next[0] - left) * positionOffset;
            right += (next[1] - right) * positionOffset;
        }
        // The bar sits on the bottom edge of this view.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    /**
     * Left and right of the tab's custom view in this view's coordinates, or null without one.
     */
    private int[] customViewBounds(int index) {
        Tab tab = getTabAt(index);
        View view = tab == null ? null : tab.getCustomView();
        if (view == null || view.getParent() == null) {
            return null;
        }
        int left = 0;
        View v = view;
        // Each step adds the view's left offset within its parent. The walk stops at this view, or
        // when a parent is not a View.
        while (v != this && v != null) {
            left += v.getLeft();
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return new int[]{left, left + view.getWidth()};
    }
}
