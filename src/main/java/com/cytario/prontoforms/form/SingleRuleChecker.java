/*
 * Checks one rule condition: the rule's question compared by an operator-specific checker with
 * either a fixed value or another question's answer. The constructor resolves the questions, picks
 * the checker, attaches the compare value or question and validates the combination, so a rule the
 * checker rejects fails while loading. check delegates to that checker, and the resolved questions
 * are exposed as dependencies.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.PageContainer;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.QuestionValue;
import com.cytario.forms.manage.models.formdefinitions.Rule;
import com.cytario.prontoforms.QuestionNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class SingleRuleChecker implements RuleChecker {

    private List<QuestionWrapper> mQuestionDependencies = new ArrayList<>();
    private OperatorChecker mOperatorChecker;

    public SingleRuleChecker(Rule rule, PageContainer pageContainer) throws QuestionNotFoundException, FormLoadException {
        String questionId = rule.getQuestionId();
        QuestionWrapper questionWrapper = pageContainer.findQuestion(questionId);

        // Dependencies hold the rule's question first, then the compared question when the value
        // comes from one.
        mQuestionDependencies.add(questionWrapper);

        Operator operator = Operator.fromValue(rule.getOperator());

        mOperatorChecker = createOperatorChecker(questionWrapper, operator);

        QuestionValue questionValue = rule.getValue();
        // A rule without a value is still validated; whether its operator needs one is left to the
        // checker's validate.
        if (questionValue != null) {
            QuestionValueSource source = QuestionValueSource.fromValue(questionValue.getSource());
            switch (source) {
                case VALUE:
                    mOperatorChecker.setCompareValue(questionValue.getData());
                    break;
                case QUESTION:
                    QuestionWrapper questionWrapper2 = pageContainer.findQuestion(questionValue.getQuestionId());
                    mQuestionDependencies.add(questionWrapper2);
                    mOperatorChecker.setCompareQuestion(questionWrapper2);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown QuestionValue source: " + source);
            }
        }

        mOperatorChecker.validate();
    }

    /**
     * The four ordering operators share InequalityChecker, which is given the operator; the others
     * map to a checker plus a flag, such as ContainsChecker with false for DOES_NOT_CONTAIN.
     */
    private static OperatorChecker createOperatorChecker(QuestionWrapper questionWrapper, Operator operator) {
        switch (operator) {
            case EQUALS:
                return new EqualityChecker(questionWrapper, true);
            case DOES_NOT_EQUAL:
                return new EqualityChecker(questionWrapper, false);
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL_TO:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL_TO:
                return new InequalityChecker(questionWrapper, operator);
            case CONTAINS:
                return new ContainsChecker(questionWrapper, true);
            case DOES_NOT_CONTAIN:
                return new ContainsChecker(questionWrapper, false);
            case ANSWERED:
                return new AnsweredChecker(questionWrapper, true);
            case NOT_ANSWERED:
                return new AnsweredChecker(questionWrapper, false);
            default:
                throw new IllegalStateException("Operator is not supported: " + operator);
        }
    }

    @Override
    public boolean check() {
        // An ignored question makes the condition false instead of failing; any other exception
        // reaches the caller.
        try {
            return mOperatorChecker.check();
        } catch (IgnoredQuestionException e) {
            return false;
        }
    }

    @Override
    public List<QuestionWrapper> getQuestionDependencies() {
        return mQuestionDependencies;
    }

    @Override
    public String toString() {
        return mOperatorChecker.toString();
    }

}
