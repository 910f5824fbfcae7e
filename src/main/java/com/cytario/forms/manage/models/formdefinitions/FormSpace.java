/*
 * Identifier and name pair for a form space, reached through FormModel.getFormSpace; both are null
 * until assigned.
 */
package com.cytario.forms.manage.models.formdefinitions;

@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class FormSpace {
    private String identifier;
    private String name;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }
}
