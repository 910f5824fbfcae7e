/*
 * RecyclerView holder wrapping one QuestionView that QuestionViewFactory builds from a factory
 * index. Each method casts the item view back to QuestionView and delegates. bind goes through
 * setQuestion, while the update methods refresh the answer, error or attributes of the question
 * already bound.
 */
package com.cytario.prontoforms.ui.form.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.PageFragment;

public class QuestionViewHolder extends RecyclerView.ViewHolder
{
    public static QuestionViewHolder newInstance(ViewGroup parent, PageFragment fragment, int index)
    {
        QuestionView questionView = QuestionViewFactory.create(parent, fragment, index);

        // Full width and wrapped height are set explicitly, since the view is built without layout
        // parameters from a parent.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        questionView.setLayoutParams(layoutParams);

        return new QuestionViewHolder(questionView);
    }

    protected QuestionViewHolder(View itemView)
    {
        super(itemView);
    }

    /**
     * Goes through setQuestion, so rebinding a question with the same id skips per-question setup.
     */
    public void bind(QuestionWrapper question)
    {
        QuestionView questionView = (QuestionView)itemView;
        questionView.setQuestion(question);
    }


    /**
     * The update methods need bind to have run first, because the QuestionView methods dereference
     * the bound question.
     */
    public void updateAnswer()
    {
        QuestionView questionView = (QuestionView)itemView;
        questionView.updateAnswer();
    }

    public void updateErrorMessage()
    {
        QuestionView questionView = (QuestionView)itemView;
        questionView.updateErrorMessage();
    }

    public void updateAttributes()
    {
        QuestionView questionView = (QuestionView)itemView;
        questionView.updateAttributes();
    }
}
