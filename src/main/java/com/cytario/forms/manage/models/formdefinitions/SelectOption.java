/*
 * An Option that adds a pageToJumpTo id, null when absent. It is Serializable so that SelectData's
 * values list can be serialized.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.io.Serializable;

public class SelectOption extends Option implements Serializable {
    private String pageToJumpTo;

    public String getPageToJumpTo() {
        return pageToJumpTo;
    }
}
