/*
 * Yes/no dialog asking to overwrite an answer. Yes reports RESULT_OK to the listener with the
 * question path and request code saved in the arguments, and the caller's key goes back in the
 * result Intent; no sends nothing.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class ConfirmOverwriteDialog extends QuestionRequestDialog {
    public static final String REQUEST_KEY = "REQUEST_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";

    private DialogResultListener mListener;

    /**
     * All values go into the arguments bundle so they survive recreation. request is returned as
     * the request code, and key is echoed under REQUEST_KEY.
     */
    public static ConfirmOverwriteDialog newInstance(FormPath path, int request, String message, int key)
    {
        ConfirmOverwriteDialog dialog = new ConfirmOverwriteDialog();

        Bundle args = new Bundle();

        args.putParcelable("extra_question_path", path);
        args.putInt("extra_request_code", request);
        args.putString(MESSAGE_KEY, message);
        args.putInt(REQUEST_KEY, key);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A parent fragment takes precedence over the activity as listener. Whichever hosts the
        // dialog must implement DialogResultListener, or this cast throws ClassCastException.
        mListener = (DialogResultListener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String message = getArguments().getString(MESSAGE_KEY);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogOverwriteTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog is dismissed before the listener runs, so the result is
                        // handled with the dialog already closing.
                        dialog.dismiss();

                        Intent data = new Intent();

                        data.putExtra(REQUEST_KEY, getArguments().getInt(REQUEST_KEY));

                        FormPath questionPath = getArguments().getParcelable("extra_question_path");
                        int requestCode = getArguments().getInt("extra_request_code");

                        mListener.onDialogResult(questionPath, requestCode, Activity.RESULT_OK, data);
                    }
                })
                .setNegativeButton(android.R.string.no, null).create();
    }
}
