/*
 * Signals that a data record lookup found nothing, as a kind of DraftLoadException. Each factory
 * method builds a readable message and passes one of the four identifier fields, leaving the other
 * three null, so a handler can tell which key the lookup used by checking which getter returns a
 * value. The private constructor forces callers through these factories.
 */
package com.cytario.prontoforms;

import com.cytario.prontoforms.data.DraftLoadException;

public class DataRecordNotFoundException extends DraftLoadException {

    /**
     * String.format turns a null ID into the text "null" inside the message.
     */
    public static DataRecordNotFoundException createByDataRecordId(String dataRecordId) {
        String message = String.format("Data record with id '%s' not found", dataRecordId);
        return new DataRecordNotFoundException(message, dataRecordId, null, null, null);
    }

    public static DataRecordNotFoundException createByDispatchedId(String dispatchedDataRecordId) {
        String message = String.format("Dispatched data record with id '%s' not found", dispatchedDataRecordId);
        return new DataRecordNotFoundException(message, null, dispatchedDataRecordId, null, null);
    }

    /**
     * isOutbox changes only the message text, and the same client ID field is stored either way.
     * For example, createByClientId("c1", true) gives "Outbox data record with client id 'c1' not
     * found", and only getClientDataRecordId returns "c1".
     */
    public static DataRecordNotFoundException createByClientId(String clientDataRecordId, boolean isOutbox) {
        String message = String.format(isOutbox ? "Outbox data record with client id '%s' not found"
                : "Data record with client id '%s' not found", clientDataRecordId);
        return new DataRecordNotFoundException(message, null, null, clientDataRecordId, null);
    }

    public static DataRecordNotFoundException createByDispatchedTag(String dispatchedDataRecordTag) {
        String message = String.format("Dispatched data record with tag '%s' not found", dispatchedDataRecordTag);
        return new DataRecordNotFoundException(message, null, null, null, dispatchedDataRecordTag);
    }

    /**
     * Each factory fills only one of these four fields; the rest stay null.
     */
    private String mDataRecordId;
    private String mDispatchedDataRecordId;
    private String mClientDataRecordId;
    private String mDispatchedDataRecordTag;

    private DataRecordNotFoundException(String message,
                                        String dataRecordId,
                                        String dispatchedDataRecordId,
                                        String clientDataRecordId,
                                        String dispatchedDataRecordTag) {
        // Every instance passes null as the second super argument.
        super(message, null);
        mDataRecordId = dataRecordId;
        mDispatchedDataRecordId = dispatchedDataRecordId;
        mClientDataRecordId = clientDataRecordId;
        mDispatchedDataRecordTag = dispatchedDataRecordTag;
    }

    public String getDataRecordId() {
        return mDataRecordId;
    }

    public String getDispatchedDataRecordId() {
        return mDispatchedDataRecordId;
    }

    public String getClientDataRecordId() {
        return mClientDataRecordId;
    }

    public String getDispatchedDataRecordTag() {
        return mDispatchedDataRecordTag;
    }

}
