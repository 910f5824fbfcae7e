/*
 * One sort key for select data: a header id and an unchecked direction string. It is Serializable
 * because SelectData holds a list of these.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.io.Serializable;

public class SortOrder implements Serializable {
    private String headerId;
    private String direction;

    public String getHeaderId() {
        return headerId;
    }

    public String getDirection() {
        return direction;
    }
}
