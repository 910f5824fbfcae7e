/*
 * Sets the target question's read-only flag to the value given at construction each time the
 * action runs. No shouldIgnoreAnswerChange check is made, so the triggering question and container
 * id have no effect.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

/**
 * Executes a change on the read only property of the given question
 */

public class QuestionReadOnlyActionExecutor extends QuestionActionExecutor {

    private boolean mReadOnly;

    public QuestionReadOnlyActionExecutor(QuestionWrapper question, boolean readOnly) {
        super(question);
        mReadOnly = readOnly;
    }

    @Override
    public void execute(QuestionWrapper question, String ignoredContainerId) {
        mQuestion.setReadOnly(mReadOnly);
    }

    @Override
    public String toString() {
        return String.format("Set question [%s] %sread-only", mQuestion.getQuestionText(), mReadOnly ? "" : "NOT ");
    }
}
