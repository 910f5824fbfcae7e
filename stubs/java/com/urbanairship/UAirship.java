// Stand-in for com.urbanairship.UAirship (Airship push SDK, not served). There is no push server
// here: takeOff makes the device's channel id locally (kept across restarts), and push enabled,
// user notifications and the named user are kept in shared preferences.
//
// Take-off: the real SDK takes off from its own content provider through the autopilot named in
// the manifest meta-data "com.urbanairship.autopilot". Here nothing in the app calls takeOff, so
// the first shared() call does it, through Autopilot.automaticTakeOff with the running Application.
// A new Application object is a new start of the app (a host that restarts the app in one JVM, as
// test runs do), so shared() then takes off again for it.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

import java.util.UUID;

public class UAirship {

    /** Told when the airship is ready to use. */
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    static final String PREFERENCES = "com.urbanairship.preferences";
    private static final String KEY_CHANNEL_ID = "channel_id";

    private static UAirship sharedAirship;

    private final Application mApplication;
    private final AirshipConfigOptions mOptions;
    private final PushManager mPushManager;
    private final NamedUser mNamedUser;

    private UAirship(Application application, AirshipConfigOptions options) {
        mApplication = application;
        mOptions = options;
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String channelId = preferences.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_CHANNEL_ID, channelId).apply();
        }
        mPushManager = new PushManager(application, preferences, channelId);
        mNamedUser = new NamedUser(preferences);
    }

    /** Takes off once per app start; later calls do nothing. The callback gets the airship when it is ready. */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options,
                                            OnReadyCallback readyCallback) {
        if (sharedAirship != null && sharedAirship.mApplication == application) {
            return;
        }
        sharedAirship = new UAirship(application, options);
        if (readyCallback != null) {
            readyCallback.onAirshipReady(sharedAirship);
        }
    }

    /** The airship; takes off through the manifest's autopilot first if nothing has yet. */
    public static synchronized UAirship shared() {
        Application application = currentApplication();
        if (sharedAirship == null || (application != null && sharedAirship.mApplication != application)) {
            if (application != null) {
                Autopilot.automaticTakeOff(application);
            }
            if (sharedAirship == null || sharedAirship.mApplication != application) {
                throw new IllegalStateException("Take off must be called before shared()");
            }
        }
        return sharedAirship;
    }

    /** The running process's Application (ActivityThread's, as there is no Context to ask here). */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return mOptions;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public NamedUser getNamedUser() {
        return mNamedUser;
    }
}
