/*
 * Abstract base for selectable options, holding an identifier, a value and an initial-value flag;
 * SelectOption extends it.
 */
package com.cytario.forms.manage.models.formdefinitions;

public abstract class Option {
    private String identifier;
    private String value;
    /**
     * Primitive, so an unset flag reads false.
     */
    private boolean initialValue;

    public String getIdentifier() {
        return identifier;
    }

    public String getValue() {
        return value;
    }

    public boolean isInitialValue() {
        return initialValue;
    }
}
