package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays rows out vertically like a vertical LinearLayoutManager, but lets rows be wider than the
 * list and scrolls all of them sideways together. Rows are measured with their own width (not
 * clipped to the list), and every row is shifted left by the same horizontal offset.
 */
public class HorizontalScrollLayoutManager extends LinearLayoutManager {
    private int mOffsetX;

    public HorizontalScrollLayoutManager() {
        super(null, VERTICAL, false);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    /**
     * Every row laid out, including rows that scroll into view vertically, keeps the current
     * horizontal offset.
     */
    @Override
    public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
        super.layoutDecoratedWithMargins(child, left - mOffsetX, top, right - mOffsetX, bottom);
    }

    /**
     * The offset stays between 0 and the widest row's overhang. Returns the distance scrolled.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int offset = Math.max(0, Math.min(mOffsetX + dx, getContentWidth() - getWidth()));
        int consumed = offset - mOffsetX;
        mOffsetX = offset;
        offsetChildrenHorizontal(-consumed);
        return consumed;
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return mOffsetX;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getWidth();
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return Math.max(getContentWidth(), getWidth());
    }

    /**
     * Width of the widest attached row, with its margins and the list's padding.
     */
    private int getContentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            width = Math.max(width, getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin);
        }
        return width + getPaddingLeft() + getPaddingRight();
    }
}
