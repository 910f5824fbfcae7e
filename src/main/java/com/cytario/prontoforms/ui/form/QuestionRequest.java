package com.cytario.prontoforms.ui.form;

/**
 * Marks a screen part that answers a question request and reports back through
 * QuestionRequestDialog.DialogResultListener.
 */
public interface QuestionRequest {
}
