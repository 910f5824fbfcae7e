/*
 * A list preference whose dialog shows each choice as a row with a label, an optional description
 * line and a radio button, with the descriptions and a default value taken from custom XML
 * attributes. The constructor pairs entries, descriptions and values by index into AdvancedEntry
 * objects. onPrepareDialogBuilder finds the stored value's index to decide which row is checked
 * and installs AdvancedListAdapter. Tapping a row passes that row's value to updateValue, which
 * stores it if the change listener allows and then closes the dialog.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cytario.prontoforms.R;

import java.util.ArrayList;
import java.util.List;

public class AdvancedAudioPreference extends ListPreference {

	/**
	 * Each row's clickable container carries its entry value as a tag, so onClick reads the value
	 * straight from the tapped view without looking up a position.
	 */
	private class AdvancedListAdapter extends BaseAdapter implements View.OnClickListener {

		private final Context context;
		private final int resourceId;
		private final List<AdvancedEntry> entries;
		private final int selectedIndex;

		public AdvancedListAdapter(Context context, int resourceId, List<AdvancedEntry> entries, int selectedIndex) {
			this.context = context;
			this.resourceId = resourceId;
			this.entries = entries;
			this.selectedIndex = selectedIndex;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public AdvancedEntry getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(resourceId, parent, false);
			}

			AdvancedEntry entry = getItem(position);
			TextView textView = (TextView) convertView.findViewById(R.id.text);
			textView.setText(entry.getText());

			TextView description = (TextView) convertView.findViewById(R.id.description);
			description.setText(entry.getDescription());
			// A null or empty description hides the line entirely, so rows without descriptions
			// take no extra height.
			description.setVisibility(!TextUtils.isEmpty(entry.getDescription()) ? View.VISIBLE : View.GONE);

			RadioButton selectButton = (RadioButton) convertView.findViewById(R.id.selectButton);
			// Only the row at the index found when the dialog was prepared is checked;
			// findIndexOfValue returns -1 for a value not in the list, which checks no row.
			selectButton.setChecked(selectedIndex == position);

			View container = convertView.findViewById(R.id.clickable_row);
			container.setTag(entry.getValue());
			container.setOnClickListener(this);

			return convertView;
		}

		@Override
		public void onClick(View view) {
			updateValue(view.getTag().toString());
		}
	}

	private class AdvancedEntry {

		private final CharSequence text;
		private final CharSequence description;
		private final CharSequence value;

		public AdvancedEntry(CharSequence text, CharSequence description, CharSequence value) {
			this.text = text;
			this.description = description;
			this.value = value;
		}

		public String getText() {
			return text == null ? null : text.toString();
		}

		public String getDescription() {
			return description == null ? null : description.toString();
		}

		public String getValue() {
			return value == null ? null : value.toString();
		}
	}

	private final List<AdvancedEntry> advancedEntries;
	private final String defaultEntry;

	public AdvancedAudioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Position 0 of the AdvancedListView styleable gives the default used when nothing has
		// been saved, position 1 the description array.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdvancedListView);
		defaultEntry = a.getString(0);

		advancedEntries = new ArrayList<>();
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		CharSequence[] descriptions = a.getTextArray(1);
		// Without descriptions, an array of nulls keeps the index pairing below valid, and every
		// row hides its description line.
		if (descriptions == null) {
			descriptions = new CharSequence[entries.length];
		}

		// Entries and entry values must both be set, and the descriptions and values must be at
		// least as long as the entries, or this loop throws.
		for (int i = 0; i < entries.length; i++) {
			advancedEntries.add(new AdvancedEntry(entries[i], descriptions[i], entryValues[i]));
		}

		a.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Reads the saved value, falling back to defaultEntry when this key has never been saved.
		String value = getSharedPreferences().getString(getKey(), defaultEntry);
		int index = findIndexOfValue(value);
		AdvancedListAdapter adapter = new AdvancedListAdapter(getContext(), R.layout.preference_advanced_list, advancedEntries, index);
		builder.setAdapter(adapter, this);

		// Remove the provided Cancel button
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Saves the value only if callChangeListener accepts it, but closes the dialog either way.
	 */
	public void updateValue(String value) {
		if (callChangeListener(value)) {
			setValue(value);
		}

		getDialog().dismiss();
	}
}
