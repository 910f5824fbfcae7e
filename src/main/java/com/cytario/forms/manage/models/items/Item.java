/*
 * Pairs a type string with an ItemRef, both read-only and null unless assigned.
 */
package com.cytario.forms.manage.models.items;

public class Item {
    private String type;
    private ItemRef itemRef;

    public String getType() {
        return type;
    }

    public ItemRef getItemRef() {
        return itemRef;
    }
}
