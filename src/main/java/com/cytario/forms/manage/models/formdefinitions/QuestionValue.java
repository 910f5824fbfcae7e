/*
 * Value operand of a Rule, given as a source string, a data string and a question id; none of them
 * is checked or defaulted here.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class QuestionValue {
    private String source;
    private String data;
    private String questionId;

    public String getSource() {
        return source;
    }

    public String getData() {
        return data;
    }

    public String getQuestionId() {
        return questionId;
    }
}
