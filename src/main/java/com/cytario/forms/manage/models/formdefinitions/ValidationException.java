/*
 * A question-level exception: its identifier, the category it belongs to, its message text and its
 * rules.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

/**
 * A question-level exception. exceptionId names the form's category it belongs to.
 */
public class ValidationException {
    private String identifier;
    private String exceptionId;
    private String exceptionText;
    /**
     * Starts as the shared immutable empty list, so it can be looped over without a null check,
     * but add on it throws UnsupportedOperationException.
     */
    private List<ValidationExceptionRule> rules = Collections.emptyList();

    public String getIdentifier() {
        return identifier;
    }

    public String getExceptionId() {
        return exceptionId;
    }

    public String getExceptionText() {
        return exceptionText;
    }

    public List<ValidationExceptionRule> getRules() {
        return rules;
    }
}
