/*
 * Abstract base for single mapping entries with a type, question id and value. IndexMappingItem
 * overrides getQuestionId, so a call made through this type may return a fallback id.
 */
package com.cytario.forms.manage.models.formdefinitions;

public abstract class MappingItem {
    private String type;
    private String questionId;
    private String value;

    public String getType() {
        return type;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getValue() {
        return value;
    }
}
