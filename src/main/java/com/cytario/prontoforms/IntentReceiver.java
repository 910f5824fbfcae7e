/*
 * Marks on every received push message that the application manager must reconcile, and logs the
 * event; the message content and whether a notification was posted are not used.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.util.Log;

import com.cytario.forms.manage.ApplicationManager;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

public class IntentReceiver extends AirshipReceiver {

    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        ApplicationManager.getInstance().setReconcileRequired(true);
        Log.i(Constants.TAG, "Push received!");
    }
}
