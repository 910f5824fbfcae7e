/*
 * Interim screen shown while AppStartService does its startup work. It displays the service's
 * progress messages and closes with RESULT_OK once the service reports completion. If
 * EncryptionManager is not initialized, it shows a fixed error and never starts the service.
 * Progress and completion arrive as local broadcasts, which are received only between onResume and
 * onPause, so onResume also polls AppStartService.isCompleted. The shown message is saved across
 * recreation, and the service is started only on the first creation.
 */
package com.cytario.prontoforms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.AppStartService;
import com.cytario.prontoforms.R;

public class UpgradeActivity extends Activity {

    /**
     * Double-brace initialisation: an anonymous IntentFilter subclass that adds both service
     * actions.
     */
    private final IntentFilter mIntentFilter = new IntentFilter() {{
        addAction("com.cytario.prontoforms.AppStartService.COMPLETE");
        addAction("com.cytario.prontoforms.AppStartService.UPDATE");
    }};

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processBroadcast(intent);
        }
    };

    private TextView mMessageText;
    private boolean mFatalError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        mMessageText = findViewById(R.id.message_label);

        mFatalError = !EncryptionManager.getInstance().isInitialized();
        if (mFatalError) {
            mMessageText.setText(R.string.upgrade_error);
        } else {
            // On first creation the label is cleared; after recreation it shows the last progress
            // message saved in onSaveInstanceState.
            mMessageText.setText(savedInstanceState == null
                    ? null
                    : savedInstanceState.getString("com.cytario.prontoforms.AppStartService.MESSAGE_EXTRA"));
        }

        // Starting only when savedInstanceState is null keeps a configuration change from
        // launching the service again.
        if (!mFatalError && (savedInstanceState == null)) {
            startService(new Intent(this, AppStartService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mIntentFilter);
        // Catches a completion that was broadcast while the receiver was unregistered.
        if (!mFatalError && AppStartService.isCompleted()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even in the fatal-error state, but onCreate ignores the saved text then and shows
        // the error again.
        outState.putString("com.cytario.prontoforms.AppStartService.MESSAGE_EXTRA", mMessageText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onPause();
    }

    private void processBroadcast(Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.cytario.prontoforms.AppStartService.UPDATE")) {
            // A missing extra gives null, which empties the label.
            String message = intent.getStringExtra("com.cytario.prontoforms.AppStartService.MESSAGE_EXTRA");
            mMessageText.setText(message);
        } else if (TextUtils.equals(intent.getAction(), "com.cytario.prontoforms.AppStartService.COMPLETE")) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
