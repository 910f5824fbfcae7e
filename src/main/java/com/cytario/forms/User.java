package com.cytario.forms;

/**
 * The signed-in user: username and the device token the server issued for it.
 */
public class User {

    public String username;
    public String token;

    public User(String username, String token) {
        this.username = username;
        this.token = token;
    }
}
