// Stand-in for com.urbanairship.UAirship (Airship push SDK, not served). There is no push server
// here: takeOff makes the device's channel id locally (kept across restarts), and push enabled,
// user notifications and the named user are kept in shared preferences.
//
// Take-off: as the real SDK does, from its content provider (AirshipProvider, in the manifest) as
// the app starts, through the autopilot named in the manifest meta-data "com.urbanairship.autopilot".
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

    /** The airship, once it has taken off. */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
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
