/*
 * Binds form definition rows from a cursor-backed FilteredAdapter to list items. Each item shows
 * the name with filter highlighting, a draft marker, description, timestamp and an in-memory
 * indicator. Each position's Cursor is parsed into FormDefinitionMetadata by ItemsTable.parse.
 * Items whose metadata disables data record storage get a background colour that is computed once,
 * when the adapter attaches to a RecyclerView.
 */
package com.cytario.prontoforms.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.Date;

/**
 * The Adapter used to map the form data to views for the Forms List Activity
 */
public class FormsListAdapter extends FilteredAdapter<FormsListAdapter.FormViewHolder> {

    public static class FormViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final TextView draftTextView;
        private final TextView descriptionTextView;
        private final TextView timestampTextView;
        private final TextView inMemoryIndicator;
        private final ViewGroup itemContainer;

        FormViewHolder(View view) {
            super(view);
            itemContainer = (ViewGroup) view.findViewById(R.id.item_container);
            textView = (TextView) view.findViewById(R.id.text);
            draftTextView = (TextView) view.findViewById(R.id.draft_indicator);
            descriptionTextView = (TextView) view.findViewById(R.id.description);
            timestampTextView = (TextView) view.findViewById(R.id.timestamp);
            inMemoryIndicator = (TextView) view.findViewById(R.id.in_memory_indicator);
        }

    }

    /**
     * The in-memory background is the accent colour at 10 percent alpha.
     */
    private static final int IN_MEMORY_ITEM_ALPHA_PERCENT = 10;
    private int mInMemoryItemColor;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Computed here because this is where a Context first becomes available to the adapter.
        mInMemoryItemColor = ViewUtils.getColorWithAlpha(recyclerView.getContext(), R.color.accent, IN_MEMORY_ITEM_ALPHA_PERCENT);
    }

    @Override
    protected FormViewHolder createFilteredViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new FormViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FormViewHolder holder, int position) {
        holder.textView.setText(getMetadataItem(position).getName());
        // Applies the base class's filter highlighting to the name just set.
        highlightFilter(holder.textView);
        FormDefinitionMetadata metadata = getMetadataItem(position);
        holder.draftTextView.setVisibility(metadata.isDraftState() ? View.VISIBLE : View.GONE);
        final String description = metadata.getDescription();
        holder.descriptionTextView.setText(description);
        holder.descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // A zero timestamp means none. The text is cleared and hidden so a recycled holder drops
        // the previous row's time.
        if (metadata.getTimestamp() != 0) {
            holder.timestampTextView.setText(DateTimeUtil.formatDateTimeToLocal(new Date(metadata.getTimestamp())));
            holder.timestampTextView.setVisibility(View.VISIBLE);
        } else {
            holder.timestampTextView.setText("");
            holder.timestampTextView.setVisibility(View.GONE);
        }
        // Both branches set the indicator and the background, so a recycled holder never keeps the
        // other state's tint.
        if (metadata.getDisableDataRecordStorage()) {
            holder.inMemoryIndicator.setVisibility(View.VISIBLE);
            holder.itemContainer.setBackgroundColor(mInMemoryItemColor);
        } else {
            holder.inMemoryIndicator.setVisibility(View.GONE);
            holder.itemContainer.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Each call parses the Cursor for that position into a new metadata object.
     */
    public FormDefinitionMetadata getMetadataItem(int position) {
        return convert(getItem(position));
    }

    public FormDefinitionMetadata convert(Cursor cursor) {
        return ItemsTable.parse(cursor);
    }

}
