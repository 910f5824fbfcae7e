/*
 * One element of a generated number, described by an element type, a question id, a digit count
 * and a pattern.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class NumberGenerationElement {
    private String elementType;
    private String questionId;
    /**
     * The digit count is held as a String, so parsing it, and handling null or non-numeric text,
     * is up to the caller.
     */
    private String digitCount;
    private String pattern;

    public String getElementType() {
        return elementType;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getDigitCount() {
        return digitCount;
    }

    public String getPattern() {
        return pattern;
    }
}
