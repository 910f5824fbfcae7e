/*
 * One condition in a rules tree, with a type, question id, operator and a QuestionValue operand.
 * It can also hold a RulesContainer, whose rules can hold containers in turn, so conditions nest
 * to any depth.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class Rule {
    private String type;
    private String questionId;
    private String operator;

    private QuestionValue value;
    private RulesContainer rulesContainer;

    public String getQuestionId() {
        return questionId;
    }

    public String getType() {
        return type;
    }

    public String getOperator() {
        return operator;
    }

    public RulesContainer getRulesContainer() {
        return rulesContainer;
    }

    public QuestionValue getValue() {
        return value;
    }
}
