/*
 * Runs reconcile requests in a started Android service, one at a time on a single-thread executor,
 * and reports progress through local broadcasts and a foreground notification. onStartCommand puts
 * the service in the foreground and queues onHandleRequest, which takes a fixed path: register the
 * device if needed, exchange a stored password for a token, check device state, then upload data
 * records, download form definitions, and refresh the sent list and account details. The
 * Reconciler does the network work and calls back into this class as a ReconcileEventListener, and
 * those callbacks share the index and total counters used to number progress messages. Each path
 * through onHandleRequest calls onRequestCompleted, which records the request, retries or reports
 * errors, and broadcasts ACTION_REQUEST_COMPLETED.
 */
package com.cytario.forms.manage;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.AccountDetails;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.forms.manage.models.supportinfo.ClientInfo;
import com.cytario.forms.manage.models.supportinfo.SupportInfo;
import com.cytario.prontoforms.AlphaFeaturesHelper;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.ErrorPresenter;
import com.cytario.prontoforms.PasswordHelper;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.HomeActivity;
import com.cytario.prontoforms.ui.Intents;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.event.Level;

public class ReconcileService extends Service implements ReconcileEventListener {

    /**
     * The request travels as a parcelable extra under EXTRA_REQUEST and is read back on the worker
     * thread queued by onStartCommand.
     */
    public static Intent makeIntent(Context context, ReconcileRequest request) {
        Intent intent = new Intent(context, ReconcileService.class);
        intent.putExtra(EXTRA_REQUEST, request);
        return intent;
    }

    /**
     * EXTRA_REQUEST is used both for the start intent and for the ACTION_REQUEST_COMPLETED
     * broadcast, so receivers get the finished request under the same key.
     */
    public static final String EXTRA_REQUEST = "prontoforms.extra.REQUEST";
    public static final String EXTRA_PROGRESS = "prontoforms.extra.PROGRESS";
    public static final String  EXTRA_ERROR = "prontoforms.extra.ERROR";
    public static final String ACTION_UPDATE_PROGRESS = "prontoforms.intent.action.UPDATE_PROGRESS";
    public static final String ACTION_REQUEST_COMPLETED = "prontoforms.intent.action.REQUEST_COMPLETED";
    public static final String ACTION_REQUEST_ERROR = "prontoforms.intent.action.REQUEST_ERROR";
    public static final String ACTION_AUTHENTICATED = "prontoforms.intent.action.AUTHENTICATED";
    /**
     * ID 1 is the ongoing foreground notification that updateNotification overwrites; the
     * completion notice uses ID 2, so stopForeground(true) does not take it down.
     */
    private static int RECONCILING_NOTIFICATION_ID = 1;
    private static int RECONCILE_COMPLETED_NOTIFICATION_ID = 2;
    /**
     * Query parameter added to a Reconcile request's success callback URI; it carries the model
     * string reported for the uploaded record.
     */
    private static final String X_CALLBACK_URL_DATA_RECORD_ID = "dataRecordID";

    /**
     * FORCE_DOWNLOAD_KEY lives in its own preferences file, so a forced full form download
     * outlives a failed run or a process restart. It stays set until a download pass finishes.
     */
    private static final String RECONCILE_PREFERENCES = "RECONCILE_PREFERENCES";
    private static final String FORCE_DOWNLOAD_KEY = "FORCE_DOWNLOAD_KEY";

    private ApplicationStore store;
    private Reconciler reconciler;
    /**
     * index and total are reset before the upload batch and again before the download batch. The
     * listener callbacks read and advance index to number their progress messages.
     */
    private int index;
    private int total;
    private ApplicationManager mManager;
    private UserSettings mUserSettings;
    private SharedPreferences reconcilePrefs;
    /**
     * Maps a data record id to the callback URI of the Reconcile request that named it.
     * onUploadComplete removes the entry, so each URI is opened at most once.
     */
    private Map<String, Uri> mUploadCallbackUris = new HashMap<>();

    /**
     * A static single-thread executor runs requests strictly in submission order, so two requests
     * never touch index, total or the preferences at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering this service as the reconciler's listener here makes all upload and download
        // callbacks arrive before any request runs.
        mManager = ApplicationManager.getInstance();
        mUserSettings = UserSettings.getInstance();

        reconciler = new Reconciler();
        reconciler.registerEventListener(this);
        reconciler.setRestrictionSettings(RestrictionSettings.getInstance(this));

        reconcilePrefs = getSharedPreferences(RECONCILE_PREFERENCES, Context.MODE_PRIVATE);
        this.store = ApplicationStore.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound, so no binder is offered.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Enters the foreground before the work is queued; max and progress of 0 give a titled
        // notification with no progress bar.
        startForeground(
                RECONCILING_NOTIFICATION_ID,
                buildNotification(
                        getString(R.string.app_name),
                        0,
                        0
                )
        );

        EXECUTOR.submit(new Runnable() {

            @Override
            public void run() {
                // Read on the worker thread. With START_REDELIVER_INTENT the same intent comes
                // back after a restart, so this request is run again.
                ReconcileRequest request = (ReconcileRequest) intent.getParcelableExtra(EXTRA_REQUEST);
                onHandleRequest(request);
                // This removes the ongoing progress notification once the last request started has
                // fully completed. While a later request is queued, the service stays in the
                // foreground.
                if (stopSelfResult(startId)) {
                    stopForeground(true);
                }
            }
        });
        // If the system kills the service before stopSelfResult succeeds for this startId, it
        // restarts the service and redelivers this intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * Tapping the completion notice opens HomeActivity in a fresh task; NEW_TASK together with
     * CLEAR_TASK drops any existing task first.
     */
    private void showReconcileCompletedNotification() {
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(
                RECONCILE_COMPLETED_NOTIFICATION_ID,
                buildNotification(
                        getString(R.string.reconcile_completed),
                        intent
                )
        );
    }

    /**
     * setOnlyAlertOnce keeps the frequent progress reposts under one ID from sounding or vibrating
     * each time.
     */
    private Notification buildNotification(String message, int max, int progress) {
        return new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_RECONCILE")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message)
                .setProgress(max, progress, false)
                .setOnlyAlertOnce(true)
                .build();
    }

    private Notification buildNotification(String message, PendingIntent intent) {
        return new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_RECONCILE")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message)
                .setContentIntent(intent)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Reposting under RECONCILING_NOTIFICATION_ID replaces the content of the foreground
     * notification in place.
     */
    private void updateNotification(String message, int max, int progress) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager
                .notify(RECONCILING_NOTIFICATION_ID, buildNotification(message, max, progress));
    }

    /**
     * Runs on the executor thread. Any exception is stored on the request instead of being thrown,
     * and completion handling runs after the finally block, once the idling count is balanced.
     */
    private void onHandleRequest(ReconcileRequest request) {

        try {

            // Incremented before anything that can throw, so the decrement in finally always has a
            // matching increment.
            mManager.getIdlingResource().increment();
            sendInitialProgress(request);

            if (request instanceof ReconcileRequest.RedownloadForms) {
                // Set before any network work, so the forced download still happens on a later run
                // if this one fails.
                reconcilePrefs.edit().putBoolean(FORCE_DOWNLOAD_KEY, true).apply();
            }

            LogUtils.log(ReconcileService.class, Level.INFO, "=======> Starting reconciler <========");

            // Declined records go to the store, and the list is then cleared. The upload step
            // below then finds it empty and falls back to store.getUploads() instead of uploading
            // the declined records.
            if (request instanceof ReconcileRequest.Decline) {
                List<DataRecordMetadata> list = request.getDataRecordMetadataList();
                store.requestDecline(list);
                list.clear();
            }

            ensureDeviceRegistered();    //Re-register if necessary. (Handles device resets without user logout.)
            ensureNetworkConnection();

            // Start a new Reconcile ID.
            mUserSettings.incrementReconcileId();

            //Populate token if we have password
            String password = mUserSettings.getPassword();
            // The password is exchanged for a token once and then cleared, so later runs use the
            // stored token. If getLoginToken throws, the password is kept and the exchange is
            // tried again next time.
            if (!TextUtils.isEmpty(password)) {
                String username = mUserSettings.getUsername();
                AuthToken authToken = reconciler.getLoginToken(username, password);
                mUserSettings.setToken(authToken.getAuthToken());
                mUserSettings.clearPassword();
            }

            // Screen lock, alpha features and password policy are applied before any early return
            // below, so they take effect even when the request stops here.
            DeviceState deviceState = reconciler.checkDeviceState(request.isUserConfirmed());
            mUserSettings.setRequireScreenLock(deviceState.isRequireMobilePasscodeLock());
            new AlphaFeaturesHelper(this).setAlphaFeatures(deviceState.getTeamAlphaFeatures());
            LogUtils.log(ReconcileService.class, Level.INFO, "DeviceState - teamAlphaFeatures -> "
                    + StringUtil.join(deviceState.getTeamAlphaFeatures(), ", ")
            );
            new PasswordHelper(this).savePasswordPolicy(deviceState.getPasswordPolicy());
            // An expired password ends the request as successful, with a flag set and no upload or
            // download. The caller sees the flag on the completed request.
            if (deviceState.isPasswordExpired()) {
                request.setPasswordExpired(true);
                request.setSuccessful(true);
                onRequestCompleted(request);
                return;
            }

            // Stranded outbox items come first, then logs. Each passes only its own action name to
            // clearForcedActions and returns before the rest is handled. Otherwise all forced
            // actions are cleared together, then forms, log level and device reset are applied in
            // that order.
            if (deviceState.hasForcedState()) {

                LogUtils.log(
                        ReconcileService.class,
                        Level.INFO,
                        "DeviceState - forcedActions -> "
                                + StringUtil.join(deviceState.getForcedActions(), ", ")
                );

                // Stays null unless the server sent a forced log level, in which case it is true.
                // It is never false, and every clearForcedActions call below gets it.
                Boolean overrideLogLevel = null;

                if (!TextUtils.isEmpty(deviceState.getForcedLogLevel())) {
                    overrideLogLevel = true;
                }
                if (deviceState.isSendStrandedOutboxItemsRequired()) {
                    reconciler.clearForcedActions(overrideLogLevel, "SendStrandedOutboxItems");
                    request.setSendOutboxItemsRequired(true);
                    request.setSuccessful(true);
                    onRequestCompleted(request);
                    return;
                }
                if (deviceState.isSendLogsRequired()) {
                    reconciler.clearForcedActions(overrideLogLevel, "SendLogs");
                    request.setSendLogs(true);
                    request.setSuccessful(true);
                    onRequestCompleted(request);
                    return;
                }
                reconciler.clearForcedActions(overrideLogLevel, deviceState.getForcedActions());
                if (deviceState.isResetFormsRequired()) {
                    // The persisted flag makes filterDownloadList force a full download during
                    // this run's download step.
                    reconcilePrefs.edit().putBoolean(FORCE_DOWNLOAD_KEY, true).apply();
                }
                if (!TextUtils.isEmpty(deviceState.getForcedLogLevel())) {
                    String level = deviceState.getForcedLogLevel();
                    LogUtils.log(
                            ReconcileService.class,
                            Level.INFO,
                            "DeviceState - forcedLogLevel -> "
                                    + level
                    );
                    mUserSettings.setLogLevel(level);
                }
                if (deviceState.isResetDeviceRequired()) {
                    // The store is wiped here. The forceResetRequired flag then makes
                    // processCompletedRequest reset user settings and account details.
                    store.reset();
                    request.setForceResetRequired(true);
                    request.setSuccessful(true);
                    onRequestCompleted(request);
                    return;
                }
            }

            LogUtils.log(ReconcileService.class, Level.INFO, "== Upload starting... ==");

            // Only Reconcile requests carry a success callback. It is keyed by record id so
            // onUploadComplete can match it to the uploaded record.
            if (request instanceof ReconcileRequest.Reconcile) {
                ReconcileRequest.Reconcile reconcileRequest = (ReconcileRequest.Reconcile)request;
                Uri uri = reconcileRequest.getSuccessCallbackUri();
                if (uri != null) {
                    String dataRecordId = reconcileRequest.getDataRecordId();
                    mUploadCallbackUris.put(dataRecordId, uri);
                }
            }

            List<DataRecordMetadata> uploadList = request.getDataRecordMetadataList();
            // An empty list in the request means upload everything pending in the store.
            if( uploadList.isEmpty() ) { uploadList = store.getUploads(); }

            LogUtils.log(ReconcileService.class, Level.INFO, "DRs to upload: " + uploadList.size());

            if (uploadList.isEmpty() == false) {
                // Starting at 1 lets onUploadComplete show "1 of total" for the first finished
                // record.
                index = 1;
                total = uploadList.size();
                reconciler.uploadDataRecords(this, uploadList);
            }
            LogUtils.log(ReconcileService.class, Level.INFO, "== Upload ended! ==");


            if(request instanceof ReconcileRequest.EditSentDataRecord) {
                // Runs after the uploads, so the edited sent record is handled only once pending
                // uploads have been sent.
                reconciler.editSentDataRecord(request.getIdentifier());
            }

            LogUtils.log(ReconcileService.class, Level.INFO, "== Download starting... ==");
            onDownloadingBegin();
            List<FormDefinitionMetadata> downloadList = reconciler.downloadList();

            if (downloadList.isEmpty() == false) {
                // Reset for the download callbacks: processFormDefinition shows the current index
                // of total and then advances it.
                index = 1;
                total = downloadList.size();
                reconciler.downloadFormDefinitions(this, downloadList);
            }

            // Removed only after the download pass ran without throwing. An exception skips this
            // line and leaves the forced download pending.
            reconcilePrefs.edit().remove(FORCE_DOWNLOAD_KEY).apply();

            onDownloadingFinished();
            LogUtils.log(ReconcileService.class, Level.INFO, "== Download ended! ==");

            String[] tabs = mUserSettings.getNavigationItems();
            Configuration configuration = store.readConfiguration();
            // Server configuration tabs replace the stored navigation items when they differ. The
            // sent list is fetched only when the resulting tabs include "Sent".
            if (configuration != null && Arrays.equals(configuration.getTabs(), tabs) == false) {
                tabs = configuration.getTabs();
                mUserSettings.setNavigationItems( tabs );
            }
            if (StringUtil.contains(tabs, "Sent")) {
                reconciler.downloadSentList();
            }

            // Account details are fetched only while no user id is stored. Failures there are
            // swallowed, so they cannot fail the request.
            if (TextUtils.isEmpty(AccountDetails.getInstance(this).getUserId())) {
                updateAccountDetails();
            }

            LogUtils.log(ReconcileService.class, Level.INFO, "=======> Reconciler did Finish <========");
            LogUtils.log(ReconcileService.class, Level.INFO, "");
            request.setSuccessful(true);
        } catch (Exception e) {

            Log.e("ReconcileService", "onHandleRequest()", e);
            LogUtils.log(ReconcileService.class, Level.INFO, "Problem handling reconcile service request", e);
            // The stored exception lets processCompletedRequest decide between a silent end, a
            // re-registration retry and an error shown to the user.
            request.setException(e);

        } finally {
            mManager.getIdlingResource().decrement();
        }

        // The completion notice appears only for requests that were not user-initiated and that
        // reached this point; the early returns above skip it.
        if (!request.isUserInitiated()) {
            showReconcileCompletedNotification();
        }

        onRequestCompleted(request);
    }

    private void sendInitialProgress(ReconcileRequest request) {

        // Request types other than Reconcile and RedownloadForms leave the message null, and a
        // Progress with a null message is still broadcast. RedownloadForms also clears the
        // reconciler cache here.
        String message = null;
        if (request instanceof ReconcileRequest.Reconcile) {
            message = getString(R.string.MainActivityReconcileProgressStartingMessage);
        } else if (request instanceof ReconcileRequest.RedownloadForms) {
            message = getString(R.string.MainActivityStatusTextResettingForms);
            reconciler.clearCache();
        }

        broadcastProgress(new Progress(message));
    }

    /**
     * Each update goes both to local receivers and to the ongoing notification, so the UI and the
     * notification show the same text.
     */
    private void broadcastProgress(Progress progress) {
        Intent intent = new Intent(ACTION_UPDATE_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
        updateNotification(
                progress.getMessage(),
                progress.getMaxValue(),
                progress.getProgressValue()
        );
    }

    private void broadcastError(PresentableError error) {
        Intent intent = new Intent(ACTION_REQUEST_ERROR);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAuthenticated() {
        Intent intent = new Intent(ACTION_AUTHENTICATED);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }

    private void onRequestCompleted(ReconcileRequest request) {
        // The flag is cleared and the request stored on the manager before processing and
        // broadcasting, so both are already set when ACTION_REQUEST_COMPLETED is sent.
        mUserSettings.setReconcileRequired(false);
        mManager.setLastCompletedReconcileRequest(request);
        processCompletedRequest(request);
        broadcastRequestCompleted(this, request);
    }

    /**
     * Static, so the completed broadcast can be sent with any context.
     */
    public static void broadcastRequestCompleted(Context context, ReconcileRequest request) {
        Intent intent = new Intent(ACTION_REQUEST_COMPLETED);
        intent.putExtra(EXTRA_REQUEST, request);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(intent);
    }

    private void processCompletedRequest(ReconcileRequest request) {

        // On success a pending upgrade is cleared, and a forced reset also wipes user settings and
        // the account details instance. No error is shown.
        if (request.isSuccessful()) {
            if (mUserSettings.isUpgradeRequired()) {
                mUserSettings.clearUpgrade();
            }

            if (request.isForceResetRequired()) {

                // reset the application data
                mUserSettings.reset(getApplicationContext());

                AccountDetails.clearInstance();
            }

            return;
        }

        Exception exception = request.getException();

        // Check for the server error where the Device Registration was lost at the server.
        if (exception instanceof  ServerException && "UserDeviceNotFound".equals(((ServerException)exception).getType())
                && mUserSettings.isDeviceRegistered()) {
            // Clearing the flag makes ensureDeviceRegistered register again when the same request
            // is rerun. Because the condition needs isDeviceRegistered to be true, a repeat of
            // this error goes to the error handling below unless registration sets the flag again.
            mUserSettings.setDeviceRegistered(false);
            onHandleRequest(request);
            return;
        }

        // Device state failures and unauthorized-access server errors end here, with no error
        // stored or broadcast.
        if (exception instanceof DeviceStateException || ErrorPresenter.isServerError(request.getException(), "UnauthorizedAccess")) {
            return;
        }

        // Present an error to the user; this may originate from Upload, Sync or any other ReconcileRequest.
        PresentableError error = ErrorPresenter.getError(this, exception);

        if (!mUserSettings.isAuthenticated()) {
            // With no authenticated user, the error is marked modal.
            error.isModal = true;
        }
        mManager.setError(error);
        broadcastError(error);
    }

    private void ensureDeviceRegistered() throws Exception {
        // Registration is skipped while the settings already mark the device as registered.
        if (mUserSettings.isDeviceRegistered() == false) {
            register();
        }
    }

    private void register() throws Exception {

        // The progress message goes out before the connectivity check, so the user sees the
        // registration step even when it then fails for lack of network.
        broadcastProgress(new Progress(getString(R.string.MainActivityReconcileProgressRegister)));

        ensureNetworkConnection();
        ClientInfo deviceRegistrationResult = reconciler.register();
        SupportInfo supportInfo = deviceRegistrationResult.getSupportInfo();
        // Support info is saved only when the server sent some and the ignore_support_info
        // resource is false.
        if (supportInfo != null && Constants.getBoolean(R.bool.ignore_support_info) == false) {
            mUserSettings.setSupportInfo(supportInfo);
        }
    }

    private void ensureNetworkConnection() throws Exception {

        if (mManager.isConnected() == false) {
            // The thrown exception reaches the catch in onHandleRequest and becomes the request's
            // exception.
            throw new NotConnectedException();
        }
    }

    // ReconcileEventListener

    @Override
    public void addDownloadingItemId(String id) {
        // Tracking of items being downloaded is passed straight to the store.
        // processFormDefinition removes each id once its definition is saved.
        store.addDownloadingItemId(id);
    }

    @Override
    public void removeDownloadingItemId(String id) {
        store.removeDownloadingItemId(id);
    }

    @Override
    public void onUploadStart() {
        // Shows 0 of total; total was set just before uploadDataRecords was called.
        broadcastProgress(
                new Progress(
                        getString(R.string.MainActivityReconcileProgressUploadingForm, 0, this.total)
                )
        );
    }

    @Override
    public void onUploadStart(DataRecordMetadata dataRecordMetadata) {

        // Only logs the record's identifiers; progress is not changed.
        LogUtils.log(ReconcileService.class, Level.INFO, "----- Starting upload (" + dataRecordMetadata.getClientUniqueId() + ")");

        if(dataRecordMetadata.isDispatched()) {
            LogUtils.log(ReconcileService.class, Level.INFO, "   DispatchId = " + dataRecordMetadata.getDispatchedId());
        }

        LogUtils.log(ReconcileService.class, Level.INFO, "   IterationId = " + dataRecordMetadata.getFormId());

        LogUtils.log(ReconcileService.class, Level.INFO, dataRecordMetadata.toString());
    }

    @Override
    public void onUploadFailed(DataRecordMetadata dataRecordMetadata, Exception e) {

        // A failed record broadcasts an error without touching index. The logged number is
        // therefore that of the last completed upload.
        broadcastError( ErrorPresenter.getError(this, e) );
        LogUtils.log(ReconcileService.class, Level.INFO, "----- Failed upload " + (index - 1), e);
    }

    @Override
    public void onUploadComplete(String model, DataRecordMetadata metadata, String status) {

        // Post-increment: with total 3, the first completion shows "1 of 3" and index becomes 2,
        // so the log below prints 2 - 1 = 1.
        broadcastProgress(
                new Progress(
                        getString(R.string.MainActivityReconcileProgressUploadingForm, index++, this.total)
                )
        );

        store.uploadComplete(metadata);
        mUserSettings.setUploadSuccessful();
        // Removing the entry means the callback opens only once. It gets dataRecordID set to the
        // model and pfStatus set to the status.
        Uri uri = mUploadCallbackUris.remove(metadata.getId());
        if (uri != null) {
            Intents.launchUri(
                    this,
                    uri.buildUpon()
                            .appendQueryParameter(X_CALLBACK_URL_DATA_RECORD_ID, model)
                            .appendQueryParameter("pfStatus", status)
                            .build()
            );
        }

        LogUtils.log(ReconcileService.class, Level.INFO, "----- Completed upload " + (index - 1));
    }

    @Override
    public void processFormDefinition(FormDefinitionMetadata metadata, InputStream inputStream) {

        // Uses a determinate bar: with index 2 and total 5 the notification fills 2/5, and index
        // then moves to 3 for the next definition.
        broadcastProgress(
                new Progress(
                        getString(R.string.MainActivityReconcileProgressFormDef, index, this.total ),
                        index,
                        this.total
                )
        );
        index++;
        store.saveItem(metadata, inputStream);
        removeDownloadingItemId(metadata.getId());
    }

    @Override
    public void filterDownloadList(List<FormDefinitionMetadata> downloadList) {
        // Receiving the download list marks the user as authenticated. A pending reset wipes the
        // store first, and the persisted flag or a pending upgrade forces a full download.
        setAuthenticated(true);
        broadcastProgress(
                new Progress(getString(R.string.MainActivityReconcileProgressFormDefsList))
        );
        if (mUserSettings.isResetRequired()) {
            store.reset();
        }
        boolean forceFullDownload =
                reconcilePrefs.getBoolean(FORCE_DOWNLOAD_KEY, false) ||
                        mUserSettings.isUpgradeRequired();
        store.filterDownloadList(downloadList, forceFullDownload);
    }

    private void setAuthenticated(boolean authenticated) {
        // Acts only on a change of state, and broadcasts ACTION_AUTHENTICATED only on the change
        // to true.
        if (mUserSettings.isAuthenticated() != authenticated) {
            mUserSettings.setAuthenticated(authenticated);
            if (authenticated) {
                broadcastAuthenticated();
            }
        }
    }

    private void onDownloadingBegin() {

        broadcastProgress(
                new Progress(getString(R.string.MainActivityReconcileProgressFormDefsList))
        );
    }

    public void onDownloadingFinished() {
        // Tags are copied onto drafts and outbox items only when the settings ask for it, after
        // all form definitions are in.
        if (UserSettings.getInstance().needToCopyTags()) {
            store.copyTagsForDrafts();
            store.copyTagsForOutbox();
        }

        broadcastProgress(
                new Progress(getString(R.string.MainActivityReconcileProgressFormDefsComplete))
        );
    }

    @Override
    public void processSentList(InputStream stream) throws IOException {

        // The progress message is sent before the stream is saved, so the UI shows the step while
        // the store reads the stream.
        broadcastProgress(
                new Progress(getString(R.string.MainActivityReconcileUpdatingSentItems))
        );
        store.saveSentItems(stream);
    }

    private void updateAccountDetails() {
        // Errors are logged as warnings and swallowed, so a failed account refresh leaves the
        // request successful.
        try {
            broadcastProgress(new Progress(getString(R.string.MainActivityReconcileUpdatingAccount)));
            AccountDetails accountDetails = AccountDetails.getInstance(this);
            reconciler.updateAccountDetails(accountDetails);
        }
        catch (Exception e) {
            Log.w(Constants.TAG, "Failed to update account details.", e);
        }
    }
}
