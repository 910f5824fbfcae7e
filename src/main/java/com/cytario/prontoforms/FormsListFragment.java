/*
 * Shows forms in a filterable list backed by two cursor loaders, one for form items and one for
 * the tag list. The forms loader rebuilds its SQL selection from the selected tags and the text
 * filter each time it is created. A tag or text change restarts only that loader, and finished
 * cursors go to the adapter or the tag list by loader id. Tapping an item launches the form
 * activity for that form's id.
 */
package com.cytario.prontoforms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.prontoforms.adapters.FormsListAdapter;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.ui.FilteredListFragment;

import java.util.ArrayList;
import java.util.List;

public class FormsListFragment extends FilteredListFragment implements FilteredAdapter.OnItemClickListener {
    // Loader IDs for the forms list and the tag list
    protected static final int LOADER_ID_FORMS = 0;
    protected static final int LOADER_ID_TAGS = 1;

    @Override
    protected FilteredAdapter createAdapter() {
        FormsListAdapter adapter = new FormsListAdapter();
        // The fragment handles item clicks itself in onItemClick.
        adapter.setItemClickListener(this);

        return adapter;
    }

    @Override
    protected FormsListAdapter getAdapter() {
        // Relies on createAdapter having built a FormsListAdapter.
        return (FormsListAdapter) super.getAdapter();
    }

    @Override
    public void onItemClick(int position) {
        FormDefinitionMetadata form = getAdapter().getMetadataItem(position);
        Intent intent = FormActivity.makeFormIterationIntent(getActivity(), form.getId(), form.getDisableDataRecordStorage());
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaders start only once the activity exists, because CursorLoader takes getActivity() as
        // its context.
        initLoaders();
    }

    protected void initLoaders() {
        getLoaderManager().initLoader(LOADER_ID_FORMS, null, this);
        getLoaderManager().initLoader(LOADER_ID_TAGS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_ID_FORMS:
                StringBuilder selectionBuilder = new StringBuilder();
                List<String> args2 = new ArrayList<>();

                // The tag clause is built for the tag count and the tags are added to the
                // arguments first, so their positions come before the name argument.
                if (!mFilterTags.isEmpty()) {
                    selectionBuilder.append(ItemsTable.getFormTagsWhereClause(mFilterTags.size()));
                    args2.addAll(mFilterTags);
                }

                // Add a text filter if a filter string was supplied
                if (getFilter() != null) {
                    // AND is added only when a tag clause already exists, so a name-only filter
                    // has no leading AND; for example, tag {a} with filter "x" gives the tag
                    // clause, then AND _name LIKE ?, with args [a, %x%].
                    selectionBuilder.append((selectionBuilder.length() > 0) ? " AND " : "");
                    selectionBuilder.append("_name LIKE ? ");
                    // The % signs on both sides let the text match anywhere in the name.
                    args2.add("%" + getFilter() + "%");
                }

                String sortOrder = "_name COLLATE NOCASE ASC";
                // With no filters the selection is null and the args array empty, so every item
                // loads.
                loader = new CursorLoader(getActivity(), ItemsTable.CONTENT_ITEMS_URI, null,
                        (selectionBuilder.length() > 0) ? selectionBuilder.toString() : null,
                        args2.toArray(new String[args2.size()]), sortOrder);
                break;
            case LOADER_ID_TAGS:
                loader = new CursorLoader(getActivity(), ItemsTable.CONTENT_TAGS_URI, null, null, null, null);
                break;
        }

        // Null for an unknown loader id.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_FORMS:
                getAdapter().swapCursor(cursor);
                break;
            case LOADER_ID_TAGS:
                updateTags(cursor);
                break;
        }

        // Base handling runs after the cursor has been applied to the adapter or tags.
        super.onLoadFinished(loader, cursor);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.MainActivityEmptyListSearchFilterText);
    }

    @Override
    protected void onTagChanged() {
        super.onTagChanged();
        // restartLoader, unlike initLoader, discards the existing loader, so onCreateLoader runs
        // again and picks up the new tags.
        getLoaderManager().restartLoader(LOADER_ID_FORMS, null, this);
    }

    @Override
    protected void onFilterChanged() {
        super.onFilterChanged();
        // Same reason as for tags: the selection must be rebuilt with the new filter text.
        getLoaderManager().restartLoader(LOADER_ID_FORMS, null, this);
    }

    @Override
    protected String getTagPreferencesKey() {
        return "selected_tag_forms";
    }
}
