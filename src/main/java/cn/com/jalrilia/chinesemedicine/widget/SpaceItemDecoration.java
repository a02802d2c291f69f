/*
 * Sets item spacing for a three-column grid: outer edges of a row use the left or right margins,
 * and full-width section headers use both. When setHasHeader is on, adapter position 0 is a list
 * header with no spacing, and the remaining positions are shifted down by one. If the adapter is a
 * MedicalTagAdapter, section headers among its items are detected and subtracted, so column
 * indexes count only ordinary items.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.adapter.MedicalTagAdapter;
import cn.com.jalrilia.chinesemedicine.model.StdpSection;
import cn.com.jalrilia.libray.utils.LogUtils;

/**
 * 用户添加病历模板的分割
 *
 */

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * 0 左边距，1上边距，2 右边距， 3 底边距
     */
    private int space[] = {10, 10, 10, 10};


    /**
     * Margins are given in the order left, top, right, bottom, matching the indexes of space.
     */
    public SpaceItemDecoration(int leftSpacing, int topSpacing, int rightSpacing, int bottomSpacing) {
        this.space = new int[]{leftSpacing, topSpacing, rightSpacing, bottomSpacing};
    }

    public SpaceItemDecoration(int eveSpacing) {
        this.space = new int[]{eveSpacing, eveSpacing, eveSpacing, eveSpacing};
    }

    /**
     * Turns on the header handling in getItemOffsets; without it the raw adapter position decides
     * the column.
     */
    private boolean hasHeader;

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //每行3个，行首和行尾使用左右边距，跨行的头部也一样
        boolean isHeader = false;
        // This returns -1 (NO_POSITION) for a view that is not bound to an adapter item.
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        if (hasHeader) {
            //有头部
            if (childAdapterPosition == 0) {
                // The list header at position 0 gets no spacing at all.
                outRect.set(0, 0, 0, 0);
                return;
            }
            childAdapterPosition--;
            // Only a view with no position (-1, which becomes -2 here) reaches this branch; its
            // outRect is left as the caller passed it.
            if (childAdapterPosition < 0) {
                return;
            }
            RecyclerView.Adapter tempAdapter = parent.getAdapter();
            try {
                if (tempAdapter instanceof MedicalTagAdapter) {
                    MedicalTagAdapter adapter = (MedicalTagAdapter) tempAdapter;
                    Object data = adapter.getItem(childAdapterPosition);
                    if (data instanceof StdpSection) {
                        StdpSection stdpSection = (StdpSection) data;
                        isHeader = stdpSection.isHeader;

                        if (isHeader) {
                            LogUtils.d("确实是跨行");
                        } else {
                            // Subtracting the number of section headers before this item restarts
                            // column counting after each section. For example, with one header
                            // before it, item 4 becomes 3 and starts a row.
                            headerCount = adapter.getHeaderCount(childAdapterPosition);
                            LogUtils.d("有几个" + headerCount);
                            childAdapterPosition = childAdapterPosition - headerCount;
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure while reading the adapter is only logged, and spacing continues with
                // the position reached so far.
                e.printStackTrace();
            }

        }

        outRect.top = space[1];
        // A position divisible by 3 is the first column and gets the left margin; for example,
        // position 5 gets space[1] on the left and, since (5 + 1) % 3 == 0, space[2] on the right.
        if (childAdapterPosition % 3 == 0 || isHeader) {
            outRect.left = space[0];
        } else {
            outRect.left = space[1];
        }

        if ((childAdapterPosition + 1) % 3 == 0 || isHeader) {
            outRect.right = space[2];
        } else {
            outRect.right = space[1];
        }
        // Top and bottom use space[1] and space[3] for every item, including section headers.
        outRect.bottom = space[3];
    }

    /**
     * 头布局的总数量
     */
    int headerCount;
}
