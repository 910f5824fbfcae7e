/*
 * Lists data sources from ItemsTable.CONTENT_DATA_SOURCES_URI through a cursor loader and hands
 * each result cursor to a DataSourceAdapter. A filter change restarts the loader so the query is
 * rebuilt with a name match. Tapping a row opens the data source viewer for a result, and that
 * result can switch the host MainActivity to the drafts tab and, for an open-draft result, start a
 * form for the returned record.
 */
package com.cytario.prontoforms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.cytario.prontoforms.adapters.DataSourceAdapter;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.ui.FilteredListFragment;

public class DataSourceListFragment extends FilteredListFragment implements FilteredAdapter.OnItemClickListener {

    /**
     * Request code matched in onActivityResult; it shares the value 0 with the loader ID, but
     * request codes and loader IDs are separate namespaces.
     */
    public static final int REQUEST_CODE_DATA_SOURCE_VIEWER = 0x00;

    /**
     * Result codes the viewer may return: both switch to the drafts tab, and only
     * RESULT_OPEN_DRAFT also opens a form.
     */
    public static final int RESULT_SHOW_DRAFTS = 0x01;
    public static final int RESULT_OPEN_DRAFT = 0x02;

    public static final String EXTRA_DATA_RECORD_ID = "extra_data_record_id";

    private static final int LOADER_ID_DATA_SOURCE = 0x00;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this ID, for example across a configuration
        // change, instead of running the query again.
        getLoaderManager().initLoader(LOADER_ID_DATA_SOURCE, null, this);
    }

    @Override
    protected FilteredAdapter createAdapter() {
        DataSourceAdapter adapter = new DataSourceAdapter();
        adapter.setItemClickListener(this);
        return adapter;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.DataSourcesEmptyListText);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        switch (loaderId) {
            case LOADER_ID_DATA_SOURCE:
                if (getFilter() == null) {
                    return new CursorLoader(getActivity(),
                                            ItemsTable.CONTENT_DATA_SOURCES_URI,
                                            null, null, null, null);
                } else {
                    // The filter is bound as a query argument rather than pasted into the SQL; a
                    // filter of pump becomes %pump%, which matches any _name containing pump.
                    return new CursorLoader(getActivity(),
                                            ItemsTable.CONTENT_DATA_SOURCES_URI,
                                            null, "_name LIKE ? ",
                                            new String[] { "%" + getFilter() + "%" }, null);
                }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_DATA_SOURCE:
                getAdapter().swapCursor(data);
                break;
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    protected void onFilterChanged() {
        super.onFilterChanged();
        // restartLoader, unlike initLoader, drops the current loader so onCreateLoader runs again
        // and builds a query with the new filter.
        getLoaderManager().restartLoader(LOADER_ID_DATA_SOURCE, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DATA_SOURCE_VIEWER) {
            if (resultCode == RESULT_SHOW_DRAFTS || resultCode == RESULT_OPEN_DRAFT) {
                // The cast requires the host activity to be a MainActivity.
                MainActivity activity = (MainActivity) getActivity();
                activity.setCurrentItem(R.id.navigation_drafts);
                if (resultCode == RESULT_OPEN_DRAFT) {
                    String expressionId = data.getStringExtra(EXTRA_DATA_RECORD_ID);
                    startActivity(FormActivity.makeDataRecordIntent(getActivity(), expressionId));
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Parses the adapter item at the tapped position into a record and passes its id to the
        // viewer under the request code that onActivityResult checks.
        startActivityForResult(DataSourceViewerActivity.makeIntent(getActivity(),
                ItemsTable.parse(getAdapter().getItem(position)).getId()), REQUEST_CODE_DATA_SOURCE_VIEWER);
    }

}
