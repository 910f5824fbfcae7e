/*
 * Shows one form page in a single RecyclerView by chaining child adapters: a page title, one
 * adapter for each section, and a page footer. A global position is mapped to a child adapter by
 * adding up the item counts of the visible adapters in order, and the local position is then
 * passed on for view types and binding. Sections marked ignored stay in the full adapter list but
 * are left out of the visible one until their state changes. Expanded state is kept per section id
 * across setPage calls. The notify methods turn section-level changes into RecyclerView range
 * notifications.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cytario.forms.PageWrapper;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.forms.SectionWrapper;
import com.cytario.prontoforms.PageFragment;
import com.cytario.prontoforms.requests.ActivityRepeatSectionRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnRepeatRowSelectedListener, OnSectionExpandedListener {

    /**
     * View type ranges shared by the child adapters. onCreateViewHolder picks the first visible
     * adapter whose hasViewType accepts a type, so types produced by different adapters must not
     * overlap.
     */
    public static final int VIEW_TYPE_PAGE_CONTROLS_BASE = 0;
    public static final int VIEW_TYPE_SECTION_BASE = 10;
    public static final int VIEW_TYPE_SECTION_REPEAT_BASE = 10 * 1000;
    public static final int VIEW_TYPE_SECTION_FLOW_BASE = 1000 * 1000;

    /**
     * The page title and footer take the first two values of the page-controls range, 0 and 1.
     */
    public static final int VIEW_TYPE_PAGE_TITLE = VIEW_TYPE_PAGE_CONTROLS_BASE + 0;
    public static final int VIEW_TYPE_PAGE_FOOTER = VIEW_TYPE_PAGE_CONTROLS_BASE + 1;

    private final PageFragment mPageFragment;
    /**
     * Every adapter of the current page in page order, ignored sections included. insertSection
     * depends on this order to put a section back in its place.
     */
    private final List<ViewHolderAdapter> mAdapters = new ArrayList<>();
    /**
     * The subsequence of mAdapters that is shown; all position arithmetic runs over this list
     * only.
     */
    private final List<ViewHolderAdapter> mVisibleAdapters = new ArrayList<>();
    /**
     * Expanded flag per section id. It survives setPage, so a section keeps its state when the
     * page is rebuilt.
     */
    private HashMap<String, Boolean> mExpandedSections = new HashMap<>();

    public MultiSectionAdapter(PageFragment pageFragment) {
        mPageFragment = pageFragment;
    }

    /**
     * Index of a visible adapter together with the global position of its first item.
     */
    public static class AdapterPosition {
        private int mAdapterIndex;
        private int mPosition;

        /**
         * Only this class creates instances, so every AdapterPosition comes from a scan of the
         * visible list.
         */
        private AdapterPosition(int adapterIndex, int position) {
            mAdapterIndex = adapterIndex;
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    /**
     * The index is meaningful only until mVisibleAdapters changes; an AdapterPosition kept across
     * an insert or remove may point at a different adapter.
     */
    public ViewHolderAdapter getAdapter(AdapterPosition adapterPosition) {
        return mVisibleAdapters.get(adapterPosition.mAdapterIndex);
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes to it change the
     * adapter's state.
     */
    public HashMap<String, Boolean> getExpandedSections() {
        return mExpandedSections;
    }

    /**
     * Replaces the contents rather than the map instance, so getExpandedSections keeps returning
     * the same object. The new states take effect on the next setPage.
     */
    public void setExpandedSections(Map<String, Boolean> expandedStates) {
        mExpandedSections.clear();
        mExpandedSections.putAll(expandedStates);
    }

    public void setPage(PageWrapper page, OnChangePageListener changePageListener,
                        OnSendClickListener sendClickListener) {
        // Both lists are cleared first, so a null page leaves an empty list with no items.
        mAdapters.clear();
        mVisibleAdapters.clear();
        if (page != null) {
            PageTitleAdapter pageTitleAdapter = new PageTitleAdapter(page, changePageListener);
            mAdapters.add(pageTitleAdapter);
            mVisibleAdapters.add(pageTitleAdapter);
            for (SectionWrapper section : page.getSections()) {
                AbstractSectionAdapter adapter = AbstractSectionAdapter.create(this, mPageFragment, section);

                // A saved state wins; otherwise the adapter's default is recorded so later
                // rebuilds reuse it.
                Boolean isExpanded = mExpandedSections.get(section.getSectionId());
                if (isExpanded != null) {
                    adapter.setExpanded(isExpanded);
                } else {
                    mExpandedSections.put(section.getSectionId(), adapter.isExpanded());
                }

                // Repeat sections report row taps back to this adapter, which turns them into a
                // row request.
                if (adapter instanceof RepeatSectionAdapter) {
                    ((RepeatSectionAdapter) adapter).setOnRepeatRowSelectedListener(this);
                }

                mAdapters.add(adapter);
                // Ignored sections are still created and kept in mAdapters, so insertSection can
                // show them later.
                if (!section.isIgnored()) {
                    mVisibleAdapters.add(adapter);
                }
            }
            PageFooterAdapter pageFooterAdapter = new PageFooterAdapter(page, sendClickListener);
            mAdapters.add(pageFooterAdapter);
            mVisibleAdapters.add(pageFooterAdapter);
        }

        // Full refresh, since every position may have changed.
        notifyDataSetChanged();
    }

    /**
     * Converts an offset inside a section adapter to a global position by adding the item counts
     * of the visible adapters before it. Returns -1 when the adapter is not visible.
     */
    private int findItemPosition(AbstractSectionAdapter adapter, int offset) {
        int position = 0;
        for (ViewHolderAdapter current : mVisibleAdapters) {
            if (adapter == current) {
                return position + offset;
            } else {
                position += current.getItemCount();
            }
        }
        return -1;
    }

    /**
     * Only section adapters whose id matches the entry are asked. If a matching adapter returns
     * -1, the scan goes on past it and still adds its item count.
     */
    public int findItemPosition(FormPath.Entry entry) {
        int position = 0;
        for (int i = 0; i < mVisibleAdapters.size(); i++) {
            ViewHolderAdapter adapter = mVisibleAdapters.get(i);
            if (adapter instanceof AbstractSectionAdapter) {
                if (((AbstractSectionAdapter) adapter).getSection().getSectionId().equals(entry.getSectionId())) {
                    int itemPosition = ((AbstractSectionAdapter) adapter).findItemPosition(entry);
                    if (itemPosition != -1) {
                        return position + itemPosition;
                    }
                }
            }

            position += adapter.getItemCount();
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: visible adapters with 1, 4 and 1 items. Position 3 falls in the second adapter,
        // which starts at 1, so that adapter is asked about local position 2.
        AdapterPosition adapterPosition = getAdapterPosition(position);
        return getAdapter(adapterPosition).getItemViewType(
                position - adapterPosition.mPosition);
    }

    @Override
    public long getItemId(int position) {
        // No stable ids are reported.
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ViewHolderAdapter adapter : mVisibleAdapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only visible adapters are asked, and the first one that claims the type creates the
        // holder.
        for (ViewHolderAdapter adapter : mVisibleAdapters) {
            if (adapter.hasViewType(viewType)) {
                return (RecyclerView.ViewHolder) adapter.onCreateViewHolder(parent, viewType);
            }
        }
        throw new IllegalArgumentException("Invalid view type: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterPosition adapterPosition = getAdapterPosition(position);
        getAdapter(adapterPosition).onBindViewHolder(holder,
                position - adapterPosition.mPosition);
    }

    @Override
    public void onSectionExpanded(int position, boolean expanded) {
        AdapterPosition adapterPosition = getAdapterPosition(position);
        ViewHolderAdapter adapter = getAdapter(adapterPosition);
        if (adapter instanceof AbstractSectionAdapter) {
            AbstractSectionAdapter sectionAdapter = (AbstractSectionAdapter) adapter;
            sectionAdapter.setExpanded(expanded);
            // Stored by id so a rebuilt page reopens the section the same way.
            mExpandedSections.put(sectionAdapter.getSection().getSectionId(), expanded);

            // Content items start one after the adapter's first position. Their count is read
            // after setExpanded.
            if (expanded) {
                notifyItemRangeInserted(adapterPosition.mPosition + 1, sectionAdapter.getContentItemCount());
            } else {
                notifyItemRangeRemoved(adapterPosition.mPosition + 1, sectionAdapter.getContentItemCount());
            }
        }
    }

    @Override
    public void onRepeatRowSelected(RepeatSectionWrapper repeatSection, int position) {
        AdapterPosition sectionAdapterPosition = getSectionAdapterPosition(repeatSection.getSectionId());
        if (sectionAdapterPosition != null) {
            ViewHolderAdapter adapter = getAdapter(sectionAdapterPosition);
            if (adapter instanceof RepeatSectionAdapter) {
                int adapterIndex = position - sectionAdapterPosition.mPosition - 1 - ((RepeatSectionAdapter) adapter).getContentOffset();
                // A negative index, as for items before the rows, launches nothing.
                if (adapterIndex >= 0 && adapterIndex < adapter.getItemCount()) {
                    FormPath rowPath = repeatSection.getPath().builder().row(adapterIndex).build();
                    // The fragment's activity must be an AbstractFormActivity, or this cast
                    // throws.
                    ActivityRepeatSectionRequest.launch((AbstractFormActivity) mPageFragment.getActivity(), rowPath);
                }
            }
        }
    }

    /**
     * The title and footer each have one item, so their adapter's start position is the item to
     * refresh.
     */
    public void notifyPagesChanged() {
        int position = 0;
        for (int i = 0; i < mVisibleAdapters.size(); i++) {
            ViewHolderAdapter adapter = mVisibleAdapters.get(i);
            if (adapter instanceof PageTitleAdapter || adapter instanceof PageFooterAdapter) {
                notifyItemChanged(position);
            }
            position += adapter.getItemCount();
        }
    }

    public void notifySectionRowAdded(String sectionId, int rowIndex) {
        AdapterPosition sectionAdapterPosition = getSectionAdapterPosition(sectionId);
        if (sectionAdapterPosition != null) {
            ViewHolderAdapter adapter = getAdapter(sectionAdapterPosition);
            if (adapter instanceof AbstractSectionAdapter) {
                AbstractSectionAdapter sectionAdapter = (AbstractSectionAdapter) adapter;
                // The new row sits after the adapter's first item and its content offset, at its
                // row index.
                int position = sectionAdapterPosition.mPosition + 1;
                notifyItemInserted(position +
                        sectionAdapter.getContentOffset() +
                        rowIndex);

                // The error item's position uses the content count read after the row was added,
                // so it comes after the new last content item.
                notifyErrorChanged(sectionAdapter,
                        sectionAdapterPosition.mPosition + 1 +
                                sectionAdapter.getContentItemCount());
            }
        }
    }

    public void notifySectionRowsRemoved(String sectionId, int rowIndex, int rowCount) {
        AdapterPosition sectionAdapterPosition = getSectionAdapterPosition(sectionId);
        if (sectionAdapterPosition != null) {
            ViewHolderAdapter adapter = getAdapter(sectionAdapterPosition);
            if (adapter instanceof AbstractSectionAdapter) {
                AbstractSectionAdapter sectionAdapter = (AbstractSectionAdapter) adapter;
                int position = sectionAdapterPosition.mPosition + 1;
                // Removes rowCount items starting at the first removed row. The error item is then
                // rechecked at a position based on the content count after removal.
                notifyItemRangeRemoved(position + sectionAdapter.getContentOffset() + rowIndex, rowCount);

                notifyErrorChanged(sectionAdapter, position + sectionAdapter.getContentItemCount());
            }
        }
    }

    /**
     * Compares the adapter's error flag with the section's current error. If both are set, the
     * item is refreshed; if only the flag is set, the item is removed; if only the error is set,
     * it is inserted; if neither, nothing happens. The flag is updated before notifying, so the
     * adapter's count matches what RecyclerView is told.
     */
    private void notifyErrorChanged(AbstractSectionAdapter sectionAdapter, int position) {
        if (sectionAdapter.hasError()) {
            if (sectionAdapter.getSection().getError() != null) {
                notifyItemChanged(position);
            } else {
                sectionAdapter.setError(false);
                notifyItemRemoved(position);
            }
        } else {
            if (sectionAdapter.getSection().getError() != null) {
                sectionAdapter.setError(true);
                notifyItemInserted(position);
            }
        }
    }

    public void notifyFooterChanged(String sectionId) {
        AdapterPosition sectionAdapterPosition = getSectionAdapterPosition(sectionId);
        if (sectionAdapterPosition != null) {
            ViewHolderAdapter adapter = getAdapter(sectionAdapterPosition);
            if (adapter instanceof RepeatSectionAdapter) {
                RepeatSectionAdapter repeatSectionAdapter = (RepeatSectionAdapter) adapter;
                // Footer questions follow the first item, the content offset, the rows and one
                // more item. Example: start 5, offset 2 and 3 rows give 5 + 2 + 1 + 3 + 1 = 12.
                int position = sectionAdapterPosition.mPosition +
                        repeatSectionAdapter.getContentOffset() +
                        1 + repeatSectionAdapter.getRowCount() + 1;
                notifyItemRangeChanged(position, repeatSectionAdapter.getFooterQuestionCount());
            }
        }
    }

    public void notifySectionChanged(SectionWrapper section) {
        // An ignored section is removed from view. A section that is not currently visible is
        // inserted, and a visible one is refreshed as a whole range.
        if (section.isIgnored()) {
            removeSection(section);
        } else {
            AdapterPosition sectionAdapterPosition = getSectionAdapterPosition(section.getSectionId());
            if (sectionAdapterPosition == null) {
                insertSection(section);
            } else {
                notifyItemRangeChanged(
                        sectionAdapterPosition.getPosition(),
                        getAdapter(sectionAdapterPosition).getItemCount());
            }
        }
    }

    private void insertSection(SectionWrapper section) {
        // Walks mAdapters with i pointing at the next visible adapter. A hidden adapter matching
        // the id is inserted at i, which keeps page order. Example: with all = [title, A, B, C,
        // footer] and visible = [title, A, C, footer], adding B inserts it at index 2. Nothing
        // happens if no adapter matches.
        int i = 0;
        for (ViewHolderAdapter adapter : mAdapters) {
            if (adapter == (i < mVisibleAdapters.size() ? mVisibleAdapters.get(i) : null)) {
                i++;
            } else if (adapter instanceof AbstractSectionAdapter &&
                    TextUtils.equals(((AbstractSectionAdapter) adapter).getSection().getSectionId(),
                            section.getSectionId())) {
                mVisibleAdapters.add(i, adapter);
                int size = adapter.getItemCount();
                // Looked up after the insertion, so the position already counts the adapters
                // before it.
                AdapterPosition insertedPosition = getSectionAdapterPosition(section.getSectionId());
                notifyItemRangeInserted(insertedPosition.getPosition(), size);
                break;
            }
        }
    }

    private void removeSection(SectionWrapper section) {
        AdapterPosition position = getSectionAdapterPosition(section.getSectionId());
        if (position != null) {
            // Position and size are read before removal, because afterwards the section can no
            // longer be found.
            int itemPosition = position.getPosition();
            // The cast holds because getSectionAdapterPosition matches only section adapters.
            AbstractSectionAdapter sectionAdapter = (AbstractSectionAdapter) getAdapter(position);
            int size = sectionAdapter.getItemCount();
            mVisibleAdapters.remove(sectionAdapter);
            notifyItemRangeRemoved(itemPosition, size);
        }
    }

    /**
     * Returns the first visible section adapter with this id and its start position, or null when
     * the section is hidden or absent.
     */
    public AdapterPosition getSectionAdapterPosition(String sectionId) {
        int position = 0;
        for (int i = 0; i < mVisibleAdapters.size(); i++) {
            ViewHolderAdapter adapter = mVisibleAdapters.get(i);
            if (isSectionAdapter(adapter, sectionId)) {
                return new AdapterPosition(i, position);
            } else {
                position += adapter.getItemCount();
            }
        }
        return null;
    }

    /**
     * Throws for a position at or past the total item count, and for any position when no adapters
     * are visible.
     */
    private AdapterPosition getAdapterPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mVisibleAdapters.size(); i++) {
            if (position < offset + mVisibleAdapters.get(i).getItemCount()) {
                return new AdapterPosition(i, offset);
            }
            offset += mVisibleAdapters.get(i).getItemCount();
        }
        throw new IllegalArgumentException("Invalid position.");
    }

    private boolean isSectionAdapter(ViewHolderAdapter adapter, String sectionId) {
        if (adapter instanceof AbstractSectionAdapter) {
            // TextUtils.equals treats two null ids as equal.
            return TextUtils.equals(
                    sectionId, ((AbstractSectionAdapter) adapter).getSection().getSectionId());
        }
        return false;
    }

    /**
     * True only for items that are rows of a repeat section. Other section adapters use an empty
     * list, so they never match.
     */
    public boolean isRepeatRow(int position) {
        AdapterPosition adapterPosition = getAdapterPosition(position);
        ViewHolderAdapter adapter = getAdapter(adapterPosition);
        if (adapter instanceof AbstractSectionAdapter) {
            AbstractSectionAdapter sectionAdapter = (AbstractSectionAdapter) adapter;
            int adapterIndex = position - adapterPosition.getPosition()
                    - 1 - sectionAdapter.getContentOffset();

            List<RowWrapper> rows = sectionAdapter instanceof RepeatSectionAdapter
                    ? ((RepeatSectionAdapter) sectionAdapter).getSection().getRows()
                    : Collections.<RowWrapper>emptyList();

            return adapterIndex >= 0 && adapterIndex < rows.size();
        } else {
            return false;
        }
    }

    /**
     * Both positions are measured from the adapter that holds fromPosition, so a move succeeds
     * only when both land on rows of that repeat section. The rows are swapped in the list
     * returned by getRows before RecyclerView is told.
     */
    public boolean onItemMoved(int fromPosition, int toPosition) {
        AdapterPosition adapterPosition = getAdapterPosition(fromPosition);
        ViewHolderAdapter adapter = getAdapter(adapterPosition);
        if (adapter instanceof AbstractSectionAdapter) {
            AbstractSectionAdapter sectionAdapter = (AbstractSectionAdapter) adapter;

            int adapterIndexFrom = fromPosition - adapterPosition.getPosition()
                    - 1 - sectionAdapter.getContentOffset();
            int adapterIndexTo = toPosition - adapterPosition.getPosition()
                    - 1 - sectionAdapter.getContentOffset();

            List<RowWrapper> rows = sectionAdapter instanceof RepeatSectionAdapter
                    ? ((RepeatSectionAdapter) sectionAdapter).getSection().getRows()
                    : Collections.<RowWrapper>emptyList();
            if (adapterIndexFrom >= 0 && adapterIndexFrom < rows.size() &&
                    adapterIndexTo >= 0 && adapterIndexTo < rows.size()) {
                Collections.swap(rows, adapterIndexFrom, adapterIndexTo);
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        }
        return false;
    }

    public void notifyQuestionVisibilityChanged(QuestionWrapper question) {
        AdapterPosition adapterPosition = getSectionAdapterPosition(
                question.getPath().getLastEntry().getSectionId());
        // Sections that are not visible are skipped.
        if (adapterPosition == null) return;

        // The section adapter receives this adapter, which gives it access to the offset-based
        // notify methods below.
        ViewHolderAdapter adapter = getAdapter(adapterPosition);
        ((AbstractSectionAdapter) adapter).updateQuestions(this, question);
    }

    /**
     * The offset is local to the section adapter. Nothing is sent when that adapter is not
     * visible.
     */
    protected void notifyItemRemoved(AbstractSectionAdapter adapter, int offset) {
        int adapterPosition = findItemPosition(adapter, offset);
        if (adapterPosition >= 0) {
            notifyItemRemoved(adapterPosition);
        }
    }

    /**
     * Same mapping as above, for an inserted item.
     */
    protected void notifyItemAdded(AbstractSectionAdapter adapter, int offset) {
        int adapterPosition = findItemPosition(adapter, offset);
        if (adapterPosition >= 0) {
            notifyItemInserted(adapterPosition);
        }
    }
}
