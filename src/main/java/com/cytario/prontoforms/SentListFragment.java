/*
 * Shows outbox uploads and, when the fragment argument enables it, sent items in one
 * SentListAdapter, each list fed by its own CursorLoader. Two more loaders supply tag cursors that
 * are merged into the tag filter. Filter-text or tag changes restart the outbox and sent loaders
 * with a rebuilt WHERE clause. Long clicks toggle row positions in a SparseBooleanArray, and while
 * any are selected a support action mode stays open to email, upload or delete the selected outbox
 * records through ApplicationManager requests. The selection and the outbox-present flag survive
 * recreation through the saved-state bundle, and the host context must implement
 * MultiSelectListFragment.Listener.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.reflect.TypeToken;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Metadata;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.SentItemResponse;
import com.cytario.prontoforms.data.SentItemTable;
import com.cytario.prontoforms.data.UploadDRsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.ui.FilteredListFragment;
import com.cytario.prontoforms.ui.FormSummaryActivity;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LangUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SentListFragment extends FilteredListFragment implements
        ActionMode.Callback,
        DataRecordDeleteConfirmDialog.OnDataRecordDeleteConfirmedListener,
        MultiSelectListAdapter.MultiSelectAction,
        SentItemDialog.Listener,
        SentItemRefreshDialog.Listener,
        SentListAdapter.Listener,
        FilteredAdapter.OnItemLongClickListener {

    /**
     * The outbox and sent lists come from separate queries, and each list has a companion query
     * for its tags.
     */
    private static final int LOADER_ID_OUTBOX = 0;
    private static final int LOADER_ID_SENT = 1;
    private static final int LOADER_ID_OUTBOX_TAGS = 2;
    private static final int LOADER_ID_SENT_TAGS = 3;

    private static final String STATE_SELECTED_ITEM_IDS = "prontoforms.selected_item_ids";
    private static final String STATE_HAS_OUTBOX = "prontoforms.has_outbox";

    private static final String ARGS_SENT_ITEMS_ENABLED = "args.sent_items_enabled";

    /**
     * Non-null only while the contextual bar is shown; its presence also makes outbox taps toggle
     * selection instead of opening the record.
     */
    private ActionMode mActionMode;
    private MultiSelectListFragment.Listener mListener;
    /**
     * Keys are row positions in the outbox cursor, not record ids; entries may stay false after
     * being unselected, so the live count is kept separately in mCheckedItemsCount.
     */
    private SparseBooleanArray mCheckedItems = new SparseBooleanArray();
    private int mCheckedItemsCount;
    /**
     * Set from the unfiltered outbox query result and passed to the adapter as its show-sent-title
     * flag.
     */
    private boolean mHasOutboxItem;
    /**
     * Latest tag cursors from the tag loaders; updateTags waits until the ones it needs are
     * non-null.
     */
    private Cursor mOutboxTagsCursor;
    private Cursor mSentTagsCursor;

    /**
     * The flag is stored in the arguments bundle so it survives recreation; isSentEnabled reads it
     * back.
     */
    public static SentListFragment newInstance(boolean sentEnabled) {
        SentListFragment sentListFragment = new SentListFragment();

        Bundle b = new Bundle();
        b.putBoolean(ARGS_SENT_ITEMS_ENABLED, sentEnabled);
        sentListFragment.setArguments(b);

        return sentListFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement the listener.
        mListener = (MultiSelectListFragment.Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only true positions were saved, so the list size is the count; a saved list [0, 3]
            // restores count 2.
            List<Integer> checked = savedInstanceState.getIntegerArrayList(STATE_SELECTED_ITEM_IDS);
            mHasOutboxItem = savedInstanceState.getBoolean(STATE_HAS_OUTBOX);

            if (checked != null) {
                mCheckedItemsCount = checked.size();
                for (int i = 0; i < mCheckedItemsCount; i++) {
                    mCheckedItems.put(checked.get(i), true);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // False entries left over from unselecting are skipped here.
        ArrayList<Integer> checked = new ArrayList<>();
        for (int i = 0; i < mCheckedItems.size(); i++) {
            if (mCheckedItems.valueAt(i)) {
                checked.add(mCheckedItems.keyAt(i));
            }
        }

        outState.putIntegerArrayList(STATE_SELECTED_ITEM_IDS, checked);
        outState.putBoolean(STATE_HAS_OUTBOX, mHasOutboxItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the action mode after recreation when a restored selection is non-empty.
        updateContextualOptions();
    }

    @Override
    public void onRemoveFromParent() {
        super.onRemoveFromParent();
        clearContextualOptions();
    }

    @Override
    protected FilteredAdapter createAdapter() {
        SentListAdapter adapter = new SentListAdapter(this, isSentEnabled());
        adapter.setListener(this);
        adapter.setItemLongClickListener(this);
        // Uses the restored flag so the title is right before the outbox loader reports.
        adapter.setShowSentTitle(mHasOutboxItem);
        return adapter;
    }

    /**
     * The first selection starts the action mode, each change refreshes its title and menu, and a
     * count of zero closes it.
     */
    private void updateContextualOptions() {
        if (mCheckedItemsCount > 0) {
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
            mActionMode.invalidate();
        } else if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @Override
    protected SentListAdapter getAdapter() {
        return (SentListAdapter) super.getAdapter();
    }

    @Override
    public void onOutboxItemClicked(Cursor mOutboxCursor) {
        // The cursor's position is the same key that toggleItemSelection and getSelectedItems use.
        if (mActionMode != null) {
            toggleItemSelection(mOutboxCursor.getPosition());
        } else {
            DataRecordMetadata metadata = UploadDRsTable.parse(mOutboxCursor);
            startActivity(FormSummaryActivity.newInstance(getActivity(), metadata.getId(), true));
        }
    }

    @Override
    public void onSentItemClicked(Cursor sentCursor) {
        // Sent rows cannot be selected, so taps on them are ignored during selection.
        if (mActionMode != null) {
            return;
        }

        String identifier = CursorUtils.getString(sentCursor, "identifier");
        String sentboxState = CursorUtils.getString(sentCursor, "sentboxState");
        boolean isEdit = CursorUtils.getBoolean(sentCursor, "editable");
        String documentsJson = CursorUtils.getString(sentCursor, "documents_json");
        // The TypeToken keeps the generic element type so the JSON array parses into Document
        // objects.
        Type type = new TypeToken<ArrayList<SentItemResponse.Document>>() {}.getType();
        ArrayList<SentItemResponse.Document> documents = (ArrayList<SentItemResponse.Document>) JsonUtils.fromJson(documentsJson, type);

        // "Success" shows the item dialog only if downloads are allowed, "Error" shows it with the
        // stored error message, and any other state, including null, offers a refresh instead.
        if (sentboxState != null && "Success".equalsIgnoreCase(sentboxState)) {
            if (RestrictionSettings.getInstance(getActivity()).isAllowSentItemsDownload()) {
                SentItemDialog dialog = SentItemDialog.newInstance(identifier, documents, isEdit);
                DialogUtils.showAllowingStateLoss(getChildFragmentManager(), dialog, "sentItemDialog");
            }
        } else if (sentboxState != null && "Error".equalsIgnoreCase(sentboxState)) {
            String errorMessage = CursorUtils.getString(sentCursor, "errorMessage");
            SentItemDialog dialog = SentItemDialog.newInstance(identifier, errorMessage, documents, isEdit);
            DialogUtils.showAllowingStateLoss(getChildFragmentManager(), dialog, "sentItemDialog");
        } else {
            SentItemRefreshDialog dialog = SentItemRefreshDialog.newInstance();
            DialogUtils.showAllowingStateLoss(getChildFragmentManager(), dialog, "sentItemRefreshDialog");
        }
    }

    @Override
    public boolean onItemLongClick(int pos) {
        toggleItemSelection(pos);
        return true;
    }

    @Override
    protected String getEmptyText() {
        return getString(isSentEnabled() ?
                R.string.SentboxEmptyListText :
                R.string.OutboxEmptyListText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Outbox loaders always run; the sent loaders run only when sent items are enabled.
        getLoaderManager().initLoader(LOADER_ID_OUTBOX, null, this);
        getLoaderManager().initLoader(LOADER_ID_OUTBOX_TAGS, null, this);
        if (isSentEnabled()) {
            getLoaderManager().initLoader(LOADER_ID_SENT, null, this);
            getLoaderManager().initLoader(LOADER_ID_SENT_TAGS, null, this);
        }
    }

    public boolean isSentEnabled() {
        return getArguments() != null && getArguments().getBoolean(ARGS_SENT_ITEMS_ENABLED);
    }

    @Override
    protected void onFilterChanged() {
        super.onFilterChanged();
        restartLoaders();
    }

    @Override
    protected void onTagChanged() {
        super.onTagChanged();
        restartLoaders();
    }

    /**
     * Tag loaders are left alone because their queries use neither the filter nor the selected
     * tags.
     */
    private void restartLoaders() {
        getLoaderManager().restartLoader(LOADER_ID_OUTBOX, null, this);
        if (isSentEnabled()) {
            getLoaderManager().restartLoader(LOADER_ID_SENT, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_OUTBOX: {
                StringBuilder where = new StringBuilder();
                List<String> args2 = new ArrayList<>();

                // Tags are bound as arguments ahead of the name filter, so tags [a, b] with filter
                // "x" give arguments [a, b, "%x%"] and " AND " joins the two parts.
                if (!mFilterTags.isEmpty()) {
                    where.append(UploadDRsTable.getOutboxTagsWhereClause(mFilterTags.size()));
                    args2.addAll(mFilterTags);
                }

                if (getFilter() != null) {
                    where.append(where.length() > 0 ? " AND " : "");
                    where.append("_name LIKE ? ");
                    args2.add("%" + getFilter() + "%");
                }

                // With no tags and no filter the selection stays null, which onLoadFinished relies
                // on to recognise the unfiltered query.
                return new CursorLoader(
                        getActivity(),
                        UploadDRsTable.CONTENT_URI,
                        null,
                        where.length() > 0 ? where.toString() : null,
                        args2.toArray(new String[args2.size()]),
                        // Manually force a case-insensitive ORDER BY clause.
                        "_name COLLATE NOCASE ASC");
            }
            case LOADER_ID_OUTBOX_TAGS:
                return new CursorLoader(getActivity(), UploadDRsTable.CONTENT_TAGS_URI, null, null, null, null);
            // Same construction as the outbox, but it matches the "name" column and sorts newest
            // first.
            case LOADER_ID_SENT: {
                StringBuilder where = new StringBuilder();
                List<String> args2 = new ArrayList<>();

                if (!mFilterTags.isEmpty()) {
                    where.append(SentItemTable.getSentTagsWhereClause(mFilterTags.size()));
                    args2.addAll(mFilterTags);
                }

                if (getFilter() != null) {
                    where.append(where.length() > 0 ? " AND " : "");
                    where.append("name LIKE ? ");
                    args2.add("%" + getFilter() + "%");
                }

                return new CursorLoader(
                        getActivity(),
                        SentItemTable.CONTENT_URI,
                        null,
                        where.length() > 0 ? where.toString() : null,
                        args2.toArray(new String[args2.size()]),
                        "lastUpdated DESC");
            }
            case LOADER_ID_SENT_TAGS:
                return new CursorLoader(getActivity(), SentItemTable.CONTENT_TAGS_URI, null, null, null, null);
        }
        throw new IllegalArgumentException("Unknown loader id: " + id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_OUTBOX:
                /*
                 * We need to check the selection of the loader to make sure we have not been
                 * restarted by a filter change. If we have, then we can get a false representation
                 * of whether there are any items in the outbox or not.
                 */
                if (LangUtils.isEmpty(((CursorLoader) loader).getSelection())) {
                    // A null or empty cursor hides the sent title.
                    mHasOutboxItem = cursor != null && cursor.getCount() > 0;
                    getAdapter().setShowSentTitle(mHasOutboxItem);
                }
                getAdapter().swapOutboxCursor(cursor);
                break;
            case LOADER_ID_SENT:
                getAdapter().swapSentCursor(cursor);
                break;
            case LOADER_ID_OUTBOX_TAGS:
                mOutboxTagsCursor = cursor;
                updateTags();
                break;
            case LOADER_ID_SENT_TAGS:
                mSentTagsCursor = cursor;
                updateTags();
                break;
            default:
                throw new IllegalArgumentException("Unknown loader id: " + loader.getId());
        }
        // The adapter is updated before the superclass handles the finished load.
        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onViewErrorDetails(String errorMessage) {
        BasicDialog.newInstance(getString(R.string.Error), errorMessage).show(getChildFragmentManager(), "errorMessageDialog");
    }

    @Override
    public void onDownloadSentItem(String identifier, String version) {
        // The version string is sent as the document identifier of the download request.
        Request request = new Request.Download();
        request.setIdentifier(identifier);
        request.setDocumentIdentifier(version);

        ApplicationManager.getInstance().processRequest(request);
    }

    @Override
    public void onEditDataRecord(String identifier) {
        ReconcileRequest.EditSentDataRecord editDataRecord = new ReconcileRequest.EditSentDataRecord(identifier);

        ApplicationManager.getInstance().processRequest(editDataRecord);
    }

    @Override
    public void onRefreshSentItem() {
        ReconcileRequest reconcileRequest = new ReconcileRequest.Reconcile();
        ApplicationManager.getInstance().processRequest(reconcileRequest);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.context_outbox, menu);
        // Tells the host that contextual mode began; onDestroyActionMode sends the matching end
        // notice.
        mListener.onActionModeCreated();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The title reads as the count followed by the selected label; e-mail is offered only for
        // exactly one selection.
        actionMode.setTitle(mCheckedItemsCount + " " + getString(R.string.ContextMenuSelected));
        menu.findItem(R.id.email).setVisible(mCheckedItemsCount == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        List<Metadata> metadataList = getSelectedItems();
        switch (item.getItemId()) {
            case R.id.email:
                ((MainActivity) getActivity()).startEmailRequest((DataRecordMetadata) getSelectedItems().get(0), false);
                clearContextualOptions();
                break;
            case R.id.upload:
                ReconcileRequest reconcileRequest = new ReconcileRequest.Reconcile();
                for (Metadata metadata : metadataList) {
                    reconcileRequest.addDataRecordMetadata((DataRecordMetadata) metadata);
                }
                ApplicationManager.getInstance().processRequest(reconcileRequest);
                clearContextualOptions();
                break;
            case R.id.delete:
                // Deletion waits for onDeleteConfirmed, and the action mode stays open so the
                // selection is still there when it runs.
                DialogUtils.show(getChildFragmentManager(), DataRecordDeleteConfirmDialog.newInstance(), "deleteDialog");
                break;
        }

        return true;
    }

    /**
     * Walks outbox positions 0 to count-1 and parses the checked rows, so selected positions past
     * the outbox end are ignored; this moves the adapter's outbox cursor.
     */
    protected final List<Metadata> getSelectedItems() {
        List<Metadata> items = new ArrayList<>();

        Cursor outbox = getAdapter().getOutboxCursor();
        int count = outbox.getCount();

        for (int i = 0; i < count; i++) {
            if (mCheckedItems.get(i)) {
                outbox.moveToPosition(i);
                items.add(UploadDRsTable.parse(outbox));
            }
        }

        return items;
    }

    protected void clearContextualOptions() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs both when the user closes the bar and after finish(), so the selection is cleared
        // and the list redrawn either way.
        mCheckedItemsCount = 0;
        mCheckedItems.clear();
        getAdapter().notifyDataSetChanged();
        mActionMode = null;
        mListener.onActionModeDestroyed();
    }

    @Override
    public void toggleItemSelection(int position) {
        // Adjusts the count by one: unselecting the only selected row drops it to 0 and
        // updateContextualOptions then closes the action mode.
        boolean checked = !isItemSelected(position);
        if (checked) {
            mCheckedItemsCount++;
        } else {
            mCheckedItemsCount--;
        }
        mCheckedItems.put(position, checked);
        getAdapter().notifyDataSetChanged();
        updateContextualOptions();
    }

    @Override
    public boolean isItemSelected(int position) {
        return mCheckedItems.get(position);
    }

    @Override
    public boolean isItemEnabled(int position) {
        // Only rows the adapter reports as deletable can be selected.
        return getAdapter().isDeletable(position);
    }

    @Override
    public void onDeleteConfirmed() {
        List<Metadata> metadataList = getSelectedItems();
        // Every selected outbox record is added to a single DeleteUploads request, and then the
        // action mode is closed.
        Request deleteUploadsRequest = new Request.DeleteUploads();
        for (Metadata metadata : metadataList) {
            deleteUploadsRequest.addDataRecordMetadata((DataRecordMetadata) metadata);
        }
        ApplicationManager.getInstance().processRequest(deleteUploadsRequest);
        clearContextualOptions();
    }

    /**
     * With sent items off, only the outbox tags are used; otherwise both cursors must be loaded
     * and are merged with the outbox tags first.
     */
    protected void updateTags() {
        if (!isSentEnabled()) {
            if (mOutboxTagsCursor != null) {
                updateTags(mOutboxTagsCursor);
            }
        } else if (mOutboxTagsCursor != null && mSentTagsCursor != null) {
            Cursor mergeCursor = new MergeCursor(new Cursor[] { mOutboxTagsCursor, mSentTagsCursor });
            updateTags(mergeCursor);
        }

    }

    @Override
    protected String getTagPreferencesKey() {
        // Preference key under which the base class keeps this list's selected tag.
        return "selected_tag_sent";
    }
}
