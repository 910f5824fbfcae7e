/*
 * Asks the user to confirm a forms reset, sharing the reset dialog's title but with its own
 * message. Yes calls onResetForms on the hosting activity, and Cancel only dismisses the dialog.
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
 * Dialog asking the user to confirm a reset of the forms.
 */
public class ResetFormsDialog extends DialogFragment {

    private Listener mListener;

    public static ResetFormsDialog newInstance() {
        return new ResetFormsDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is the hosting activity; a host that does not implement Listener fails with
        // a ClassCastException on attach.
        mListener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ResetDialogTitle)
                .setMessage(R.string.ResetFormsDialogMessage)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Yes reaches the listener; Cancel has a null listener, so it just
                        // dismisses without a callback.
                        mListener.onResetForms();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    public interface Listener {
        void onResetForms();
    }
}
