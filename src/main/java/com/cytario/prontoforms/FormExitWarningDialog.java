package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A Dialog Fragment which warns that form must be saved before leaving or a warning to discard changes.
 */
public class FormExitWarningDialog extends DialogFragment {
    private static final String ARG_SAVE_ENABLED = "arg.save_enabled";

    public static interface Listener {
        void onExitSaveDraft();
        void onExitDiscardDraft();
    }

    private Listener mListener;

    public static FormExitWarningDialog newInstance(final boolean saveEnabled) {
        final FormExitWarningDialog dialog = new FormExitWarningDialog();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_SAVE_ENABLED, saveEnabled);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The parent fragment, or else the activity, must implement Listener or this cast throws
        // on attach.
        mListener = (Listener)(getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Defaults to true when the argument is missing, so saving is offered.
        final boolean saveEnabled = getArguments().getBoolean(ARG_SAVE_ENABLED, true);
        final int messageResId = saveEnabled ? R.string.LeaveFormDialogWarningSaveEnabledMessage : R.string.LeaveFormDialogWarningSaveDisabledMessage;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setMessage(messageResId)
        .setNegativeButton(R.string.DiscardText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                mListener.onExitDiscardDraft();
            }
        })
        .setNeutralButton(R.string.Cancel, null);

        // Without save, only Discard and Cancel are shown, matching the save-disabled message.
        if (saveEnabled) {
            builder.setPositiveButton(R.string.SaveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mListener.onExitSaveDraft();
                }
            });
        }

        return builder.create();
    }
}
