/*
 * Broadcast receiver, tied to one activity, that turns request broadcasts into UI updates.
 * onReceive picks a handler by action: progress, errors and authentication go to the supplied
 * RequestAdapter, while completed reconcile requests drive dialogs and follow-up requests. A
 * completion clears the manager's last completed reconcile request and may chain a log upload, an
 * outbox send or another reconcile. Both the completion and error paths end by re-applying the
 * screen lock. Subclasses supply success handling and the portal reminder dialog.
 */
package com.cytario.prontoforms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.DeviceState;
import com.cytario.forms.manage.DeviceStateException;
import com.cytario.forms.manage.Progress;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.RequestAdapter;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.ErrorPresenter;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.NotAuthorizedDialog;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ReconcileVerifiedDialog;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.DialogUtils;

import java.util.List;

public abstract class ReconcileRequestReceiver extends BroadcastReceiver {
    private FragmentActivity mActivity;
    private RequestAdapter mRequestAdapter;

    public ReconcileRequestReceiver(FragmentActivity activity, RequestAdapter requestAdapter) {
        super();
        mActivity = activity;
        mRequestAdapter = requestAdapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are matched against fixed strings, and any other action is ignored.
        if ("prontoforms.intent.action.UPDATE_PROGRESS".equals(action)) {
            onProgress(intent);
        } else if ("prontoforms.intent.action.REQUEST_COMPLETED".equals(action)) {
            onRequestCompleted(intent);
        } else if ("prontoforms.intent.action.REQUEST_ERROR".equals(action)) {
            onError(intent);
        } else if ("prontoforms.intent.action.AUTHENTICATED".equals(action)) {
            onAuthenticated();
        }
    }

    public void onProgress(Intent intent) {
        mRequestAdapter.onProgress((Progress) intent.getParcelableExtra("prontoforms.extra.PROGRESS"));
    }

    public void onRequestCompleted(Intent intent) {
        ApplicationManager.getInstance().setLastCompletedReconcileRequest(null);

        // Progress is reset to null before any dialog or follow-up request.
        mRequestAdapter.onProgress(null);

        ReconcileRequest request = intent.getParcelableExtra("prontoforms.extra.REQUEST");
        if (request.isSuccessful()) {
            onRequestSuccessful(request);
        } else if (request.getException() instanceof DeviceStateException) {
            DeviceState deviceState = ((DeviceStateException) request.getException()).getDeviceState();
            if (deviceState.isNeverUsed()) {
                ReconcileVerifiedDialog dialog = ReconcileVerifiedDialog.newInstance(R.string.DeviceStateNewDeviceMessage, request.isUserInitiated());
                DialogUtils.show(mActivity.getSupportFragmentManager(), dialog, "reconcileverified");
            } else if (deviceState.isPast() && deviceState.isDeviceAllowedReactivate()) {
                ReconcileVerifiedDialog dialog = ReconcileVerifiedDialog.newInstance(R.string.DeviceStateReactivateMessage, request.isUserInitiated());
                DialogUtils.show(mActivity.getSupportFragmentManager(), dialog, "reconcileverified");
            } else {
                BasicDialog dialog = BasicDialog.newInstance(R.string.DeviceStateErrorMessage);
                DialogUtils.show(mActivity.getSupportFragmentManager(), dialog, "stateerror");
            }
        } else {
            // Other failures show a dialog only for the server's UnauthorizedAccess error; no
            // other error gets a dialog here.
            if (ErrorPresenter.isServerError(request.getException(), "UnauthorizedAccess")) {
                DialogUtils.show(mActivity.getSupportFragmentManager(), NotAuthorizedDialog.newInstance(), "not_authorized");
            }
        }

        // The reminder needs both a recorded successful upload and the portal reminder setting;
        // clearing the upload flag right after means it shows once per success.
        if (UserSettings.getInstance().isUploadSuccessful()
                && UserSettings.getInstance().getPortalReminder()) {
            showPortalReminderDialog();
            UserSettings.getInstance().clearUploadSuccessful();
        }

        // Each follow-up request carries the user-initiated flag of the completed request.
        if (request.isSendLogsRequested()) {
            Request.SendLogs localRequest = new Request.SendLogs(true);
            localRequest.setUserInitiated(request.isUserInitiated());

            ApplicationManager.getInstance().processRequest(localRequest);
        }

        if (request.isSendOutboxItemsRequired()) {
            List<DataRecordMetadata> outbox = ApplicationStore.getInstance().getUploads();
            // Only the first outbox item is sent, and only when the host is MainActivity or
            // HomeActivity. With an empty outbox, a fresh reconcile runs instead.
            if (!outbox.isEmpty()) {
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).startEmailRequest(outbox.get(0), true, request.isUserInitiated());
                } else if (mActivity instanceof HomeActivity) {
                    ((HomeActivity) mActivity).startEmailRequest(outbox.get(0), request.isUserInitiated());
                }
            } else {
                reconcile(request.isUserInitiated());
            }
        }

        enforceScreenLock();
    }

    private void reconcile(boolean userInitiated) {
        ReconcileRequest.Reconcile request = new ReconcileRequest.Reconcile();
        request.setUserInitiated(userInitiated);
        ApplicationManager.getInstance().processRequest(request);
    }

    public abstract void onRequestSuccessful(ReconcileRequest request);

    public abstract void showPortalReminderDialog();

    public void onError(Intent intent) {
        mRequestAdapter.onError((PresentableError) intent.getParcelableExtra("prontoforms.extra.ERROR"));
        enforceScreenLock();
    }

    public void onAuthenticated() {
        mRequestAdapter.onAuthenticated();
    }

    void enforceScreenLock() {
        // Hosts that are not a ScreenLockProtectedActivity are left unchanged.
        if (mActivity instanceof ScreenLockProtectedActivity) {
            ((ScreenLockProtectedActivity) mActivity).enforceScreenLock();
        }
    }
}
