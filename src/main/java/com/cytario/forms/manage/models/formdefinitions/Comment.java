package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment box attached to a question, shown when one of its triggers matches. The control type
 * is a question type value.
 */
public class Comment {
    private String controlType;
    private String questionText;
    private boolean required;
    private List<CommentTrigger> triggers = new ArrayList<>();

    public String getControlType() {
        return controlType;
    }

    public String getQuestionText() {
        return questionText;
    }

    public boolean getRequired() {
        return required;
    }

    public List<CommentTrigger> getTriggers() {
        return triggers;
    }
}
