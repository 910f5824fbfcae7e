/*
 * Binds data record metadata, parsed from cursor rows by DataRecordsTable.parse, into item_inbox
 * rows of a multi-select list. Each bound row shows notes taken from the dispatch metadata when
 * present, an edit-requested icon and a timestamp. In-memory records get an indicator and a tinted
 * background. The tint color is computed once the adapter is attached to a RecyclerView and is
 * then reused on every bind. The no-argument constructor supplies a selection callback that
 * ignores toggles, reports nothing selected and enables every item.
 */
package com.cytario.prontoforms.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.MultiSelectListAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.Date;

public class DataRecordMetadataAdapter extends MultiSelectListAdapter<DataRecordMetadata> {

    public static class DataRecordMetadataViewHolder extends MultiSelectViewHolder {

        private final ViewGroup itemContainer;
        private final TextView  notes;

        private final View editRequestedIndicator;

        public  final TextView timestamp;
        private final View inMemoryIndicator;

        DataRecordMetadataViewHolder(View view) {
            super(view);

            this.itemContainer           = (ViewGroup) view.findViewById(R.id.item_container);
            this.notes                   = (TextView) view.findViewById(R.id.notes);
            this.editRequestedIndicator  = view.findViewById(R.id.edit_requested_indicator);
            this.timestamp               = (TextView) view.findViewById(R.id.timestamp);
            this.inMemoryIndicator = view.findViewById(R.id.in_memory_indicator);
        }
    }

    /**
     * Background for in-memory rows. It stays 0 until onAttachedToRecyclerView computes it, which
     * happens before RecyclerView binds any rows.
     */
    private int mInMemoryItemColor;

    /**
     * Passed to ViewUtils.getColorWithAlpha together with the accent color to build
     * mInMemoryItemColor.
     */
    private static final int IN_MEMORY_ITEM_ALPHA_PERCENT = 10;

    /**
     * Delegates to the other constructor with a no-op MultiSelectAction: toggling does nothing,
     * isItemSelected is always false and isItemEnabled is always true.
     */
    public DataRecordMetadataAdapter() {
        this(new MultiSelectAction() {
            @Override
            public void toggleItemSelection(int position) {
            }

            @Override
            public boolean isItemSelected(int position) {
                return false;
            }

            @Override
            public boolean isItemEnabled(int position) {
                return true;
            }
        });
    }

    public DataRecordMetadataAdapter(MultiSelectAction action) {
        super(action);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Computed here because it needs a Context, which the RecyclerView provides.
        this.mInMemoryItemColor = ViewUtils.getColorWithAlpha(recyclerView.getContext(), R.color.accent, IN_MEMORY_ITEM_ALPHA_PERCENT);
    }

    @Override
    protected MultiSelectViewHolder createFilteredViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_inbox, viewGroup, false);

        return new DataRecordMetadataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MultiSelectViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // notes stays null when there is no dispatch metadata, and LangUtils.isEmpty then hides
        // the notes view.
        DataRecordMetadata source = getMetadataItem(position);

        String notes = null;

        if (source.getDispatchMetadata() != null) {
            notes = source.getDispatchMetadata().getNotes();
        }

        DataRecordMetadataViewHolder mHolder = (DataRecordMetadataViewHolder) holder;

        // Show notes
        mHolder.notes.setVisibility(LangUtils.isEmpty(notes) ? View.GONE : View.VISIBLE);
        mHolder.notes.setText(notes);

        // Show edit requested icon if this dispatch has a request
        mHolder.editRequestedIndicator.setVisibility(source.isEditRequested() ? View.VISIBLE : View.GONE);

        // Highlight in memory items
        if (source.isInMemory()) {
            // Both branches set the indicator visibility and the background, so a recycled holder
            // never keeps the previous item's highlight.
            mHolder.inMemoryIndicator.setVisibility(View.VISIBLE);
            mHolder.itemContainer.setBackgroundColor(mInMemoryItemColor);
        } else {
            mHolder.inMemoryIndicator.setVisibility(View.GONE);
            mHolder.itemContainer.setBackgroundResource(android.R.color.transparent);
        }

        TextView timestamp = mHolder.timestamp;

        // A timestamp of 0 means no time: the text is cleared and the view hidden. Any other value
        // is taken as epoch milliseconds by Date and formatted through
        // DateTimeUtil.formatDateTimeToLocal.
        if (source.getTimestamp() == 0) {
            timestamp.setText("");

            timestamp.setVisibility(View.GONE);
        } else {
            timestamp.setText(DateTimeUtil.formatDateTimeToLocal(new Date(source.getTimestamp())));

            timestamp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DataRecordMetadata convert(Cursor cursor) {
        // Maps the current cursor row to a DataRecordMetadata through DataRecordsTable.parse.
        return DataRecordsTable.parse(cursor);
    }
}
