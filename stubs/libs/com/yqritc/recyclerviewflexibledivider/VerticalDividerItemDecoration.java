// Stand-in for RecyclerView-FlexibleDivider: draws a line of the given size and colour right of each item but the last in its row.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size;
    private final int margin;

    private VerticalDividerItemDecoration(Builder builder) {
        paint.setColor(builder.color);
        paint.setStyle(Paint.Style.FILL);
        size = builder.size;
        margin = builder.margin;
    }

    private static boolean isLastInRow(RecyclerView parent, int position) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            int spanCount = grid.getSpanCount();
            return lookup.getSpanIndex(position, spanCount) + lookup.getSpanSize(position) >= spanCount;
        }
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        return position >= count - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, 0, position < 0 || isLastInRow(parent, position) ? 0 : size, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0 || isLastInRow(parent, position)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin + (int) child.getTranslationX();
            c.drawRect(left, child.getTop() + margin, left + size, child.getBottom() - margin, paint);
        }
    }

    public static class Builder {
        /**
         * The default here is a fixed light grey, whereas the library, when no colour, paint or
         * drawable is set, draws the theme's list divider drawable.
         */
        private int color = 0xFFDDDDDD;
        private int size = 2;
        private int margin;

        /**
         * The context is ignored in this stub; the library keeps it to resolve resource ids, such
         * as colours and sizes given as resources.
         */
        public Builder(Context context) {
        }

        public Builder color(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder margin(int verticalMargin) {
            this.margin = verticalMargin;
            return this;
        }

        public VerticalDividerItemDecoration build() {
            return new VerticalDividerItemDecoration(this);
        }
    }
}
