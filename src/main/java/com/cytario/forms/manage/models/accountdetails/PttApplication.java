package com.cytario.forms.manage.models.accountdetails;

/**
 * A push-to-talk app the team uses: its name and its package (bundle id).
 */
public class PttApplication {

    private String name;
    private String bundleId;

    public String getName() {
        return name;
    }

    public String getBundleId() {
        return bundleId;
    }
}
