/*
 * Lists the inbox grouped by dispatch priority. The query ranks high, medium and low priorities
 * ahead of everything else, and the grouping adapter adds a header wherever the priority label
 * changes. Tag and name filters from the base fragment narrow the query the same way as in the
 * other inbox lists.
 */
package com.cytario.prontoforms.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.InboxListFragment;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.form.DispatchedMetadataPriority;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class InboxPriorityListFragment extends InboxListFragment {
    /**
     * The enum's stored values are embedded as SQL literals, giving high rank 1, medium 2, low 3,
     * and anything else, including null, rank 4. Within a rank, records are ordered by name,
     * case-insensitively.
     */
    private static final String SORT_ORDER = "CASE _dispatch_metadata_priority " +
            "WHEN '" + DispatchedMetadataPriority.HIGH.getValue() + "' THEN 1 " +
            " WHEN '" + DispatchedMetadataPriority.MEDIUM.getValue() + "' THEN 2 " +
            " WHEN '" + DispatchedMetadataPriority.LOW.getValue() + "' THEN 3 " +
            " ELSE 4 END, _name COLLATE NOCASE ASC";

    public static InboxPriorityListFragment newInstance(String filter, ArrayList<String> tags) {
        InboxPriorityListFragment fragment = new InboxPriorityListFragment();

        // Arguments are set only when there is a filter or a tag. When the filter is empty, tags
        // must not be null.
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
            // A priority that fromValue does not recognise, including a missing one, gets the
            // shared empty-priority label. Otherwise the stored value itself is the header text.
            @Override
            public String parseHeader(DataRecordMetadata metadata) {
                String priority =
                        metadata.getDispatchMetadata() == null ? null : metadata.getDispatchMetadata().getPriority();
                if (DispatchedMetadataPriority.fromValue(priority) == null) {
                    return getResources().getString(R.string.priority_empty);
                }

                return priority;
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
                    // Tag arguments come before the name pattern, matching placeholder order. An
                    // empty selection becomes null.
                    selectionBuilder.append(DataRecordsTable.getInboxTagsWhereClause(mFilterTags.size()));
                    selectionArgs.addAll(mFilterTags);
                }
                if (getFilter() != null) {
                    selectionBuilder.append(selectionBuilder.length() > 0 ? " AND " : "");
                    selectionBuilder.append("_name LIKE ? ");
                    selectionArgs.add("%" + getFilter() + "%");
                }

                return new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_URI, null,
                        selectionBuilder.length() > 0 ? selectionBuilder.toString() : null,
                        selectionArgs.toArray(new String[selectionArgs.size()]), SORT_ORDER);
            case LOADER_ID_TAGS:
                return super.onCreateLoader(id, args);
        }
        return null;
    }

}
