package com.cytario.prontoforms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cytario.forms.manage.ApplicationStore;

/**
 * For long tasks running on app start like upgrading application storage format. Emits complete event to everyone who is
 * currently listening.
 */
public class AppStartService extends IntentService {
    public static final String SERVICE_NAME = "AppStartService";
    public static final String EXTRA_MESSAGE = "com.cytario.prontoforms.AppStartService.MESSAGE_EXTRA";
    public static final String ACTION_UPDATE = "com.cytario.prontoforms.AppStartService.UPDATE";
    public static final String ACTION_COMPLETE = "com.cytario.prontoforms.AppStartService.COMPLETE";
    /**
     * Volatile because it is written on the IntentService worker thread and read from others.
     */
    private static volatile boolean COMPLETED = false;

    public static boolean isCompleted() {
        return COMPLETED;
    }

    public AppStartService() {
        super(SERVICE_NAME);
    }

    /**
     * Runs on the IntentService worker thread, so the upgrade does not block the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check if we need to upgrade (version numbers)
        if(ApplicationStore.getInstance().isUpgradeNeeded()) {
            // Update the user
            Intent updateIntent = new Intent(ACTION_UPDATE);
            updateIntent.putExtra(EXTRA_MESSAGE, getString(R.string.upgrading));
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);

            // Do our upgrading work
            ApplicationStore.getInstance().upgrade();
        }

        // Now we are done.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_COMPLETE));
        // Set after the broadcast; receivers that register later should check isCompleted()
        // because they missed the event.
        COMPLETED = true;
    }
}
