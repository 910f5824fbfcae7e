/*
 * Evaluates a tree of form rules joined by AND or OR. The constructor turns each rule into a
 * checker, a SingleRuleChecker for a condition or a nested RulesContainerChecker for a
 * sub-container, so check recurses down the tree and getQuestionDependencies gathers the questions
 * of every leaf. toString renders the tree with parentheses around each child.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.PageContainer;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Rule;
import com.cytario.forms.manage.models.formdefinitions.RulesContainer;
import com.cytario.prontoforms.QuestionNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RulesContainerChecker implements RuleChecker {

    private List<RuleChecker> mRuleCheckers = new ArrayList<>();
    private RulesJoin mJoin;

    public RulesContainerChecker(RulesContainer rulesContainer, PageContainer pageContainer) throws QuestionNotFoundException, FormLoadException {
        mJoin = RulesJoin.fromValue(rulesContainer.getJoin());

        for (Rule rule : rulesContainer.getRules()) {
            RuleChecker ruleChecker = null;

            RuleType ruleType = RuleType.fromValue(rule.getType());
            switch (ruleType) {
                case CONDITION:
                    ruleChecker = new SingleRuleChecker(rule, pageContainer);
                    break;
                case RULES:
                    ruleChecker = new RulesContainerChecker(rule.getRulesContainer(), pageContainer);
                    break;
                // An unknown type throws an unchecked IllegalArgumentException, not a
                // FormLoadException.
                default:
                    throw new IllegalArgumentException("Unknown rule type: " + ruleType);
            }

            mRuleCheckers.add(ruleChecker);
        }
    }

    @Override
    public List<QuestionWrapper> getQuestionDependencies() {
        List<QuestionWrapper> questionDependencies = new ArrayList<>();
        for (RuleChecker ruleChecker : mRuleCheckers) {
            questionDependencies.addAll(ruleChecker.getQuestionDependencies());
        }
        return questionDependencies;
    }

    @Override
    public boolean check() {
        // Short-circuits: under OR the first true child wins, under AND the first false child
        // loses. A child throwing IncompleteQuestionException is remembered and skipped, so a
        // later decisive child still settles the result. Example: AND of [incomplete, false]
        // returns false, while AND of [incomplete, true] throws.
        Iterator<RuleChecker> iterator = mRuleCheckers.iterator();
        IncompleteQuestionException incompleteQuestionException = null;
        while (iterator.hasNext()) {
            RuleChecker ruleChecker = iterator.next();
            try {
                if (ruleChecker.check()) {
                    if (mJoin == RulesJoin.OR) {
                        return true;
                    }
                } else {
                    if (mJoin == RulesJoin.AND) {
                        return false;
                    }
                }
            } catch (IncompleteQuestionException ex) {
                // Remember it and rethrow only if no other rule decides the result
                incompleteQuestionException = ex;
            }
        }
        if (incompleteQuestionException != null) {
            throw incompleteQuestionException;
        }
        // Reached only when no child decided: AND yields true and OR false, which is also the
        // result for an empty container.
        return mJoin == RulesJoin.AND;
    }

    @Override
    public String toString() {
        if (mRuleCheckers.isEmpty()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Example: three children under AND render as "(a) AND (b) AND (c)"; the last child is
        // appended after the loop so no join follows it.
        for (int i = 0; i < mRuleCheckers.size() - 1; i++) {
            RuleChecker ruleChecker = mRuleCheckers.get(i);

            stringBuilder.append("(");
            stringBuilder.append(ruleChecker.toString());
            stringBuilder.append(") ");
            stringBuilder.append(mJoin.name());
            stringBuilder.append(" ");
        }

        stringBuilder.append("(");
        stringBuilder.append(mRuleCheckers.get(mRuleCheckers.size() - 1).toString());
        stringBuilder.append(")");

        return stringBuilder.toString();
    }
}
