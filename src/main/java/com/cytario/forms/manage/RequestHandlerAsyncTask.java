/*
 * Executes a single Request off the main thread. doInBackground branches on the request subclass,
 * calls the Reconciler for server work and the ApplicationStore for local records, writes results
 * and any exception into the request, and returns it. onPostExecute then clears the running flag
 * and passes the request to ApplicationManager.requestComplete. Server-bound kinds first make sure
 * the device is registered, then that the manager reports a connection. Registration publishes a
 * RequestProgress from the background thread, and onProgressUpdate turns it into a status message
 * through manager.setProgress.
 */
package com.cytario.forms.manage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.AccountDetails;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.models.supportinfo.SupportInfo;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.UpdatedUserInfo;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.FileSystemLogGenerator;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.urbanairship.UAirship;

import java.io.File;

import org.slf4j.event.Level;

class RequestHandlerAsyncTask extends AsyncTask<Request, RequestProgress, Request>
{
    /**
     * Cleared only in onPostExecute, so together with isCancelled it tells whether the task has
     * finished its work.
     */
    private boolean running = true;

    /**
     * Read by ensureDeviceRegistered to decide whether to register, and written by register when
     * support info arrives.
     */
    private final UserSettings mUserSettings = UserSettings.getInstance();

    private final Context context;

    private final ApplicationManager manager;

    private final ApplicationStore store;

    private final Reconciler reconciler;

    public RequestHandlerAsyncTask(final ApplicationManager manager, final ApplicationStore store, final Reconciler reconciler)
    {
        this.manager = manager;
        this.store = store;
        this.reconciler = reconciler;

        context = manager.getContext();
    }

    public boolean isRunning()
    {
        return running && !isCancelled();
    }

    protected void onPreExecute(Request request)
    {
        String message = null;

        if (request instanceof Request.Initialize)
            message = context.getString(R.string.MainActivityStatusTextInitializing);

        else if(request instanceof Request.AccountDetails)
            message = context.getString(R.string.MainActivityReconcileUpdatingAccount);

        else if (request instanceof Request.Register)
            message = context.getString(R.string.MainActivityReconcileProgressRegister);

        else if (request instanceof Request.Download)
            message = context.getString(R.string.MainActivityDownloadingSentItem);

        else if (request instanceof Request.ForgotPassword)
            message = context.getString(R.string.MainActivityStatusForgotPassword);

        else if (request instanceof Request.Delete || request instanceof Request.DeleteUploads ||
                request instanceof Request.Discard)
            message = context.getString(R.string.MainActivityStatusTextDeletingItem);

        else if (request instanceof Request.Email || request instanceof Request.SendLogs)
            message = context.getString(R.string.MainActivityStatusTextPreparingAttachment);

        else if (request instanceof Request.ResetRecord)
            message = context.getString(R.string.MainActivityStatusTextResettingInboxItem);

        else if (request instanceof Request.LoginToken)
            message = context.getString(R.string.MainActivityReconcileProgressAuthenticate);

        else if (request instanceof Request.Reset)
        {
            message = context.getString(R.string.MainActivityStatusTextResettingDevice);
            reconciler.clearCache();
        }
        else if (request instanceof Request.UpdateAccountDetails)
            message = context.getString(R.string.MainActivityReconcileUpdatingAccount);
        else
            message = context.getString(R.string.MainActivityStatusTextUnkown);

        if(message != null)
            manager.setProgress(new Progress(message));
    }

    @Override
    protected void onPostExecute(Request request)
    {
        super.onPostExecute(request);
        // running is cleared before the manager is told, so isRunning already reports false during
        // requestComplete.
        running = false;
        manager.requestComplete(request);
    }

    @Override
    protected void onProgressUpdate(RequestProgress... progress)
    {
        super.onProgressUpdate(progress);

        // Only the first progress value is read; register publishes exactly one.
        RequestProgress requestProgress = progress[0];

        String message = null;

        // Only the Register state maps to a message. Any other state leaves message null and
        // changes nothing on screen.
        switch(requestProgress.state)
        {
            case Register:
                message = context.getString(R.string.MainActivityReconcileProgressRegister);
                break;
        }

        if(message != null)
            manager.setProgress(new Progress(message));
    }

    @Override
    protected Request doInBackground(final Request... requests)
    {
        // Only the first request is handled; any further arguments to execute are ignored.
        Request request = requests[0];

        try
        {
            // Initialize and Register do the same work: they register the device if it is not yet
            // registered, and nothing else.
            if (request instanceof Request.Initialize)
            {
                ensureDeviceRegistered();
            }
            else if (request instanceof Request.AccountDetails)
            {
                ensureDeviceRegistered();
                // Registration comes before this check, and register tests the network only when
                // it has to contact the server. So an already registered device that is offline
                // fails here with NotConnectedException.
                ensureNetworkConnection();
                AccountDetails accountDetails = AccountDetails.getInstance(context);
                reconciler.updateAccountDetails(accountDetails);
            }
            else if (request instanceof Request.Download)
            {
                ensureDeviceRegistered();
                ensureNetworkConnection();
                File cacheDir = FileUtils.getSentItemsCacheDir(context);
                // The downloaded result replaces whatever additionalInfo held, and it is what the
                // caller reads after completion.
                request.setAdditionalInfo(reconciler.downloadDataRecord(cacheDir, request.getIdentifier(), request.getDocumentIdentifier()));
            }
            else if (request instanceof Request.Register)
            {
                ensureDeviceRegistered();
            }
            else if(request instanceof Request.Email)
            {
                // The store chooses the attachment from the first data record metadata. Any value
                // that is not a File is passed through unchanged as the result.
                Object additionalInfo = store.getEmailAttachment(request.getDataRecordMetadata());

                if(additionalInfo instanceof File)
                {
                    try
                    {
                        request.setAdditionalInfo(reconciler.uploadStuckDataRecord((File) additionalInfo));
                    }
                    catch (Exception e)
                    {
                        // We want to keep the attachment file if there was a problem uploading
                        // so re-set the additionalInfo and set the exception
                        request.setAdditionalInfo(additionalInfo);
                        // This catch handles the failure, so execution continues and the request
                        // is still marked successful while also carrying the exception.
                        request.setException(e);
                    }
                }
                else
                    request.setAdditionalInfo(additionalInfo);
            }
            else if(request instanceof Request.SendLogs)
            {
                try
                {
                    // Listing the app's data directory tree is best effort: any failure is only
                    // logged, and the log upload still goes ahead.
                    String fileSystemLog = new FileSystemLogGenerator().getFileSystemLog(context.getFilesDir().getParent());
                    LogUtils.log(RequestHandlerAsyncTask.class, Level.INFO, fileSystemLog);
                }
                catch (Exception ex)
                {
                    LogUtils.log(RequestHandlerAsyncTask.class, Level.ERROR, "Failed to get fileSystem log", ex);
                }

                File logDirectory = LogUtils.createLogsEmailAttachment(context);

                // When no log attachment is created, additionalInfo is left untouched and the
                // request still ends as successful.
                if(logDirectory != null)
                {
                    try
                    {
                        request.setAdditionalInfo(reconciler.uploadLogs(logDirectory));
                    }
                    catch (Exception e)
                    {
                        // The local log directory becomes the result in place of the upload
                        // result, and the exception is recorded. As with Email, the request is
                        // still marked successful.
                        request.setAdditionalInfo(logDirectory);
                        request.setException(e);
                    }
                }
            }
            else if(request instanceof Request.LoginToken)
            {
                ensureDeviceRegistered();

                ensureNetworkConnection();

                // The caller passes the portal URL in additionalInfo. A value that is not a String
                // fails the cast and is caught below as the request's exception; otherwise the
                // reconciler's answer overwrites the input.
                String authPortalUrl = (String)request.getAdditionalInfo();

                request.setAdditionalInfo(reconciler.getAuthPortalURL(authPortalUrl));
            }
            else if(request instanceof Request.UpdateAccountDetails)
            {
                ensureDeviceRegistered();

                ensureNetworkConnection();

                UpdatedUserInfo updatedUserInfo = request.getUpdatedUserInfo();

                reconciler.updateAccountInformation(updatedUserInfo);
            }
            else if(request instanceof Request.ForgotPassword)
            {
                ensureDeviceRegistered();
                ensureNetworkConnection();

                // additionalInfo holds the username as input, and the server's reply goes to the
                // ForgotPassword message rather than to additionalInfo.
                String username = (String)request.getAdditionalInfo();

                String message = reconciler.forgotPassword(username);

                ((Request.ForgotPassword)request).setMessage(message);
            }
            else if (request instanceof Request.Delete)
            {
                // Delete, Discard, DeleteUploads and ResetRecord hand each listed metadata to the
                // store in turn. An empty list does nothing and still counts as success. An
                // exception from the store stops the loop, so later entries are left unprocessed.
                for (DataRecordMetadata metadata : request.getDataRecordMetadataList())
                {
                    store.requestDeleteDraft(metadata);
                }
            }
            else if (request instanceof Request.Discard)
            {
                for (DataRecordMetadata metadata : request.getDataRecordMetadataList())
                {
                    store.requestDiscard(metadata);
                }
            }
            else if (request instanceof Request.DeleteUploads)
            {
                for (DataRecordMetadata metadata : request.getDataRecordMetadataList())
                {
                    store.requestDeleteUpload(metadata);
                }
            }
            else if (request instanceof Request.ResetRecord)
            {
                for (DataRecordMetadata metadata : request.getDataRecordMetadataList())
                {
                    store.requestDispatchedReset(metadata);
                }
            }
            else if(request instanceof Request.Reset)
            {
                // Disable push notifications
                UAirship.shared().getPushManager().setPushEnabled(false);

                // Push is switched off before the store is wiped, so if reset throws, push stays
                // disabled.
                store.reset();
            }

            // Reached for every kind that did not throw. Kinds without a branch above, such as
            // Save, Upload and SaveSummary, come straight here.
            request.setSuccessful(true);
        }
        catch (Exception exception)
        {
            Log.e("MainActivity", "doInBackground()", exception);
            LogUtils.log(RequestHandlerAsyncTask.class, Level.INFO, "Problem handling request: " + request, exception);
            // successful stays false on this path, and the caught exception is kept on the request
            // for the completion callback.
            request.setException(exception);
        }

        return request;
    }

    private void ensureNetworkConnection() throws Exception
    {
        // Uses the manager's connectivity state and fails with NotConnectedException before any
        // server call is made.
        if(!manager.isConnected())
            throw new NotConnectedException();
    }

    private void ensureDeviceRegistered() throws Exception
    {
        if(!mUserSettings.isDeviceRegistered())
            register();
    }

    private void register() throws Exception
    {
        // Progress is published before the network check, so the registering message appears even
        // when the attempt then fails for lack of a connection.
        RequestProgress progress = new RequestProgress();
        progress.state = RequestProgress.RequestState.Register;
        publishProgress(progress);

        ensureNetworkConnection();

        SupportInfo supportInfo = reconciler.register().getSupportInfo();

        // Support info from the registration reply is stored only when it is present and the
        // ignore_support_info resource flag is false.
        if(supportInfo != null && !Constants.getBoolean(R.bool.ignore_support_info))
            mUserSettings.setSupportInfo(supportInfo);
    }
}
