// Stand-in for com.urbanairship.Autopilot (Airship push SDK, not served): takes off with the
// options the app's subclass supplies. automaticTakeOff builds the autopilot named in the manifest
// meta-data "com.urbanairship.autopilot" (AirshipProvider calls it as the app starts).
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Autopilot implements UAirship.OnReadyCallback {

    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    private static final String TAG = "Autopilot";

    public static void automaticTakeOff(Context context) {
        Application application = (Application) context.getApplicationContext();
        String className = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            className = metaData != null ? metaData.getString(AUTOPILOT_MANIFEST_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to read the application's meta-data", e);
        }
        if (className == null) {
            Log.e(TAG, "No " + AUTOPILOT_MANIFEST_KEY + " meta-data in the manifest");
            return;
        }
        Autopilot autopilot;
        try {
            autopilot = (Autopilot) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "Unable to create the autopilot " + className, e);
            return;
        }
        AirshipConfigOptions options = autopilot.createAirshipConfigOptions(application);
        if (options == null) {
            options = new AirshipConfigOptions.Builder().applyDefaultProperties(application).build();
        }
        UAirship.takeOff(application, options, autopilot);
    }

    @Override
    public void onAirshipReady(UAirship airship) {
    }

    /** The options to take off with; null means airshipconfig.properties from the assets. */
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        return null;
    }
}
