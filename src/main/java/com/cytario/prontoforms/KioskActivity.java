/*
 * Acts as a pass-through entry point. When kiosk mode is off in user settings, it disables its own
 * launcher component; it then opens LaunchActivity and finishes without a transition animation.
 */
package com.cytario.prontoforms;

import android.app.Activity;
import android.content.Intent;

import com.cytario.prontoforms.ui.LaunchActivity;

public class KioskActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();

        if (!UserSettings.getInstance().isKioskEnabled()) {
            KioskManager.getInstance(this).setLauncherEnabled(false);
        }

        Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
        startActivity(intent);
        finish();

        overridePendingTransition(0, 0);
    }
}
