package com.cytario.forms.manage.models;

/**
 * One-time web portal login: {"loginUrl": "..."}.
 */
public class AccessToken {

    private String loginUrl;

    public String getLoginUrl() {
        return loginUrl;
    }
}
