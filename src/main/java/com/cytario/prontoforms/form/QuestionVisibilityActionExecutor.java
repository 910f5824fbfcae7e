/*
 * Shows or hides the target question each time the action runs by setting hidden to the inverse of
 * the visible flag given at construction, so visible=true gives setHidden(false). No container
 * check is made.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

/**
 * Executes the changing of visibility on the question property of the given question
 */

public class QuestionVisibilityActionExecutor extends QuestionActionExecutor {

    private boolean mQuestionVisible;

    public QuestionVisibilityActionExecutor(QuestionWrapper question, boolean visible) {
        super(question);
        mQuestionVisible = visible;
    }

    @Override
    public void execute(QuestionWrapper question, String ignoredContainerId) {
        mQuestion.setHidden(!mQuestionVisible);
    }

    @Override
    public String toString() {
        return String.format("Set question [%s] %svisible", mQuestion.getQuestionText(), mQuestionVisible ? "" : "NOT ");
    }
}
