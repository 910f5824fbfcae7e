/*
 * Shows a dialog where the user types a custom maximum photo size and, once it passes validation,
 * saves it as the custom photo quality. The entered number is read as an int and checked against
 * Constants.PHOTO_SAVE_CUSTOM_MIN. On success it writes both settings to the UserSettings
 * singleton, reports the new quality to the host activity through Listener, and closes. On failure
 * the dialog stays open and an error is set on the input field.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.ViewUtils;

public class CustomPhotoQualityDialog extends DialogFragment {
	private Listener mListener;

	public static interface Listener {
		public void onPhotoQualityChanged(String value);
	}

	public static CustomPhotoQualityDialog newInstance() {
		return new CustomPhotoQualityDialog();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Listener; otherwise this cast throws ClassCastException
		// when the fragment attaches.
		mListener = (Listener) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.PreferenceActivityPhotoCustomOptionTitle);
		// A null listener here only creates the button; its real click handler is set in onShow,
		// so the default auto-dismiss never runs and invalid input keeps the dialog open.
		builder.setPositiveButton(R.string.OK, null);
		builder.setNegativeButton(R.string.Cancel, null);
		
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_photo_save_custom, null);
		final EditText input = (EditText) view.findViewById(R.id.text);
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// The positive button exists only once the dialog is shown, which is why its
				// handler is attached inside onShow.
				Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Empty text, non-digits, or a number outside the int range all throw
							// NumberFormatException, which leads to the boundary error message
							// below.
							int customValue = Integer.parseInt(input.getText().toString());
							// A parsed value below the minimum gets the "invalid" message instead.
							// For example, if the minimum were 100, typing 50 would show that
							// error and save nothing.
							if(customValue >= Constants.PHOTO_SAVE_CUSTOM_MIN) {
								UserSettings settings = UserSettings.getInstance();
								settings.setPhotoMaxCustomSize(customValue);
								// The size is stored before the quality is switched to the custom
								// value, so the listener reads a quality whose size is already
								// saved.
								settings.setPhotoSaveQuality(getString(R.string.preferences_photo_quality_value_custom));
								mListener.onPhotoQualityChanged(settings.getPhotoSaveQuality());
								dialog.dismiss();
							} else {
								input.setError(getString(R.string.PreferenceActivityPhotoCustomOptionInvalid, Constants.PHOTO_SAVE_CUSTOM_MIN));
							}
						} catch (NumberFormatException e) {
							input.setError(getString(R.string.PreferenceActivityPhotoCustomOptionInvalidBoundary, Constants.PHOTO_SAVE_CUSTOM_MIN, Integer.MAX_VALUE));
						}
					}
				});
				
				ViewUtils.showKeyboard(input);
				int customValue = UserSettings.getInstance().getPhotoMaxCustomSize();
				// A stored size of zero or less counts as unset and leaves the field empty.
				input.setText(customValue > 0 ? "" + customValue : "");
				// Puts the cursor after the prefilled text so the user can keep typing.
				input.setSelection(input.getText().toString().length());
				input.requestFocus();
			}
		});
		
		return dialog;
	}
}
