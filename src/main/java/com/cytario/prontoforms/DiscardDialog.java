/*
 * A confirmation dialog whose message resource id comes from the arguments: the discard button
 * finishes the hosting activity, while cancel only closes the dialog.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class DiscardDialog extends DialogFragment {

    /**
     * The id must be a string resource, since setMessage receives it as one.
     */
    public static DiscardDialog newInstance(int messageId) {
        DiscardDialog frag = new DiscardDialog();
        Bundle args = new Bundle();
        args.putInt("messageId", messageId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments rather than a field, so the message survives recreation of the
        // dialog.
        final int messageId = getArguments().getInt("messageId");
        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.WarningDialogTitle)
        .setMessage(messageId)
        .setPositiveButton(R.string.DiscardText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getActivity().finish();
                        }
                    }
            )
        .setNegativeButton(R.string.Cancel, null)
        .create();
    }
}
