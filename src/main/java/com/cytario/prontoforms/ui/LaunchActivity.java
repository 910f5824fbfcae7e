/*
 * Routes app start-up: it sends the user through upgrade and then login as each is needed, and
 * only then opens the home screen with the launching intent's data and action. Each step runs for
 * a result. A successful result re-runs the checks from the top, and any other result finishes
 * this activity.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cytario.forms.manage.ApplicationStore;
import com.cytario.prontoforms.UserSettings;

public class LaunchActivity extends AppCompatActivity {
    public static final int REQUEST_CODE_UPGRADE = 1;
    public static final int REQUEST_CODE_LOGIN = 2;

    public static Intent newClearTaskIntent(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        // Start in a fresh task, clearing any activities already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the next activity was already started, so routing runs only on a fresh
        // create.
        if (savedInstanceState == null) {
            startNextActivity();
        }
    }

    private void startNextActivity() {
        // Upgrade is checked before login, so a pending upgrade is handled first even for a
        // signed-in user.
        if (ApplicationStore.getInstance().isUpgradeNeeded()) {
            startActivityForResult(new Intent(this, UpgradeActivity.class), REQUEST_CODE_UPGRADE);
        } else if (!UserSettings.getInstance().isAuthenticated()) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            // Pass through the launching Intent's data and action.
            intent.setData(getIntent().getData());
            intent.setAction(getIntent().getAction());
            startActivity(intent);
            // Finishing removes this activity from the back stack, so pressing back on the home
            // screen does not return here.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_UPGRADE:
            case REQUEST_CODE_LOGIN:
                // On success the whole chain is checked again, so a completed upgrade is followed
                // by the login check. Any other result from either step ends this activity.
                if (resultCode == RESULT_OK) {
                    startNextActivity();
                } else {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
