package com.cytario.prontoforms;

import android.os.Handler;

import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Saves, replaces and deletes drafts on one background thread shared by all instances, so they run
 * one at a time in submission order. Callbacks are posted back to the thread that created this
 * manager.
 */
public class FormAutoSaveManager {

    /**
     * Binds to the creating thread's Looper, so the manager must be built on a thread that has
     * one.
     */
    private final Handler mHandler = new Handler();
    private Date lastSaveTime;

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public FormAutoSaveManager(final Date lastSaveTime){
        this.lastSaveTime = lastSaveTime;
    }

    public Date getLastSaveTime(){
        return lastSaveTime;
    }

    public void saveForm(final AbstractFormActivity formActivity){
        saveForm(formActivity, null);
    }

    public void saveForm(final AbstractFormActivity formActivity, final Runnable callback) {
        saveForm(false, formActivity, callback);
    }

    public void saveForm(final boolean force,final AbstractFormActivity formActivity, final Runnable callback){
        final Form form = formActivity.getForm();

        // With no form nothing is saved and the callback is never run.
        if (form != null) {
            final Date lastModified = form.getLastModified();
            // Saves only if modified since the last save, unless forced or never saved. E.g.
            // lastModified 5000 ms with lastSaveTime 5000 ms is skipped. lastSaveTime is set
            // before the background save runs, so repeated calls without edits do not queue more
            // saves.
            if (force || lastSaveTime == null || lastModified.getTime() > lastSaveTime.getTime()) {
                lastSaveTime =lastModified;
                saveDataRecord(formActivity.getDataRecordCreator(DataRecordMetadata.DataRecordFormat.OPEN), callback);
            } else {
                runCallback(callback);
            }
        }
    }

    /*
    Saves a draft without checking if the form has been modified
     */
    private void saveDataRecord(final DataRecordCreator creator, final Runnable callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // create() runs on the worker thread. A null record saves nothing, but the
                // callback still runs.
                final DataRecord drecord = creator.create();
                if(drecord != null) {
                    final ApplicationStore store = ApplicationStore.getInstance();
                    store.saveDraft(drecord);
                }
                runCallback(callback);
            }
        });
    }

    public void replaceDataRecord(final AbstractFormActivity formActivity, final Runnable callback) {
        // The creator is obtained on the calling thread, and only create() runs in the background.
        final DataRecordCreator creator = formActivity.getDataRecordCreator(DataRecordMetadata.DataRecordFormat.OPEN);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final DataRecord drecord = creator.create();
                if(drecord != null) {
                    final ApplicationStore store = ApplicationStore.getInstance();
                    store.replaceDraft(drecord);
                }
                runCallback(callback);
            }
        });
    }

    public void deleteOpenDataRecord(final DataRecordMetadata dataRecordMetadata, final Runnable callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ApplicationStore store = ApplicationStore.getInstance();
                store.deleteOpenDataRecord(dataRecordMetadata);
                runCallback(callback);
            }
        });
    }

    private void runCallback(final Runnable callback) {
        if (callback != null)
            mHandler.post(callback);
    }

    public interface DataRecordCreator {
        DataRecord create();
    }
}
