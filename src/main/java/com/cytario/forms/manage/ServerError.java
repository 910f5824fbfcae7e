package com.cytario.forms.manage;

import java.io.Serializable;

/**
 * Error body sent by the server with a non-2xx answer: {"type": "...", "message": "..."}.
 */
public class ServerError implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String message;

    public ServerError(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }
}
