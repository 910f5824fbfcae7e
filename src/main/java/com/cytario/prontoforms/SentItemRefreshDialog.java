/*
 * Asks whether to refresh sent items; the positive button calls onRefreshSentItem on the listener,
 * and Close dismisses the dialog without a callback.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog offering to refresh sent items.
 */
public class SentItemRefreshDialog extends DialogFragment {

    public interface Listener {
        void onRefreshSentItem();
    }

    public static SentItemRefreshDialog newInstance() {
        return new SentItemRefreshDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is the parent fragment when nested, otherwise the activity, and it must
        // implement Listener or this cast fails.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.SentItemRefreshDialogTitle)
                .setMessage(R.string.SentItemRefreshDialogMessage)
                .setPositiveButton(R.string.SentItemRefreshDialogButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener was resolved in onAttach, which runs before the dialog is
                        // created.
                        mListener.onRefreshSentItem();
                    }
                })
                .setNegativeButton(R.string.Close, null)
                .create();
    }

    /*
     * internal part
     */

    private Listener mListener;
}
