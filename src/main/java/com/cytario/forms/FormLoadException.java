package com.cytario.forms;

public class FormLoadException extends Exception {

    private final String mQuestionLabel;

    /**
     * Constructs the exception with a detailed message.
     *
     * @param s String detailed message
     */
    public FormLoadException(String s) {
        this(s, null);
    }

    /**
     * Constructs the exception with a detailed message and nested throwable.
     *
     * @param s  String detailed message
     * @param t0 An underlying throwable which caused this exception
     */
    public FormLoadException(String s, Throwable t0) {
        this(s, t0, null);
    }

    /**
     * questionLabel is optional. The two shorter constructors pass null, so getQuestionLabel may
     * return null.
     */
    public FormLoadException(String s, Throwable t0, String questionLabel) {
        super(s, t0);
        this.mQuestionLabel = questionLabel;
    }

    public String getQuestionLabel() {
        return mQuestionLabel;
    }
}
