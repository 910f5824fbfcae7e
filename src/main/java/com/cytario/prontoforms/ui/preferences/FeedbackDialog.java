/*
 * Asks the user a yes/no feedback question and passes the answer to the host activity through
 * Listener. The Yes button calls onPositiveFeedback and the No button calls onNegativeFeedback.
 * Either button also closes the dialog, as AlertDialog does by default.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class FeedbackDialog extends DialogFragment {
	public static interface Listener {
		public void onPositiveFeedback();
		public void onNegativeFeedback();
	}
	
	private Listener mListener;

	public static FeedbackDialog newInstance() {
		return new FeedbackDialog();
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
		builder.setTitle(R.string.FeedbackDialogTitle);
		builder.setMessage(R.string.FeedbackDialogMessage);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only when Yes is pressed. Dismissing the dialog another way calls neither
				// callback.
				mListener.onPositiveFeedback();
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onNegativeFeedback();
			}
		});
		final AlertDialog dialog = builder.create();
		return dialog;
	}
}
