/*
 * Reports a failed form lookup as a FormLoadException. Instances are built only through three
 * static factories, each of which formats a message and records one lookup key (id, name or tag)
 * while leaving the other two null. A catcher can tell which kind of lookup failed by checking
 * which getter returns non-null.
 */
package com.cytario.prontoforms;

import com.cytario.forms.FormLoadException;

public class FormNotFoundException extends FormLoadException {
    private String mFormId;
    private String mFormName;
    private String mFormTag;

    public static FormNotFoundException createById(String formId) {
        String errorMessage = String.format("Form with id '%s' not found", formId);
        return new FormNotFoundException(errorMessage, formId, null, null);
    }

    public static FormNotFoundException createByName(String formName) {
        String errorMessage = String.format("Form with name '%s' not found", formName);
        return new FormNotFoundException(errorMessage, null, formName, null);
    }

    public static FormNotFoundException createByTag(String tag) {
        String errorMessage = String.format("Form with tag '%s' not found", tag);
        return new FormNotFoundException(errorMessage, null, null, tag);
    }

    /**
     * Private, so every instance comes from a factory, which keeps the one-key-set rule; the null
     * keys passed here are expected.
     */
    private FormNotFoundException(String errorMessage, String formId, String formName, String formTag) {
        super(errorMessage);
        mFormId = formId;
        mFormName = formName;
        mFormTag = formTag;
    }

    public String getFormId() {
        return mFormId;
    }

    public String getFormName() {
        return mFormName;
    }

    public String getFormTag() {
        return mFormTag;
    }

}
