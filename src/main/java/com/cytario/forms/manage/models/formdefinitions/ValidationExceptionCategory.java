package com.cytario.forms.manage.models.formdefinitions;

/**
 * A form-level exception category; its position in the form's list sets its priority.
 */
public class ValidationExceptionCategory {
    private String identifier;
    private String backgroundColor;
    private String borderColor;

    public String getIdentifier() {
        return identifier;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }
}
