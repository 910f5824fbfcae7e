// Stand-in for com.urbanairship.push.PushManager (Airship push SDK, not served): push enabled and
// user notifications (kept in the SDK's shared preferences) and the channel id made at takeoff.
//
// Host's part (not in the SDK): deliverPush hands a push from the (absent) push server to the app,
// as the SDK does: if push is enabled, it broadcasts ACTION_PUSH_RECEIVED to the app's own
// receivers, with the app's package name as category and the payload under
// EXTRA_PUSH_MESSAGE_BUNDLE. No notification is posted for it (the stand-in draws none).
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class PushManager {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push_bundle";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final String mChannelId;

    public PushManager(Context context, SharedPreferences preferences, String channelId) {
        mContext = context;
        mPreferences = preferences;
        mChannelId = channelId;
    }

    public void setPushEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    public boolean isPushEnabled() {
        return mPreferences.getBoolean(KEY_PUSH_ENABLED, true);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return mPreferences.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    public String getChannelId() {
        return mChannelId;
    }

    /** Host's part: a push arrives. Returns false (and drops it) when push is disabled. */
    public boolean deliverPush(Bundle pushBundle) {
        if (!isPushEnabled()) {
            return false;
        }
        Intent intent = new Intent(ACTION_PUSH_RECEIVED)
                .addCategory(mContext.getPackageName())
                .setPackage(mContext.getPackageName())
                .putExtra(EXTRA_PUSH_MESSAGE_BUNDLE, pushBundle);
        mContext.sendBroadcast(intent);
        return true;
    }
}
