package com.cytario.prontoforms.form;

/**
 * A rule compares a question that is ignored (on a skipped page or section); the rule is false.
 */
public class IgnoredQuestionException extends RuntimeException {

    public IgnoredQuestionException() {
        super();
    }
}
