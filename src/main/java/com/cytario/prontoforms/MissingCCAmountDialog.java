/*
 * Shows an alert whose text is the MissingCreditCardAnswerDialogMessage string with the given
 * question text inserted, plus one OK button that only dismisses it.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class MissingCCAmountDialog extends DialogFragment {
    public static final String QUESTION_TEXT_KEY = "QUESTION_TEXT_KEY";

    /**
     * Stores the question text in the arguments rather than a field, so onCreateDialog can read it
     * again after the framework recreates the fragment.
     */
    public static MissingCCAmountDialog newInstance(String questionText) {
        MissingCCAmountDialog dialog = new MissingCCAmountDialog();
        Bundle arguments = new Bundle();
        arguments.putString(QUESTION_TEXT_KEY, questionText);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String questionText = getArguments().getString(QUESTION_TEXT_KEY);
        // The question text fills the resource's format argument.
        String message = getActivity().getString(R.string.MissingCreditCardAnswerDialogMessage, questionText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.MissingAnswerDialogTitle).setMessage(message).setPositiveButton(
                R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
