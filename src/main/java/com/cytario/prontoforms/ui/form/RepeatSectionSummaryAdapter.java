/*
 * Supplies the summary list. Positions 0 to n-1 are the section's rows, position n is a single
 * add-new item, and the remaining positions are the footer's visible questions; for example, 3
 * rows and 2 visible footer questions give 6 items. Nothing is shown until updateSection provides
 * a section, which also fixes the shared item width and takes a snapshot of the non-hidden footer
 * questions. Selection is a set of row positions: in selection mode a row tap toggles its position
 * and reports to the click listener, otherwise the tap opens that row through
 * ActivityRepeatSectionRequest.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.requests.ActivityRepeatSectionRequest;
import com.cytario.prontoforms.ui.form.views.RepeatAddItemViewHolder;
import com.cytario.prontoforms.ui.form.views.RepeatFooterQuestionViewHolder;
import com.cytario.prontoforms.ui.form.views.RepeatRowViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RepeatSectionSummaryAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnRepeatRowSelectedListener {

    public static final int VIEW_TYPE_REPEAT_ROW = 0;
    public static final int VIEW_TYPE_REPEAT_ADD_NEW = 1;
    public static final int VIEW_TYPE_REPEAT_FOOTER_QUESTION = 2;

    private AbstractFormActivity mActivity;
    private RepeatSectionWrapper mSection;
    /**
     * Only true entries are stored, because deselection deletes the key, so size() is the selected
     * count and the keys are the selected row positions.
     */
    private SparseBooleanArray mSelectedItems;
    private boolean mInSelectionMode;
    /**
     * Stays 0 while there is no section, so items then fall back to the parent's width.
     */
    private int mAvailableWidth;
    private List<QuestionWrapper> mFooterQuestions;
    private OnItemClickListener mClickListener;

    public RepeatSectionSummaryAdapter(AbstractFormActivity activity, OnItemClickListener clickListener) {
        mActivity = activity;
        mClickListener = clickListener;
        mSelectedItems = new SparseBooleanArray();
        mFooterQuestions = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 rows, positions 0 to 2 are rows, position 3 is add-new, and positions from 4 on
        // are footer questions.
        if (position < mSection.getRows().size()) {
            return VIEW_TYPE_REPEAT_ROW;
        }

        if (position == mSection.getRows().size()) {
            return VIEW_TYPE_REPEAT_ADD_NEW;
        }

        return VIEW_TYPE_REPEAT_FOOTER_QUESTION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same width rule as the activity's header, so rows line up with the header
        // columns.
        int width = Math.max(mAvailableWidth, parent.getWidth());
        switch (viewType) {
            case VIEW_TYPE_REPEAT_ROW:
                return RepeatRowViewHolder.newInstance(parent, mSection, width, this);
            case VIEW_TYPE_REPEAT_ADD_NEW:
                return RepeatAddItemViewHolder.newInstance(mActivity, parent, width, false);
            case VIEW_TYPE_REPEAT_FOOTER_QUESTION:
                return RepeatFooterQuestionViewHolder.newInstance(parent, width);
            default:
                throw new IllegalArgumentException("Invalid view type.");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RepeatRowViewHolder) {
            RepeatRowViewHolder repeatRowViewHolder = (RepeatRowViewHolder) holder;
            // Selection is looked up by position, so a highlight belongs to a position and not to
            // a row object.
            repeatRowViewHolder.bind(mSection.getRow(position), mSelectedItems.get(position, false));
        } else if (holder instanceof RepeatAddItemViewHolder) {
            RepeatAddItemViewHolder repeatAddItemViewHolder = (RepeatAddItemViewHolder) holder;
            repeatAddItemViewHolder.bind(mSection);
        } else if (holder instanceof RepeatFooterQuestionViewHolder) {
            RepeatFooterQuestionViewHolder repeatFooterQuestionViewHolder = (RepeatFooterQuestionViewHolder) holder;
            // Skips past the rows and the add-new slot. With 3 rows, position 4 maps to question
            // 0, which is flagged as the first footer question.
            int questionIndex = position - mSection.getRows().size() - 1;
            repeatFooterQuestionViewHolder.bind(mFooterQuestions.get(questionIndex), questionIndex == 0);
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the add-new item, which is present even when there are no rows and no footer.
        return (mSection == null)
                ? 0
                : mSection.getRows().size() + getFooterQuestionCount() + 1;
    }

    public int getFooterQuestionCount() {
        return mFooterQuestions.size();
    }

    @Override
    public void onRepeatRowSelected(RepeatSectionWrapper repeatSection, int rowNumber) {
        if (mInSelectionMode) {
            toggleSelection(rowNumber);
            mClickListener.onItemClicked(rowNumber);
        } else {
            // Builds the path to the tapped row from the section's own path and opens it for
            // editing.
            FormPath sectionPath = repeatSection.getPath().builder().row(rowNumber).build();
            ActivityRepeatSectionRequest.launch(mActivity, sectionPath);
        }
    }

    public void toggleSelection(int pos) {
        if (mSelectedItems.get(pos, false)) {
            mSelectedItems.delete(pos);
        } else {
            mSelectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Makes no notify call, so it suits restoring selection before any rows are bound.
     */
    public void addSelectedItem(int pos, boolean selected) {
        if (selected) {
            mSelectedItems.put(pos, true);
        } else {
            mSelectedItems.delete(pos);
        }
    }

    public void clearSelections() {
        mSelectedItems.clear();
        mInSelectionMode = false;
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Keys come back in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }

    public boolean isInSelectionMode() {
        return mInSelectionMode;
    }

    public void setInSelectionMode(boolean inSelectionMode) {
        mInSelectionMode = inSelectionMode;
    }

    public void updateSection(RepeatSectionWrapper section) {
        mSection = section;
        // The footer list is rebuilt from scratch on each call, and hidden questions are left out
        // as of the moment of that call.
        mFooterQuestions.clear();
        mAvailableWidth = 0;

        if (mSection != null) {
            int sectionIndent = mActivity.getResources().getDimensionPixelSize(R.dimen.question_separator_margin);
            mAvailableWidth = section.getFullWidth() + (2 * sectionIndent);

            if (mSection.getFooter() != null) {
                for (QuestionWrapper question : mSection.getFooter().getQuestions()) {
                    if (!question.isHidden()) {
                        mFooterQuestions.add(question);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Swaps the two entries in the list returned by getRows and animates the move. It returns
     * false for positions outside the rows, such as the add-new item or the footer, so the drag
     * does not move.
     */
    public boolean onItemMoved(int fromPosition, int toPosition) {
        List<RowWrapper> rows = mSection.getRows();
        if (fromPosition < 0 || fromPosition >= rows.size() || toPosition < 0 || toPosition >= rows.size()) {
            return false;
        }
        Collections.swap(rows, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public boolean isRepeatRow(int position) {
        return position >= 0 && position < mSection.getRows().size();
    }

    public void notifyFooterChanged() {
        if (mSection != null) {
            // The footer starts after the rows and the add-new slot. With 3 rows and 2 questions,
            // positions 4 and 5 are refreshed.
            notifyItemRangeChanged(1 + mSection.getRows().size(), getFooterQuestionCount());
        }
    }

    public void notifyAddNewItemChanged() {
        if (mSection != null) {
            // The add-new item always sits at the position equal to the row count.
            notifyItemChanged(mSection.getRows().size());
        }
    }

    interface OnItemClickListener {
        void onItemClicked(int position);
    }
}
