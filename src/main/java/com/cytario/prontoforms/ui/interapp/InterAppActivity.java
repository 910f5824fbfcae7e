package com.cytario.prontoforms.ui.interapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.prontoforms.ui.LaunchActivity;

import java.util.Objects;

public class InterAppActivity extends Activity {
    /**
     * Flag the intent as coming from this activity.
     */
    private static final String ACTION_INTER_APP = "com.cytario.prontoforms.ui.interapp.action.INTER_APP";

    /**
     * Pass-through {@link Intent} to
     * {@link com.cytario.prontoforms.ui.LaunchActivity} with a flag indicating that
     * it came from this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent i = LaunchActivity.newClearTaskIntent(this);
        i.setData(getIntent().getData());
        // The incoming action is replaced and only the data URI is carried over, so isFromInterApp
        // can tell these launches apart; extras of the incoming intent are not forwarded.
        i.setAction(ACTION_INTER_APP);
        startActivity(i);
        finish();
    }

    /**
     * Only an intent whose action is exactly ACTION_INTER_APP matches; a null action gives false.
     */
    public static boolean isFromInterApp(Intent intent) {
        return Objects.equals(ACTION_INTER_APP, intent.getAction());
    }

}
