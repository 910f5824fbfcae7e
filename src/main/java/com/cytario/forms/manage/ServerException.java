package com.cytario.forms.manage;

import com.google.gson.JsonParseException;

import java.io.IOException;

import org.json.JSONException;

/**
 * A failed server call. Either the server answered with an error ({@link ServerError}), or the
 * call failed on the way: an I/O failure has the type "IOError", a body that is not valid JSON
 * "JSONError", anything else "UnknownError".
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ServerError mServerError;

    public ServerException(Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        mServerError = new ServerError(typeOf(cause), getMessage());
    }

    public ServerException(ServerError serverError) {
        super(serverError.getMessage());
        mServerError = serverError;
    }

    private static String typeOf(Exception cause) {
        if (cause instanceof IOException) {
            return "IOError";
        } else if (cause instanceof JSONException || cause instanceof JsonParseException) {
            return "JSONError";
        }
        return "UnknownError";
    }

    public String getType() {
        return mServerError.getType();
    }

    public boolean isType(String type) {
        return type != null && type.equals(getType());
    }
}
