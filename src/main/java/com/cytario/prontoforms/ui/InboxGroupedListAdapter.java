/*
 * Turns a flat cursor of inbox records into a list with header rows. On each swapCursor it walks
 * the cursor once, asks the subclass's parseHeader for each row's group label, and records a map
 * from adapter position to cursor position in which -1 marks a header. Item count, view type, item
 * lookup and binding all read that map. A header row's text comes from the record just after it.
 */
package com.cytario.prontoforms.ui;

import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.MultiSelectListAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.adapters.DataRecordMetadataAdapter;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.utils.LangUtils;

public abstract class InboxGroupedListAdapter extends DataRecordMetadataAdapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Keys are adapter positions from 0 upward, and values are cursor positions, or -1 for a
     * header. Every -1 entry is immediately followed by an item entry.
     */
    private SparseIntArray mItemCursorPositionMapping = new SparseIntArray();

    public InboxGroupedListAdapter(MultiSelectListAdapter.MultiSelectAction multiSelectAction) {
        super(multiSelectAction);
    }

    @Override
    public MultiSelectListAdapter.MultiSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return new DataRecordMetadataHeaderViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox_group_header, parent,
                                false));
            case VIEW_TYPE_ITEM:
                return super.onCreateViewHolder(parent, viewType);
            default:
                throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(MultiSelectListAdapter.MultiSelectViewHolder holder, int position) {
        if (getItemCursorPosition(position) != -1) {
            super.onBindViewHolder(holder, position);
        } else {
            // The row after a header is always the first item of its group, so that record's
            // metadata supplies the header label.
            DataRecordMetadata item = getMetadataItem(position + 1);
            ((DataRecordMetadataHeaderViewHolder) holder).mText.setText(parseHeader(item));
        }
    }

    public abstract String parseHeader(DataRecordMetadata metadata);

    @Override
    public void swapCursor(Cursor cursor) {
        mItemCursorPositionMapping.clear();
        if (cursor != null) {
            // The caller's cursor position is saved and restored, so the walk leaves it unchanged.
            int originalPosition = cursor.getPosition();
            cursor.moveToPosition(-1);
            String lastHeader = null;
            int position = 0;
            while (cursor.moveToNext()) {
                String header = parseHeader(DataRecordsTable.parse(cursor));
                // A header is added whenever the label changes. The extra test gives the first row
                // a header when its label is null, since lastHeader also starts null. For labels
                // A, A, B the map becomes 0:-1, 1:0, 2:1, 3:-1, 4:2 and the count is 5.
                if (!LangUtils.equals(lastHeader, header) || (header == null && position == 0)) {
                    mItemCursorPositionMapping.append(position, -1);
                    position++;
                }
                mItemCursorPositionMapping.append(position, cursor.getPosition());
                lastHeader = header;
                position++;
            }
            cursor.moveToPosition(originalPosition);
        }
        // The map is rebuilt before the base class takes the cursor, so counts already match the
        // new data. A null cursor leaves an empty map and a count of 0.
        super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // The field is null only while the base constructor runs, before field initialisers. In
        // that window these null checks fall back to the base behaviour.
        return mItemCursorPositionMapping != null ? mItemCursorPositionMapping.size() : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mItemCursorPositionMapping != null && mItemCursorPositionMapping.get(position) < 0 ? VIEW_TYPE_HEADER :
                VIEW_TYPE_ITEM;
    }

    protected int getItemCursorPosition(int position) {
        return mItemCursorPositionMapping != null ? mItemCursorPositionMapping.get(position) : position;
    }

    @Override
    public Cursor getItem(int position) {
        // Adapter positions are translated to cursor positions before the base lookup, and a
        // header position passes -1.
        return super.getItem(getItemCursorPosition(position));
    }

    private static class DataRecordMetadataHeaderViewHolder extends MultiSelectListAdapter.MultiSelectViewHolder {
        private final TextView mText;

        public DataRecordMetadataHeaderViewHolder(View itemView) {
            super(itemView);
            mText = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
