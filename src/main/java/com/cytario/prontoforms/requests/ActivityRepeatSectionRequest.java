/*
 * Opens one row of a repeat section in RepeatSectionActivity, either to add a new row or to edit
 * an existing one. When that activity returns, it reloads the section's rows from storage. launch
 * carries the row path in the extras, onLaunch picks add or edit from the row index and starts the
 * activity for a result. onResult restarts a loader whose nested callback copies the reloaded rows
 * into the in-memory form; the repeat summary request reuses that callback.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.forms.manage.models.datarecords.Row;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.content.DataRecordLoader;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.RepeatSectionActivity;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.List;

import org.slf4j.event.Level;

public class ActivityRepeatSectionRequest extends AbstractRequest {

    private static final String ARGUMENT_ROW_PATH = "rowPath";

    /**
     * Loader id drawn once per request instance; reusing it with restartLoader means a new result
     * replaces any load still running for this request.
     */
    private final int mSectionLoaderId = LangUtils.getUniqueNumber();

    public ActivityRepeatSectionRequest(AbstractFormActivity activity, Form form) {
        super(activity, form);
    }

    public static RequestFactory createFactory() {
        return new RequestFactory() {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
                return new ActivityRepeatSectionRequest(activity, form);
            }
        };
    }

    /**
     * No question path is passed; the row path travels only in the extras, so onLaunch needs those
     * extras to hold it.
     */
    public static void launch(AbstractFormActivity activity, FormPath rowPath) {
        Bundle extras = new Bundle();
        extras.putParcelable(ARGUMENT_ROW_PATH, rowPath);
        activity.launchRequest(null, REQUEST_ACTIVITY_REPEAT_SECTION, extras);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle extras) {
        String drId = getForm().getDataRecordMetadata().getId();
        int snapshotVersion = getForm().getDataRecordMetadata().getSnapshotVersion();
        FormPath rowPath = extras.getParcelable(ARGUMENT_ROW_PATH);

        LogUtils.log(ActivityRepeatSectionRequest.class, Level.INFO,
                "Launch section - DR ID: " + drId + ", Path: " + rowPath);

        Intent intent;

        // A row index outside the section's current rows means a new row. For example, with 3 rows
        // an index of 3 or -1 opens the add screen, while 0 to 2 open the edit screen.
        int rowIndex = rowPath.getLastEntry().getRowIndex();
        List<RowWrapper> rowWrappers = ((RepeatSectionWrapper) getForm().findSectionWrapper(rowPath)).getRows();
        if (rowIndex < 0 || rowIndex >= rowWrappers.size()) {
            intent = RepeatSectionActivity.makeAddIntent(getActivity(), drId, snapshotVersion, rowPath);
        } else {
            // For an existing row, the row wrapper's pages are written into a fresh Row in the
            // OPEN data record format before the edit intent is built.
            Row row = new Row();
            getForm().createDataRecordPages(DataRecordMetadata.DataRecordFormat.OPEN, row.getPages(),
                    rowWrappers.get(rowIndex));
            intent = RepeatSectionActivity.makeEditIntent(getActivity(), drId, snapshotVersion, rowPath);
        }

        // The child activity receives the same in-memory form flag and timeout as this activity.
        intent.putExtra("prontoforms.intent.extra.FORM_IN_MEMORY", getActivity().isFormInMemory());
        intent.putExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", getActivity().getInMemoryFormTimeout());

        getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_REPEAT_SECTION);
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent data) {
        // A cancelled child changes nothing, so no reload is started.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        FormPath rowPath = RepeatSectionActivity.getResultRowPath(data);

        // Reload the data record asynchronously to refresh the section rows
        DataRecordLoaderCallback callback = new DataRecordLoaderCallback(getActivity(), getForm(), rowPath);
        getActivity().getSupportLoaderManager().restartLoader(mSectionLoaderId, null, callback);
    }

    /**
     * Loads the activity's data record and swaps the rows of the section at mSectionPath into the
     * form, using the activity and form it was constructed with.
     */
    public static class DataRecordLoaderCallback implements LoaderManager.LoaderCallbacks<DataRecord> {

        private AbstractFormActivity mActivity;
        private Form mForm;
        private FormPath mSectionPath;

        public DataRecordLoaderCallback(AbstractFormActivity activity, Form form, FormPath sectionPath) {
            mActivity = activity;
            mForm = form;
            mSectionPath = sectionPath;
        }

        @Override
        public Loader<DataRecord> onCreateLoader(int id, Bundle args) {
            return new DataRecordLoader(mActivity, mActivity.getDataRecordId());
        }

        @Override
        public void onLoadFinished(Loader<DataRecord> loader, DataRecord dr) {
            // The loader is destroyed as soon as it delivers, so it does not deliver the same
            // record to this callback again.
            mActivity.getSupportLoaderManager().destroyLoader(loader.getId());

            // check for locked down
            if (dr.getMetadata().isLockedDown()) {
                // The lock is only ever raised here, never cleared, so an unlocked record leaves
                // the form's current lock state unchanged.
                mForm.setLockedDown(true);
            }

            // If the section or a question cannot be found, the error is only logged and the form
            // keeps its old rows.
            try {
                onNewSection(dr);
            } catch (FormLoadException | QuestionNotFoundException e) {
                LogUtils.log(ActivityRepeatSectionRequest.class, Level.ERROR, "Failed loading row", e);
            }
        }

        /**
         * Looks up the section by the same path in both the form and the reloaded record, then
         * replaces the form's rows with the record's rows.
         */
        private void onNewSection(DataRecord dr) throws FormLoadException, QuestionNotFoundException {
            RepeatSectionWrapper section = (RepeatSectionWrapper) mForm.findSectionWrapper(mSectionPath);
            List<Row> rows = dr.findSection(mSectionPath).getRows();
            mForm.replaceRows(section, rows, false);
        }

        @Override
        public void onLoaderReset(Loader<DataRecord> loader) {
            // do nothing
        }
    }
}
