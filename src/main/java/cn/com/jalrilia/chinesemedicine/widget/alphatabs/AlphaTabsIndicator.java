/*
 * A tab bar that puts a click listener on each inflated child and keeps one child selected.
 * setTabCurrentItem is the only path that changes the selection. It ignores a repeat, marks only
 * the chosen child as selected, and then notifies the listener.
 */
package cn.com.jalrilia.chinesemedicine.widget.alphatabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bottom tab bar: a row of AlphaTabView children. A tap selects its tab, and the listener hears
 * each change of the selected tab.
 */
public class AlphaTabsIndicator extends LinearLayout {
    private OnTabChangedListner mListener;
    /**
     * -1 means nothing is selected yet, so the first call with 0 is not treated as a repeat.
     */
    private int mCurrentItem = -1;

    public AlphaTabsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            // position is copied into a final local so each lambda captures its own index.
            getChildAt(i).setOnClickListener(v -> setTabCurrentItem(position));
        }
        // Runs during inflation, before a caller can set a listener, so this first selection of
        // tab 0 is reported to no one.
        setTabCurrentItem(0);
    }

    public void setOnTabChangedListner(OnTabChangedListner listener) {
        mListener = listener;
    }

    public void setTabCurrentItem(int position) {
        if (position == mCurrentItem) {
            return;
        }
        mCurrentItem = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (mListener != null) {
            mListener.onTabSelected(position);
        }
    }

    public AlphaTabView getTabView(int position) {
        // Casts without a check, so the child at this position must be an AlphaTabView.
        return (AlphaTabView) getChildAt(position);
    }
}
