/*
 * Base activity for screens that edit a loaded form. It keeps the form, sends launch requests to
 * AbstractRequest handlers and routes their results back to the question each was launched for. A
 * launch stores the question's FormPath in mPendingResultQuestionPath. The result can arrive
 * through onActivityResult, a sticky EventBus ActivityResult or a QuestionRequestDialog callback,
 * and each path ends in handleActivityResult, which consumes the stored path. Results that arrive
 * before the loader supplies the form wait in mPendingResult until onLoadFinished replays them.
 * The pending path and last auto-save time survive recreation through the saved-instance bundle,
 * and onStop saves an enabled form.
 */
package com.cytario.prontoforms.ui.form;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.events.LaunchRequest;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.FormAutoSaveManager;
import com.cytario.prontoforms.FormTimeoutHelper;
import com.cytario.prontoforms.requests.AbstractRequest;
import com.cytario.prontoforms.requests.ActivityRepeatSectionRequest;
import com.cytario.prontoforms.requests.ActivityRepeatSummaryRequest;
import com.cytario.prontoforms.requests.GeoUpdateRequest;
import com.cytario.prontoforms.ui.ActivityResult;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.PermissionUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import net.hockeyapp.android.ExceptionHandler;

import org.slf4j.event.Level;

public abstract class AbstractFormActivity extends PasscodeProtectedActivity
    implements LoaderManager.LoaderCallbacks<Form>, QuestionRequestDialog.DialogResultListener
{
    /**
     * Intent extra whose boolean value, when the extra is present, takes precedence over the data
     * record's own in-memory flag in isFormInMemory.
     */
    public static final String EXTRA_FORM_IN_MEMORY =
        "prontoforms.intent.extra.FORM_IN_MEMORY";

    /**
     * Intent extra with the timeout that onPause gives FormTimeoutHelper for an in-memory form;
     * without this extra no timer is started.
     */
    public static final String EXTRA_IN_MEMORY_FORM_TIMEOUT =
        "prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT";

    private static final String STATE_PENDING_RESULT_QUESTION_PATH =
        "prontoforms.pending_result_question_path";

    /**
     * Written only after a save has happened; onCreate treats a stored value of 0 or less, or a
     * missing key, as no previous save.
     */
    private static final String STATE_LAST_SAVE_TIME = "prontoforms.last_save_time";

    /**
     * Null until onLoadFinished delivers a form and null again after onLoaderReset;
     * handleActivityResult checks it to decide whether to queue a result or apply it.
     */
    protected Form mForm;
    /**
     * Holds at most one queued result, so a second result that arrives before the form loads
     * replaces the first.
     */
    protected ActivityResult mPendingResult;

    /**
     * Set when a request is launched or a dialog answers, and cleared by handleActivityResult once
     * it has read the path.
     */
    protected FormPath mPendingResultQuestionPath;
    /**
     * A launch held back while permissions are requested; onRequestPermissionsResult replays it
     * only after every requested permission is granted.
     */
    protected LaunchRequest mPendingLaunchRequest;

    protected FormAutoSaveManager mAutoSaveManager;

    /**
     * Reads the saved path and last save time before calling super.onCreate. getLong returns 0 for
     * a missing key, so the auto-save manager gets a null time when nothing was stored.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        Date saveTime = null;

        if (savedInstanceState != null) {
            mPendingResultQuestionPath =
                savedInstanceState.getParcelable(STATE_PENDING_RESULT_QUESTION_PATH);

            if (mPendingResultQuestionPath != null) {
                LogUtils.log(AbstractFormActivity.class, Level.INFO,
                    String.format("Question path is %s. (onCreate - %s)", mPendingResultQuestionPath, this));
            }

            long saveTimeMillis = savedInstanceState.getLong(STATE_LAST_SAVE_TIME);

            if (saveTimeMillis > 0)
                saveTime = new Date(saveTimeMillis);
        }

        super.onCreate(savedInstanceState);

        mAutoSaveManager = new FormAutoSaveManager(saveTime);
    }

    @Override protected void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        out.putParcelable(STATE_PENDING_RESULT_QUESTION_PATH, mPendingResultQuestionPath);

        // A null last save time writes nothing, which onCreate reads back as 0.
        if (mAutoSaveManager.getLastSaveTime() != null)
            out.putLong(STATE_LAST_SAVE_TIME, mAutoSaveManager.getLastSaveTime().getTime());

        if (mPendingResultQuestionPath != null ) {
            LogUtils.log(AbstractFormActivity.class, Level.INFO,
                String.format("Question path %s is saved. (onSaveInstanceState - %s)", mPendingResultQuestionPath, this));
        }
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Sticky registration makes the bus deliver an ActivityResult that was posted while the
        // activity was stopped to onEventMainThread.
        EventBus.getDefault().registerSticky(this);

        registerFormListeners();
    }

    @Override protected void onStop()
    {
        unregisterFormListeners();

        EventBus.getDefault().unregister(this);

        // A form that is not loaded or is disabled is not saved.
        if (mForm != null && !mForm.isDisabled()) {
            LogUtils.log(AbstractFormActivity.class, Level.INFO,
                String.format("Save form before \"%s\" onStop", getClass().getName()));

            mAutoSaveManager.saveForm(this);
        }

        super.onStop();
    }

    @Override protected void onResume()
    {
        // Coming back to the activity cancels the in-memory timeout that onPause started.
        if (isFormInMemory())
            FormTimeoutHelper.getInstance().stop();

        super.onResume();
    }

    @Override protected void onPause()
    {
        // Only in-memory forms that were given an explicit timeout extra start the timer.
        if (isFormInMemory() && getIntent().hasExtra(EXTRA_IN_MEMORY_FORM_TIMEOUT))
            FormTimeoutHelper.getInstance().start(this, getInMemoryFormTimeout());

        super.onPause();
    }

    /**
     * A null form is ignored, and any queued result keeps waiting. Once mForm is set, listeners
     * are registered and the result queued while the form was missing is replayed, so its question
     * path can now be resolved.
     */
    @Override public void onLoadFinished(Loader<Form> loader, Form form)
    {
        if (form == null)
            return;

        mForm = form;

        registerFormListeners();

        processPendingResult();
    }

    @Override public void onLoaderReset(Loader<Form> loader)
    {
        unregisterFormListeners();

        mForm = null;
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Repeat section and repeat summary requests are handled without a question path, so only
        // other codes are logged here. The same exemption is used in handleActivityResult.
        if (mPendingResultQuestionPath == null && requestCode != AbstractRequest.REQUEST_ACTIVITY_REPEAT_SECTION
            && requestCode != AbstractRequest.REQUEST_ACTIVITY_REPEAT_SUMMARY) {
            LogUtils.log(AbstractFormActivity.class, Level.INFO,
                    String.format("Question path is null. Request code is %s. Result code is %s. (onActivityResult)",
                            requestCode, resultCode));

        }

        // Handle the result on a later pass of the main loop, unless the activity is finishing.
        new Handler().post(new Runnable()
        {
            @Override public void run()
            {
                if (isFinishing())
                    return;

                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * A dialog hands over its question path directly, so the path is stored right before
     * handleActivityResult consumes it; unlike onActivityResult, the result is handled at once
     * rather than posted.
     */
    @Override
    public void onDialogResult(FormPath questionPath, int requestCode, int resultCode, Intent data) {
        mPendingResultQuestionPath = questionPath;

        handleActivityResult(requestCode, resultCode, data);
    }

    public void launchRequest(FormPath path, int request, Bundle args)
    {
        handleLaunchRequest(request, path, args);
    }


    private void handleLaunchRequest(LaunchRequest request)
    {
        handleLaunchRequest(request.getRequest(), request.getQuestionPath(), request.getArguments());
    }

    /**
     * An unknown request code does nothing. A geostamp question without fine location is dropped
     * here without asking for the permission. Other missing permissions are requested and the
     * launch is queued. Once these checks pass, the path is stored for the result and the form is
     * saved, with r.onLaunch run as the save callback.
     */
    private void handleLaunchRequest(int request, FormPath path, Bundle args)
    {
        final AbstractRequest r = AbstractRequest.get(this, mForm, request);

        if (r == null)
            return;

        QuestionWrapper tempWrapper = null;

        if (path != null)
            tempWrapper = mForm.findQuestion(path);

        final QuestionWrapper question = tempWrapper;

        if (question != null)
            if (QuestionType.GEOSTAMP.isType(question.getType())) {
            if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
                return;
        }

        if (r.getPermissions() != null) {
            if (!PermissionUtils.ensurePermissions(this, r.getPermissions(), 0)) {
                // Retried from onRequestPermissionsResult once the permissions are granted.
                mPendingLaunchRequest = new LaunchRequest(path, request, args);

                return;
            }
        }

        mPendingResultQuestionPath = path;

        // True only for repeat section and repeat summary requests; it becomes the first argument
        // to saveForm.
        boolean save = r instanceof ActivityRepeatSectionRequest
            || r instanceof ActivityRepeatSummaryRequest;

        LogUtils.log(RepeatSectionActivity.class, Level.INFO,
            String.format("Save form before \"%s\" launch", r.getClass().getName()));

        mAutoSaveManager.saveForm(save, this, new Runnable() {@Override public void run() {r.onLaunch(question, args);}});
    }

    /**
     * The sticky event is removed first; otherwise the next registerSticky in onStart would
     * deliver the same result again.
     */
    public void onEventMainThread(ActivityResult result)
    {
        EventBus.getDefault().removeStickyEvent(result);

        handleActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
    }

    private void processPendingResult()
    {
        if (mPendingResult != null) {
            handleActivityResult(mPendingResult.getRequestCode(), mPendingResult.getResultCode(),
                mPendingResult.getData());

            mPendingResult = null;
        }
    }

    /**
     * The pending path is not cleared while a result is queued, so when processPendingResult
     * replays the result later, the path still finds its question. With a form present, the path
     * is taken and cleared, the question is looked up and the request for the code gets the
     * result. Unknown codes are ignored, and only repeat section and summary codes go ahead with a
     * null question.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mForm == null) {
            mPendingResult = new ActivityResult(requestCode, resultCode, data);
        } else {
            FormPath path = mPendingResultQuestionPath;

            mPendingResultQuestionPath = null;

            QuestionWrapper question = null;

            if (path != null)
                question = mForm.findQuestion(path);

            AbstractRequest request = AbstractRequest.get(this, mForm, requestCode);

            if (request != null) {
                // For codes other than the repeat section and summary ones, a missing question means
                // the result is dropped. A diagnostic exception report is saved instead of throwing.
                if (question == null && requestCode != AbstractRequest.REQUEST_ACTIVITY_REPEAT_SECTION
                    && requestCode != AbstractRequest.REQUEST_ACTIVITY_REPEAT_SUMMARY) {
                    LogUtils.log(AbstractFormActivity.class, Level.INFO,
                        String.format("Question path is %s. Request code is %s. Result code is %s. (handleActivityResult - %s)",
                            path, requestCode, resultCode, this));

                    Exception exception = new IllegalStateException("DEBUG: Question is null in handleActivityResult");

                    ExceptionHandler.saveException(
                            exception,
                            Thread.currentThread(),
                            ApplicationManager.getInstance());

                    return;
                }

                request.onResult(question, resultCode, data);
            }
        }
    }

    /**
     * Permissions are checked in order. The first denial calls onPermissionDenied and returns, so
     * later permissions get no callback and no pending launch is retried. With an empty array the
     * loop does nothing and the pending launch is replayed, and the replay checks permissions
     * again.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (!PermissionUtils.checkPermissionGranted(grantResults[i])) {
                onPermissionDenied(permission);

                return;
            } else {
                onPermissionGranted(permission);
            }
        }

        if (mPendingLaunchRequest != null) {
            handleLaunchRequest(mPendingLaunchRequest);
        }
    }

    protected void onPermissionGranted(String permission)
    {
        // Hook for subclasses

    }

    /**
     * Whatever the permission, the denial snackbar is shown after the answer provider of the
     * question awaiting a result has been marked.
     */
    protected void onPermissionDenied(String permission)
    {
        if (mPendingResultQuestionPath != null) {
            QuestionWrapper question = mForm.findQuestion(mPendingResultQuestionPath);

            // Record the denied permission on a required question, except for contacts.
            if (question.isRequired() && !TextUtils.equals(permission, Manifest.permission.READ_CONTACTS))
                question.getAnswerProvider().setDeniedPermission(permission);
        }

        displayPermissionSnackbar(permission);
    }

    protected void displayPermissionSnackbar(String permission)
    {
        PermissionUtils.createPermissionDeniedSnackbar(this,
            findViewById(android.R.id.content), permission).show();
    }

    /**
     * Nothing happens without fine location. Otherwise each viewed question with an empty answer
     * gets a GeoUpdateRequest launch.
     */
    protected void updateGeoStamps(List<QuestionWrapper> questions)
    {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
            return;

        for (QuestionWrapper q : questions) {
            if (q.isViewed() && TextUtils.isEmpty(q.getAnswerProvider().getAnswer())) {
                GeoUpdateRequest.launch(this, q);
            }
        }
    }

    /**
     * The record is built from mForm when this method runs, not when create() is called, so each
     * create() returns that same instance.
     */
    public FormAutoSaveManager.DataRecordCreator getDataRecordCreator(
        final DataRecordMetadata.DataRecordFormat format)
    {
        final DataRecord dataRecord = mForm.createDataRecord(format);

        return new FormAutoSaveManager.DataRecordCreator() {
            @Override
            public DataRecord create()
            {
                return dataRecord;
            }
        };
    }

    /**
     * No-op hook called from onStart and onLoadFinished; subclasses override it to attach form
     * listeners.
     */
    protected void registerFormListeners() {
        // do nothing
    }

    /**
     * No-op hook called from onStop and onLoaderReset to undo registerFormListeners.
     */
    protected void unregisterFormListeners() {
        // do nothing
    }

    public Form getForm()
    {
        return mForm;
    }

    public abstract String getDataRecordId();

    /**
     * An explicit intent extra decides the result. Without it the loaded record decides, and the
     * result is false while no form is loaded.
     */
    public boolean isFormInMemory()
    {
        return getIntent().hasExtra(EXTRA_FORM_IN_MEMORY)
            ? getIntent().getBooleanExtra(EXTRA_FORM_IN_MEMORY, false)
            : mForm != null && mForm.getDataRecordWrapper().isInMemory();
    }

    /**
     * Returns 0 when the extra is absent, but onPause calls this only when the extra is present.
     */
    public int getInMemoryFormTimeout()
    {
        return getIntent().getIntExtra(EXTRA_IN_MEMORY_FORM_TIMEOUT, 0);
    }

    public void onRouterRepeatMessage(String message)
    {
        BasicDialog dialog = BasicDialog.newInstance(null, message);

        DialogUtils.showAllowingStateLoss(getSupportFragmentManager(), dialog, "routerRepeatDialog");
    }

}
