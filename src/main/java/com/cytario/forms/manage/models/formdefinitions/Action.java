package com.cytario.forms.manage.models.formdefinitions;

/**
 * The type names the target: a page, a section or a question. The value is used only to set a
 * question's value.
 */
public class Action {
    private String type;
    private String questionId;
    private String pageId;
    private String sectionId;
    private QuestionValue value;

    public String getType() {
        return type;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public QuestionValue getValue() {
        return value;
    }
}
