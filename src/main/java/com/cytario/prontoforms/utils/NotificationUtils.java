package com.cytario.prontoforms.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Notification helpers.
 */
public final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Removes the app's posted notifications (e.g. "sync completed") once the user is back in the
     * app. A running foreground service keeps its own notification.
     */
    public static void clearNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }
}
