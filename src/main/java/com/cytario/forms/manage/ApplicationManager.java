/*
 * Runs the app's background requests and relays their outcome to whichever screen is listening. A
 * single instance, built by initialize, holds the application context, the store, the user
 * settings and a Reconciler. processRequest runs one Request at a time on a
 * RequestHandlerAsyncTask, or starts ReconcileService for a ReconcileRequest. requestComplete
 * handles success or failure, then delivers the result to the registered RequestListener, or parks
 * it until checkPendingResults is called with a listener present. Error and progress are kept in
 * fields so that a listener registered later gets the current values, and preference changes to
 * prefill and log level are applied as they happen.
 */
package com.cytario.forms.manage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.test.espresso.idling.CountingIdlingResource;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.cytario.forms.AccountDetails;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.User;
import com.cytario.forms.manage.models.supportinfo.SupportInfo;
import com.cytario.prontoforms.ChangePasswordActivity;
import com.cytario.prontoforms.ErrorPresenter;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NotificationUtils;

import net.hockeyapp.android.CrashManagerListener;

import org.slf4j.event.Level;

public final class ApplicationManager extends CrashManagerListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only by initialize, so getInstance returns null until initialize has run.
     */
    private static ApplicationManager instance;

    private final Context mApplicationContext;

    private final ApplicationStore store;
    private final UserSettings userSettings;

    private CountingIdlingResource mIdlingResource;
 
    private RequestHandlerAsyncTask currentTask;
    private Reconciler reconciler;

    private RequestListener listener;

    /**
     * The last error and progress pushed to the listener, kept so that registerRequestListener can
     * replay them to a newly attached listener.
     */
    private PresentableError error;
    private Progress progress;

    /**
     * A finished request that had no listener to receive it, held until checkPendingResults
     * delivers it or the next completion replaces it.
     */
    private Request lastCompletedRequest;
    /**
     * A finished reconcile result waiting to be broadcast by checkPendingResults; cleared by any
     * ordinary request completion.
     */
    private ReconcileRequest mLastCompletedReconcileRequest;

    public static void initialize(Context context) {
        instance = new ApplicationManager(context);
    }

    public static ApplicationManager getInstance() {
        return instance;
    }

    public ApplicationManager(Context context) {
        mApplicationContext = context.getApplicationContext();
        this.store = ApplicationStore.getInstance();
        this.userSettings = UserSettings.getInstance();
        // Registering here is what makes onSharedPreferenceChanged receive the prefill and
        // log_level changes.
        this.userSettings.registerOnSharedPreferenceChangeListener(this);

        // The reconciler and its restriction settings must be set before the Initialize request,
        // because processRequest hands the reconciler to the new task.
        this.reconciler = new Reconciler();
        this.reconciler.setRestrictionSettings(RestrictionSettings.getInstance(context));
        processRequest(new Request.Initialize());

        LogUtils.setRootLevel(userSettings.getLogLevel());

        mIdlingResource = new CountingIdlingResource("GLOBAL_IDLING_RESOURCE");
    }

    public boolean isRunning() {
        return currentTask != null && currentTask.isRunning();
    }

    public boolean isConnected(){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mApplicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network this returns false before logging; otherwise it logs the network
        // type and subtype and reports whether that network is connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        NetworkInfo lastNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo == null){
            return false;
        }
        LogUtils.log(ApplicationManager.class,Level.INFO,"Network Connection Detected: " + lastNetworkInfo.getTypeName() +"  Subtype:" + lastNetworkInfo.getSubtypeName());
        return activeNetworkInfo.isConnected();
    }

    public User getUser() {
        // Builds a fresh User from the stored username and token on every call.
        return new User(userSettings.getUsername(), userSettings.getToken());
    }

    /**
     * Precedence is the store's copy, then the copy held in user settings, then a default
     * SupportInfo, so a non-null value is always returned.
     */
    public SupportInfo getSupportInfo() {
        SupportInfo supportInfo = store.readSupportInfo();
        if (supportInfo != null) {
            LogUtils.log(ApplicationManager.class, Level.INFO, "Using items list contact info: " + supportInfo.getId());
            return supportInfo;
        }

        supportInfo = userSettings.getSupportInfo();
        if (supportInfo != null) {
            LogUtils.log(ApplicationManager.class, Level.INFO, "Using register contact info: " + supportInfo.getId());
            return supportInfo;
        }

        LogUtils.log(ApplicationManager.class, Level.INFO, "Using local contact info.");
        return new SupportInfo();
    }

    public Context getContext() {
        return mApplicationContext;
    }

    public void processRequest(Request request) {
        // While a task is running, new requests and null are dropped, not queued. Discard requests
        // keep the current error; every other request clears it first.
        if (!isRunning() && request != null) {
            if (!(request instanceof Request.Discard)) {
                updateError(null);
            }

            currentTask = new RequestHandlerAsyncTask(this, store, reconciler);
            // onPreExecute is called directly with the request before execute starts the
            // background work.
            currentTask.onPreExecute(request);
            currentTask.execute(request);
        }
    }

    /**
     * Reconcile requests skip the isRunning check and run as a foreground service started through
     * ContextCompat; the current error is still cleared first.
     */
    public void processRequest(ReconcileRequest request) {
        updateError(null);
        ContextCompat.startForegroundService(mApplicationContext, ReconcileService.makeIntent(mApplicationContext, request));
    }

    /**
     * After the outcome is handled, progress is reset and any pending reconcile result is dropped.
     * With no listener, the request is kept for checkPendingResults, except Initialize, which is
     * never replayed.
     */
    public void requestComplete(Request request) {
        if (request.isSuccessful()) {
            onRequestSuccessful(request);
        } else {
            onRequestFailure(request);
        }

        setProgress(null);
        mLastCompletedReconcileRequest = null;

        if (listener == null) {
            lastCompletedRequest = request instanceof Request.Initialize ? null : request;
        } else {
            listener.onRequestComplete(request);
            lastCompletedRequest = null;
        }
    }

    /**
     * Writes to settings only when the value actually differs from the stored one.
     */
    public void setDeviceRegistered(boolean isDeviceRegistered) {
        if (userSettings.isDeviceRegistered() != isDeviceRegistered) {
            userSettings.setDeviceRegistered(isDeviceRegistered);
        }
    }

    /**
     * A reconcile is started only on a change from false to true; setting true again while it is
     * already true does nothing.
     */
    public void setReconcileRequired(boolean isReconcileRequired) {
        if (userSettings.isReconcileRequired() != isReconcileRequired) {
            userSettings.setReconcileRequired(isReconcileRequired);

            if (isReconcileRequired) {
                handleReconcileRequired();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Turning prefill off deletes the stored ditto files; turning it on leaves the store
        // untouched.
        if ("prefill".equals(key)) {
            if (!userSettings.isPrefillForm()) {
                store.clearDitto();
                LogUtils.log(ApplicationManager.class, Level.INFO, "UserSettings changed! Removing ditto files.");
            }
        } else if ("log_level".equals(key)) {
            LogUtils.setRootLevel(userSettings.getLogLevel());
        }
    }

    /**
     * The new listener immediately receives the stored error and progress, so it can show a state
     * reached while no screen was attached.
     */
    public void registerRequestListener(RequestListener requestListener) {
        this.listener = requestListener;
        updateError(error);
        setProgress(progress);
    }

    /**
     * Only the currently registered listener is detached; it is sent null progress and null error
     * to clear its display, but the stored fields are kept for the next listener.
     */
    public void unregisterRequestListener(RequestListener requestListener) {
        if (this.listener == requestListener) {
            requestListener.onProgress(null);
            requestListener.onError(null);
            this.listener = null;
        }
    }

    /**
     * A reconcile result supersedes any pending ordinary result, so only the reconcile result is
     * reported next.
     */
    public void setLastCompletedReconcileRequest(ReconcileRequest reconcileRequest) {
        lastCompletedRequest = null;
        mLastCompletedReconcileRequest = reconcileRequest;
    }

    /**
     * With a listener, any parked result is delivered once, a required reconcile is started and
     * notifications are cleared. A pending reconcile result is broadcast even when no listener is
     * attached.
     */
    public void checkPendingResults() {
        if (listener != null) {
            if (lastCompletedRequest != null) {
                listener.onRequestComplete(lastCompletedRequest);
                lastCompletedRequest = null;
            }

            handleReconcileRequired();

            NotificationUtils.clearNotifications(getContext());
        }
        if (mLastCompletedReconcileRequest != null) {
            ReconcileService.broadcastRequestCompleted(mApplicationContext, mLastCompletedReconcileRequest);
            mLastCompletedReconcileRequest = null;
        }
    }

    public void updateError(PresentableError error) {
        this.error = error;

        if (listener != null) {
            if (error != null) {
                // When the user is not authenticated the error is forced modal. The flag is
                // changed on the error object itself and stays set, and this happens only when a
                // listener is present.
                error.isModal = error.isModal || !userSettings.isAuthenticated();
            }

            listener.onError(error);
        }
    }

    /**
     * A null exception is ignored; any other exception is turned into a presentable error and
     * pushed to the listener.
     */
    public void setExceptionError(Exception e) {
        if (e != null) {
            updateError(ErrorPresenter.getError(mApplicationContext, e));
        }
    }

    /**
     * Delivers the stored error once and then clears it, unlike registerRequestListener, which
     * keeps it.
     */
    public void checkPendingError() {
        if (error != null && listener != null) {
            listener.onError(error);
            error = null;
        }
    }

    /**
     * Stores the error without notifying the listener and without the modal adjustment made in
     * updateError.
     */
    public void setError(PresentableError error) {
        this.error = error;
    }

    /**
     * Re-sends the current progress by first sending null and then the saved value, so the
     * listener sees a reset before the value. With no saved progress, only the null is sent.
     */
    public void updateProgress() {
        Progress progress = this.progress;
        setProgress(null);

        if (progress != null) {
            setProgress(progress);
        }
    }

    public void setProgress(Progress progress) {
        this.progress = progress;

        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    public void showSettings() {
        if (listener != null) {
            listener.onRequestSettings();
        }
    }

    public DataRecordMetadata getOpenForm() {
        return store.getOpenForm();
    }

    private void handleReconcileRequired() {
        // Skipped while an upgrade is required; the reconcile started here is marked as not
        // user-initiated.
        if (userSettings.isReconcileRequired() && !userSettings.isUpgradeRequired()) {
            ReconcileRequest.Reconcile request = new ReconcileRequest.Reconcile();
            request.setUserInitiated(false);
            processRequest(request);
        }
    }

    private void onRequestSuccessful(Request request) {
        if (request instanceof Request.Initialize) {
            // After Initialize, an authenticated user who needs an upgrade gets a reconcile
            // started right away.
            if (userSettings.isUpgradeRequired() && userSettings.isAuthenticated()) {
                processRequest(new ReconcileRequest.Reconcile());
            }
        } else if (request instanceof Request.ForgotPassword) {
            Toast.makeText(getContext(), ((Request.ForgotPassword) request).getMessage(), Toast.LENGTH_LONG).show();
        } else if (request instanceof Request.UpdateAccountDetails) {
            userSettings.setUpdatedUserInfo(request.getUpdatedUserInfo());
        } else if (request instanceof Request.Reset) {
            // Reset clears the user settings and the cached AccountDetails instance.
            userSettings.reset(mApplicationContext);
            AccountDetails.clearInstance();
        }
    }

    private void onRequestFailure(Request request) {
        Exception exception = request.getException();

        if (exception != null && exception instanceof ServerException) {
            String type = ((ServerException) exception).getType();

            // When the device is not found but settings say it is registered, the flag is cleared
            // and the same request is sent again. On a second UserDeviceNotFound the flag is
            // already false, so there is no further retry and the failure falls through to the
            // error path.
            if ("UserDeviceNotFound".equals(type) && userSettings.isDeviceRegistered()) {
                userSettings.setDeviceRegistered(false);
                processRequest(request);
                return;
            } else if (ErrorPresenter.isServerError(request.getException(), "UserDevicePasswordExpired")) {
                Intent intent = ChangePasswordActivity.makeExpiredIntent(getContext());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return;
            }
        }

        // Device-state failures and UnauthorizedAccess server errors are not reported. Every other
        // failure goes through setExceptionError, which ignores a null exception.
        if (!(exception instanceof DeviceStateException) && !ErrorPresenter.isServerError(request.getException(), "UnauthorizedAccess")) {
            setExceptionError(exception);
        }
    }

    /**
     * The user ID given to the crash reporter is the username from AccountDetails.
     */
    @Override
    public String getUserID() {
        return AccountDetails.getInstance(getContext()).getUsername();
    }

    /**
     * The crash report description is the latest log content read by LogUtils.
     */
    @Override
    public String getDescription() {
        return LogUtils.readLatest(mApplicationContext);
    }

    public CountingIdlingResource getIdlingResource() {
        return mIdlingResource;
    }
}
