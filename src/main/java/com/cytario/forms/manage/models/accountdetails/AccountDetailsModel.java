package com.cytario.forms.manage.models.accountdetails;

/**
 * The account as the server sends it: {"team": {...}, "user": {...}}.
 */
public class AccountDetailsModel {

    private TeamsDetails team;
    private UserDetails user;

    public TeamsDetails getTeam() {
        return team;
    }

    public UserDetails getUser() {
        return user;
    }
}
