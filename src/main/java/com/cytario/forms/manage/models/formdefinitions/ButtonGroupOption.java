/*
 * A button-group option: its base option plus a comments flag, a display string and a colour, all
 * read-only.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class ButtonGroupOption extends Option {
    private boolean allowComments;
    private String display;
    private String colour;

    public boolean isAllowComments() {
        return allowComments;
    }

    public String getDisplay() {
        return display;
    }

    public String getColour() {
        return colour;
    }
}
