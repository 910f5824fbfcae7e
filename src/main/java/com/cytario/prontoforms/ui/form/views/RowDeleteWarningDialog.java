/*
 * Confirmation dialog for deleting a repeat row, with a caller-chosen message. The message id
 * travels in the fragment arguments and is read when the dialog is built. Delete calls
 * Listener.onDeleteConfirmed on the host, while Cancel only dismisses.
 */
package com.cytario.prontoforms.ui.form.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class RowDeleteWarningDialog extends DialogFragment {

    private static final String ARG_MESSAGE_ID = "arg.message_id";

    private Listener mListener;

    /**
     * Storing the id in the arguments bundle lets the fragment be recreated by the system with the
     * same message.
     */
    public static RowDeleteWarningDialog newInstance(@StringRes int messageId) {
        RowDeleteWarningDialog f = new RowDeleteWarningDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageId);
        f.setArguments(args);
        return f;
    }

    public interface Listener {
        void onDeleteConfirmed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment takes precedence over the activity; whichever is used must implement
        // Listener, or attaching throws ClassCastException.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int messageId = getArguments().getInt(ARG_MESSAGE_ID);

        // The title and the positive button share the DeleteText string.
        return new AlertDialog.Builder(getActivity())
                .setMessage(messageId)
                .setTitle(R.string.DeleteText)
                .setPositiveButton(R.string.DeleteText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDeleteConfirmed();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();

    }
}
