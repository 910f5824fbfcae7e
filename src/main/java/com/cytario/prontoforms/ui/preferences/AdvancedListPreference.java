/*
 * A list preference whose dialog shows one row per entry with a title, an optional description
 * line and a radio button, instead of the stock single-choice list. The constructor pairs the
 * inherited entries and entry values with a description array from a styled attribute into a list
 * of AdvancedEntry objects. Each time the dialog opens, the stored value is read from
 * SharedPreferences to decide which row is checked. A tapped row carries its value in its view tag
 * and hands it to updateValue, which consults the change listener and closes the dialog.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class AdvancedListPreference extends ListPreference {
    private final String defaultEntry;
    private final List<AdvancedEntry> advancedEntries;

    public AdvancedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled attributes are read by position: index 0 is the fallback default entry and
        // index 1 is the description array.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.AdvancedListView);
        defaultEntry = attributes.getString(0);

        advancedEntries = new ArrayList<>();

        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        CharSequence[] descriptions = attributes.getTextArray(1);
        // Without descriptions, an array of nulls of the same length keeps the loop index in
        // range, and the null descriptions later hide the description view in every row.
        if(descriptions == null) {
            descriptions = new CharSequence[entries.length];
        }

        // Entry i is paired with description i and value i, so the three arrays are read in
        // lockstep.
        for (int i = 0; i < entries.length; i++) {
            advancedEntries.add(new AdvancedEntry(entries[i], descriptions[i], values[i]));
        }

        // The TypedArray goes back to the framework only after both attribute reads and the
        // description array are done.
        attributes.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        SharedPreferences preferences = getSharedPreferences();
        // The stored value falls back to the styled default entry; findIndexOfValue gives -1 when
        // the value matches no entry value, and then no radio button is checked.
        int selectedIndex = findIndexOfValue(preferences.getString(getKey(), defaultEntry));

        // Rows handle their own clicks through the adapter, so the preference passed as the
        // dialog's item listener is not what reacts to a row tap.
        builder.setAdapter(
                new AdvancedListAdapter(getContext(),
                        R.layout.preference_advanced_list,
                        advancedEntries,
                        selectedIndex),
                this);
        builder.setNegativeButton(null, null);

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Sets the value, which is stored when persistence is on, only when the change listener
     * accepts it. The dialog is dismissed either way. The next time the dialog opens, the selection
     * is read back from SharedPreferences.
     */
    public void updateValue(String value) {
        if(callChangeListener(value)) {
            setValue(value);
        }
        getDialog().dismiss();
    }

    /**
     * Supplies the dialog rows and receives their clicks; the checked position is fixed when the
     * adapter is built, so it reflects the value stored at the moment the dialog opened.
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
        public AdvancedEntry getItem(int i) {
            return entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // A recycled row view is reused as is and only inflated when none is given.
                convertView = LayoutInflater.from(context).inflate(resourceId, parent, false);
            }

            AdvancedEntry entry = getItem(position);

            TextView text = (TextView)convertView.findViewById(R.id.text);
            text.setText(entry.getText());

            TextView description = (TextView)convertView.findViewById(R.id.description);
            description.setText(entry.getDescription());
            // A null or empty description collapses the second line, so the row shows only its
            // title.
            description.setVisibility(TextUtils.isEmpty(entry.getDescription()) ? View.GONE : View.VISIBLE);

            RadioButton selectButton = (RadioButton)convertView.findViewById(R.id.selectButton);
            selectButton.setChecked(selectedIndex == position);

            View rowView = convertView.findViewById(R.id.clickable_row);
            // The entry's value rides along in the tag of the clickable row and is read back in
            // onClick.
            rowView.setTag(entry.getValue());
            rowView.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The tag holds the String from getValue, so toString gives the raw entry value passed
            // to updateValue.
            updateValue(view.getTag().toString());
        }
    }

    /**
     * Keeps the entry text, description and value as given, and the getters turn them into Strings
     * while passing null through unchanged.
     */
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
}
