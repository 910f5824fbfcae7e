/*
 * Data holder for the user section of the account details, filled by deserialization and read only
 * through getters; no field is converted or validated.
 */
package com.cytario.forms.manage.models.accountdetails;

/**
 * The user part of the account. accountVerified is the text "true" or "false".
 */
public class UserDetails {

    private String id;
    private String email;
    private String username;
    private String role;
    /**
     * Kept as a String, so callers compare text, e.g. "true".equals(getAccountVerified()), rather
     * than use it as a boolean; it is null if absent.
     */
    private String accountVerified;
    /**
     * Boxed Long, so a missing count stays null instead of 0.
     */
    private Long drs;
    private String timeZone;
    private String locale;
    private String firstName;
    private String lastName;
    private String displayName;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getRole() {
        return role;
    }

    public String getAccountVerified() {
        return accountVerified;
    }

    public Long getDrs() {
        return drs;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getLocale() {
        return locale;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
