/*
 * Wraps Android lock task mode behind one shared instance, so activities can enter or leave kiosk
 * mode from user settings or from an explicit flag. Every lock task call is guarded by
 * isKioskPermitted and isInKiosk. Both return false below Lollipop, so the API 21 methods are
 * never reached on older devices. setLauncherEnabled separately switches the KioskActivity
 * component on or off.
 */
package com.cytario.prontoforms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class KioskManager {
    private final Context mContext;
    private static KioskManager _INSTANCE;

    public static KioskManager getInstance(Context context) {
        if (_INSTANCE == null) {
            _INSTANCE = new KioskManager(context);
        }

        return _INSTANCE;
    }

    private KioskManager(Context context) {
        // Keeps the application context because the shared instance outlives whichever activity
        // first requested it.
        mContext = context.getApplicationContext();
    }

    public boolean isKioskPermitted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DevicePolicyManager manager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // True only when device policy allows this package to use lock task mode.
            return manager.isLockTaskPermitted(mContext.getPackageName());
        } else {
            return false;
        }
    }

    public boolean isInKiosk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager mAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            return mAM.isInLockTaskMode();
        } else {
            return false;
        }
    }

    public void updateKioskMode(Activity activity) {
        if (UserSettings.getInstance().isKioskEnabled()) {
            startLockTask(activity);
        } else {
            stopLockTask(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLockTask(Activity activity) {
        // Skips the call when the task is already locked, so repeated updateKioskMode calls have
        // no further effect.
        if (isKioskPermitted() && !isInKiosk()) {
            activity.startLockTask();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopLockTask(Activity activity) {
        if (isKioskPermitted() && isInKiosk()) {
            activity.stopLockTask();
        }
    }

    /**
     * Without permission nothing changes, not even the launcher component.
     */
    public void setKioskEnabled(Activity activity, boolean enabled) {
        if (isKioskPermitted()) {
            setLauncherEnabled(enabled);

            if (enabled) {
                startLockTask(activity);
            } else {
                stopLockTask(activity);
            }
        }
    }

    public void setLauncherEnabled(boolean enabled) {
        // Runs only on API 23 and above, since the check is strictly greater than LOLLIPOP_MR1; on
        // older versions the component keeps its current state. DONT_KILL_APP keeps the running
        // process alive while the component state changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ComponentName componentName = new ComponentName(mContext.getPackageName(), KioskActivity.class.getName());
            mContext.getPackageManager().setComponentEnabledSetting(
                    componentName,
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
