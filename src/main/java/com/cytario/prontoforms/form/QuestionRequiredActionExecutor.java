/*
 * Sets the target question's required flag to the value given at construction each time the action
 * runs. No shouldIgnoreAnswerChange check is made, so the triggering question and container id
 * have no effect.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

/**
 * Executes a change on the required property of the given question
 */

public class QuestionRequiredActionExecutor extends QuestionActionExecutor {

    private boolean mRequired;

    public QuestionRequiredActionExecutor(QuestionWrapper question, boolean required) {
        super(question);
        mRequired = required;
    }

    @Override
    public void execute(QuestionWrapper question, String ignoredContainerId) {
        mQuestion.setRequired(mRequired);
    }

    @Override
    public String toString() {
        return String.format("Set question [%s] %srequired", mQuestion.getQuestionText(), mRequired ? "" : "NOT ");
    }
}
