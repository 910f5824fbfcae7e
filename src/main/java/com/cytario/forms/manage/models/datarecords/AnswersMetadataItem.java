/*
 * Wraps one AnswersMetadataException, so each metadata entry is an object with an exception field;
 * the wrapped value may be null and can be replaced.
 */
package com.cytario.forms.manage.models.datarecords;

public class AnswersMetadataItem {
    private AnswersMetadataException exception;

    public AnswersMetadataItem(AnswersMetadataException exception) {
        this.exception = exception;
    }

    public AnswersMetadataException getException() {
        return exception;
    }

    public void setException(AnswersMetadataException exception) {
        this.exception = exception;
    }
}
