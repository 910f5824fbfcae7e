/*
 * Resets the target question's answer through resetAnswer when the action runs, unless
 * shouldIgnoreAnswerChange finds that the triggering change came from a container shared with the
 * target's path.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

/**
 * Resets the question value
 */
public class QuestionResetValueActionExecutor extends QuestionActionExecutor {

    public QuestionResetValueActionExecutor(QuestionWrapper question) {
        super(question);
    }

    @Override
    public void execute(QuestionWrapper question, String ignoredContainerId) {
        if (!shouldIgnoreAnswerChange(ignoredContainerId, question)) {
            mQuestion.resetAnswer();
        }
    }

    @Override
    public String toString() {
        return String.format("Reset question [%s]", mQuestion.getQuestionText());
    }
}
