/*
 * Asks the user to confirm a reset: Yes calls onReset on the hosting activity, and Cancel, having
 * a null listener, only dismisses the dialog.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class ResetDialog extends DialogFragment {

    private Listener mListener;

    public static ResetDialog newInstance() {
        return new ResetDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is the hosting activity itself; a host that does not implement Listener
        // fails with a ClassCastException on attach.
        mListener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ResetDialogTitle)
                .setMessage(R.string.ResetDialogMessage)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onReset();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    public interface Listener {
        void onReset();
    }
}
