/*
 * Checks a question's validation exceptions when the form loads and, on each answer change, picks
 * the highest-priority exception whose rules the answer passes. The constructor rejects, with a
 * FormLoadException, a form without a form-level exception list, an exception without rules and a
 * rule that does not fit the question type. onQuestionEvent evaluates every exception through
 * QuestionUtils.getPassedRuleIndex and stores the winner, or null, on the question.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.DataRecordWrapper;
import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ValidationException;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionNumericRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionOptionRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionRule;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;
import com.cytario.prontoforms.utils.QuestionUtils;

import java.util.List;

public class ValidationExceptionExpert extends BaseQuestionExpert
{

    public ValidationExceptionExpert(Form form, QuestionWrapper questionWrapper, boolean initialExecution) throws FormLoadException
    {
        super(form, questionWrapper);

        // Without the form-level exception list the load fails before the question's own
        // exceptions are looked at.
        if (form.getDataRecordWrapper().getFormModel().getExceptions() == null)
            throw new FormLoadException("Form exceptions are not defined");


        for (ValidationException questionException : questionWrapper.getQuestion().getExceptions())
        {
            List<ValidationExceptionRule> exceptionRules = questionException.getRules();

            if (exceptionRules == null || exceptionRules.isEmpty())
                throw new FormLoadException(String.format("Empty rules for exception in question %s", questionWrapper.getLabel()));


            validateRulesModel(exceptionRules);
        }



        // The expert depends only on its own question.
        addQuestionDependency(questionWrapper);

        // Fires an initial event for the question when requested, instead of waiting for the first
        // change.
        if (initialExecution)
            fireInitialEvent(questionWrapper);
    }

    private void validateRulesModel(List<ValidationExceptionRule> rules) throws FormLoadException
    {
        String questionType = getQuestion().getType();
        QuestionDataType questionDataType = QuestionDataType.fromValue(getQuestion().getDataType());


        for (ValidationExceptionRule rule : rules)
        {

            if (rule instanceof ValidationExceptionNumericRule)
            {
                // Numeric rules need a numeric data type and a text-based, calculation, stepper or
                // range slider question, so a numeric rule on a multiselect question is rejected.
                boolean isForbidden = !questionDataType.isNumeric() || (!QuestionType.isTextBased(questionType) && !QuestionType.CALCULATION.isType(questionType) && !QuestionType.STEPPER.isType(questionType) && !QuestionType.RANGE_SLIDER.isType(questionType));

                if (isForbidden)
                    throw new FormLoadException(String.format("Numeric exception rule not allowed in question %s", getQuestion().getLabel()));

                ValidationExceptionNumericRule numericRule = (ValidationExceptionNumericRule) rule;

                // One bound is enough; only a rule with neither min nor max is rejected.
                if (numericRule.getMin() == null && numericRule.getMax() == null)
                    throw new FormLoadException(String.format("Numeric exception rule is without values in question %s", getQuestion().getLabel()));

            }
            else if (rule instanceof ValidationExceptionOptionRule)
            {
                // Option rules fit only exclusive-choice and multiselect questions, and need at
                // least one option id.
                boolean isForbidden = !QuestionType.isExclusiveChoice(questionType) && !QuestionType.MULTISELECT.isType(questionType);

                if (isForbidden)
                    throw new FormLoadException(String.format("Option exception rule not allowed in question %s", getQuestion().getLabel()));

                ValidationExceptionOptionRule optionRule = (ValidationExceptionOptionRule) rule;
                List<String> options = optionRule.getOptionIds();

                if (options == null || options.isEmpty())
                    throw new FormLoadException(String.format("Option exception rule is without values in question %s", getQuestion().getLabel()));

            }
            else
            {
                // Any rule that is neither numeric nor option fails the load, so a new rule
                // subclass needs its own branch here.
                throw new FormLoadException(String.format("Invalid exception rule type in question %s", getQuestion().getLabel()));
            }
        }
    }

    @Override
    public void onQuestionEvent(QuestionEvent questionEvent)
    {

        if (!questionEvent.isAnswerChanged())
            return;

        // shouldIgnoreAnswerChange decides from the container id whether this change is skipped; a
        // skipped change leaves the current exception untouched.
        if (shouldIgnoreAnswerChange(questionEvent.getIgnoredContainerId(), questionEvent.getQuestion(),
                getQuestion()))
        {
            return;
        }

        ValidationExceptionWrapper bestException = null;

        // An unanswered question, or one whose answer provider reports an error, leaves
        // bestException null, which clears any exception set before.
        if (getQuestion().isAnswered() && !getQuestion().getAnswerProvider().hasError())
        {
            DataRecordWrapper dataRecordWrapper = getQuestion().getDataRecordWrapper();

            for (ValidationException exception : getQuestion().getQuestion().getExceptions())
            {
                // A null index means that no rule of this exception passes for the current answer.
                Integer ruleIndex = QuestionUtils.getPassedRuleIndex(getQuestion(), exception);

                if (ruleIndex != null)
                {
                    ValidationExceptionWrapper currentException = new ValidationExceptionWrapper(exception, ruleIndex,
                            dataRecordWrapper.getExceptionCategoryIndex(exception.getExceptionId()));

                    if (bestException == null)
                    {
                        bestException = currentException;
                    }
                    else
                    {

                        // The strict less-than keeps the earlier exception on a tie, so definition
                        // order decides between equal priorities.
                        int compare = currentException.compareTo(bestException);
                        if (compare < 0)
                        {
                            //currentException has higher priority than bestException
                            bestException = currentException;
                        }
                    }

                }
            }
        }

        getQuestion().setValidationExceptionWrapper(bestException);
    }
}
