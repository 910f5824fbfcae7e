package com.cytario.forms.manage.models.formdefinitions;

/**
 * A "Question" element takes a question's answer, falling back to its default text; any other
 * element contributes its text.
 */
public class ConcatenationElement {
    private String elementType;
    private String questionId;
    private String defaultText;
    private String text;

    public String getElementType() {
        return elementType;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public String getText() {
        return text;
    }
}
