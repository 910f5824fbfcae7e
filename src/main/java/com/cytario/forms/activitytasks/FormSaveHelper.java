package com.cytario.forms.activitytasks;

import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ixvovex.baretask.ActivityTask;
import com.ixvovex.baretask.TaskManager;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.GeoManager;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.event.Level;

/**
 * Prepares a form for save, discard, upload or summary save, then runs the store work as a
 * background task; the outcome reaches the registered callback.
 */
public class FormSaveHelper {
    /**
     * All request kinds share this one task id, so only one of them can run at a time.
     */
    private static final int TASK_SAVE_FORM_ID = 1;

    private FragmentActivity mActivity;
    private Form mForm;
    private TaskManager mTaskManager;
    private Request mSaveRequest;

    public interface FormSaveCallback {
        void onFormSaveFinished(Request request);
    }

    private FormSaveCallback mCallback;

    private TaskManager.TaskCallbacks mTaskCallbacks = new TaskManager.TaskCallbacksAdapter<Void, Request>() {

        @Override
        public ActivityTask onCreateTask(int id) {
            // The task is built from mSaveRequest when it starts, so the request must be assigned
            // before startTask.
            return new FormSaveTask(mActivity, mSaveRequest);
        }

        @Override
        public void onTaskFinished(ActivityTask<Void, Request> task, Request result) {
            // If the callback was unregistered, the finished request is delivered to no one.
            if (mCallback != null) {
                mCallback.onFormSaveFinished(result);
            }
        }
    };

    public FormSaveHelper(FragmentActivity activity) {
        mActivity = activity;
        mTaskManager = TaskManager.findOrCreate(activity.getSupportFragmentManager());
    }

    public void setForm(Form form) {
        mForm = form;
    }

    public void registerCallback(FormSaveCallback callback) {
        mCallback = callback;
        mTaskManager.registerCallbacks(TASK_SAVE_FORM_ID, mTaskCallbacks);
    }

    public void unregisterCallbacks() {
        mTaskManager.unregisterCallbacks(TASK_SAVE_FORM_ID);
        mCallback = null;
    }

    public void save() {
        if (mForm == null) {
            return;
        }
        mSaveRequest = new Request.Save(mForm);
        completeForm();
    }

    public void discard() {
        if (mForm == null) {
            return;
        }
        mSaveRequest = new Request.Discard(mForm.getDataRecordMetadata());
        completeForm();
    }

    public void upload() {
        if (mForm == null) {
            return;
        }
        LogUtils.log(FormSaveHelper.class, Level.INFO, "Start upload request");
        mSaveRequest = new Request.Upload(mForm);
        completeForm();
    }

    public void saveSummary() {
        // Save the summary without setting the form to be disabled, and losing the draft info.
        if (mForm == null) {
            return;
        }
        mSaveRequest =  new Request.SaveSummary(mForm);
        // This skips completeForm, so there is no geo stamp, no last-modified update, and the form
        // is not disabled.
        onCompleteForm();
    }


    private void completeForm() {
        // A disabled form is skipped entirely. setFormDisabled(true) below sets this, so later
        // save, discard or upload calls on the same form do nothing.
        if (mForm != null && !mForm.isDisabled()) {
            GeoManager geoManager = GeoManager.getInstance();
            // Remove all pending questions from GeoManager
            geoManager.removeAllQuestions();

            // Save Geo Location if not a Discard return
            if (!(mSaveRequest instanceof Request.Discard) && mForm.useGeoStamp()) {

                // Save current best location if permission is granted
                if (PermissionUtils.hasPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                    // take location from GeoManager
                    Location location = GeoManager.getInstance().getValidLocation();

                    String address = null;
                    if (location != null) {
                        address = GeoManager.getFormattedAddress(mActivity,
                                location.getLatitude(),
                                location.getLongitude());
                    }
                    // With no valid location, both the location and the address passed here are
                    // null.
                    mForm.getGeoAnswer().setLocation(location, address);

                } else {
                    // Permission not available
                    // Set geo location answer to denied if on upload (Request.Upload)
                    // otherwise leave as not present (i.e. it was denied and user not asked yet)
                    if (mSaveRequest instanceof Request.Upload) {
                        mForm.getGeoAnswer().setDeniedPermission("android.permission.ACCESS_FINE_LOCATION");
                    }
                }
            }
            // Runs for every request kind, including Discard.
            cleanupDeniedPermissions();

            // Updated last modified date and set disabled
            mForm.setLastModified(new Date());
            mForm.setFormDisabled(true);
            onCompleteForm();
        }
    }

    private void onCompleteForm() {
        // A request made while a save task is still running is not started. mSaveRequest has
        // already been overwritten by then.
        if (!mTaskManager.isTaskRunning(TASK_SAVE_FORM_ID)) {
            mTaskManager.startTask(TASK_SAVE_FORM_ID);
        }
    }

    private void cleanupDeniedPermissions() {
        List<String> notAskAgain = new ArrayList<>();  // permissions found to be still denied
        List<String> granted = new ArrayList<>();  // permisions that have now been granted
        for (QuestionWrapper questionWrapper : mForm.getQuestions()) {
            String perm = questionWrapper.getAnswerProvider().getDeniedPermission();

            // skip permissions already known to be still denied
            if (!TextUtils.isEmpty(perm) && !notAskAgain.contains(perm)) {

                boolean permissionGranted = PermissionUtils.hasPermission(mActivity, perm);
                if (permissionGranted) {
                    // Permission has been granted since it was denied
                    granted.add(perm);
                } else {
                    // Permission still not granted
                    notAskAgain.add(perm);
                }

                // Delete any denied permissions if they have been granted
                if (granted.contains(perm)) {
                    questionWrapper.getAnswerProvider().setDeniedPermission(null);
                }
            }
        }
    }
}
