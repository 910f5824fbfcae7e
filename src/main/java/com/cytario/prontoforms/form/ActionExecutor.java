/*
 * Base type: execute applies one form action to a question.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

public abstract class ActionExecutor {
    public abstract void execute(QuestionWrapper question, String appId);
}
