package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Confirms discarding a form. Discard calls the listener, and Cancel only closes.
 */
public class FormDiscardDialog extends DialogFragment {
    public static interface OnDiscardFormListener {
        void onDiscardForm();
    }

    private OnDiscardFormListener mListener;

    public static FormDiscardDialog newInstance() {
        return new FormDiscardDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is the parent fragment when nested, otherwise the activity. The host must
        // implement OnDiscardFormListener or this cast throws on attach.
        mListener = (OnDiscardFormListener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
        .setMessage(R.string.DiscardDialogMessageForm)
        .setPositiveButton(R.string.DiscardText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                mListener.onDiscardForm();
            }
        })
        .setNegativeButton(R.string.Cancel, null)
        .create();
    }
}
