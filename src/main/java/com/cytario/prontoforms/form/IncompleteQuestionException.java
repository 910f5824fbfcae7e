package com.cytario.prontoforms.form;

/**
 * A rule could not be decided because a question it compares is not answered yet.
 */
public class IncompleteQuestionException extends RuntimeException {

    public IncompleteQuestionException() {
        super();
    }
}
