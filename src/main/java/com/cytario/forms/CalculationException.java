package com.cytario.forms;

/**
 * A calculation could not be evaluated; the message is shown on the question.
 */
public class CalculationException extends Exception {

    public CalculationException(String message) {
        super(message);
    }

    public CalculationException(String message, Throwable cause) {
        super(message, cause);
    }
}
