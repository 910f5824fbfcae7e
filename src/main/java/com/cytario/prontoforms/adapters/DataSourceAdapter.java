/*
 * Lists data sources as rows of name, size and last timestamp in a filterable RecyclerView
 * adapter. Each bind parses the item at its position with ItemsTable.parse, fills the row, and
 * then lets the base class highlight the filter match in the name.
 */
package com.cytario.prontoforms.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.utils.DateTimeUtil;

import java.util.Date;

public class DataSourceAdapter extends FilteredAdapter<DataSourceAdapter.DataSourceViewHolder> {

    @Override
    public void onBindViewHolder(DataSourceViewHolder holder, int position) {
        FormDefinitionMetadata item = ItemsTable.parse(getItem(position));

        // Strips the literal "{MDS}" marker wherever it appears, so "Parts{MDS}" is displayed as
        // "Parts".
        holder.name.setText(item.getName().replace("{MDS}", ""));
        // Turns the byte count from getSize into a short, human-readable size string for the
        // current context.
        holder.size.setText(Formatter.formatShortFileSize(holder.itemView.getContext(), item.getSize()));

        TextView timestamp = holder.timestamp;

        // A timestamp of 0 hides the timestamp view. Any other value is formatted from epoch
        // milliseconds.
        if (item.getTimestamp() == 0) {
            timestamp.setText("");

            timestamp.setVisibility(View.GONE);
        } else {
            timestamp.setText(DateTimeUtil.formatDateTimeToLocal(new Date(item.getTimestamp())));

            timestamp.setVisibility(View.VISIBLE);
        }

        // Runs after setText so that it works on the final displayed name.
        highlightFilter(holder.name);
    }

    @Override
    protected DataSourceViewHolder createFilteredViewHolder(ViewGroup parent, int viewType) {
        return new DataSourceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_data_source, parent, false));
    }

    static class DataSourceViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView size;
        private final TextView timestamp;

        DataSourceViewHolder(View itemView) {
            super(itemView);

            this.name = (TextView) itemView.findViewById(R.id.name);
            this.size = (TextView)itemView.findViewById(R.id.size);
            this.timestamp = (TextView)itemView.findViewById(R.id.timestamp);
        }
    }
}
