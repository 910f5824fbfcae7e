/*
 * Abstract base for validation exception rules, holding only a type string.
 */
package com.cytario.forms.manage.models.formdefinitions;

public abstract class ValidationExceptionRule {
    private String type;

    public String getType() {
        return type;
    }
}
