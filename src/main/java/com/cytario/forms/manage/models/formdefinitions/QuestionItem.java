/*
 * Places a Question in a section or footer with layout hints. The fill-white-space and
 * column-break flags are boxed and can be null, while columnCount is primitive and defaults to 0.
 * The identifier field has no getter.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class QuestionItem {
    private String identifier;
    private Boolean fillWhiteSpace;
    private Boolean columnBreak;
    private int columnCount;

    private Question question;

    public int getColumnCount() {
        return columnCount;
    }

    public Boolean getFillWhiteSpace() {
        return fillWhiteSpace;
    }

    public Boolean getColumnBreak() {
        return columnBreak;
    }

    public Question getQuestion() {
        return question;
    }
}
