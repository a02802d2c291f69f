/*
 * Caps a RecyclerView's height at AutoUtils.getDisplayTextSize(400). It shrinks the height spec's
 * size in onMeasure, keeping the mode, and only when the cap is smaller. Only the constructor that
 * takes attributes sets the cap; the one-argument constructor leaves it 0, which means no limit.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import cn.com.jalrilia.libray.utils.AutoUtils;

public class MaxRecyclerView extends RecyclerView {

    private int maxHeight;

    public MaxRecyclerView(Context context) {
        super(context);
    }

    public MaxRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        maxHeight = (int) AutoUtils.getDisplayTextSize(400);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // For example, a 900-pixel limit from the parent with a cap of 500 is measured as 500 in
        // the same mode.
        if (maxHeight > 0 && maxHeight < measureSpecSize) {
            int measureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, measureSpecMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
