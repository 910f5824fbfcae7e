package com.cytario.prontoforms;

/**
 * Marks a problem worth reporting to the crash log that does not by itself stop the app.
 */
public class NonFatalException extends RuntimeException {

    public NonFatalException(String message) {
        super(message);
    }
}
