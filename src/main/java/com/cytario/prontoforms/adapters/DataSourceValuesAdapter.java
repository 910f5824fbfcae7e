/*
 * Binds cached data-source rows to list items that each show a choice button beside a horizontally
 * scrolling row of cells. The rows come from a Cursor held by DataSourceRowsCacheManager.
 * Selection is kept as a list of row ids that this adapter changes in place as buttons toggle, and
 * each change is reported through OnItemSelectedListener. Horizontal scrolls of any row go to
 * OnRowScrollListener. Callers load data with updateValues and report the visible window with
 * updateRange.
 */
package com.cytario.prontoforms.adapters;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.cytario.forms.DataSourceRow;
import com.cytario.prontoforms.DataSourceHeader;
import com.cytario.prontoforms.DataSourceRowsCacheManager;
import com.cytario.prontoforms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Clients should register a {@link OnItemSelectedListener} if they wish to
 * respond to changes in the selected DataSource value(s).
 */
public class DataSourceValuesAdapter extends RecyclerView.Adapter<DataSourceValuesAdapter.DataSourceValuesViewHolder> {

    /**
     * The constructor replaces this empty list with its argument. Whichever list the constructor
     * or setSelectedItemIds supplies is the one that check changes add to and remove from, so it
     * must be non-null and modifiable.
     */
    private List<String> mSelectedItemIds = new ArrayList<>();
    private OnRowScrollListener mOnRowScrollListener;
    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Picks the single- or multi-choice item layout. It also decides whether a tap on an already
     * checked item is reported again instead of unchecking it.
     */
    private boolean mSingleSelect;
    /**
     * Only passed on to each row's DataSourceRowAdapter.
     */
    private boolean mLookup;
    private DataSourceRowsCacheManager mCacheManager;

    public DataSourceValuesAdapter(List<String> selectedItemIds,
                                   OnRowScrollListener onRowScrollListener,
                                   OnItemSelectedListener onItemSelectedListener,
                                   boolean isSingleSelect,
                                   boolean isLookup) {
        mSelectedItemIds = selectedItemIds;
        mOnRowScrollListener = onRowScrollListener;
        mOnItemSelectedListener = onItemSelectedListener;
        mSingleSelect = isSingleSelect;
        mCacheManager = new DataSourceRowsCacheManager();
        mLookup = isLookup;
    }

    public void setSelectedItemIds(List<String> selectedItemIds) {
        mSelectedItemIds = selectedItemIds;
        // Rebinds every item so the checked states follow the new list.
        notifyDataSetChanged();
    }

    public void updateValues(Cursor cursor, List<DataSourceHeader> headers) {
        // The cache is refilled before notifying, so getItemCount and getItem read the new cursor
        // when items rebind.
        mCacheManager.updateData(cursor, headers);
        notifyDataSetChanged();
    }

    @Override
    public DataSourceValuesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts must contain the data_source_row, data_source_row_item and space views that
        // the holder looks up.
        int listItemLayoutId = mSingleSelect ? R.layout.list_item_single_choice_data_source_value : R.layout.list_item_multi_choice_data_source_value;
        View view = LayoutInflater.from(parent.getContext()).inflate(listItemLayoutId, parent, false);
        return new DataSourceValuesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DataSourceValuesViewHolder holder, int position) {
        final DataSourceRow row = getItem(position);
        // Holders are recycled, so the inner row adapter is pointed at the row for this position
        // on every bind.
        holder.mAdapter.setRow(row);
        // Detaching the old listener before setChecked stops a recycled view from firing the
        // previous row's callback. Otherwise it would add or remove ids and report a selection the
        // user never made.
        holder.mCompoundButton.setOnCheckedChangeListener(null);
        holder.mCompoundButton.setChecked(row.getId() != null && mSelectedItemIds.contains(row.getId()));
        holder.mCompoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mSelectedItemIds.add(row.getId());
                } else
                    mSelectedItemIds.remove(row.getId());

                // The id list is updated before the listener runs, so the listener already sees
                // the new selection. A listener must have been supplied.
                mOnItemSelectedListener.onItemSelected(row, isChecked);
            }
        });
        // Set the click listener on the checkbox itself. If the checkbox is already selected then
        // clicking it reports the row as selected again.
        if (mSingleSelect && holder.mCompoundButton.isChecked()) {
            holder.mCompoundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemSelectedListener.onItemSelected(row, true);
                }
            });
        } else {
            // Cleared because the holder may have been bound to a checked single-select row
            // before. A leftover click listener would report that earlier row.
            holder.mCompoundButton.setOnClickListener(null);
        }
    }

    public void deselectAllItems() {
        // Clears the shared list in place, so any caller holding the same list sees it empty as
        // well.
        mSelectedItemIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCacheManager.getItemCount();
    }

    public DataSourceRow getItem(int position) {
        return mCacheManager.getItem(position);
    }

    public void updateRange(int firstVisiblePosition, int lastVisiblePosition) {
        // Only tells the cache which positions are on screen; nothing is rebound.
        mCacheManager.updateRange(firstVisiblePosition, lastVisiblePosition);
    }

    /**
     * Not static, because its click and scroll listeners read the adapter's flags, listeners and
     * getItem.
     */
    class DataSourceValuesViewHolder extends RecyclerView.ViewHolder {

        private final CompoundButton mCompoundButton;
        private final RecyclerView mDataSourceRow;
        private final DataSourceRowAdapter mAdapter;

        DataSourceValuesViewHolder(View itemView) {
            super(itemView);

            mDataSourceRow = (RecyclerView) itemView.findViewById(R.id.data_source_row);
            mCompoundButton = (CompoundButton) itemView.findViewById(R.id.data_source_row_item);
            // Lays out the row's cells side by side so the row scrolls horizontally.
            mDataSourceRow.setLayoutManager(new LinearLayoutManager(mDataSourceRow.getContext(), LinearLayoutManager.HORIZONTAL, false));

            // Shared by the space view and the row adapter, so a tap anywhere on the item acts on
            // its button. Toggling goes through the OnCheckedChangeListener set in
            // onBindViewHolder.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSingleSelect && mCompoundButton.isChecked()) {
                        // Don't change the state of the CompoundButton and let the user click
                        // the CompoundButton itself to change the state.
                        mOnItemSelectedListener.onItemSelected(getItem(getAdapterPosition()), true);
                    } else {
                        // Changing the state of a CompoundButton triggers its
                        // OnCheckedChangedListener, so let's not do it unless we have to
                        mCompoundButton.setChecked(!mCompoundButton.isChecked());
                    }
                }
            };

            itemView.findViewById(R.id.space).setOnClickListener(onClickListener);

            mAdapter = new DataSourceRowAdapter(onClickListener, mLookup);
            mDataSourceRow.setAdapter(mAdapter);
            mDataSourceRow.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only the horizontal offset is forwarded; dy is dropped.
                    mOnRowScrollListener.onScrolled(recyclerView, dx);
                }
            });
        }
    }

    /**
     * Told, for any item's cell row, which RecyclerView scrolled and by how many pixels
     * horizontally.
     */
    public interface OnRowScrollListener {
        void onScrolled(RecyclerView recyclerView, int dx);
    }
}
