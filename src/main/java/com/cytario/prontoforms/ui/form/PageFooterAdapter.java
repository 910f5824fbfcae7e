/*
 * Supplies the single footer item at the end of each page. The item is always counted and bound.
 * It is shown only on the last page of a page whose parent is a DataRecordWrapper; otherwise it is
 * set to GONE so it takes no space. Its view type is the page-footer constant.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.DataRecordWrapper;
import com.cytario.forms.PageWrapper;

class PageFooterAdapter implements ViewHolderAdapter<RecyclerView.ViewHolder> {
    private final PageWrapper mPageWrapper;
    private final OnSendClickListener mListener;

    public PageFooterAdapter(PageWrapper pageWrapper, OnSendClickListener listener) {
        mPageWrapper = pageWrapper;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return PageFooterViewHolder.newInstance(parent, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item stays in the count either way, so hiding it through visibility keeps every
        // position stable.
        if (mPageWrapper.getParent() instanceof DataRecordWrapper &&
                mPageWrapper.isLastPage()) {
            holder.itemView.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Always exactly one item, which notifyPagesChanged in MultiSectionAdapter relies on.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return MultiSectionAdapter.VIEW_TYPE_PAGE_FOOTER;
    }

    @Override
    public boolean hasViewType(int viewType) {
        return viewType == MultiSectionAdapter.VIEW_TYPE_PAGE_FOOTER;
    }
}
