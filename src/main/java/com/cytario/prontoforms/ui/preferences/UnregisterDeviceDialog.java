/*
 * Confirms unregistering the device and reports the choice to the hosting activity through its
 * Listener, which is taken from the activity in onAttach.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

/**
 * After prompting the user, calls onUnregisterDevice.
 */
public class UnregisterDeviceDialog extends DialogFragment{

    private Listener mListener;

    public static UnregisterDeviceDialog newInstance() {
        return new UnregisterDeviceDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting the activity means any host that does not implement Listener fails with a
        // ClassCastException on attach.
        mListener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.UnregisterDialogTitle)
                .setMessage(R.string.UnregisterDialogMessage)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Yes reaches the listener; Cancel has a null listener, so it just
                        // dismisses the dialog without calling onUnregisterDevice.
                        mListener.onUnregisterDevice();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    /**
     * Listener to notify when un-register should be performed.
     */
    public interface Listener {
        void onUnregisterDevice();
    }
}
