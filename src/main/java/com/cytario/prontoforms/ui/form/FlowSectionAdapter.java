/*
 * Supplies RecyclerView content rows for the questions of a flow section, inside the header and
 * row framework of AbstractSectionAdapter. Hidden questions are filtered out once in the
 * constructor, and every position refers to that visible list. Each row's view type is a fixed
 * offset plus the QuestionViewFactory index. onCreateContentViewHolder subtracts the offset again
 * to build the matching view. Text-box rows share one focus listener that keeps only the focused
 * box's cursor visible. On every bind, each text box is also told the path of the next visible
 * text question.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cytario.forms.FlowSectionWrapper;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.PageFragment;
import com.cytario.prontoforms.ui.form.views.BaseTextBoxView;
import com.cytario.prontoforms.ui.form.views.QuestionView;
import com.cytario.prontoforms.ui.form.views.QuestionViewFactory;
import com.cytario.prontoforms.ui.form.views.QuestionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FlowSectionAdapter extends AbstractSectionAdapter<FlowSectionWrapper> {

    /**
     * The offset keeps question view types in their own range. For example, a factory size of 5
     * gives types 1000001 to 1000005, and hasContentViewType accepts exactly that range.
     */
    public static final int VIEW_TYPE_QUESTION_MIN_INDEX = 1000001;
    public static final int VIEW_TYPE_QUESTION_MAX_INDEX = VIEW_TYPE_QUESTION_MIN_INDEX + QuestionViewFactory.getFactorySize() - 1;

    private final List<QuestionWrapper> mQuestions = new ArrayList<>();
    /**
     * Shared by every text-box holder this adapter creates, so focus moving between rows hides the
     * cursor of the box that was focused before.
     */
    private EditText mLastFocusView;

    public FlowSectionAdapter(OnSectionExpandedListener onItemExpandedChangedListener, PageFragment pageFragment, FlowSectionWrapper section) {
        super(onItemExpandedChangedListener, pageFragment, section);
        // The visible list is captured at construction, so later changes to a question's hidden
        // flag do not show up here.
        for (QuestionWrapper q : section.getQuestions()) {
            if (!q.isHidden()) {
                mQuestions.add(q);
            }
        }
    }

    @Override
    public int getContentItemCount() {
        return mQuestions.size();
    }

    @Override
    public boolean hasContentViewType(int viewType) {
        return viewType >= VIEW_TYPE_QUESTION_MIN_INDEX && viewType <= VIEW_TYPE_QUESTION_MAX_INDEX;
    }

    @Override
    public int getContentItemViewType(int position) {
        // Adding the offset here and subtracting it in onCreateContentViewHolder round-trips the
        // factory index.
        return VIEW_TYPE_QUESTION_MIN_INDEX + QuestionViewFactory.getFactoryIndex(mQuestions.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        QuestionViewHolder holder = QuestionViewHolder.newInstance(parent, getPageFragment(), viewType - VIEW_TYPE_QUESTION_MIN_INDEX);
        QuestionView questionView = (QuestionView) holder.itemView;
        if (questionView instanceof BaseTextBoxView) {
            ((BaseTextBoxView) questionView).getTextBox().getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    //Only the focused text box shows its cursor.
                    if (mLastFocusView != null) {
                        // The previous box is cleared first. A box that loses focus leaves the
                        // field null until another box gains it.
                        mLastFocusView.setCursorVisible(false);
                        mLastFocusView = null;
                    }
                    if (hasFocus) {
                        mLastFocusView = (EditText) v;
                        mLastFocusView.setCursorVisible(true);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuestionViewHolder) {
            QuestionViewHolder questionViewHolder = (QuestionViewHolder) holder;
            questionViewHolder.bind(mQuestions.get(position));
            // Runs on every bind because a recycled holder may now sit at a different position
            // with a different next question.
            fixKeyboard(questionViewHolder, position);
        }
    }

    @Override
    public int findItemPosition(FormPath.Entry pathEntry) {
        return findItemPosition(pathEntry.getQuestionId());
    }

    @Override
    public int findItemPosition(String questionId) {
        for (int i = 0; i < mQuestions.size(); i++) {
            if (TextUtils.equals(mQuestions.get(i).getId(), questionId)) {
                // Returns an adapter-wide position by adding the content offset. Hidden or unknown
                // question ids give -1.
                return getContentOffset() + i;
            }
        }
        return -1;
    }

    /**
     * Sets the next path only when the immediately following visible question is text-based.
     * Otherwise, for example on the last row or before a non-text question, it sets null.
     */
    private void fixKeyboard(QuestionViewHolder holder, int position) {
        QuestionView questionView = (QuestionView) holder.itemView;
        if (questionView instanceof BaseTextBoxView) {
            FormPath nextQuestionPath = null;
            if (position + 1 < mQuestions.size()) {
                QuestionWrapper nextQuestion = mQuestions.get(position + 1);
                if (QuestionType.isTextBased(nextQuestion.getType())) {
                    nextQuestionPath = nextQuestion.getPath();
                }
            }
            ((BaseTextBoxView) questionView).setNextTextQuestionPath(nextQuestionPath);
        }
    }

    @Override
    protected List<QuestionWrapper> getVisibleQuestions() {
        return mQuestions;
    }

    @Override
    public List<QuestionWrapper> getQuestions() {
        // Unlike getVisibleQuestions, this returns every question of the section, hidden ones
        // included.
        return mSection.getQuestions();
    }

}
