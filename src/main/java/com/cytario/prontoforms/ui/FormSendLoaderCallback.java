/*
 * Handles an inter-app send request described by mUri. The "type" query parameter and an id
 * parameter select a loader; if they are not valid, an error callback result is set and no loader
 * is returned. A loaded form that validates is uploaded through FormSaveHelper; otherwise
 * FormActivity opens on the same URI so the user can complete it. After saving, an in-memory
 * record is uploaded on a background thread, and a stored record is passed on as a reconcile
 * request carrying the success callback URI.
 */
package com.cytario.prontoforms.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.cytario.forms.Form;
import com.cytario.forms.activitytasks.FormSaveHelper;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.NotConnectedException;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Reconciler;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.ErrorPresenter;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.content.DataRecordClientIdFormLoader;
import com.cytario.prontoforms.content.DataRecordDispatchedIdFormLoader;
import com.cytario.prontoforms.content.FormLoader;
import com.cytario.prontoforms.form.Tuple;
import com.cytario.prontoforms.ui.interapp.XCallbackUrl;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FormSendLoaderCallback extends SendLoaderCallback<Form> implements FormSaveHelper.FormSaveCallback {
    /**
     * Registered only for the upload started in onLoadFinished and unregistered when the save
     * finishes.
     */
    private FormSaveHelper mFormSaveHelper;

    public FormSendLoaderCallback(FragmentActivity activity, Uri uri) {
        super(activity, uri);
        mFormSaveHelper = new FormSaveHelper(activity);
    }

    @Override
    public Loader<Form> onCreateLoader(int id, Bundle args) {
        // For type "forms", formIterationID wins over formID; for example, a URI with both loads
        // by iteration id.
        String type = mUri.getQueryParameter("type");
        // Stays null when the type is known but its id parameter is missing, giving an
        // invalid-params error with no named parameter; an unknown type such as "foo" names
        // "type".
        List errorParams = null;
        if (Objects.equals("forms", type)) {
            Uri dispatchDataUri = XCallbackUrl.extractDispatchDataUri(mUri);
            String formIterationId = mUri.getQueryParameter("formIterationID");
            if (!LangUtils.isEmpty(formIterationId)) {
                return FormLoader.createByFormIterationId(mActivity, formIterationId, dispatchDataUri);
            }

            String formId = mUri.getQueryParameter("formID");
            if (!LangUtils.isEmpty(formId)) {
                return FormLoader.createByFormId(mActivity, formId, dispatchDataUri);
            }
        } else if (Objects.equals("drafts", type)) {
            String clientDataRecordId = mUri.getQueryParameter("clientDataRecordID");
            if (!LangUtils.isEmpty(clientDataRecordId)) {
                return new DataRecordClientIdFormLoader(mActivity, clientDataRecordId);
            }
        } else if (Objects.equals("inbox", type)) {
            String dispatchedId = mUri.getQueryParameter("dataRecordID");
            if (!TextUtils.isEmpty(dispatchedId)) {
                return new DataRecordDispatchedIdFormLoader(mActivity, dispatchedId);
            }
        } else {
            errorParams = Collections.singletonList(Tuple.create("type", type));
        }
        // Reached only when no loader was created; returning null means nothing is loaded.
        XCallbackUrl.InterAppError interAppError = XCallbackUrl.getInvalidParamsError(errorParams);
        setErrorCallbackResult(interAppError.code, interAppError.message);
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Form> loader,
                               Form data) {
        super.onLoadFinished(loader, data);

        if (data == null) return;

        // An in-memory record can only be sent while connected, so offline the user gets a
        // not-connected warning and no upload starts.
        if (data.getDataRecordWrapper().isInMemory() && !ApplicationManager.getInstance().isConnected()) {
            data.setFormDisabled(false);
            PresentableError error = ErrorPresenter.getError(mActivity, new NotConnectedException());
            // Error details are appended to the message only when present.
            String message = TextUtils.isEmpty(error.details) ?
                    error.message :
                    Constants.getString(R.string.ErrorMessageWithDetails, error.message, error.details);
            BasicDialog dialog = BasicDialog.newInstance(Constants.getString(R.string.WarningDialogTitle), message);
            DialogUtils.showAllowingStateLoss(mActivity.getSupportFragmentManager(), dialog, "uploadErrorDialog");
            return;
        }

        // A form that fails validation is not sent; FormActivity opens with the same send URI so
        // the user can fix it.
        if (data.validate()) {
            mFormSaveHelper.registerCallback(this);
            mFormSaveHelper.setForm(data);
            mFormSaveHelper.upload();
        } else {
            Intent intent = new Intent(mActivity, FormActivity.class);
            intent.setData(mUri);
            mActivity.startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onFormSaveFinished(Request requestToReturn) {
        // Unregistered before anything else, so later helper events no longer reach this callback.
        mFormSaveHelper.unregisterCallbacks();
        Form form = requestToReturn.getForm();
        if (form != null && form.getDataRecordWrapper().isInMemory()) {
            // The single-thread executor runs just this one upload; shutdown lets its thread end
            // when the task completes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Reconciler reconciler = new Reconciler();
                    reconciler.uploadDataRecords(mActivity, Collections.singletonList(ApplicationStore.getInstance().getInMemoryUpload().getMetadata()));
                }
            });
            executor.shutdown();
        } else if (form != null) {
            // The success callback URI travels with the reconcile request, so the caller is called
            // back once that request is processed.
            Uri successCallbackUri = XCallbackUrl.getSuccessCallbackUri(mUri);
            ReconcileRequest.Reconcile request = new ReconcileRequest.Reconcile(requestToReturn.getForm().getDataRecordMetadata().getId(), successCallbackUri);
            ApplicationManager.getInstance().processRequest(request);
        }
    }
}
