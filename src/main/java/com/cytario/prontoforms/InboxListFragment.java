/*
 * Lists inbox records with multi-select, opening a form on a plain tap and offering decline, email
 * and reset actions for a selection. Two loaders run side by side: one queries the inbox records,
 * narrowed by the chosen tags and a name filter, and the other loads the tags offered for
 * filtering. Changing the filter or the tags restarts only the record query. Decline and reset
 * first show a confirmation dialog whose listener callback builds a request from the selected
 * records, passes it to the application manager and then leaves selection mode.
 */
package com.cytario.prontoforms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Metadata;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.adapters.DataRecordMetadataAdapter;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class InboxListFragment extends MultiSelectListFragment implements DataRecordDeclineConfirmDialog.OnDataRecordDeleteConfirmedListener, DataRecordRevertConfirmDialog.OnDataRecordRevertConfirmedListener, FilteredAdapter.OnItemClickListener {

    protected static final int LOADER_ID_INBOX = 0;
    protected static final int LOADER_ID_TAGS = 1;

    public static InboxListFragment newInstance(String filter, ArrayList<String> tags) {
        InboxListFragment fragment = new InboxListFragment();

        // Arguments are set only when there is a filter or at least one tag, so an unfiltered list
        // has no arguments bundle; tags must not be null, since it is checked for emptiness.
        if (!(LangUtils.isEmpty(filter) && tags.isEmpty())) {
            Bundle args = new Bundle();
            args.putString("arg.filter", filter);
            args.putStringArrayList("arg.tags", tags);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected FilteredAdapter createAdapter() {
        DataRecordMetadataAdapter adapter = new DataRecordMetadataAdapter(this);
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        return adapter;
    }

    @Override
    protected DataRecordMetadataAdapter getAdapter() {
        return (DataRecordMetadataAdapter) super.getAdapter();
    }

    @Override
    public void onItemClick(int position) {
        // Without an active action mode a tap opens the record's form and drops any choices;
        // during selection the tap only toggles the item.
        if (mActionMode == null) {
            DataRecordMetadata metadata = getAdapter().getMetadataItem(position);
            startActivity(FormActivity.makeDataRecordIntent(getActivity(), metadata.getId(), metadata.isInMemory()));
            clearChoices();
        } else {
            toggleItemSelection(position);
        }
    }

    @Override
    public void onDeleteConfirmed() {
        DataRecordMetadata mdrm;
        List<Metadata> selectedItems = getSelectedItems();
        // Only deletable items are added to the decline request, and the request is sent only if
        // at least one was added.
        ReconcileRequest request = new ReconcileRequest.Decline();

        for (Metadata selectedItem : selectedItems) {
            if (selectedItem.isDeletable()) {
                mdrm = (DataRecordMetadata) selectedItem;
                request.addDataRecordMetadata(mdrm);
            }
        }

        if (!request.getDataRecordMetadataList().isEmpty()) {
            ApplicationManager.getInstance().processRequest(request);
        }

        clearContextualOptions();
    }

    @Override
    public void onRevertConfirmed() {
        DataRecordMetadata mdrm;
        List<Metadata> selectedItems = getSelectedItems();
        Request request = new Request.ResetRecord();

        for (Metadata selectedItem : selectedItems) {
            // Records held only in memory are left out of the reset request.
            mdrm = (DataRecordMetadata) selectedItem;
            if (mdrm.isInMemory()) {
                continue;
            }
            request.addDataRecordMetadata(mdrm);
        }

        ApplicationManager.getInstance().processRequest(request);

        clearContextualOptions();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        // Reset stays hidden when every selected record is in memory; with nothing selected the
        // loop does not run, so it is hidden too.
        boolean inMemory = true;
        for (Metadata metadata : getSelectedItems()) {
            if (!((DataRecordMetadata) metadata).isInMemory()) {
                inMemory = false;
                break;
            }
        }

        MenuItem item = menu.findItem(R.id.reset);
        item.setVisible(!inMemory);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.decline:
                // If any checked item is not deletable, an explanatory dialog is shown instead of
                // the confirmation, and nothing is declined.
                if (isSelectedItemsDeletable()) {
                    DialogUtils.show(getChildFragmentManager(), DataRecordDeclineConfirmDialog.newInstance(), "declineDialog");
                } else {
                    DialogUtils.show(getChildFragmentManager(), DataRecordNonDeclinableDialog.newInstance(), "nonDeclineDialog");
                }
                break;

            case R.id.email:
                ((MainActivity) getActivity()).startEmailRequest((DataRecordMetadata) getSelectedItems().get(0), false);
                clearContextualOptions();
                break;

            case R.id.reset:
                DialogUtils.show(getChildFragmentManager(), DataRecordRevertConfirmDialog.newInstance(), "revertDialog");
                break;
        }
        return true;
    }

    @Override
    public boolean isItemEnabled(int position) {
        // Items that cannot be deleted are reported as disabled to the multi-select base class.
        return getAdapter().isDeletable(position);
    }

    private boolean isSelectedItemsDeletable() {
        SparseBooleanArray checkedItems = getCheckedItems();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                if (!checkedItems.valueAt(i) || !getAdapter().isDeletable(checkedItems.keyAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID_INBOX, null, this);
        getLoaderManager().initLoader(LOADER_ID_TAGS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID_INBOX:
                StringBuilder selection = new StringBuilder();
                List<String> selectionArgs = new ArrayList<>();

                // The tag clause is built for the number of tags and the tags are appended as
                // arguments in the same order, so three tags fill three placeholders one by one.
                if (!mFilterTags.isEmpty()) {
                    selection.append(DataRecordsTable.getInboxTagsWhereClause(mFilterTags.size()));
                    selectionArgs.addAll(mFilterTags);
                }

                // The name is matched as a substring and joined to the tag clause with AND; a
                // filter "abc" adds the argument "%abc%" after the tag values, keeping arguments
                // in placeholder order.
                if (getFilter() != null) {
                    selection.append(selection.length() > 0 ? " AND " : "");
                    selection.append("_name LIKE ? ");
                    selectionArgs.add("%" + getFilter() + "%");
                }

                // An empty selection passes null so that all inbox rows come back, sorted by name
                // without regard to case.
                loader = new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_URI, null, selection.length() > 0 ? selection.toString() : null,
                        selectionArgs.toArray(new String[selectionArgs.size()]), "_name COLLATE NOCASE ASC");
                break;
            case LOADER_ID_TAGS:
                loader = new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_TAGS_URI, null, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_INBOX:
                getAdapter().swapCursor(data);
                break;
            case LOADER_ID_TAGS:
                updateTags(data);
                break;
            default:
                break;
        }

        // The base class still handles each result after the cursor or the tags have been used
        // here.
        super.onLoadFinished(loader, data);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.InboxEmptyListText);
    }

    @Override
    protected void onTagChanged() {
        super.onTagChanged();

        // Only the record query depends on the tags; the tag list itself is not reloaded.
        getLoaderManager().restartLoader(LOADER_ID_INBOX, null, this);
    }

    @Override
    public void onFilterChanged() {
        super.onFilterChanged();
        getLoaderManager().restartLoader(LOADER_ID_INBOX, null, this);
    }

    @Override
    protected int getActionModeMenu() {
        return R.menu.context_inbox;
    }
}
