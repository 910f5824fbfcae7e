/*
 * Fetches a data record by id from the application store on a background thread. On any exception
 * it logs the error, keeps it in mException and delivers null. Unlike the form loaders it defines
 * no release hook.
 */
package com.cytario.prontoforms.content;

import android.content.Context;

import com.cytario.forms.DataRecord;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class DataRecordLoader extends AbstractAsyncTaskLoader<DataRecord> {

    private final String mDataRecordId;

    public DataRecordLoader(Context context, String dataRecordId) {
        super(context);
        mDataRecordId = dataRecordId;
    }

    @Override
    public DataRecord loadInBackground() {
        try {
            ApplicationStore applicationStore = ApplicationStore.getInstance();
            return applicationStore.getDataRecord(mDataRecordId);
        } catch (Exception e) {
            LogUtils.log(DataRecordLoader.class, Level.ERROR, "Failed to load data record", e);
            mException = e;
        }

        return null;
    }
}
