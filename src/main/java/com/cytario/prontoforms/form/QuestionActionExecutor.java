package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.FormPath;

/**
 * Abstract class that extends {@link ActionExecutor} and contains its own {@link QuestionWrapper} that needs
 * to be changed as a result of some action in the skip logic
 */
public abstract class QuestionActionExecutor extends ActionExecutor {

    /**
     * The question this action changes, not the one whose change triggered it.
     */
    protected QuestionWrapper mQuestion;

    public QuestionActionExecutor(QuestionWrapper question) {
        mQuestion = question;
    }

    /**
     * Checks if the our question is of the same group as the questions that changed to trigger this skip logic action
     *
     * @param ignoredContainerId the container id of the origin of the answer change
     * @param changedQuestion    the question that changed the answer and trigger this skip logic
     * @return If it's not appropriate to fire a skip logic event, the one causing the trigger and
     * this action is in the same group and we won't want to fire a skip logic event
     */
    boolean shouldIgnoreAnswerChange(String ignoredContainerId, QuestionWrapper changedQuestion) {
        // Suppresses the action only when a container id is given, the trigger question is known,
        // and FormPath.isParentCommon matches the trigger's and target's paths under that
        // container. A null id or trigger never suppresses it.
        return ignoredContainerId != null
                && changedQuestion != null
                && FormPath.isParentCommon(ignoredContainerId, changedQuestion.getPath(), mQuestion.getPath());
    }
}
