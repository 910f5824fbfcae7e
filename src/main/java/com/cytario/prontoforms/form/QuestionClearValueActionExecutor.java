/*
 * Clears the target question's answer when the action runs, unless shouldIgnoreAnswerChange finds
 * that the triggering change came from a container shared with the target's path.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

/**
 * Clears the question value
 */
public class QuestionClearValueActionExecutor extends QuestionActionExecutor {

    public QuestionClearValueActionExecutor(QuestionWrapper question) {
        super(question);
    }

    @Override
    public void execute(QuestionWrapper question, String ignoredContainerId) {
        if (!shouldIgnoreAnswerChange(ignoredContainerId, question)) {
            mQuestion.clearAnswer();
        }
    }

    @Override
    public String toString() {
        return String.format("Clear question [%s]", mQuestion.getQuestionText());
    }
}
