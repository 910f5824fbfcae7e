package com.cytario.forms.manage;

/**
 * Progress published by RequestHandlerAsyncTask while it works on a request.
 */
public class RequestProgress {

    public enum RequestState {
        Register
    }

    public RequestState state;
}
