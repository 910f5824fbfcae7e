/*
 * Parcelable base for requests that carry a reconcile job's inputs and outcome: an identifier, a
 * list of data record metadata without duplicates, an exception and a set of flags. writeToParcel
 * and the Parcel constructor must handle fields in the same order: seven flag bytes, then the
 * identifier, the serialized exception and the record list. Subclasses call super first and then
 * add their own fields, as Reconcile does with a record id and a callback Uri. Each subclass has
 * its own CREATOR, so a parcel is rebuilt as the right concrete type.
 */
package com.cytario.forms.manage;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytario.forms.DataRecordMetadata;

import java.util.ArrayList;
import java.util.List;

public abstract class ReconcileRequest implements Parcelable {
    /**
     * Created here so that the Parcel constructor can readList straight into it, and so the list
     * is never null.
     */
    private ArrayList<DataRecordMetadata> dataRecords = new ArrayList<>();
    private String identifier;
    private Exception exception;
    private boolean successful;
    private boolean forceResetRequired;
    private boolean mPasswordExpired;
    private boolean userConfirmed;
    private boolean sendLogs;
    private boolean mSendOutboxItemsRequired;
    /**
     * New requests count as user-initiated unless changed. Every other flag starts false.
     */
    private boolean mUserInitiated = true;

    public ReconcileRequest() {
    }

    protected ReconcileRequest(Parcel in) {
        // The order must match writeToParcel exactly. Each flag takes one byte, and any nonzero
        // byte reads as true.
        successful = in.readByte() != 0x00;
        forceResetRequired = in.readByte() != 0x00;
        userConfirmed = in.readByte() != 0x00;
        sendLogs = in.readByte() != 0x00;
        mUserInitiated = in.readByte() != 0x00;
        mPasswordExpired = in.readByte() != 0x00;
        mSendOutboxItemsRequired = in.readByte() != 0x00;
        identifier = in.readString();
        // The exception crosses the parcel by Java serialization, so its class must be
        // Serializable.
        exception = (Exception) in.readSerializable();
        // getClass() gives the runtime subclass, and its class loader is used to rebuild the
        // DataRecordMetadata elements.
        in.readList(dataRecords, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Returns the live list, so a caller's changes alter this request.
     */
    public List<DataRecordMetadata> getDataRecordMetadataList() {
        return this.dataRecords;
    }

    public DataRecordMetadata getDataRecordMetadata() {
        // Returns the first record or null when empty. For records [a, b] it returns a.
        return hasDataRecordMetadata() ? dataRecords.get(0) : null;
    }

    public boolean hasDataRecordMetadata() {
        return !getDataRecordMetadataList().isEmpty();
    }

    public void addDataRecordMetadata(DataRecordMetadata dataRecordMetadata) {
        // Duplicates are judged by DataRecordMetadata.equals, so adding an equal record twice
        // leaves one entry.
        if (!getDataRecordMetadataList().contains(dataRecordMetadata)) {
            getDataRecordMetadataList().add(dataRecordMetadata);
        }
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isForceResetRequired() {
        return forceResetRequired;
    }

    public void setForceResetRequired(boolean forceResetRequired) {
        this.forceResetRequired = forceResetRequired;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        mPasswordExpired = passwordExpired;
    }

    public boolean isPasswordExpired() {
        return mPasswordExpired;
    }

    public boolean isUserConfirmed() {
        return userConfirmed;
    }

    public void setUserConfirmed(boolean userConfirmed) {
        this.userConfirmed = userConfirmed;
    }

    public boolean isSendLogsRequested() {
        return sendLogs;
    }

    public void setSendLogs(boolean sendLogs) {
        this.sendLogs = sendLogs;
    }

    public boolean isSendOutboxItemsRequired() {
        return mSendOutboxItemsRequired;
    }

    public void setSendOutboxItemsRequired(boolean sendOutboxItemsRequired) {
        mSendOutboxItemsRequired = sendOutboxItemsRequired;
    }

    public boolean isUserInitiated() {
        return mUserInitiated;
    }

    public void setUserInitiated(boolean userInitiated) {
        mUserInitiated = userInitiated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 0x01 for true and 0x00 for false, matching the != 0x00 reads in the constructor.
        dest.writeByte(successful ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(forceResetRequired ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(userConfirmed ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(sendLogs ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(mUserInitiated ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(mPasswordExpired ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(mSendOutboxItemsRequired ? (byte) 0x01 : (byte) 0x00);
        dest.writeString(identifier);
        dest.writeSerializable(exception);
        // writeList tags each element with its type, so the elements must be values a Parcel can
        // write.
        dest.writeList(dataRecords);
    }

    public static final class Reconcile extends ReconcileRequest {
        /**
         * Typed as Creator<ReconcileRequest> but builds Reconcile instances.
         */
        public static final Parcelable.Creator<ReconcileRequest> CREATOR = new Parcelable.Creator<ReconcileRequest>() {
            @Override
            public ReconcileRequest createFromParcel(Parcel in) {
                return new Reconcile(in);
            }

            @Override
            public ReconcileRequest[] newArray(int size) {
                return new Reconcile[size];
            }
        };

        private String mDataRecordId;
        private Uri mSuccessCallbackUri;

        public Reconcile() {
        }

        public Reconcile(String dataRecordId, Uri successCallbackUri) {
            mDataRecordId = dataRecordId;
            mSuccessCallbackUri = successCallbackUri;
        }

        public Reconcile(Parcel in) {
            // The base fields come first in the parcel, so they must be read before the subclass
            // fields.
            super(in);
            mDataRecordId = in.readString();
            // The Uri class loader is used to unmarshal the callback Uri, which may be null.
            mSuccessCallbackUri = in.readParcelable(Uri.class.getClassLoader());
        }

        public String getDataRecordId() {
            return mDataRecordId;
        }

        public Uri getSuccessCallbackUri() {
            return mSuccessCallbackUri;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Appends the subclass fields after the base fields, in the same order the Parcel
            // constructor reads them.
            super.writeToParcel(dest, flags);
            dest.writeString(mDataRecordId);
            dest.writeParcelable(mSuccessCallbackUri, flags);
        }
    }

    public static final class RedownloadForms extends ReconcileRequest {
        public static final Parcelable.Creator<ReconcileRequest> CREATOR = new Parcelable.Creator<ReconcileRequest>() {
            @Override
            public ReconcileRequest createFromParcel(Parcel in) {
                return new RedownloadForms(in);
            }

            @Override
            public ReconcileRequest[] newArray(int size) {
                return new RedownloadForms[size];
            }
        };

        public RedownloadForms() {
        }

        /**
         * Has no extra fields, so the base constructor reads the whole parcel.
         */
        public RedownloadForms(Parcel in) {
            super(in);
        }
    }

    public static final class EditSentDataRecord extends ReconcileRequest {
        public static final Parcelable.Creator<ReconcileRequest> CREATOR = new Parcelable.Creator<ReconcileRequest>() {
            @Override
            public ReconcileRequest createFromParcel(Parcel in) {
                return new EditSentDataRecord(in);
            }

            @Override
            public ReconcileRequest[] newArray(int size) {
                return new EditSentDataRecord[size];
            }
        };

        public EditSentDataRecord(String dataRecordIdentifier) {
            // The record id is kept in the base identifier field, so it is parcelled without a
            // field of its own.
            setIdentifier(dataRecordIdentifier);
        }

        public EditSentDataRecord(Parcel in) {
            super(in);
        }
    }

    /**
     * Carries only the base fields. Its type alone tells the receiver which request this is.
     */
    public static final class Decline extends ReconcileRequest {
        public static final Parcelable.Creator<ReconcileRequest> CREATOR = new Parcelable.Creator<ReconcileRequest>() {
            @Override
            public ReconcileRequest createFromParcel(Parcel in) {
                return new Decline(in);
            }

            @Override
            public ReconcileRequest[] newArray(int size) {
                return new Decline[size];
            }
        };

        public Decline() {
        }

        public Decline(Parcel in) {
            super(in);
        }
    }
}
