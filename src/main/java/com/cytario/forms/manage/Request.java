/*
 * Carries one unit of work and, once it has run, its outcome. Each nested subclass marks a kind of
 * operation by its type alone, and the handler picks its branch with instanceof checks. Callers
 * fill in inputs such as the form, identifiers, data record metadata or additionalInfo. The
 * handler writes results back into the same object (additionalInfo, exception, successful), and
 * the finished object is then passed to the manager's completion callback.
 */
package com.cytario.forms.manage;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.prontoforms.UpdatedUserInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class Request
{
    private String identifier;

    private String documentIdentifier;

    private int requestCode;

    // Created lazily by getDataRecordMetadataList, so access goes through that method; reading
    // this field directly before the first call would give null.
    private ArrayList<DataRecordMetadata> dataRecords;

    // exception and successful are set independently. The handler can record an exception from a
    // recovered upload step (Email, SendLogs) and still mark the request successful, so callers
    // need to check both.
    private Exception exception;

    private Form form;

    private boolean successful;

    // Untyped in/out slot whose meaning depends on the subclass. For LoginToken and ForgotPassword
    // it holds a String input; LoginToken then gets the result written back here, and
    // ForgotPassword leaves it as it was. Download and Email receive their results here.
    private Object additionalInfo;

    private UpdatedUserInfo mUpdatedUserInfo;

    private boolean mUserInitiated;

    public Request()
    {
    }

    public Form getForm()
    {
        return form;
    }

    public void setForm(final Form form)
    {
        this.form = form;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(final String identifier)
    {
        this.identifier = identifier;
    }

    public String getDocumentIdentifier()
    {
        return documentIdentifier;
    }

    public void setDocumentIdentifier(final String documentIdentifier)
    {
        this.documentIdentifier = documentIdentifier;
    }

    public Object getAdditionalInfo()
    {
        return additionalInfo;
    }

    public void setAdditionalInfo(final Object additionalInfo)
    {
        this.additionalInfo = additionalInfo;
    }

    public int getRequestCode()
    {
        return requestCode;
    }

    public void setRequestCode(final int requestCode)
    {
        this.requestCode = requestCode;
    }

    // Returns the live list, not a copy, so callers can add to it or iterate it directly; the
    // result is never null.
    public List<DataRecordMetadata> getDataRecordMetadataList()
    {
        if (dataRecords == null)
            dataRecords = new ArrayList<>();

        return dataRecords;
    }

    public DataRecordMetadata getDataRecordMetadata()
    {
        // hasDataRecordMetadata runs first and creates the list, so dataRecords is not null when
        // get(0) is reached; with an empty list the result is null.
        return hasDataRecordMetadata() ? dataRecords.get(0) : null;
    }

    public boolean hasDataRecordMetadata()
    {
        return !getDataRecordMetadataList().isEmpty();
    }

    public void addDataRecordMetadata(final DataRecordMetadata dataRecord)
    {
        // Duplicates are skipped by equals, so adding the same metadata twice leaves one entry. A
        // null argument is accepted and added once, like any other value.
        if (!getDataRecordMetadataList().contains(dataRecord))
            getDataRecordMetadataList().add(dataRecord);
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(final Exception exception)
    {
        this.exception = exception;
    }

    public boolean hasException()
    {
        return exception != null;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public void setSuccessful(final boolean successful)
    {
        this.successful = successful;
    }

    public UpdatedUserInfo getUpdatedUserInfo()
    {
        return mUpdatedUserInfo;
    }

    public void setUpdatedUserInfo(final UpdatedUserInfo info)
    {
        mUpdatedUserInfo = info;
    }

    public boolean isUserInitiated()
    {
        return mUserInitiated;
    }

    public void setUserInitiated(boolean userInitiated)
    {
        mUserInitiated = userInitiated;
    }

    public static final class Initialize extends Request
    {
    }

    public static final class AccountDetails extends Request
    {
    }

    public static final class Download extends Request
    {
    }

    public static final class Register extends Request
    {
    }

    // The reconcile flag is given only at construction and has no setter, so it stays fixed for
    // the life of the request.
    public static final class Email extends Request
    {
        private boolean mReconcileRequired;

        public Email(final boolean reconcileRequired)
        {
            mReconcileRequired = reconcileRequired;
        }

        public boolean isReconcileRequired()
        {
            return mReconcileRequired;
        }
    }

    public static final class SendLogs extends Request
    {
        private boolean mReconcileRequired;

        public SendLogs(final boolean reconcileRequired)
        {
            mReconcileRequired = reconcileRequired;
        }

        public boolean isReconcileRequired()
        {
            return mReconcileRequired;
        }
    }

    public static final class Delete extends Request
    {
    }

    public static final class DeleteUploads extends Request
    {
    }

    // Save, Upload and SaveSummary take the form in their constructor, so getForm is set from the
    // start for these kinds.
    public static final class Save extends Request
    {
        public Save(final Form form)
        {
            setForm(form);
        }
    }

    public static final class Upload extends Request
    {
        public Upload(final Form form)
        {
            setForm(form);
        }
    }

    public static final class SaveSummary extends Request
    {
        public SaveSummary(final Form form)
        {
            setForm(form);
        }
    }

    public static final class Reset extends Request
    {
    }

    public static final class ResetRecord extends Request
    {
    }

    public static final class LoginToken extends Request
    {
    }

    public static final class ForgotPassword extends Request
    {
        private String mMessage;

        public String getMessage()
        {
            return mMessage;
        }

        public void setMessage(final String message)
        {
            mMessage = message;
        }
    }

    // Discard starts with its one metadata already in the list, so the handler's loop over the
    // list acts on it.
    public static final class Discard extends Request
    {
        public Discard(DataRecordMetadata metadata)
        {
            addDataRecordMetadata(metadata);
        }
    }

    public static final class UpdateAccountDetails extends Request
    {
    }
}
