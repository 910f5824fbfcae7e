/*
 * Base RecyclerView adapter for one form section. Its rows are an optional title row, then content
 * rows while the section is expanded, then an error row when the section has an error. The create
 * factory picks the flow or repeat subclass. Subclasses supply content rows by positions relative
 * to the content offset, and this class maps absolute positions and view types onto them.
 * updateQuestions keeps the visible-question list in step with one question's hidden state and
 * tells the MultiSectionAdapter what changed.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.cytario.forms.FlowSectionWrapper;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.SectionWrapper;
import com.cytario.prontoforms.PageFragment;
import com.cytario.prontoforms.ui.form.views.SectionErrorViewHolder;
import com.cytario.prontoforms.ui.form.views.SectionTitleViewHolder;

import java.util.List;

public abstract class AbstractSectionAdapter<SW extends SectionWrapper> implements ViewHolderAdapter<RecyclerView.ViewHolder> {
    /**
     * Only flow and repeat section wrappers are accepted; any other section type throws
     * IllegalArgumentException.
     */
    public static AbstractSectionAdapter create(OnSectionExpandedListener listener, PageFragment pageFragment, SectionWrapper section) {
        AbstractSectionAdapter sectionAdapter = null;

        if (section instanceof FlowSectionWrapper) {
            sectionAdapter = new FlowSectionAdapter(listener, pageFragment, (FlowSectionWrapper)section);
        } else if (section instanceof RepeatSectionWrapper) {
            sectionAdapter = new RepeatSectionAdapter(listener, pageFragment, (RepeatSectionWrapper)section);
        } else {
            throw new IllegalArgumentException("Invalid section type.");
        }

        return sectionAdapter;
    }

    /**
     * Reserved view types that hasViewType and onCreateViewHolder check before content types, so
     * subclass content types must use other values.
     */
    public static final int VIEW_TYPE_SECTION_TITLE = 10;
    public static final int VIEW_TYPE_ERROR_VIEW = 11;

    private final OnSectionExpandedListener mListener;
    private final PageFragment mPageFragment;
    protected final SW mSection;

    private boolean mExpanded;
    private boolean mError;

    protected abstract List<QuestionWrapper> getVisibleQuestions();
    protected abstract List<QuestionWrapper> getQuestions();

    protected abstract int getContentItemCount();

    protected abstract boolean hasContentViewType(int viewType);
    protected abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType);
    protected abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);
    protected abstract int getContentItemViewType(int position);

    public AbstractSectionAdapter(OnSectionExpandedListener listener, PageFragment pageFragment, SW section) {
        mListener = listener;
        mPageFragment = pageFragment;
        mSection = section;

        // A section starts expanded unless its style asks to start collapsed; a missing style also
        // means expanded.
        mExpanded = mSection.getSection().getStyle() == null || !mSection.getSection().getStyle().getStartCollapsed();

        // The starting error flag follows whether the wrapper has an error; setError changes it
        // later.
        mError = mSection.getError() != null;
    }

    public PageFragment getPageFragment() {
        return mPageFragment;
    }

    public SW getSection() {
        return mSection;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setError(boolean error) {
        mError = error;
    }

    public boolean hasError() {
        return mError;
    }

    /**
     * Example: with a visible title, 3 content rows, expanded and an error, the count is 1 + 3 + 1
     * = 5; collapsed, it is 1 + 0 + 1 = 2.
     */
    @Override public final int getItemCount() {
        return
            getContentOffset()
            + (mExpanded ? getContentItemCount() : 0)
            + (hasError() ? 1 : 0);
    }

    @Override public final boolean hasViewType(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_SECTION_TITLE:
            case VIEW_TYPE_ERROR_VIEW:
                return true;

            default:
                return hasContentViewType(viewType);
        }
    }

    /**
     * Example: a title, 2 content rows and an error give 4 items. Position 0 is the title,
     * position 3 is the error, and position 2 maps to content position 2 - 1 = 1.
     */
    @Override public final int getItemViewType(final int position) {
        if (position == 0 && isTitleVisible())
            return VIEW_TYPE_SECTION_TITLE;
        else if (hasError() && position == getItemCount() - 1)
            return VIEW_TYPE_ERROR_VIEW;

        return getContentItemViewType(position - getContentOffset());
    }

    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case VIEW_TYPE_SECTION_TITLE:
                holder = SectionTitleViewHolder.newInstance(parent, mListener);
                break;

            case VIEW_TYPE_ERROR_VIEW:
                holder = SectionErrorViewHolder.newInstance(parent, parent.getWidth());
                break;

            default:
                holder = onCreateContentViewHolder(parent, viewType);
                break;
        }

        return holder;
    }

    /**
     * The binding is chosen by holder class rather than by position; content positions are shifted
     * by the same offset as in getItemViewType.
     */
    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionTitleViewHolder)
            ((SectionTitleViewHolder)holder).bind(getSection(), mExpanded);
        else if (holder instanceof SectionErrorViewHolder)
            ((SectionErrorViewHolder)holder).bind(getSection().getError());
        else
            onBindContentViewHolder(holder, position - getContentOffset());
    }

    /**
     * A null showHeader flag hides the title.
     */
    protected boolean isTitleVisible() {
        Boolean flag = getSection().getSection().getShowHeader();

        return flag != null && flag;
    }

    public int getContentOffset() {
        return isTitleVisible() ? 1 : 0;
    }

    public abstract int findItemPosition(FormPath.Entry entry);

    public abstract int findItemPosition(String path);

    /**
     * Walks the full question list beside the visible list, where index counts the visible
     * questions already passed. The list from getVisibleQuestions is changed in place, so
     * subclasses must return their own mutable list. Example: for questions A, B, C with A and C
     * visible, showing B works like this. A matches qq=A and index becomes 1. B then meets qq=C,
     * is the section question and is inserted at index 1. If the question is already visible, the
     * loop stops without a change.
     */
    protected void updateQuestions(MultiSectionAdapter adapter, QuestionWrapper sectionQuestion) {
        List<QuestionWrapper> visibleQuestions = getVisibleQuestions();

        if (!sectionQuestion.isHidden()) {
            int index = 0;

            for (QuestionWrapper q : getQuestions()) {
                QuestionWrapper qq = index < visibleQuestions.size() ? visibleQuestions.get(index) : null;

                if (sectionQuestion == qq)
                    break;

                if (q == qq)
                    index++;
                else if (q == sectionQuestion) {
                    visibleQuestions.add(index, sectionQuestion);

                    // The position is looked up after the insert, so it is B's new row.
                    adapter.notifyItemAdded(this, findItemPosition(sectionQuestion.getId()));

                    break;
                }
            }
        } else {
            int position = findItemPosition(sectionQuestion.getId());

            // A hidden question that is already absent from the rows gives a negative position and
            // nothing is removed.
            if (position >= 0) {
                visibleQuestions.remove(sectionQuestion);

                adapter.notifyItemRemoved(this, position);
            }
        }
    }
}
