/*
 * Lists the inbox grouped by due date. The loader query sorts records by due date, and the
 * grouping adapter built here adds a header row wherever the formatted due date changes between
 * neighbouring rows. Tag and name filters from the base fragment narrow the query. Each item row
 * shows its full due date and time in place of the adapter's usual timestamp.
 */
package com.cytario.prontoforms.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.InboxListFragment;
import com.cytario.prontoforms.MultiSelectListAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.adapters.DataRecordMetadataAdapter;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.LangUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InboxDueDateListFragment extends InboxListFragment {
    /**
     * Dated records come first because the IS NULL term is 0 for them and 1 for undated ones.
     * Dated rows then run from earliest to latest due date, and ties, including all undated rows,
     * fall back to a case-insensitive name order.
     */
    private static final String SORT_ORDER =
            "_dispatch_metadata_due_date IS NULL, _dispatch_metadata_due_date, _name COLLATE NOCASE ASC";
    /**
     * Long date style in the default locale with no time part, so every record due on the same
     * calendar day gets the same header text and lands in one group.
     */
    private static final DateFormat DUE_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG);

    public static InboxDueDateListFragment newInstance(String filter, ArrayList<String> tags) {
        InboxDueDateListFragment fragment = new InboxDueDateListFragment();

        // Arguments are set only when there is something to filter by. When the filter is empty,
        // tags is dereferenced, so it must not be null.
        if (!LangUtils.isEmpty(filter) || !tags.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("arg.filter", filter);
            args.putStringArrayList("arg.tags", tags);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    protected FilteredAdapter createAdapter() {
        InboxGroupedListAdapter adapter = new InboxGroupedListAdapter(this) {
            // Records with no due date, whether the dispatch metadata is missing or its due date
            // is null, get the empty-due-date label.
            @Override
            public String parseHeader(DataRecordMetadata metadata) {
                Long dueDate =
                        metadata.getDispatchMetadata() == null ? null : metadata.getDispatchMetadata().getDueDate();
                if (dueDate == null) {
                    return getResources().getString(R.string.due_date_empty);
                }

                return DUE_DATE_FORMAT.format(new Date(dueDate));
            }

            @Override
            public void onBindViewHolder(MultiSelectListAdapter.MultiSelectViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Header rows map to cursor position -1 and have no record, so only item rows get
                // the due-date timestamp.
                if (getItemCursorPosition(position) != -1) {
                    DataRecordMetadata item = getMetadataItem(position);
                    Long dueDate = item.getDispatchMetadata() == null ? null : item.getDispatchMetadata()
                            .getDueDate();

                    TextView timestamp = ((DataRecordMetadataAdapter.DataRecordMetadataViewHolder) holder).timestamp;
                    if (dueDate != null) {
                        timestamp.setText(DateTimeUtil.formatDateTimeToLocal(new Date(dueDate)));
                        timestamp.setVisibility(View.VISIBLE);
                    } else {
                        // Clear and hide explicitly because view holders are recycled and could
                        // still show another record's due date.
                        timestamp.setText("");
                        timestamp.setVisibility(View.GONE);
                    }
                }
            }
        };
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_INBOX:
                StringBuilder selectionBuilder = new StringBuilder();
                List<String> selectionArgs = new ArrayList<>();
                if (!mFilterTags.isEmpty()) {
                    // Tag arguments go first, then the name pattern, matching the order of the ?
                    // placeholders in the selection. For tags a and b with filter pump, the
                    // arguments are a, b, %pump%.
                    selectionBuilder.append(DataRecordsTable.getInboxTagsWhereClause(mFilterTags.size()));
                    selectionArgs.addAll(mFilterTags);
                }
                if (getFilter() != null) {
                    selectionBuilder.append(selectionBuilder.length() > 0 ? " AND " : "");
                    selectionBuilder.append("_name LIKE ? ");
                    selectionArgs.add("%" + getFilter() + "%");
                }

                // An empty selection is passed as null, with an empty argument array, so the query
                // is unfiltered.
                return new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_URI, null,
                        selectionBuilder.length() > 0 ? selectionBuilder.toString() : null,
                        selectionArgs.toArray(new String[selectionArgs.size()]), SORT_ORDER);
            // The tags loader is handled by the superclass.
            case LOADER_ID_TAGS:
                return super.onCreateLoader(id, args);
        }
        return null;
    }

}
