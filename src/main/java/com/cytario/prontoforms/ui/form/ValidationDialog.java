/*
 * Asks whether to fix a validation problem or ignore it. The positive button calls
 * onFixValidation, and the negative button passes the RepeatSectionActivity.Command stored at
 * creation to onIgnoreValidation. The listener is the parent fragment if there is one, otherwise
 * the activity, and it must implement OnValidationConfirmationListener.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class ValidationDialog extends DialogFragment {

    /**
     * Only one method is called, for whichever button is pressed; dismissing the dialog another
     * way calls neither.
     */
    public interface OnValidationConfirmationListener {
        void onFixValidation();
        void onIgnoreValidation(RepeatSectionActivity.Command command);
    }

    private static final String ARG_COMMAND = "arg.command";

    private OnValidationConfirmationListener mListener;

    public static ValidationDialog newInstance(RepeatSectionActivity.Command command) {
        final ValidationDialog dialog = new ValidationDialog();

        final Bundle args = new Bundle();
        // The command is kept as a Serializable in the arguments, so it survives fragment
        // recreation and is handed back on ignore.
        args.putSerializable(ARG_COMMAND, command);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that does not implement the interface throws ClassCastException here, at attach
        // time rather than on click.
        mListener = (OnValidationConfirmationListener)
                (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.validation_repeat_entry_title)
                .setMessage(R.string.validation_repeat_entry_message)
                .setPositiveButton(R.string.validation_repeat_entry_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onFixValidation();
                    }
                })
                .setNegativeButton(R.string.validation_repeat_entry_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The command is read from the arguments at click time, not cached in a
                        // field.
                        mListener.onIgnoreValidation((RepeatSectionActivity.Command) getArguments().getSerializable(ARG_COMMAND));
                    }
                })
                .create();
    }
}
