/*
 * List screen built on the filter fragment. It inflates a RecyclerView with a subclass-supplied
 * adapter, an empty-state text, a progress bar, and a bar showing the selected tags with a clear
 * button. Filter changes go to the adapter, and tag changes update the bar. When a load finishes,
 * the progress bar hides and either the list or the empty text is shown, based on the adapter's
 * item count.
 */
package com.cytario.prontoforms.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.StringUtil;

public abstract class FilteredListFragment extends FilteredFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView;
    private View mProgressBar;
    private ViewGroup mSelectedTagContainer;
    private TextView mSelectedTagTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mProgressBar = view.findViewById(R.id.progress_filtered_list);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(createAdapter());
        mRecyclerView.setTag(getClass().getName());

        mEmptyTextView = ((TextView)view.findViewById(android.R.id.empty));
        mEmptyTextView.setText(getEmptyText());

        mSelectedTagTextView = (TextView) view.findViewById(R.id.selected_tag);
        mSelectedTagContainer = (ViewGroup) view.findViewById(R.id.selected_tag_container);
        View clearTag = view.findViewById(R.id.clear_tag);
        clearTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing is handed to the host, if it implements the callback; this fragment
                // does not change the tags itself.
                if (mClearTagListener != null) {
                    mClearTagListener.onClearTag();
                }
            }
        });

        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Visibility comes from the adapter's item count rather than the delivered cursor, so it
        // reflects whatever cursor the adapter holds at this point.
        mProgressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(getAdapter().getItemCount() == 0 ? View.GONE : View.VISIBLE);
        mEmptyTextView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor, since the loader's data is about to become
        // unavailable.
        getAdapter().swapCursor(null);
    }

    protected abstract String getEmptyText();
    protected abstract FilteredAdapter createAdapter();

    protected FilteredAdapter getAdapter() {
        return (FilteredAdapter)mRecyclerView.getAdapter();
    }

    @Override
    protected void onFilterChanged() {
        getAdapter().setFilter(getFilter());
    }

    @Override
    protected void onTagChanged() {
        // An empty selection hides the bar. Otherwise the tags are joined with a comma separator
        // and the bar is shown.
        if (mFilterTags.isEmpty()) {
            mSelectedTagContainer.setVisibility(View.GONE);
        } else {
            mSelectedTagTextView.setText(StringUtil.join(mFilterTags, ", "));
            mSelectedTagContainer.setVisibility(View.VISIBLE);
        }
    }
}
