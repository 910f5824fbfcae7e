/*
 * Asks the user to confirm sending form data and reports a positive answer to the hosting fragment
 * or activity. onAttach resolves the host as the listener, and the Send button calls onSendConfirm
 * on it; Cancel only dismisses.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog shown before sending a form to confirm that the data should be transferred
 */
public class FormSendDialog extends DialogFragment {
    private OnSendConfirmListener mListener;

    public interface OnSendConfirmListener {
        void onSendConfirm();
    }

    public static FormSendDialog newInstance() {
        return new FormSendDialog();
    }

    public FormSendDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is the parent fragment when nested, otherwise the activity; the cast throws
        // ClassCastException at attach time if that host does not implement OnSendConfirmListener.
        mListener = (OnSendConfirmListener) ((getParentFragment() != null) ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.SendDialogMessageForm)
                .setPositiveButton(R.string.SendText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onSendConfirm();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
