package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

import java.util.List;

/**
 * A rule, or a container of rules, of a trigger condition.
 */
public interface RuleChecker {

    /**
     * @throws IncompleteQuestionException when the result depends on an unanswered question
     */
    boolean check();

    /**
     * The questions whose answers the result depends on.
     */
    List<QuestionWrapper> getQuestionDependencies();
}
