/*
 * Lists draft data records from a content provider, filtered by tags and a name search, with
 * multi-select for deleting or emailing drafts from the contextual action menu. Two cursor loaders
 * run side by side: one feeds draft rows into the adapter, the other feeds the tag list to
 * updateTags. A change of tag or search filter restarts only the drafts loader, whose query
 * onCreateLoader rebuilds from mFilterTags and getFilter each time. Deletion waits for a
 * confirmation dialog, whose callback puts every selected draft into one delete request.
 */
package com.cytario.prontoforms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Metadata;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.adapters.DataRecordMetadataAdapter;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class DraftsListFragment
		extends MultiSelectListFragment
		implements DataRecordDeleteConfirmDialog.OnDataRecordDeleteConfirmedListener,
		FilteredAdapter.OnItemClickListener {

	/**
	 * The two ids route cursors in onCreateLoader and onLoadFinished, so they must stay distinct.
	 */
	private static final int LOADER_ID_DRAFTS = 0;
	private static final int LOADER_ID_TAGS = 1;

	protected FilteredAdapter createAdapter() {
		DataRecordMetadataAdapter adapter = new DataRecordMetadataAdapter(this);
		adapter.setItemClickListener(this);
		adapter.setItemLongClickListener(this);
		return adapter;
	}

	protected DataRecordMetadataAdapter getAdapter() {
		return (DataRecordMetadataAdapter) super.getAdapter();
	}

	@Override
	protected int getActionModeMenu() {
		return R.menu.context_drafts;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch(item.getItemId()) {
			case R.id.delete:
				// Nothing is deleted here; the request is sent from onDeleteConfirmed once the
				// dialog confirms.
				DialogUtils.show(getChildFragmentManager(), DataRecordDeleteConfirmDialog.newInstance(), "deleteDialog");
				break;

			case R.id.email:
				((MainActivity) getActivity()).startEmailRequest((DataRecordMetadata) getSelectedItems().get(0), false);
				clearContextualOptions();
				break;
		}

		// True is returned for every item, unknown ids included, so the click always counts as
		// handled.
		return true;
	}

	@Override
	public boolean isItemEnabled(int position) {
		// A row counts as enabled only when the adapter reports it as deletable.
		return getAdapter().isDeletable(position);
	}

	@Override
	public void onItemClick(int position) {
		// Outside action mode a tap opens the draft in FormActivity by its id; inside action mode
		// the same tap only toggles the row's selection.
		if (mActionMode == null) {
			DataRecordMetadata draft = getAdapter().getMetadataItem(position);
			startActivity(FormActivity.makeDataRecordIntent(getActivity(), draft.getId()));
			clearChoices();
		} else {
			toggleItemSelection(position);
		}
	}

	@Override
	public void onDeleteConfirmed() {
		List<Metadata> list = getSelectedItems();
		// All selected drafts go into one Delete request, so a single processRequest call handles
		// the whole batch.
		Request request = new Request.Delete();
		for (Metadata m : list) {
			request.addDataRecordMetadata((DataRecordMetadata) m);
		}

		ApplicationManager.getInstance().processRequest(request);
		clearContextualOptions();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initLoader reuses an existing loader with the same id, so a recreated fragment gets the
		// cursors it already had instead of querying again.
		getLoaderManager().initLoader(LOADER_ID_DRAFTS, null, this);
		getLoaderManager().initLoader(LOADER_ID_TAGS, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = null;

		switch (loaderId) {
			case LOADER_ID_DRAFTS:
				StringBuilder sqlWhere = new StringBuilder();
				List<String> params = new ArrayList<>();

				if (!mFilterTags.isEmpty()) {
					// The tag clause comes first and takes one placeholder per tag, so the tags
					// are added to params in the same order.
					sqlWhere.append(DataRecordsTable.getDraftTagsWhereClause(mFilterTags.size()));
					params.addAll(mFilterTags);
				}

				if (getFilter() != null) {
					// With tags and the filter "abc", the selection is the tag clause plus " AND
					// _name LIKE ? " and params are the tags followed by "%abc%".
					sqlWhere.append(sqlWhere.length() > 0 ? " AND " : "");
					sqlWhere.append("_name LIKE ? ");
					params.add("%" + getFilter() + "%");
				}

				// An empty selection is passed as null so the provider applies no filter; rows are
				// sorted by name ignoring case.
				loader = new CursorLoader(getActivity(),
						DataRecordsTable.CONTENT_DRAFTS_URI, null,
						sqlWhere.length() > 0 ? sqlWhere.toString() : null,
						params.toArray(new String[params.size()]),
						"_name COLLATE NOCASE ASC");
				break;

			case LOADER_ID_TAGS:
				loader = new CursorLoader(getActivity(), DataRecordsTable.CONTENT_DRAFTS_TAGS_URI,
						null, null, null, null);
				break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case LOADER_ID_DRAFTS:
				getAdapter().swapCursor(data);
				break;

			case LOADER_ID_TAGS:
				updateTags(data);
				break;
		}

		// The base class is called after the cursor has been routed.
		super.onLoadFinished(loader, data);
	}

	protected String getTagPreferencesKey() {
		return "selected_tag_drafts";
	}

	@Override
	protected String getEmptyText() {
		return getString(R.string.DraftsEmptyListText);
	}

	@Override
	protected void onTagChanged() {
		super.onTagChanged();

		// restartLoader discards the old drafts loader so onCreateLoader runs again with the new
		// tags; initLoader would keep the old query.
		getLoaderManager().restartLoader(LOADER_ID_DRAFTS, null, this);
	}

	@Override
	public void onFilterChanged() {
		super.onFilterChanged();

		getLoaderManager().restartLoader(LOADER_ID_DRAFTS, null, this);
	}
}
