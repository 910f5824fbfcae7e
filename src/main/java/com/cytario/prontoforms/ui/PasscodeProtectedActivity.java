/*
 * Base screen that opens the passcode lock activity in its default confirm mode whenever it
 * resumes while settings report the app as locked; every pause records the active timestamp.
 */
package com.cytario.prontoforms.ui;

import android.content.Intent;

import com.cytario.prontoforms.UserSettings;

public class PasscodeProtectedActivity extends BrandingActivity {

    @Override
    protected void onResume() {
        super.onResume();
        showIfLocked();
    }

    @Override
    protected void onPause() {
        UserSettings.getInstance().updateActiveTimestamp();
        super.onPause();
    }

    public void showIfLocked() {
        if (UserSettings.getInstance().isLocked()) {
            startActivity(new Intent(this, PasscodeLockActivity.class));
        }
    }
}
