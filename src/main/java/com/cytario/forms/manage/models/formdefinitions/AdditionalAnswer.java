package com.cytario.forms.manage.models.formdefinitions;

import java.io.Serializable;

/**
 * Fills a question from a column (header) of the row picked in a lookup.
 */
public class AdditionalAnswer implements Serializable {
    private String headerToUseId;
    private String questionToFillId;

    public String getHeaderToUseId() {
        return headerToUseId;
    }

    public String getQuestionToFillId() {
        return questionToFillId;
    }
}
