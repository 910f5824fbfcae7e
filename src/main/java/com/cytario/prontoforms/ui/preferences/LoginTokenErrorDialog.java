/*
 * Shows a warning with a single OK button when a login token request returns without the
 * information it needs. The OK button does nothing except close the dialog.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class LoginTokenErrorDialog extends DialogFragment {

	public static LoginTokenErrorDialog newInstance() {
		return new LoginTokenErrorDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.WarningDialogTitle);
		builder.setMessage(R.string.LoginTokenErrorDialogMessage);
		builder.setPositiveButton(R.string.OK, null);
		return builder.create();
	}
}
