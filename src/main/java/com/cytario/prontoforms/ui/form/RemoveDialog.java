/*
 * Asks the user to confirm removal of a file or an in-memory item, and reports a yes answer to the
 * host. The question path, request code and optional file path travel in the fragment arguments
 * and are read back to build the message and the result. Only the yes button reports a result;
 * choosing no or dismissing the dialog closes it without a callback.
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
import com.cytario.prontoforms.utils.FileUtils;

public class RemoveDialog extends QuestionRequestDialog {
    /**
     * Used both as the argument key and as the extra in the result intent.
     */
    public final static String FILEPATH_KEY = "FILEPATH_KEY";
    private QuestionRequestDialog.DialogResultListener mListener;

    public static RemoveDialog newInstance(FormPath path, int requestCode, String filePath) {
        RemoveDialog dialog = new RemoveDialog();
        Bundle b = new Bundle();
        b.putParcelable("extra_question_path", path);
        b.putInt("extra_request_code", requestCode);
        b.putString(FILEPATH_KEY, filePath);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment takes priority over the activity. Whichever host is used must
        // implement DialogResultListener, or this cast throws.
        Object listener = getParentFragment() != null ? getParentFragment() : getActivity();
        mListener = (QuestionRequestDialog.DialogResultListener) listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String filepath = getArguments().getString(FILEPATH_KEY);
        // Without a file path a generic message is shown; otherwise the message names the file.
        String string = filepath == null
                ? getString(R.string.FileActionInMemoryRemovalConfirmation)
                : getString(R.string.FileActionRemovalConfirmation, FileUtils.getFilename(filepath));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.RemoveText)
                .setMessage(string)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    private void setResult(int resultCode) {
        Intent intent = new Intent();
        // Echoes the file path, possibly null, so the listener gets back the file the dialog was
        // opened for.
        intent.putExtra(FILEPATH_KEY, getArguments().getString(FILEPATH_KEY));

        // The path and request code come from the arguments set in newInstance.
        FormPath path = (FormPath) getArguments().getParcelable("extra_question_path");
        int requestCode = getArguments().getInt("extra_request_code");
        mListener.onDialogResult(path, requestCode, resultCode, intent);
    }
}
