/*
 * Handles an inter-app send callback for an outbox record. onCreateLoader checks the callback
 * URI's query parameters and then does one of two things: it starts a background lookup of outbox
 * metadata by client record ID, or it records an invalid-parameters error result and creates no
 * loader. When the lookup yields a record, onLoadFinished queues a reconcile request with the
 * application manager, carrying that record and the success callback URI.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.form.Tuple;
import com.cytario.prontoforms.ui.interapp.XCallbackUrl;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.event.Level;

public final class OutboxSendLoaderCallback extends SendLoaderCallback<DataRecordMetadata> {
    public OutboxSendLoaderCallback(FragmentActivity activity, Uri uri) {
        super(activity, uri);
    }

    @Override
    public Loader<DataRecordMetadata> onCreateLoader(int id, Bundle args) {
        // values lists the offending parameters for the error result; it stays null when type is
        // "outbox" but the record ID is missing or empty.
        List<Tuple<String, String>> values = null;
        String type = mUri.getQueryParameter("type");
        if (Objects.equals(type, "outbox")) {
            String clientDataRecordId = mUri.getQueryParameter("clientDataRecordID");
            if (LangUtils.isEmpty(clientDataRecordId)) {
                values = null;
            } else {
                return new DataRecordClientIdFormLoader(mActivity, clientDataRecordId);
            }
        } else {
            // Any other type, including an absent one (null), is reported back as the bad
            // parameter; for example, type=inbox gives the pair ("type", "inbox").
            values = Collections.singletonList(Tuple.create("type", type));
        }

        XCallbackUrl.InterAppError error = XCallbackUrl.getInvalidParamsError(values);
        setErrorCallbackResult(error.code, error.message);
        return null;
    }

    @Override
    public void onLoadFinished(Loader<DataRecordMetadata> loader, DataRecordMetadata record) {
        super.onLoadFinished(loader, record);

        // The base class runs first in every case. A null record, from a missing row or a failed
        // load, leaves nothing to reconcile.
        if (record == null) {
            return;
        }

        Uri uri = XCallbackUrl.getSuccessCallbackUri(mUri);
        // The reconcile request is keyed by the record's ID and carries the success callback URI
        // built from the incoming one.
        ReconcileRequest.Reconcile request = new ReconcileRequest.Reconcile(record.getId(), uri);
        request.addDataRecordMetadata(record);
        ApplicationManager.getInstance().processRequest(request);
    }

    static class DataRecordClientIdFormLoader extends AbstractAsyncTaskLoader<DataRecordMetadata> {
        private final String mClientDataRecordId;

        DataRecordClientIdFormLoader(Context context, String clientDataRecordId) {
            super(context);
            mClientDataRecordId = clientDataRecordId;
        }

        @Override
        public DataRecordMetadata loadInBackground() {
            DataRecordMetadata metadata = null;
            try {
                metadata = ApplicationStore.getInstance().getOutboxDataRecordMetadataByClientId(mClientDataRecordId);
            } catch (Exception e) {
                LogUtils.log(DataRecordClientIdFormLoader.class, Level.ERROR, "Failed to load outbox metadata", e);
                mException = e;
            }

            return metadata;
        }
    }
}
