/*
 * Supplies the single page title item at the top of a page. It binds the page to a
 * PageTitleViewHolder, which receives the page-change listener when it is created.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.cytario.forms.PageWrapper;
import com.cytario.prontoforms.ui.form.views.PageTitleViewHolder;

public class PageTitleAdapter implements ViewHolderAdapter<RecyclerView.ViewHolder> {
    private final PageWrapper mPage;
    private final OnChangePageListener mListener;

    public PageTitleAdapter(PageWrapper page, OnChangePageListener listener) {
        mPage = page;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return PageTitleViewHolder.newInstance(parent, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PageTitleViewHolder) holder).bind(mPage);
    }

    @Override
    public int getItemCount() {
        // One item, always the first item in the page's list.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return MultiSectionAdapter.VIEW_TYPE_PAGE_TITLE;
    }

    @Override
    public boolean hasViewType(int viewType) {
        return viewType == MultiSectionAdapter.VIEW_TYPE_PAGE_TITLE;
    }
}
