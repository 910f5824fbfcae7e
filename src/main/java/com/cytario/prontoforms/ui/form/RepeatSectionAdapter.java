/*
 * Supplies the content rows of one repeat section to a RecyclerView, in a fixed order: a header,
 * one row per repeat entry, an add-new row, then the footer questions that were not hidden when
 * the adapter was built. The counts, view types, binding and item-position lookup all use the same
 * offsets, so changing the order means changing every one of them together. Header and row view
 * types are shifted by a number derived from the section id. Because RecyclerView recycles holders
 * per view type, this keeps one section's header and row holders from being reused for another
 * section. The add-new and footer types are shared by every section.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.prontoforms.PageFragment;
import com.cytario.prontoforms.ui.form.views.RepeatAddItemViewHolder;
import com.cytario.prontoforms.ui.form.views.RepeatFooterQuestionViewHolder;
import com.cytario.prontoforms.ui.form.views.RepeatHeaderViewHolder;
import com.cytario.prontoforms.ui.form.views.RepeatRowViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepeatSectionAdapter extends AbstractSectionAdapter<RepeatSectionWrapper> {

    public static final int VIEW_TYPE_REPEAT_ROW = 20000;
    public static final int VIEW_TYPE_REPEAT_ADD_NEW = 10000;
    public static final int VIEW_TYPE_REPEAT_FOOTER_QUESTION = 10001;
    public static final int VIEW_TYPE_REPEAT_HEADER = 11000;

    /**
     * Row list read from the section at construction; counts and view types use this field, while
     * binding reads getSection().getRows() again.
     */
    private final List<RowWrapper> mRows;
    /**
     * Filled once in the constructor, so a footer question that becomes visible or hidden later is
     * not reflected here.
     */
    private final List<QuestionWrapper> mFooterQuestions;
    private OnRepeatRowSelectedListener mListener;
    private final int mUniqueRepeatId;

    /**
     * Static and never cleared, so each section id keeps the number it first received for the life
     * of the process.
     */
    private static final Map<String, Integer> REPEAT_IDENTIFIER = new HashMap<>();

    /**
     * Returns the stored number, or assigns the current map size; ids "a", "b", "a" get 0, 1, 0.
     */
    private static final int getUniqueIdentifier(String name) {
        if (!REPEAT_IDENTIFIER.containsKey(name)) {
            REPEAT_IDENTIFIER.put(name, REPEAT_IDENTIFIER.size());
        }
        return REPEAT_IDENTIFIER.get(name);
    }

    public RepeatSectionAdapter(OnSectionExpandedListener listener, PageFragment pageFragment, RepeatSectionWrapper section) {
        super(listener, pageFragment, section);
        mRows = section.getRows();
        mFooterQuestions = new ArrayList<>();
        // With no footer the list stays empty and the content is just the header, rows and add-new
        // row.
        if (section.getFooter() != null) {
            for (QuestionWrapper question : section.getFooter().getQuestions()) {
                if (!question.isHidden())
                    mFooterQuestions.add(question);
            }
        }
        mUniqueRepeatId = getUniqueIdentifier(section.getSectionId());
    }

    @Override
    public int getContentItemCount() {
        // The 2 is the header plus the add-new row; 3 rows and 2 footer questions give 7.
        return 2 + getRowCount() + getFooterQuestionCount();
    }

    public int getRowCount() {
        return mRows.size();
    }

    public int getFooterQuestionCount() {
        return mFooterQuestions.size();
    }

    @Override
    protected boolean hasContentViewType(int viewType) {
        // Header and row types must be compared with the offset added, matching what
        // getContentItemViewType returns.
        return (viewType == VIEW_TYPE_REPEAT_ADD_NEW || viewType == VIEW_TYPE_REPEAT_FOOTER_QUESTION ||
                viewType == mUniqueRepeatId + VIEW_TYPE_REPEAT_HEADER || viewType == mUniqueRepeatId + VIEW_TYPE_REPEAT_ROW);
    }

    @Override
    protected int getContentItemViewType(int position) {
        // With 3 rows and 2 footer questions: 0 is the header, 1–3 are rows, 4 is add-new and 5–6
        // are footer questions; 7 or more throws.
        if (position == 0) {
            return mUniqueRepeatId + VIEW_TYPE_REPEAT_HEADER;
        } else if (position < 1 + mRows.size()) {
            return mUniqueRepeatId + VIEW_TYPE_REPEAT_ROW;
        } else if (position < 2 + mRows.size()) {
            return VIEW_TYPE_REPEAT_ADD_NEW;
        } else if (position < 2 + mRows.size() + mFooterQuestions.size()) {
            return VIEW_TYPE_REPEAT_FOOTER_QUESTION;
        }
        throw new IllegalArgumentException("Invalid view type for position " + position);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        // Usable width inside the parent's padding, passed to every holder.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (viewType == VIEW_TYPE_REPEAT_ADD_NEW) {
            // The page fragment's activity must be an AbstractFormActivity, or this cast throws
            // ClassCastException.
            return RepeatAddItemViewHolder.newInstance((AbstractFormActivity) getPageFragment().getActivity(), parent, width, true);
        } else if (viewType == VIEW_TYPE_REPEAT_FOOTER_QUESTION) {
            return RepeatFooterQuestionViewHolder.newInstance(parent, width);
        } else if (viewType == mUniqueRepeatId + VIEW_TYPE_REPEAT_HEADER) {
            return RepeatHeaderViewHolder.newInstance(parent, getSection(), width);
        } else if (viewType == mUniqueRepeatId + VIEW_TYPE_REPEAT_ROW) {
            return RepeatRowViewHolder.newInstance(parent, getSection(), width, mListener);
        }
        throw new IllegalArgumentException("Invalid view type.");
    }

    @Override
    protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RepeatHeaderViewHolder) {
            RepeatHeaderViewHolder headerViewHolder = (RepeatHeaderViewHolder) holder;
            headerViewHolder.bind(getSection().getSection().getLayout());
        } else if (holder instanceof RepeatRowViewHolder) {
            RepeatRowViewHolder rowViewHolder = (RepeatRowViewHolder) holder;
            // Subtracting 1 skips the header, so position 1 binds row 0.
            rowViewHolder.bind(getSection().getRows().get(position - 1), false);
        } else if (holder instanceof RepeatAddItemViewHolder) {
            RepeatAddItemViewHolder addItemViewHolder = (RepeatAddItemViewHolder) holder;
            addItemViewHolder.bind(getSection());
        } else if (holder instanceof RepeatFooterQuestionViewHolder) {
            RepeatFooterQuestionViewHolder footerQuestionViewHolder = (RepeatFooterQuestionViewHolder) holder;
            // With 3 rows, position 5 gives 5-1-3-1 = 0, which binds the first footer question and
            // marks it as first.
            int questionPosition = position - 1 /* header */ - getRowCount() - 1 /* add new */;
            footerQuestionViewHolder.bind(mFooterQuestions.get(questionPosition), questionPosition == 0 /* isFirst */);
        }
    }

    @Override
    public int findItemPosition(FormPath.Entry entry) {
        // An entry with a row index maps past the section's offset and the header; other entries
        // are searched among the visible footer questions.
        if (entry.getRowIndex() != null) {
            return getContentOffset() + 1 + entry.getRowIndex();
        } else {
            return findItemPosition(entry.getQuestionId());
        }
    }

    @Override
    public int findItemPosition(String questionId) {
        for (int i = 0; i < mFooterQuestions.size(); i++) {
            if (TextUtils.equals(mFooterQuestions.get(i).getId(), questionId)) {
                // With offset 10, 3 rows and i = 1 this gives 16; a question that was hidden at
                // construction is not found and yields -1.
                return getContentOffset() + mRows.size() + 2 + i;
            }
        }
        return -1;
    }

    @Override
    protected List<QuestionWrapper> getVisibleQuestions() {
        return mFooterQuestions;
    }

    @Override
    protected List<QuestionWrapper> getQuestions() {
        // Unlike getVisibleQuestions, this returns every footer question, hidden ones included, or
        // an empty list when there is no footer.
        if (mSection.getFooter() == null) {
            return new ArrayList<>();
        }
        return mSection.getFooter().getQuestions();
    }

    /**
     * Only row holders created after this call receive the new listener, because
     * onCreateContentViewHolder passes the current value to each new RepeatRowViewHolder.
     */
    public void setOnRepeatRowSelectedListener(OnRepeatRowSelectedListener listener) {
        mListener = listener;
    }

}
