/*
 * Watches restriction changes for an activity and reports them to one registered listener through
 * notifyRestrictionsChangedListener. The factory picks the V21 implementation on Lollipop and
 * later, and the V14 one otherwise.
 */
package com.cytario.prontoforms.ui;

import android.app.Activity;
import android.os.Build;

public abstract class RestrictionActivityDelegate {
    private OnRestrictionsChangedListener mListener;

    public static RestrictionActivityDelegate create(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RestrictionActivityDelegateImplV21(activity);
        } else {
            return new RestrictionActivityDelegateImplV14(activity);
        }
    }

    public void registerOnRestrictionsChangedListener(OnRestrictionsChangedListener listener) {
        // Only one listener is kept; registering a new one replaces the previous one.
        mListener = listener;
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected void notifyRestrictionsChangedListener() {
        if (mListener != null) {
            mListener.onRestrictionsChanged();
        }
    }

    public interface OnRestrictionsChangedListener {
        void onRestrictionsChanged();
    }
}
