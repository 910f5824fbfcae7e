/*
 * Builds a form in the background for a data record id, optionally narrowed by a row path. Any
 * exception is logged and saved in mException, giving a null result. Forms handed back for release
 * are closed.
 */
package com.cytario.prontoforms.content;

import android.content.Context;

import com.cytario.forms.Form;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class DataRecordFormLoader extends AbstractAsyncTaskLoader<Form> {

    private final String mDataRecordId;
    private final FormPath mRowPath;

    public DataRecordFormLoader(Context context, String dataRecordId) {
        // Delegates with a null row path, which createFormByDataRecordId receives unchanged.
        this(context, dataRecordId, null);
    }

    public DataRecordFormLoader(Context context, String dataRecordId, FormPath rowPath) {
        super(context);
        this.mDataRecordId = dataRecordId;
        this.mRowPath = rowPath;
    }

    @Override
    public Form loadInBackground() {
        try {
            ApplicationStore applicationStore = ApplicationStore.getInstance();
            Form form = applicationStore.createFormByDataRecordId(mDataRecordId, mRowPath);

            return form;
        } catch (Exception e) {
            LogUtils.log(DataRecordFormLoader.class, Level.ERROR, "Failed to load form", e);
            mException = e;
        }

        return null;
    }

    @Override
    protected void onReleaseResources(Form form) {
        IOUtils.closeQuietly(form);
    }
}
