package com.cytario.prontoforms.data;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.FormLoadException;

/**
 * Thrown when an error occurs whilst loading a draft; carries the draft's DataRecordMetadata.
 */
public class DraftLoadException extends FormLoadException {
    private final DataRecordMetadata mMetadata;

    public DraftLoadException(String message, DataRecordMetadata metadata) {
        super(message);
        mMetadata = metadata;
    }

    /**
     * The message is passed as null here, so the detail comes from the cause. The metadata is
     * stored as given.
     */
    public DraftLoadException(Throwable cause, DataRecordMetadata metadata) {
        super(null, cause, null);
        mMetadata = metadata;
    }

    public DataRecordMetadata getMetadata() {
        return mMetadata;
    }
}
