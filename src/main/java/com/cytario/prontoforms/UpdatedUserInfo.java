package com.cytario.prontoforms;

/**
 * One account field the user changed: the preference key and its new value (a String, or a Locale
 * for the locale keys).
 */
public class UpdatedUserInfo {

    private String key;
    private Object updatedInfo;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getUpdatedInfo() {
        return updatedInfo;
    }

    public void setUpdatedInfo(Object updatedInfo) {
        this.updatedInfo = updatedInfo;
    }
}
