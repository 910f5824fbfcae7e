/*
 * Shows a list of follow-up actions after positive feedback and passes the chosen one to the host
 * activity through Listener. Tapping an item selects it and closes the list.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

public class PositiveFeedbackDialog extends DialogFragment {
	public static interface Listener {
		public void onRateApp();
		public void onSendSuggestion();
	}
	
	private Listener mListener;

	public static PositiveFeedbackDialog newInstance() {
		return new PositiveFeedbackDialog();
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
		// The switch below works by position, so this array's order must stay fixed: index 0 rates
		// the app and index 1 sends a suggestion.
		String[] values = getResources().getStringArray(R.array.FeedbackPositiveValues);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.FeedbackDialogPositiveTitle);
		builder.setItems(values, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						mListener.onRateApp();
						break;
					case 1:
						mListener.onSendSuggestion();
						// Any extra items in the array fall through the switch and do nothing.
						break;
				}
				
			}
		});
		final AlertDialog dialog = builder.create();
		return dialog;
	}
}
