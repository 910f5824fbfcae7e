// Stand-in for com.urbanairship.AirshipReceiver (Airship push SDK, not served): a BroadcastReceiver
// that passes the SDK's push broadcasts (PushManager.ACTION_PUSH_RECEIVED, sent by
// PushManager.deliverPush) to the callbacks a subclass overrides.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            Bundle pushBundle = intent.getBundleExtra(PushManager.EXTRA_PUSH_MESSAGE_BUNDLE);
            PushMessage message = new PushMessage(pushBundle != null ? pushBundle : new Bundle());
            onPushReceived(context, message, intent.hasExtra(PushManager.EXTRA_NOTIFICATION_ID));
        }
    }

    /** A push arrived; notificationPosted tells whether a notification was shown for it. */
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }
}
