/*
 * Confirms whether app data should be erased after the passcode lock is reset. Pressing OK just
 * closes the dialog. Pressing Cancel, or cancelling the dialog with Back or an outside touch,
 * tells the host activity through onEraseDataRejected.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class PasslockEraseDataConfirmationDialog extends DialogFragment {

	public static interface Listener {
		public void onEraseDataRejected();
	}
	
	private Listener mListener;

	public static PasslockEraseDataConfirmationDialog newInstance() {
		return new PasslockEraseDataConfirmationDialog();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement Listener, or this cast throws ClassCastException when
		// the fragment attaches.
		mListener = (Listener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Confirm);
		builder.setMessage(R.string.PasscodeLockActivityResetWarningMessage);
		// OK has no listener, so accepting only closes the dialog and notifies no one.
		builder.setPositiveButton(R.string.OK, null);
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A negative-button click dismisses the dialog but does not cancel it, so onCancel
				// is called here by hand. This makes Cancel report a rejection the same way Back
				// does.
				onCancel(dialog);
			}
		});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onEraseDataRejected();
	}
}
