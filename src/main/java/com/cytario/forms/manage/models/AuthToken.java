package com.cytario.forms.manage.models;

/**
 * Token the server hands out for a user on this device: {"authToken": "...", "username": "..."}.
 */
public class AuthToken {

    private String authToken;
    private String username;

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }
}
