/*
 * Builds the form navigation drawer list. It holds an optional form-name section (name item, then
 * divider), one item per page, then an optional divider and summary item. The setters only store
 * state and never notify, so callers must configure everything and then refresh the list.
 * setCurrentPageId reads mPages and mViewedPagesOnly, so those must be set first. getItemViewType,
 * getItemCount and onBindViewHolder all derive positions from mFormNameSectionItemsCount and
 * getPageCount. In viewed-only mode, page positions map through getViewedPage, skipping unviewed
 * pages.
 */
package com.cytario.prontoforms.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytario.forms.PageWrapper;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionCategory;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.List;
import java.util.Objects;

public class FormDrawerAdapter extends RecyclerView.Adapter<FormDrawerAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onSummaryClick();
        void onPageClick(PageWrapper page);
    }

    private List<PageWrapper> mPages;
    private String mFormName;
    private boolean mViewedPagesOnly;
    private boolean mSummaryEnabled;

    public static final int VIEW_TYPE_PAGE_ITEM = 0;
    public static final int VIEW_TYPE_DIVIDER = 1;
    public static final int VIEW_TYPE_FORM_NAME_ITEM = 2;
    public static final int VIEW_TYPE_SUMMARY_ITEM = 3;

    /**
     * Is 2 when a form name is set (name at position 0, divider at 1), else 0. Page items start at
     * this offset.
     */
    private int mFormNameSectionItemsCount;

    private OnItemClickListener mItemClickListener;

    private String mCurrentPageId;
    /**
     * Index of the current page among viewed pages. It is recomputed only by setCurrentPageId, and
     * only while viewed-only mode is on.
     */
    private int mCurrentPageIndex;

    public void setFormName(String formName) {
        mFormName = formName;
        if (mFormName != null) {
            mFormNameSectionItemsCount = 2;
        } else {
            mFormNameSectionItemsCount = 0;
        }
    }

    /**
     * getPageCount reads this at once, but mCurrentPageIndex is recomputed only on the next
     * setCurrentPageId. Set this flag before the current page id.
     */
    public void setViewedPagesOnly(boolean viewedPagesOnly) {
        mViewedPagesOnly = viewedPagesOnly;
    }

    public void setSummaryEnabled(boolean summaryEnabled) {
        mSummaryEnabled = summaryEnabled;
    }

    public void setPages(List<PageWrapper> pages) {
        // While this is null, getItemCount is 0, so nothing else reads it.
        mPages = pages;
    }

    public void setCurrentPageId(String currentPageId) {
        mCurrentPageId = currentPageId;
        // Counts viewed pages before the current one. With pages A(viewed), B(not viewed),
        // C(viewed, current), the index is 1. If no viewed page matches, it is the index of the
        // last viewed page.
        if (mViewedPagesOnly) {
            mCurrentPageIndex = 0;
            boolean found = false;
            // In viewed-only mode mPages must already be set, since it is iterated here.
            for (PageWrapper page : mPages) {
                if (page.isViewed()) {
                    if (Objects.equals(page.getId(), mCurrentPageId)) {
                        found = true;
                        break;
                    }
                    mCurrentPageIndex++;
                }
            }
            if (!found) {
                // When nothing matches, the loop has counted every viewed page, and one is
                // subtracted. With no viewed pages at all the index becomes -1, which gives
                // getPageCount 0.
                mCurrentPageIndex--;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_FORM_NAME_ITEM:
                viewHolder = FormNameViewHolder.newInstance(parent);
                break;
            case VIEW_TYPE_SUMMARY_ITEM:
                viewHolder = SummaryViewHolder.newInstance(parent);
                // This listener calls mItemClickListener without a null check, so a listener must
                // be set whenever the summary is enabled.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mItemClickListener.onSummaryClick();
                    }
                });
                break;
            case VIEW_TYPE_PAGE_ITEM:
                // Final so the click listener reads the holder's mPage at click time. bind
                // replaces mPage whenever the holder is reused.
                final PageViewHolder pageViewHolder = PageViewHolder.newInstance(parent);
                viewHolder = pageViewHolder;
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mItemClickListener != null) {
                            mItemClickListener.onPageClick(pageViewHolder.mPage);
                        }
                    }
                });
                break;
            case VIEW_TYPE_DIVIDER:
                viewHolder = DividerViewHolder.newInstance(parent);
                break;
        }
        // Only the four types produced by getItemViewType reach here; any other value would yield
        // null.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();
        switch (itemViewType) {
            case VIEW_TYPE_PAGE_ITEM:
                int adjustedPosition = position - mFormNameSectionItemsCount; // account for the fact that the pages section might be below the form name section.
                // Maps the n-th page position to the n-th viewed page. Example: name set (offset
                // 2), pages A viewed, B unviewed, C viewed; position 3 gives adjusted 1, which is
                // C.
                PageWrapper page = mViewedPagesOnly ? getViewedPage(adjustedPosition) : getItem(adjustedPosition);
                // A null current id leaves every page unselected.
                boolean isSelected = mCurrentPageId != null && mCurrentPageId.equals(page.getId());
                ((PageViewHolder)holder).bind(page, isSelected);
                break;
            // Dividers and the summary item carry no data, so nothing is bound for them.
            case VIEW_TYPE_FORM_NAME_ITEM:
                ((FormNameViewHolder)holder).bind(mFormName);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        int pageCount = getPageCount();

        // The page range is tested first. Example: name set, 3 pages, summary enabled gives a
        // count of 7. Position 0 is the name, 1 a divider, 2 to 4 pages, 5 a divider and 6 the
        // summary (3 + 2 + 1).
        if (position >= mFormNameSectionItemsCount && position < mFormNameSectionItemsCount + pageCount) {
            return VIEW_TYPE_PAGE_ITEM;
        } else if (position == 0 && mFormNameSectionItemsCount > 0) {
            return VIEW_TYPE_FORM_NAME_ITEM;
        } else if (position == pageCount + mFormNameSectionItemsCount + 1) { // include the divider between page sections
            return VIEW_TYPE_SUMMARY_ITEM;
        } else {
            return VIEW_TYPE_DIVIDER;
        }
    }

    @Override
    public int getItemCount() {
        // The 2 extra items are the divider and summary that follow the pages.
        return mPages == null ? 0 : mFormNameSectionItemsCount + getPageCount() + (mSummaryEnabled ? 2 : 0);
    }

    public PageWrapper getItem(int position) {
        return mPages.get(position);
    }

    private PageWrapper getViewedPage(int index) {
        for (PageWrapper page : mPages) {
            // Post-decrement counts the index down at each viewed page, so the page seen when it
            // reaches zero is returned. It returns null if there are too few viewed pages.
            if (page.isViewed() && index-- == 0) {
                return page;
            }
        }
        return null;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * In viewed-only mode this is the current page's index among the viewed pages plus one, so the
     * list runs from the first viewed page through the current page, its rows read by getViewedPage.
     */
    private int getPageCount() {
        return mViewedPagesOnly ? mCurrentPageIndex + 1 : mPages.size();
    }

    /**
     * A common base so onCreateViewHolder can return any of the four holders. The private
     * constructor limits subclasses to these nested classes.
     */
    abstract static class ViewHolder extends RecyclerView.ViewHolder {

        private ViewHolder(View view) {
            super(view);
        }

    }

    private static class PageViewHolder extends ViewHolder {

        /**
         * Kept so the click listener set in onCreateViewHolder can report the page bound most
         * recently.
         */
        private PageWrapper mPage;
        private final TextView mMainText;
        private final ImageView mIcon;

        private static PageViewHolder newInstance(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_slideout_index, parent, false);
            return new PageViewHolder(view);
        }

        private PageViewHolder(View itemView) {
            super(itemView);
            mMainText = (TextView) itemView.findViewById(android.R.id.text1);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
        }

        private void bind(PageWrapper page, boolean isSelected) {
            mPage = page;
            mMainText.setText(page.getTitle());
            boolean showIcon = true;
            if (page.isViewed()) {
                if (page.hasError()) {
                    mIcon.setImageResource(R.drawable.ic_block);
                } else if (page.getValidationExceptionWrapper() != null) {
                    // The page's exception category index selects a category from its data record.
                    // That category's border colour tints the exception icon.
                    ValidationExceptionCategory category = page.getDataRecordWrapper().getExceptionCategory(page.getValidationExceptionWrapper().getExceptionCategoryIndex());
                    Drawable drawable = ViewUtils.getTintedDrawable(mIcon.getContext(), R.drawable.ic_exception, category.getBorderColor());
                    mIcon.setImageDrawable(drawable);
                } else {
                    mIcon.setImageResource(R.drawable.ic_valid);
                }
            } else if (page.alwaysSubmit()) {
                mIcon.setImageResource(R.drawable.ic_star_border_black_24dp);
            } else {
                showIcon = false;
            }
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not an icon shows.
            mIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
            // Marks the current page's item as selected.
            itemView.setSelected(isSelected);
        }

    }

    private static class DividerViewHolder extends ViewHolder {

        private static DividerViewHolder newInstance(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_form_navigation_drawer_divider, parent, false);
            return new DividerViewHolder(view);
        }

        private DividerViewHolder(View view) {
            super(view);
        }
    }

    private static class FormNameViewHolder extends ViewHolder {

        private static FormNameViewHolder newInstance(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_form_navigation_drawer_form_name, parent, false);
            return new FormNameViewHolder(view);
        }

        private FormNameViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Assumes the inflated layout's root view is a TextView.
         */
        private void bind(String formName) {
            ((TextView) itemView).setText(formName);
        }

    }

    private static class SummaryViewHolder extends ViewHolder {

        private static SummaryViewHolder newInstance(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_form_navigation_drawer_summary, parent, false);
            return new SummaryViewHolder(view);
        }

        private SummaryViewHolder(View itemView) {
            super(itemView);
        }

    }



}
