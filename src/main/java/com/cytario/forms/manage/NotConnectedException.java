package com.cytario.forms.manage;

/**
 * The device has no network connection.
 */
public class NotConnectedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotConnectedException() {
        super("No network connection");
    }
}
