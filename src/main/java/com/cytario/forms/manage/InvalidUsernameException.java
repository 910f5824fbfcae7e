package com.cytario.forms.manage;

/**
 * A user other than the signed-in one tried to log in.
 */
public class InvalidUsernameException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidUsernameException() {
        super("The username does not match the signed-in user");
    }
}
