/*
 * Three-way prompt shown when leaving an edited repeat row: Save calls onExitSaveRow, Discard
 * calls onExitDiscardRow, and Cancel only dismisses. Callbacks go to the parent fragment if there
 * is one, otherwise to the activity.
 */
package com.cytario.prontoforms.ui.form.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class RowExitWarningDialog extends DialogFragment{


    private Listener mListener;

    public static RowExitWarningDialog newInstance() {
        return new RowExitWarningDialog();
    }

    public interface Listener {
        void onExitDiscardRow();
        void onExitSaveRow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Listener, or attaching throws ClassCastException.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.repeat_row_exit_warning_message)
                .setPositiveButton(R.string.SaveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onExitSaveRow();
                    }
                })
                .setNegativeButton(R.string.DiscardText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onExitDiscardRow();
                    }
                })
                .setNeutralButton(R.string.Cancel, null)
                .create();

    }

}
