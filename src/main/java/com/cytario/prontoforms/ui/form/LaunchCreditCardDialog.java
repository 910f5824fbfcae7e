/*
 * Confirmation dialog fragment. It keeps the question path and request code in its arguments. On
 * the positive button it passes them to the listener resolved in onAttach, with no data intent.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

/**
 * Asks the user to confirm a credit card payment. Confirming reports RESULT_OK to the listener;
 * cancelling reports nothing.
 */
public class LaunchCreditCardDialog extends QuestionRequestDialog
{
    /**
     * Resolved in onAttach. A host that does not implement DialogResultListener fails there with
     * ClassCastException.
     */
    private DialogResultListener mListener;

    /**
     * The arguments bundle, not fields, carries the path and request code across fragment
     * recreation.
     */
    public static LaunchCreditCardDialog newInstance(FormPath path, int requestCode)
    {
        LaunchCreditCardDialog f = new LaunchCreditCardDialog();

        Bundle args = new Bundle();
        args.putParcelable("extra_question_path", path);
        args.putInt("extra_request_code", requestCode);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // The result goes to the parent fragment, or else to the activity.
        mListener = (DialogResultListener) (getParentFragment() != null ?
            getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Cancel gets a null click listener, so the dialog's own dismissal is all that happens on
        // that button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.CreditCardLaunchDialogTitle)
                .setMessage(R.string.CreditCardLaunchDialogMessage)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FormPath path = getArguments().getParcelable("extra_question_path");
                        int requestCode = getArguments().getInt("extra_request_code");

                        // No explicit dismiss is needed here, because an AlertDialog closes itself
                        // after a button click.
                        mListener.onDialogResult(path, requestCode, Activity.RESULT_OK, null);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
