/*
 * Shows an alert whose title and message are passed to newInstance; the OK button has no listener,
 * so tapping it only dismisses the dialog.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class SectionErrorDialog extends DialogFragment {

    private static final String ARG_TITLE = "arg.title";
    private static final String ARG_ERROR_MESSAGE = "arg.error_message";

    /**
     * Keeping the text in fragment arguments lets onCreateDialog rebuild the same dialog when the
     * fragment is recreated.
     */
    public static SectionErrorDialog newInstance(String title, String errorMessage) {

        final SectionErrorDialog dialog = new SectionErrorDialog();

        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_ERROR_MESSAGE, errorMessage);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(ARG_TITLE);
        String errorMessage = getArguments().getString(ARG_ERROR_MESSAGE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
