package com.cytario.forms.manage.models.formdefinitions;

/**
 * Size is in scaled pixels; colour is a colour string such as "#FF0000".
 */
public class Font {
    private String colour;
    private float size;
    private boolean bold;
    private boolean italics;

    public String getColour() {
        return colour;
    }

    public float getSize() {
        return size;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalics() {
        return italics;
    }
}
