/*
 * Keeps a sliding window of item positions around what a LinearLayoutManager shows, and asks a
 * listener to load a new range when scrolling crosses a threshold. mTopLimit and mBottomLimit are
 * the shared thresholds. An upward scroll past mTopLimit requests the page above it, and a
 * downward scroll past mBottomLimit requests the page below it. scrollToPosition recentres both
 * thresholds around the target.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LimitedRecyclerView extends RecyclerView {

    public interface OnLimitChangeListener {
        public void onLimitChanged(int pageStart, int pageEnd);
    }

    /**
     * PAGE_SIZE is the width of each requested range. LIMIT_RANGE is how far inside that range a
     * threshold sits, so loading starts before the edge is reached.
     */
    private static final int PAGE_SIZE = 100;
    private static final int LIMIT_RANGE = 20;

    private OnLimitChangeListener mLimitChangeListener;
    /**
     * A first visible position is never below 0, so no upward load fires until scrollToPosition
     * moves the top threshold. The bottom threshold starts at 80, so scrolling past item 80
     * requests 100 to 200.
     */
    private int mTopLimit = 0;
    private int mBottomLimit = PAGE_SIZE - LIMIT_RANGE;

    public LimitedRecyclerView(Context context) {
        super(context);
    }

    public LimitedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLimitChangeListener(OnLimitChangeListener listener) {
        mLimitChangeListener = listener;
    }

    public void scrollToPosition(int position) {
        super.scrollToPosition(position);

        // Centres a range on the target without clamping it. Position 300 reports 250 to 350, then
        // sets the thresholds to 270 and min(330, count). Position 10 reports -40 to 60.
        int startPage = position - (PAGE_SIZE / 2);
        int endPage = position + (PAGE_SIZE / 2);

        notifyListener(startPage, endPage);

        mTopLimit = Math.max(0, startPage + LIMIT_RANGE);
        mBottomLimit = Math.min(endPage - LIMIT_RANGE, getAdapter().getItemCount());
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);

        if (dy < 0) {
            scrolledTop();
        } else if (dy > 0) {
            scrolledBottom();
        }
    }

    private void scrolledTop() {
        if (getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() < mTopLimit) {
            // With mTopLimit 270 this requests 150 to 250 and moves the threshold to 170.
            int startPage = Math.max(0, mTopLimit - LIMIT_RANGE - PAGE_SIZE);
            int endPage = Math.max(0, mTopLimit - LIMIT_RANGE);

            notifyListener(startPage, endPage);

            mTopLimit = Math.max(0, mTopLimit - PAGE_SIZE);
        }
    }

    private void scrolledBottom() {
        if (getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition() > mBottomLimit) {
            // Both ends are capped at the item count. With mBottomLimit 330 and 1000 items this
            // requests 350 to 450 and moves the threshold to 430.
            int maxItems = getAdapter().getItemCount();
            int startPage = Math.min(mBottomLimit + LIMIT_RANGE, maxItems);
            int endPage = Math.min(mBottomLimit + LIMIT_RANGE + PAGE_SIZE, maxItems);

            notifyListener(startPage, endPage);

            mBottomLimit = Math.min(mBottomLimit + PAGE_SIZE, getAdapter().getItemCount());
        }
    }

    private void notifyListener(int start, int end) {
        if (mLimitChangeListener != null) {
            mLimitChangeListener.onLimitChanged(start, end);
        }
    }
}
