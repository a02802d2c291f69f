/*
 * Caps an ExpandableListView's height. Before the list measures, the height spec's size is
 * replaced with a maximum read from layout attributes, and the mode is kept. The cap applies only
 * when it is smaller than the size offered by the parent.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.libray.utils.AutoUtils;

/**
 * <p>
 * Description：
 * 添加最大高度设置
 */

public class MaxHeightExpandableListView extends ExpandableListView {

    /**
     * 0 turns the cap off, because onMeasure requires it to be above 0.
     */
    private final int maxHeight;

    public MaxHeightExpandableListView(Context context) {
        this(context, null);
    }

    public MaxHeightExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxHeightExpandableListView);
            // When the attribute is absent the default is Integer.MAX_VALUE, which is passed
            // through AutoUtils.getDisplayTextSize like a set value.
            float aFloat = a.getDimension(R.styleable.MaxHeightExpandableListView_maxListHeight, Integer.MAX_VALUE);
            maxHeight = (int) AutoUtils.getDisplayTextSize(aFloat);
            a.recycle();
        } else {
            // Without attributes there is no maximum, so onMeasure never changes the spec.
            maxHeight = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // The cap applies only when it is below the offered size, with the mode kept. For example,
        // AT_MOST 1200 with maxHeight 600 becomes AT_MOST 600, and an offered size of 0 is left
        // alone.
        if (maxHeight > 0 && maxHeight < measureSpecSize) {
            int measureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, measureSpecMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
