/*
 * Shows a revert confirmation alert whose OK button notifies a listener, while Cancel only
 * dismisses it. The listener is the host: the parent fragment when the dialog is nested, otherwise
 * the activity. That host must implement the nested interface, or the cast in onAttach throws a
 * ClassCastException.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class DataRecordRevertConfirmDialog extends DialogFragment {

    private OnDataRecordRevertConfirmedListener mListener;

    public static DataRecordRevertConfirmDialog newInstance() {
        return new DataRecordRevertConfirmDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // Resolved again on every attach, so after recreation the callback points at the current
        // host and not at a destroyed one.
        mListener = (OnDataRecordRevertConfirmedListener) (parent != null ? parent : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Revert)
                .setMessage(R.string.DataRecordRevertDialogMessage)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onRevertConfirmed();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    /**
     * Implemented by the host; its single method runs when the user taps OK.
     */
    public interface OnDataRecordRevertConfirmedListener {
        void onRevertConfirmed();
    }

}
