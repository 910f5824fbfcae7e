package com.cytario.forms.manage.models.formdefinitions;

/**
 * Type is "Option" (identifier is an option id) or "Exception" (identifier is a validation
 * exception id).
 */
public class CommentTrigger {
    private String type;
    private String identifier;

    public String getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }
}
