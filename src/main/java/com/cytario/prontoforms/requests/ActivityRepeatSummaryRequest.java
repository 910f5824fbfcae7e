/*
 * Opens the summary screen of a repeat section and refreshes that section's rows when the screen
 * returns. launch carries the section path in the extras. onLaunch starts
 * RepeatSectionSummaryActivity for a result, passing the form's data record id, snapshot version
 * and in-memory settings. onResult reuses the repeat section request's loader callback to reload
 * the data record and replace the section's rows.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.RepeatSectionSummaryActivity;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class ActivityRepeatSummaryRequest extends AbstractRequest {

    private static final String ARGUMENT_SECTION_PATH = "sectionPath";

    /**
     * One loader id per instance; restarting it replaces an earlier load from this request that is
     * still in progress.
     */
    private final int mSectionLoaderId = LangUtils.getUniqueNumber();

    public static RequestFactory createFactory() {
        return new RequestFactory() {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
                return new ActivityRepeatSummaryRequest(activity, form);
            }
        };
    }

    /**
     * The section path goes only in the extras, so onLaunch depends on them being present and
     * holding it.
     */
    public static void launch(AbstractFormActivity activity, FormPath sectionPath) {
        Bundle extras = new Bundle();
        extras.putParcelable(ARGUMENT_SECTION_PATH, sectionPath);
        activity.launchRequest(null, REQUEST_ACTIVITY_REPEAT_SUMMARY, extras);
    }

    public ActivityRepeatSummaryRequest(AbstractFormActivity activity, Form form) {
        super(activity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle extras) {
        String drId = getForm().getDataRecordMetadata().getId();
        int snapshotVersion = getForm().getDataRecordMetadata().getSnapshotVersion();

        FormPath sectionPath = extras.getParcelable(ARGUMENT_SECTION_PATH);

        LogUtils.log(ActivityRepeatSummaryRequest.class, Level.INFO,
                "Launch repeat section summary - DR ID: " + drId + ", Path: " + sectionPath);

        Intent intent = RepeatSectionSummaryActivity.makeIntent(getActivity(), drId, snapshotVersion, sectionPath);
        // The summary screen receives the same in-memory form flag and timeout as this activity.
        intent.putExtra("prontoforms.intent.extra.FORM_IN_MEMORY", getActivity().isFormInMemory());
        intent.putExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", getActivity().getInMemoryFormTimeout());

        getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_REPEAT_SUMMARY);
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent data) {
        // A summary closed after a load error gives no data and nothing to refresh.
        if (data == null) return;

        // Unlike the row request, the result code is not checked, so any non-null data triggers a
        // reload of the section path the summary reports.
        FormPath sectionPath = RepeatSectionSummaryActivity.getResultSectionPath(data);

        // Reload the data record asynchronously to refresh the section rows
        ActivityRepeatSectionRequest.DataRecordLoaderCallback callback =
                new ActivityRepeatSectionRequest.DataRecordLoaderCallback(getActivity(), getForm(), sectionPath);
        getActivity().getSupportLoaderManager().restartLoader(mSectionLoaderId, null, callback);
    }
}
