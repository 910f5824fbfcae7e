/*
 * Describes one filter over select data by type, header id and question id, with a match string
 * and a case flag. It is Serializable because SelectData, itself Serializable, holds a list of
 * these.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.io.Serializable;

public class Filter implements Serializable {
    private String type;
    private String headerId;
    /**
     * questionId, filterString and match start as empty strings rather than null, while type and
     * headerId start null.
     */
    private String questionId = "";
    private String filterString = "";
    private String match = "";
    private boolean caseInsensitive;

    /**
     * Boxes the primitive field, so it never returns null, and an unset flag reads false.
     */
    public Boolean isCaseInsensitive() {
        return caseInsensitive;
    }


    public String getType() {
        return type;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getHeaderId() {
        return headerId;
    }

    public String getFilterString() {
        return filterString;
    }

    public String getMatch() {
        return match;
    }
}
