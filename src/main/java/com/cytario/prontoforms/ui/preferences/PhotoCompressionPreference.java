/*
 * A preference row that opens an AlertDialog holding a SeekBar, for choosing an int between a
 * minimum and a maximum. The message, default, max, min and a suffix resource are read from the
 * android-namespace XML attributes. The SeekBar runs from 0 to max minus min, and every position
 * is converted back by adding min. Every slider change is persisted right away and passed to the
 * change listener, so the dialog's OK button only closes it.
 */
package com.cytario.prontoforms.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytario.prontoforms.R;

public class PhotoCompressionPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final String androidns="http://schemas.android.com/apk/res/android";
	
	private SeekBar mSeekBar;
	private TextView mValueText;
	
	private int mDefault, mMax, mMin = 0, mValue;
	private String mSuffix;
	private int mDialogMessage;
	
	public PhotoCompressionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Missing resource attributes come back as -1. Later code treats -1 as "none": no message
		// is set, and no suffix is loaded.
		mDialogMessage = attrs.getAttributeResourceValue(androidns, "dialogMessage", -1);
		mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
		mMax = attrs.getAttributeIntValue(androidns, "max", 100);
		mMin = attrs.getAttributeIntValue(androidns, "min", 0);
		int mResId = attrs.getAttributeResourceValue(androidns, "text", -1);
		if (mResId != -1) {
			// mSuffix stays null when there is no text attribute. The label code checks for that
			// before appending it.
			mSuffix = context.getString(mResId);
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		// The view must be created before it is bound, because onBindDialogView uses the mSeekBar
		// and mValueText fields that onCreateDialogView sets.
		View dialogView = onCreateDialogView();
		builder.setView(dialogView);
		onBindDialogView(dialogView);
		
		builder.setTitle(getTitle());
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
	}
	
	protected View onCreateDialogView() {
		View view = View.inflate(getContext(), R.layout.preferences_photo_compression, null);
		TextView messageText = (TextView) view.findViewById(R.id.label_message);
		if (mDialogMessage != -1) {
			messageText.setText(mDialogMessage);
		}
		// mValueText is found before the listener is attached and before the progress is set,
		// because a progress change calls onProgressChanged, which writes to this label.
		mValueText = (TextView) view.findViewById(R.id.label_value);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		if (shouldPersist()) {
			// Reloads the stored value each time the dialog opens, falling back to mDefault.
			mValue = getPersistedInt(mDefault);
		}
		// The range is shifted to start at zero. For example, with min 10 and max 100 the bar's
		// max is 90, and a value of 50 becomes progress 40.
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setProgress(mValue - mMin);
		return view;
	}
	
	protected void onBindDialogView(View v) {
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setProgress(mValue - mMin);
		StringBuilder sb = new StringBuilder();
		sb.append(mValue);
		if (!TextUtils.isEmpty(mSuffix)) {
			sb.append(mSuffix);
		}
		mValueText.setText(sb.toString());
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		super.onSetInitialValue(restorePersistedValue, defaultValue);
		if (restorePersistedValue) {
			// Without persistence, a restore resets the value to 0.
			mValue = (shouldPersist()) ? getPersistedInt(mDefault) : 0;
		} else {
			mValue = (Integer)defaultValue;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Turns the bar position back into a value: progress 40 plus min 10 gives 50, shown with
		// the suffix if there is one.
		String text = String.valueOf(mMin + value);
		mValueText.setText(mSuffix == null ? text : text.concat(mSuffix));
		if (shouldPersist()) {
			persistInt(mMin + value);
		}
		// The boolean returned by callChangeListener is ignored, because the value has already
		// been persisted just above.
		callChangeListener(mMin + value);
	}

	public void setMin(int min) {
		// The range is computed when the dialog view is built, so a new minimum takes effect the
		// next time the dialog opens.
		mMin = min;
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
}
