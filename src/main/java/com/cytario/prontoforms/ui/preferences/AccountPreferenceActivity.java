/*
 * Hosts the account preference screen and keeps its summaries in step with account requests
 * processed by the ApplicationManager singleton. A RequestAdapter refreshes the fragment's
 * summaries when a request completes without exception. A ReconcileRequestReceiver handles local
 * broadcasts about reconcile requests, opening the expired-password screen or the portal reminder
 * dialog. Both listeners are registered in onResume and removed in onPause, so neither listens
 * while the activity is paused. As listener for the portal reminder and reconcile dialogs, the
 * activity starts reconciles and moves from the reminder to its prompt.
 */
package com.cytario.prontoforms.ui.preferences;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.RequestAdapter;
import com.cytario.prontoforms.ChangePasswordActivity;
import com.cytario.prontoforms.PortalReminderDialog;
import com.cytario.prontoforms.PortalReminderPromptDialog;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ReconcileVerifiedDialog;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.ui.ReconcileRequestReceiver;
import com.cytario.prontoforms.utils.DialogUtils;

public class AccountPreferenceActivity extends PasscodeProtectedActivity implements
        PortalReminderDialog.onPortalReminderListener, ReconcileVerifiedDialog.ReconcileListener {

    private static final String PORTAL_REMINDER_DIALOG_TAG = "PORTAL_REMINDER_DIALOG_TAG";
    private static final String PORTAL_REMINDER_PROMPT_DIALOG_TAG = "PORTAL_REMINDER_PROMPT_DIALOG_TAG";
    private AccountPreferenceFragment mAccountPreferenceFragment;
    private RequestAdapter mRequestAdapter;
    private BroadcastReceiver mReconcileReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A restored activity must reuse the fragment the framework recreated in the container;
        // adding a new one would stack two fragments there. The fragment lives in the framework
        // fragment manager, while the dialogs use the support one.
        if (savedInstanceState == null) {
            mAccountPreferenceFragment = new AccountPreferenceFragment();
            getFragmentManager().beginTransaction().add(R.id.container_fragment, mAccountPreferenceFragment).commit();
        } else {
            mAccountPreferenceFragment = (AccountPreferenceFragment) getFragmentManager().findFragmentById(R.id.container_fragment);
        }

        mRequestAdapter = new RequestAdapter(this) {
            @Override
            public void onRequestComplete(Request request) {
                // A request that ended with an exception leaves every summary unchanged. An
                // account-details update refreshes only the changed field, and any other request
                // type refreshes all summaries.
                if (request.getException() == null) {
                    if (request instanceof Request.UpdateAccountDetails) {
                        // update changed field's summary
                        mAccountPreferenceFragment.updateChangedSummary(request.getUpdatedUserInfo());
                    } else {
                        // update all summaries
                        mAccountPreferenceFragment.updateSummaries();
                    }
                }
            }
        };

        mReconcileReceiver = new ReconcileRequestReceiver(this, mRequestAdapter) {

            @Override
            public void onRequestSuccessful(ReconcileRequest request) {
                // Only the Reconcile subtype is checked, and only an expired password starts the
                // change-password screen.
                if (request instanceof ReconcileRequest.Reconcile) {
                    if (request.isPasswordExpired()) {
                        startActivity(ChangePasswordActivity.makeExpiredIntent(AccountPreferenceActivity.this));
                    }
                }
            }

            @Override
            public void showPortalReminderDialog() {
                DialogUtils.showAllowingStateLoss(getSupportFragmentManager(), PortalReminderDialog.newInstance(), PORTAL_REMINDER_DIALOG_TAG);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ApplicationManager mgr = ApplicationManager.getInstance();
        mgr.registerRequestListener(mRequestAdapter);

        // The receiver gets only these three actions, and the strings must match exactly what the
        // broadcasting side sends.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("prontoforms.intent.action.UPDATE_PROGRESS");
        filter.addAction("prontoforms.intent.action.REQUEST_COMPLETED");
        filter.addAction("prontoforms.intent.action.REQUEST_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReconcileReceiver, filter);

        // Called after both registrations, so anything these checks report through the listeners
        // finds them in place.
        mgr.checkPendingResults();
        mgr.checkPendingError();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes both registrations from onResume, so a paused activity gets no broadcasts or
        // request callbacks.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReconcileReceiver);
        ApplicationManager.getInstance().unregisterRequestListener(mRequestAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStartReconcile(boolean userInitiated) {
        final ReconcileRequest.Reconcile request = new ReconcileRequest.Reconcile();
        // The request is always marked user-confirmed; userInitiated is passed through from the
        // dialog callback.
        request.setUserConfirmed(true);
        request.setUserInitiated(userInitiated);
        final ApplicationManager mgr = ApplicationManager.getInstance();
        mgr.processRequest(request);
    }

    @Override
    public void onPortalReminderDismissed() {
        // Only after the first upload is confirmed is the reminder swapped for the prompt dialog,
        // using the two tags; otherwise dismissing the reminder shows nothing further.
        if (UserSettings.getInstance().isFirstUploadConfirmed()) {
            DialogUtils.replace(getSupportFragmentManager(), PortalReminderPromptDialog.newInstance(),
                    PORTAL_REMINDER_DIALOG_TAG, PORTAL_REMINDER_PROMPT_DIALOG_TAG);
        }
    }
}
