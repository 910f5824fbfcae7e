package com.cytario.prontoforms.ui.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

/**
 * Lists the open source components the app uses and their licences. OK only closes it.
 */
public class LicensesDialog extends DialogFragment {

    public static LicensesDialog newInstance() {
        return new LicensesDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.LicensesDialogTitle)
                .setMessage(R.string.LicensesDialogMessage)
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
