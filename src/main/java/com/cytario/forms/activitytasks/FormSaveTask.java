/*
 * Carries out one save request. Save, Upload and SaveSummary each get a data record snapshot of
 * the form, while Discard only reopens the record's metadata. Pending store updates are processed
 * first, and then the request is dispatched by its type to the application store. The same request
 * object is returned, so the caller can tell which action finished.
 */
package com.cytario.forms.activitytasks;

import android.content.Context;

import com.ixvovex.baretask.ActivityTask;
import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.Request;

public class FormSaveTask extends ActivityTask<Void, Request> {

    private final Request mRequest;
    private DataRecord mDataRecord;

    /**
     * The record is built when the task is constructed, so it captures the form as it is at that
     * moment; a Discard request leaves mDataRecord null.
     */
    public FormSaveTask(Context context, Request task) {
        super(context);
        mRequest = task;
        if (mRequest instanceof Request.Save) {
            mDataRecord = mRequest.getForm().createDataRecord(DataRecordMetadata.DataRecordFormat.DRAFT);
        }
        else if (mRequest instanceof Request.Upload) {
            mDataRecord = mRequest.getForm().createDataRecord(DataRecordMetadata.DataRecordFormat.UPLOAD);
        }
        else if (mRequest instanceof Request.SaveSummary) {
            mDataRecord = mRequest.getForm().createDataRecord(DataRecordMetadata.DataRecordFormat.OPEN);
        }
    }

    @Override
    public Request doInBackground() {

        ApplicationStore.getInstance().processPendingUpdates();

        if (mRequest instanceof Request.Discard) {
            DataRecordMetadata metadata =  mRequest.getDataRecordMetadata();
            metadata.setFormat(DataRecordMetadata.DataRecordFormat.OPEN);
            ApplicationStore.getInstance().requestDiscard(metadata);
        } else if (mRequest instanceof Request.Save || mRequest instanceof Request.SaveSummary) {
            ApplicationStore.getInstance().saveDraft(mDataRecord);
        } else if (mRequest instanceof Request.Upload) {
            ApplicationStore.getInstance().requestSaveUpload(mRequest.getForm(), mDataRecord);
        }

        return mRequest;
    }


    @Override
    public void onCancelled(Request result) {

    }
}
