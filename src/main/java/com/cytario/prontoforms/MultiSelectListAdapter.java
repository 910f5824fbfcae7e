/*
 * Binds cursor rows of a filtered list to views that show a name and a checkmark. Subclasses
 * supply convert, which turns the cursor returned by getItem into a Metadata object; binding,
 * getMetadataItem and isDeletable all go through it. Selection and enabled state are not stored
 * here; they are asked from the MultiSelectAction on every bind.
 */
package com.cytario.prontoforms;

import android.database.Cursor;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cytario.forms.Metadata;
import com.cytario.prontoforms.ui.FilteredAdapter;

public abstract class MultiSelectListAdapter<T extends Metadata>
        extends FilteredAdapter<MultiSelectListAdapter.MultiSelectViewHolder> {
    public interface MultiSelectAction {
        void toggleItemSelection(int position);
        boolean isItemSelected(int position);
        boolean isItemEnabled(int position);
    }

    public static class MultiSelectViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final View checkmark;

        protected MultiSelectViewHolder(View convertView) {
            super(convertView);
            textView = (TextView) convertView.findViewById(R.id.text);
            checkmark = convertView.findViewById(R.id.checkmark);
        }
    }

    private final MultiSelectAction action;

    public MultiSelectListAdapter(MultiSelectAction action) {
        this.action = action;
    }

    @Override
    public void onBindViewHolder(MultiSelectViewHolder holder, int position) {
        holder.textView.setText(getMetadataItem(position).getName());
        highlightFilter(holder.textView);

        // Disabled items keep their row but get the disabled title style.
        TextViewCompat.setTextAppearance(holder.textView, action.isItemEnabled(position) ?
                R.style.TextAppearance_ListItemTitle : R.style.TextAppearance_ListItemTitle_Disabled);

        boolean checked = action.isItemSelected(position);
        // INVISIBLE rather than GONE keeps the checkmark's space, so the text does not shift when
        // the selection changes.
        holder.checkmark.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    protected abstract T convert(Cursor cursor);

    public T getMetadataItem(int position) {
        return convert(getItem(position));
    }

    /**
     * Converts the row again on every call, so each check reads the cursor at that position
     * afresh.
     */
    public boolean isDeletable(int position) {
        return getMetadataItem(position).isDeletable();
    }
}
