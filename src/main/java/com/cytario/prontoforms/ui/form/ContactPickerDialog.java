/*
 * Shows contact values under a title. Tapping one sends RESULT_OK, with the chosen string under
 * SELECTED_VALUE_KEY, to the activity's onDialogResult, together with the question path and
 * request code kept in the arguments. Closing without a choice sends nothing.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class ContactPickerDialog extends QuestionRequestDialog {
    public static final String SELECTED_VALUE_KEY = "SELECTED_VALUE_KEY";

    public static final String NAME_KEY = "NAME_KEY";
    public static final String VALUES_KEY = "VALUES_KEY";

    private DialogResultListener mListener;

    public static ContactPickerDialog newInstance(FormPath path, int request, String name, String[] values)
    {
        ContactPickerDialog dialog = new ContactPickerDialog();

        Bundle args = new Bundle();

        args.putParcelable("extra_question_path", path);
        args.putInt("extra_request_code", request);
        args.putString(NAME_KEY, name);
        args.putStringArray(VALUES_KEY, values);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only the activity is used as the listener; it must implement DialogResultListener or
        // this cast throws ClassCastException.
        mListener = (DialogResultListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String name = getArguments().getString(NAME_KEY);
        // values is final so the click listener can map the tapped index back to its string.
        final String[] values = getArguments().getStringArray(VALUES_KEY);

        return new AlertDialog.Builder(getActivity())
                    .setTitle(name)
                    .setItems(values, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into values, so tapping the second entry returns
                            // values[1].
                            Intent data = new Intent();

                            data.putExtra(SELECTED_VALUE_KEY, values[which]);

                            FormPath questionPath = getArguments().getParcelable("extra_question_path");
                            int requestCode = getArguments().getInt("extra_request_code");

                            mListener.onDialogResult(questionPath, requestCode, Activity.RESULT_OK, data);
                        }
                    })
                    .create();
    }
}
