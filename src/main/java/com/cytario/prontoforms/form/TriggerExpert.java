/*
 * Runs the conditions of one form trigger whenever an answer they depend on changes. The
 * constructor wraps each condition in a ConditionExecutor, registers that executor's question
 * dependencies with the base expert and moves the condition without rules to the end. execute then
 * walks the executors in that order and stops at the first one that reports success.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.PageContainer;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Condition;
import com.cytario.forms.manage.models.formdefinitions.Trigger;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

public class TriggerExpert extends FormExpert
{
    /**
     * Conditions with rules keep their definition order, followed by at most one condition without
     * rules.
     */
    private List<ConditionExecutor> mConditionExecutors = new ArrayList<>();

    public TriggerExpert(PageContainer pageContainer, Trigger trigger, boolean executeOnCreate) throws QuestionNotFoundException, FormLoadException
    {
        ConditionExecutor defaultExecutor = null;
        for (Condition condition : trigger.getConditions())
        {
            ConditionExecutor executor = new ConditionExecutor(condition, pageContainer);

            /*
            Execute the default (no rules) condition last in the list
             */
            if (condition.getRulesContainer() == null)
            {
                // If several conditions lack rules, only the last one is kept as the fallback,
                // though the dependencies of all of them are registered.
                defaultExecutor = executor;
            }
            else
            {
                mConditionExecutors.add(executor);
            }
            for (QuestionWrapper questionWrapper : executor.getQuestionDependencies())
            {
                addQuestionDependency(questionWrapper);
            }
        }

        if (defaultExecutor != null)
        {
            mConditionExecutors.add(defaultExecutor);
        }

        if (executeOnCreate)
        {
            // Runs the conditions once at creation, with no triggering question and no ignored
            // container.
            execute(null, null);
        }
    }

    @Override
    public void onQuestionEvent(QuestionEvent event)
    {
        if (!event.isAnswerChanged())
        {
            return;
        }

        execute(event.getQuestion(), event.getIgnoredContainerId());
    }

    private void execute(QuestionWrapper question, String ignoredContainerId)
    {
        for (ConditionExecutor executor : mConditionExecutors)
        {
            try
            {
                // A true result ends the walk, so the fallback runs only when no earlier condition
                // succeeds; an incomplete condition is skipped and the next one is tried.
                if (executor.execute(question, ignoredContainerId))
                    break;
            }
            catch (IncompleteQuestionException iqe)
            {
                // ignore incomplete conditions
            }
            catch (Exception e)
            {
                LogUtils.log(TriggerExpert.class, Level.ERROR, "Failed to execute condition", e);
            }
        }
    }
}
