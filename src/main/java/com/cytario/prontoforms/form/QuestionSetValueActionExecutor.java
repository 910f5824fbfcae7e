/*
 * Writes a value into the target question when the action runs, unless shouldIgnoreAnswerChange
 * reports that the trigger came from a shared container. Each constructor sets a single source,
 * either a fixed string or another question, and leaves the other one null.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

/**
 * Sets the question value to the given string value or the {value} of the given question
 */

public class QuestionSetValueActionExecutor extends QuestionActionExecutor {

    /**
     * Set only by the question-source constructor; when it is non-null it takes precedence over
     * mValue.
     */
    private QuestionWrapper mValueQuestion;
    private String mValue;

    public QuestionSetValueActionExecutor(QuestionWrapper question, String value) {
        super(question);
        mValue = value;
    }

    public QuestionSetValueActionExecutor(QuestionWrapper question, QuestionWrapper valueQuestion) {
        super(question);
        mValueQuestion = valueQuestion;
    }

    @Override
    public void execute(QuestionWrapper question, String ignoredContainerId) {
        if (!shouldIgnoreAnswerChange(ignoredContainerId, question)) {
            // The source question's answer is read at execution time, so whatever that question
            // then holds is copied, including null.
            mQuestion.setAnswer(mValueQuestion != null ? mValueQuestion.getAnswer() : mValue);
        }
    }

    @Override
    public String toString() {
        return String.format("Set question [%s] value to %s",
                mQuestion.getQuestionText(),
                mValueQuestion != null ? "value of [" + mValueQuestion.getQuestionText() + "]" : mValue);
    }
}
