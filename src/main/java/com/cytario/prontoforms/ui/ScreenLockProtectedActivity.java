/*
 * Base for activities that, on every resume, check whether the user settings require a screen lock
 * and, if the keyguard is not secure, show ScreenLockDialog. The activity is also that dialog's
 * listener: it either opens the system password screen or finishes with RESULT_EXIT.
 */
package com.cytario.prontoforms.ui;

import android.app.KeyguardManager;
import android.content.Intent;

import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.DialogUtils;

public abstract class ScreenLockProtectedActivity extends PasscodeProtectedActivity implements ScreenLockDialog.Listener{

    /**
     * Result code for callers when the user leaves instead of setting a lock. It equals
     * RESULT_FIRST_USER, the first code free for app use.
     */
    public static final int RESULT_EXIT = RESULT_FIRST_USER;

    @Override
    protected void onResume(){
        super.onResume();
        enforceScreenLock();
    }

    protected void enforceScreenLock() {
        if(!UserSettings.getInstance().isRequireScreenLock()) return;

        final KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // Because this runs on each onResume, coming back from the password settings without
        // setting a lock shows the dialog again.
        if (km != null && !km.isKeyguardSecure()) {
            DialogUtils.show(getSupportFragmentManager(), ScreenLockDialog.newInstance(), ScreenLockDialog.class.getSimpleName());
        }
    }

    @Override
    public void onOpenSettings(){
        startActivity(new Intent(android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
    }

    @Override
    public void onExit(){
        setResult(RESULT_EXIT);
        finish();
    }
}
