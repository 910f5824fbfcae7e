package com.cytario.prontoforms.dao;

/**
 * The Branding item's content: {"organizationName": "...", "theme": "Dark" or "Light"}.
 */
public class BrandingJSON {

    private String organizationName;
    private String theme;

    public String getOrganizationName() {
        return organizationName;
    }

    public String getTheme() {
        return theme;
    }
}
