/*
 * Displays a one-button warning built from the DataRecordNonDeclinableDialogMessage string. OK
 * only dismisses it, so no result reaches the host and no listener is needed.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class DataRecordNonDeclinableDialog extends DialogFragment {

    public static DataRecordNonDeclinableDialog newInstance() {
        return new DataRecordNonDeclinableDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.WarningDialogTitle)
                .setMessage(R.string.DataRecordNonDeclinableDialogMessage)
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
