/*
 * A single question: its text, required/read-only/hidden flags, data and control configuration,
 * help, comment and its own validation exceptions. The three flags are boxed Booleans, so each can
 * be null. getImageEffect reads through dataConfiguration instead of a field of its own.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class Question {
    private String identifier;
    private String questionText;
    private Boolean required;
    private Boolean readOnly;
    private Boolean hidden;
    private DataConfiguration dataConfiguration;
    private ControlConfiguration controlConfiguration;
    private Help help;
    private Comment comment;

    // Immutable empty default, so getExceptions does not return null unless the field is set to
    // null.
    private List<ValidationException> exceptions = Collections.emptyList();

    public String getIdentifier() {
        return identifier;
    }

    public String getQuestionText() {
        return questionText;
    }

    public Boolean getRequired() {
        return required;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public DataConfiguration getDataConfiguration() {
        return dataConfiguration;
    }

    public ControlConfiguration getControlConfiguration() {
        return controlConfiguration;
    }

    public List<ValidationException> getExceptions() {
        return exceptions;
    }

    public Comment getComment() {
        return comment;
    }

    public Help getHelp() {
        return help;
    }

    // Delegates to dataConfiguration.getEffect(), so dataConfiguration must be non-null or a
    // NullPointerException is thrown.
    public String getImageEffect() {
        return dataConfiguration.getEffect();
    }
}
