/*
 * Refers to a question by id with a long emptyQuestionValue, which defaults to 0 because it is
 * primitive.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class QuestionDurationReference {
    private String questionId;
    private long emptyQuestionValue;

    public String getQuestionId() {
        return questionId;
    }

    public long getEmptyQuestionValue() {
        return emptyQuestionValue;
    }
}
