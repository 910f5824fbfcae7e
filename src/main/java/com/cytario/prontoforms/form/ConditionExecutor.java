package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.PageContainer;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Action;
import com.cytario.forms.manage.models.formdefinitions.Condition;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.event.Level;

/**
 * Cross-cutting concern activity that performs an action if its condition
 * is true.
 */
public class ConditionExecutor {

    private RulesContainerChecker mRulesContainerChecker;
    private List<ActionExecutor> mActionExecutors = new ArrayList<>();

    /**
     * Constructs a condition executor.
     *
     * @param condition the proposed condition
     * @param container the container which contains the question referred to in the condition
     * @throws QuestionNotFoundException if source question not found in the container
     * @throws FormLoadException if condition validation fails
     */
    public ConditionExecutor(Condition condition, PageContainer container)
            throws QuestionNotFoundException, FormLoadException {
        // Without a rules container there is no checker, so execute() treats the condition as
        // always true and getQuestionDependencies() returns an empty list.
        if (condition.getRulesContainer() != null) {
            mRulesContainerChecker = new RulesContainerChecker(
                    condition.getRulesContainer(),
                    container);
        }
        // Actions run in the order the condition lists them.
        for (Action action : condition.getActions()) {
            mActionExecutors.add(ActionExecutorFactory.createActionExecutor(action, container));
        }
    }

    /**
     * Gets a list of questions which condition depends on
     */
    public List<QuestionWrapper> getQuestionDependencies() {
        if (mRulesContainerChecker == null) {
            return Collections.emptyList();
        }
        return mRulesContainerChecker.getQuestionDependencies();
    }

    /**
     * Executes the action if condition holds
     *
     * @param sourceQuestion source question
     * @param sectionId the section ID
     * @return true if condition is satisfied
     */
    public boolean execute(QuestionWrapper sourceQuestion, String sectionId) {
        // Returns true whenever the condition holds, even if an action throws. The exception is
        // logged and the actions after the failing one are skipped.
        if (mRulesContainerChecker == null || mRulesContainerChecker.check()) {
            try {
                for (ActionExecutor executor : mActionExecutors) {
                    executor.execute(sourceQuestion, sectionId);
                }
            } catch (Exception e) {
                LogUtils.log(ConditionExecutor.class, Level.ERROR, "Failed to execute action", e);
            }
            return true;
        }
        return false;
    }
}
