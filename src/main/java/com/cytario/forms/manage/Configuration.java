package com.cytario.forms.manage;

/**
 * The team's app configuration item: the tabs to show, e.g. {"tabs":["Forms","Inbox","Sent"]}.
 */
public class Configuration {

    private String[] tabs;

    public String[] getTabs() {
        return tabs;
    }
}
