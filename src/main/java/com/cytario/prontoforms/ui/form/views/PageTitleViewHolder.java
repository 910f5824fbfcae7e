/*
 * Header row of a form page inside a RecyclerView, holding the page title and previous/next arrow
 * buttons. bind sets the title and the arrows' visibility and enabled state from a PageWrapper.
 * Arrow taps are forwarded to the OnChangePageListener given at creation.
 */
package com.cytario.prontoforms.ui.form.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cytario.forms.PageWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.form.OnChangePageListener;
import com.cytario.prontoforms.utils.ViewUtils;

public class PageTitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{

    private final TextView mPageTitle;
    private final ImageButton mPreviousButton;
    private final ImageButton mNextButton;
    private final OnChangePageListener mListener;

    public static PageTitleViewHolder newInstance(ViewGroup parent, OnChangePageListener listener) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // used only for layout parameters and context.
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_page_header, parent, false);
        PageTitleViewHolder holder = new PageTitleViewHolder(item, listener);
        return holder;
    }

    /**
     * The holder is the click listener for both arrows; onClick tells them apart by view id.
     */
    protected PageTitleViewHolder(View itemView, OnChangePageListener listener)
    {
        super(itemView);
        mListener = listener;

        mPageTitle = (TextView)itemView.findViewById(R.id.page_title);

        mPreviousButton = (ImageButton)itemView.findViewById(R.id.previous);
        mPreviousButton.setOnClickListener(this);

        mNextButton = (ImageButton)itemView.findViewById(R.id.next);
        mNextButton.setOnClickListener(this);

        // A color state list can vary with view state, such as the enabled flag that bind sets.
        ViewUtils.setTintList(mPreviousButton, R.color.tint_page_arrow);
        ViewUtils.setTintList(mNextButton, R.color.tint_page_arrow);
    }

    public void bind(PageWrapper page)
    {
        mPageTitle.setText(page.getTitle());
        // A single-page form, which is both first and last, hides both arrows. Otherwise both are
        // shown, with previous disabled on the first page and next disabled on the last. For
        // example, page 1 of 3 gets previous visible but disabled, and next enabled.
        if (page.isFirstPage() && page.isLastPage())
        {
            mPreviousButton.setVisibility(View.GONE);
            mNextButton.setVisibility(View.GONE);
        }
        else
        {
            mPreviousButton.setVisibility(View.VISIBLE);
            mPreviousButton.setEnabled(!page.isFirstPage());
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setEnabled(!page.isLastPage());
        }
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from any other view id are ignored.
        switch (v.getId())
        {
            case R.id.next:
                mListener.onNextPage();
                break;
            case R.id.previous:
                mListener.onPreviousPage();
                break;
        }
    }
}
