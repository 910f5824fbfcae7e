/*
 * Keeps the app's settings in step with the managed configuration that Android's
 * RestrictionsManager supplies while the hosting activity is started. onStart registers a receiver
 * for the restrictions-changed broadcast and reads the current bundle once, and onStop unregisters
 * it, so the two calls must stay paired. Each read stores the bundle in RestrictionSettings,
 * copies that into UserSettings, and then re-evaluates kiosk mode. A broadcast also calls the base
 * class's notifyRestrictionsChangedListener after the refresh.
 */
package com.cytario.prontoforms.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

import com.cytario.prontoforms.KioskManager;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.LangUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RestrictionActivityDelegateImplV21 extends RestrictionActivityDelegate {

    private final Activity mActivity;
    private final RestrictionsManager mRestrictionManager;
    private final RestrictionSettings mRestrictionSettings;
    private final UserSettings mUserSettings;

    public RestrictionActivityDelegateImplV21(Activity activity){
        mActivity = activity;
        mRestrictionManager = (RestrictionsManager)activity.getSystemService(Context.RESTRICTIONS_SERVICE);
        mRestrictionSettings = RestrictionSettings.getInstance(activity);
        mUserSettings = UserSettings.getInstance();
    }

    private final IntentFilter mRestrictionsFilter = new IntentFilter(
            Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
    private final BroadcastReceiver mRestrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LangUtils.equals(intent.getAction(), Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) {
                notifyRestrictionsChanged();
            }
        }
    };

    @Override
    public void onStart() {
        // The immediate read covers changes made while the activity was stopped, because no
        // receiver was registered then.
        mActivity.registerReceiver(mRestrictionsReceiver, mRestrictionsFilter);
        updateRestrictions();
    }

    @Override
    public void onStop() {
        // Must match the registration in onStart, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        mActivity.unregisterReceiver(mRestrictionsReceiver);
    }

    private void notifyRestrictionsChanged(){
        // Settings are refreshed before listeners are told, so listeners see the new values.
        updateRestrictions();
        notifyRestrictionsChangedListener();
    }

    /**
     * Order matters: UserSettings is updated from RestrictionSettings, so the bundle must be
     * stored there first, and kiosk mode is updated last, after both settings objects are
     * refreshed.
     */
    private void updateRestrictions() {
        Bundle restrictions = mRestrictionManager.getApplicationRestrictions();
        mRestrictionSettings.updateRestrictions(restrictions);
        mUserSettings.updateFromRestrictionSettings(mRestrictionSettings);
        KioskManager.getInstance(mActivity).updateKioskMode(mActivity);
    }
}
