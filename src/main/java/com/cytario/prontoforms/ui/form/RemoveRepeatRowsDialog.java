/*
 * A confirmation dialog that stores a question path, a lookup row, a clear flag and a request code
 * in its fragment arguments. Yes hands all of them back to a result listener with RESULT_OK, while
 * No just dismisses.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.DataSourceRow;
import com.cytario.prontoforms.R;

public class RemoveRepeatRowsDialog extends QuestionRequestDialog {

    private DialogResultListener mListener;

    /**
     * The values go into the arguments rather than fields so they survive the fragment being
     * recreated; the Yes handler reads them back by the same keys.
     */
    public static RemoveRepeatRowsDialog newInstance(FormPath questionPath, DataSourceRow row, boolean clear, int requestCode) {

        Bundle args = new Bundle();
        args.putParcelable("extra_question_path", questionPath);
        args.putParcelable("extra_lookup_row", row);
        args.putBoolean("extra_clear_answer", clear);
        args.putInt("extra_request_code", requestCode);

        RemoveRepeatRowsDialog dialog = new RemoveRepeatRowsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A nested dialog reports to its parent fragment, otherwise to the hosting Context; either
        // must implement DialogResultListener or this cast fails when attaching.
        mListener = (DialogResultListener) (getParentFragment() != null ? getParentFragment() : context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_rows_title)
                .setMessage(R.string.remove_rows_message)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // Every argument, including the lookup row and clear flag, is copied into
                        // the result extras under the same keys.
                        data.putExtras(getArguments());
                        mListener.onDialogResult((FormPath) getArguments().getParcelable("extra_question_path"), getArguments().getInt("extra_request_code"), Activity.RESULT_OK, data);
                    }
                })
                .setNegativeButton(R.string.No, null)
                .create();
    }
}
