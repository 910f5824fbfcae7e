/*
 * Refers to a question by id and gives an emptyQuestionValue string, which is null by default.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class QuestionDateReference {
    private String questionId;
    private String emptyQuestionValue;

    public String getQuestionId() {
        return questionId;
    }

    public String getEmptyQuestionValue() {
        return emptyQuestionValue;
    }
}
