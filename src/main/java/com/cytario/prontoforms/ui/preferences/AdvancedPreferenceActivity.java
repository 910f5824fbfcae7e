/*
 * Hosts the advanced settings fragment under a toolbar with an up arrow, in an activity that
 * extends the passcode-protected base. While resumed, it listens to ApplicationManager request
 * results and, after a successful log upload, offers an email chooser or shows a failure toast.
 * Results from the reset-forms, unregister and erase-data dialogs come to the activity as their
 * listener and are forwarded to the fragment, which is found by the tag it was added with.
 */
package com.cytario.prontoforms.ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.RequestAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LogUtils;

public class AdvancedPreferenceActivity extends PasscodeProtectedActivity
        implements PasslockEraseDataConfirmationDialog.Listener, ResetFormsDialog.Listener, UnregisterDeviceDialog.Listener {

    private RequestAdapter mRequestAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only successful SendLogs requests are acted on; every other request and any failed
        // request is ignored.
        mRequestAdapter = new RequestAdapter(this) {
            @Override
            public void onRequestComplete(Request request) {
                if (request.isSuccessful()) {
                    if (request instanceof Request.SendLogs) {
                        if (request.getAdditionalInfo() != null) {
                            Intent broadcastIntent = LogUtils.makeEmailIntent(AdvancedPreferenceActivity.this, request.getAdditionalInfo());
                            // The chooser opens only when checkIntentSupported accepts the email
                            // intent; otherwise nothing is shown.
                            if (FeatureUtils.checkIntentSupported(AdvancedPreferenceActivity.this, broadcastIntent)) {
                                startActivity(Intent.createChooser(broadcastIntent, getString(R.string.MainActivityDataRecordEmailTitle)));
                            }
                        } else {
                            Toast.makeText(AdvancedPreferenceActivity.this, R.string.MainActivityLogsEmailFailed, Toast.LENGTH_LONG).show();
                        }
                        // A follow-up Reconcile request is queued whenever the log request asks
                        // for it, whether or not the email could be built.
                        if (((Request.SendLogs) request).isReconcileRequired()) {
                            ApplicationManager.getInstance().processRequest(new ReconcileRequest.Reconcile());
                        }
                    }
                }
            }
        };

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it under the same tag, so the lookups in the dialog callbacks still find it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container_fragment, new AdvancedPreferenceFragment(), AdvancedPreferenceFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means request results reach this activity
        // only while it is in the foreground.
        ApplicationManager.getInstance().registerRequestListener(mRequestAdapter);
    }

    @Override
    protected void onPause() {
        ApplicationManager.getInstance().unregisterRequestListener(mRequestAdapter);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResetForms() {
        ((AdvancedPreferenceFragment) getFragmentManager().findFragmentByTag(AdvancedPreferenceFragment.class.getSimpleName())).onResetForms();
    }

    @Override
    public void onUnregisterDevice() {
        ((AdvancedPreferenceFragment) getFragmentManager().findFragmentByTag(AdvancedPreferenceFragment.class.getSimpleName())).onUnregisterDevice();
    }

    @Override
    public void onEraseDataRejected() {
        ((AdvancedPreferenceFragment) getFragmentManager().findFragmentByTag(AdvancedPreferenceFragment.class.getSimpleName())).onEraseDataRejected();
    }
}
