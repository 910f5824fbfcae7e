/*
 * Shows a data source as a scrollable table: a header list above a vertical list whose rows each
 * hold their own list of cells, scrolled sideways. A horizontal scroll of the header or any row is
 * mirrored to all the others, and a pinch resizes the column under the fingers through per-column
 * scale factors. Data arrives through a chain of loaders: headers (from a loader, or built from
 * lookup metadata), then, for a lookup with preselected ids, the position of the selected row,
 * then the values. Sort, filter and relative position live in one query params object, which
 * restarts the values load when changed and is saved across recreation.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.cytario.forms.LookupMetadata;
import com.cytario.prontoforms.adapters.DataSourceHeadersAdapter;
import com.cytario.prontoforms.adapters.DataSourceRowAdapter;
import com.cytario.prontoforms.adapters.DataSourceValuesAdapter;
import com.cytario.prontoforms.adapters.OnItemSelectedListener;
import com.cytario.prontoforms.requests.LookupSelectedPositionLoader;
import com.cytario.prontoforms.ui.LimitedRecyclerView;
import com.cytario.prontoforms.ui.ScaleLinearLayout;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.PixelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceViewerFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		DataSourceViewerActivity.OnRelativePositionChangeListener,
		DataSourceHeadersAdapter.OnFilterChangeListener,
		DataSourceHeadersAdapter.OnOrderChangeListener,
		DataSourceValuesAdapter.OnRowScrollListener {

	private static final String STATE_QUERY_PARAMS = "state_query_params";
	private static final String ARGUMENTS_DATA_SOURCE_ID = "arguments_data_source_id";
    private static final String ARGUMENTS_LOCATION_RELATED = "arguments_location_related";
    private static final String ARGUMENTS_SELECTED_ITEM_IDS = "arguments_selected_item_ids";
    private static final String ARGUMENTS_METADATA = "arguments_metadata";
    private static final String ARGUMENTS_MULTI_SELECT = "arguments_multi_select";
	/**
	 * Loader ids; headers and values use separate callback objects, while the selected-position
	 * loader uses the fragment itself as its callbacks.
	 */
	public static final int LOADER_ID_HEADERS = 0;
	public static final int LOADER_ID_VALUES = 1;
    public static final int LOADER_ID_SELECTED_POSITION = 2;

	private DataSourceHeadersAdapter mDataSourceHeaderAdapter;
	private DataSourceValuesAdapter mDataSourceValuesAdapter;
	private RecyclerView mHeaderView;
	private LimitedRecyclerView mValuesView;
	private FrameLayout mProgressBar;
	/**
	 * First visible header position and its pixel offset, updated on every header scroll; rows
	 * attached later are scrolled to the same place so their columns line up with the header.
	 */
	private int mPosition;
	private int mOffset;
	private DataSourceQueryParams mParams;
	/**
	 * True only while onScrolled is passing a scroll on to the other views.
	 */
	private boolean mScrolling;
	private DataSourceRelativePositionProvider mPositionProvider;
	/**
	 * Width multipliers keyed by header identifier; a header with no entry keeps its base width.
	 * The same map is handed to the header adapter and the row adapters after each change.
	 */
	private Map<String, Float> mScaleFactors = new HashMap<>();
    private List<String> mSelectedIds;
    /**
     * Row of the selected item as reported by the selected-position loader; it keeps its previous
     * value (initially 0) when that loader returns no row, and the values list scrolls to it once
     * data arrives.
     */
    private int mSelectedPosition;
    private LookupMetadata mLookupMetadata;
    private OnItemSelectedListener mOnItemSelectedListener;
    private boolean mMultiSelect;

    /**
     * Metadata and the multi-select flag are stored only when metadata is given, so without
     * metadata the fragment is not a lookup and multi-select reads back as false.
     */
    public static DataSourceViewerFragment newInstance(final String dataSourceId,
                                                       final boolean locationRelated,
                                                       ArrayList<String> selectedItemIds,
                                                       LookupMetadata lookupMetadata,
                                                       boolean multiSelect) {
        DataSourceViewerFragment fragment = new DataSourceViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENTS_DATA_SOURCE_ID, dataSourceId);
        args.putBoolean(ARGUMENTS_LOCATION_RELATED, locationRelated);
        args.putSerializable(ARGUMENTS_SELECTED_ITEM_IDS, selectedItemIds);
        if (lookupMetadata != null) {
            args.putSerializable(ARGUMENTS_METADATA, lookupMetadata);
            args.putBoolean(ARGUMENTS_MULTI_SELECT, multiSelect);
        }
        fragment.setArguments(args);
		return fragment;
	}

    /**
     * Pixel width of a column in one of three cases: the distance column of a lookup gets the
     * fixed distance width, a non-lookup table with several columns gets the standard cell width,
     * and otherwise the column fills what the screen leaves. Any scale factor multiplies the base,
     * truncated by the int cast, and the result is never below 48 dp; e.g. a 100 px base with
     * factor 1.5 gives 150 px, while factor 0.1 gives 10 px and is raised to the 48 dp minimum.
     */
    public static int calculateColumnWidth(Context context, Float scaleFactor, boolean singleColumn,
                                           boolean lookup, boolean distanceColumn) {
        Resources resources = context.getResources();
        int baseWidth;
        if (distanceColumn && lookup) {
            baseWidth = resources.getDimensionPixelOffset(R.dimen.data_source_viewer_distance_width);
        } else if (!singleColumn && !lookup) {
            baseWidth = resources.getDimensionPixelSize(R.dimen.data_source_viewer_cell_width);
        } else {
            // Fill the screen width left over by the checkbox and, if shown, the distance column
            int checkboxWidth = resources.getDimensionPixelSize(R.dimen.data_source_viewer_checkbox_width);
            int checkboxMargin = resources.getDimensionPixelSize(R.dimen.data_source_viewer_checkbox_margin);
            // The distance width is subtracted only when more than one column is shown, which in
            // this branch only happens for a lookup column other than the distance column.
            int distanceWidth = singleColumn ? 0 : resources.getDimensionPixelOffset(R.dimen.data_source_viewer_distance_width);
            baseWidth = resources.getDisplayMetrics().widthPixels - checkboxWidth
                    - checkboxMargin * 2 - distanceWidth;
        }
        int width = scaleFactor != null ? (int) (baseWidth * scaleFactor.floatValue()) : baseWidth;
        return Math.max(PixelUtil.dpToPx(48), width);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_data_source_viewer,
				container, false);

        // Read before the adapters are built, since isLookup() depends on it.
        mLookupMetadata = (LookupMetadata) getArguments().getSerializable(ARGUMENTS_METADATA);
        mMultiSelect = getArguments().getBoolean(ARGUMENTS_MULTI_SELECT, false);
        
		mHeaderView = (RecyclerView) rootView.findViewById(R.id.header);
		RecyclerView.LayoutManager headerLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mHeaderView.setLayoutManager(headerLayoutManager);

        mDataSourceHeaderAdapter = new DataSourceHeadersAdapter(this, this, isLookup());
        mHeaderView.setAdapter(mDataSourceHeaderAdapter);

		mValuesView = (LimitedRecyclerView) rootView.findViewById(R.id.values);
		mValuesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // On first creation the selection comes from the arguments; after recreation the host
        // activity's current selection is used, so choices made before recreation are kept. The
        // host must be a DataSourceViewerActivity for this cast.
        mSelectedIds = savedInstanceState == null ? (List<String>) getArguments().getSerializable(ARGUMENTS_SELECTED_ITEM_IDS)
                : ((DataSourceViewerActivity)getActivity()).getSelectedRowIds();
        // The fourth argument is true only for a lookup without multi-select;
        // mOnItemSelectedListener is already set here because onAttach runs before onCreateView.
        mDataSourceValuesAdapter = new DataSourceValuesAdapter(mSelectedIds, this, mOnItemSelectedListener, isLookup() && !mMultiSelect, isLookup());
		mValuesView.setAdapter(mDataSourceValuesAdapter);
		mValuesView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		mValuesView.setLimitChangeListener(new LimitedRecyclerView.OnLimitChangeListener() {
			@Override
			public void onLimitChanged(int start, int end) {
				mDataSourceValuesAdapter.updateRange(start, end);
			}
		});

		mProgressBar = (FrameLayout) rootView.findViewById(R.id.progress_bar);

		mHeaderView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// The offset is the first child's left edge measured from the padding, so it is
				// negative when the first column is partly scrolled off.
				View child = recyclerView.getChildAt(0);
				mOffset = child != null ? child.getLeft() - recyclerView.getPaddingLeft() : 0;
				mPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
				// Then mirrors the same scroll onto every row.
				DataSourceViewerFragment.this.onScrolled(mHeaderView, dx);
			}
		});

		mValuesView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				// Rows are recycled, so each row coming on screen is scrolled to the header's
				// first position and offset and given the current scale factors; otherwise it
				// would keep the layout it had before.
				RecyclerView rowView = (RecyclerView)view.findViewById(R.id.data_source_row);
				((LinearLayoutManager)rowView.getLayoutManager()).scrollToPositionWithOffset(mPosition, mOffset);

				if (rowView.getAdapter() instanceof DataSourceRowAdapter) {
					((DataSourceRowAdapter)rowView.getAdapter()).setScaleFactors(mScaleFactors);
					rowView.getAdapter().notifyDataSetChanged();
				}
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {

			}
		});

		((ScaleLinearLayout)rootView).setOnScaleListener(new ScaleGestureDetector.OnScaleGestureListener() {

			// Header chosen when a pinch begins; kept for the whole gesture so the same column
			// keeps resizing even as the fingers move over others.
			private DataSourceHeader mScaleHeader;

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (mScaleHeader == null) {
					// The focus x is turned into a header by getHeaderByOffset, which adds the
					// header's scroll offset to it.
					mScaleHeader = getHeaderByOffset((int) detector.getFocusX());
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (mScaleHeader != null) {
					// The detector's factor is relative to the previous scale event, and
					// changeHeaderWidth multiplies it into the stored factor.
					changeHeaderWidth(mScaleHeader.getIdentifier(), detector.getScaleFactor());
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (mScaleHeader != null) {
					mScaleHeader = null;
				}
			}
		});

        // After recreation the params hold sort, filters and any headers already loaded. They are
        // pushed back into the header adapter, and onActivityCreated then loads what is missing.
        if (savedInstanceState == null) {
            // Fresh params hold only the data source id; headers are added later in updateHeaders.
            mParams = new DataSourceQueryParams(getArguments().getString(ARGUMENTS_DATA_SOURCE_ID));
        } else {
            mParams = savedInstanceState.getParcelable(STATE_QUERY_PARAMS);

            if (mParams != null) {
                mDataSourceHeaderAdapter.setOrdering(mParams.getSortedColumn(), mParams.getSortedOrder());
                mDataSourceHeaderAdapter.setFilters(mParams.getFilters());
                mDataSourceHeaderAdapter.setHeaders(mParams.getHeaders());
            }
        }
		return rootView;
	}

    /**
     * Replaces the selection shown by the values adapter; usable only after onCreateView, where
     * the adapter is created.
     */
    public void setSelectedRowIds(ArrayList<String> selectedIds) {
        mDataSourceValuesAdapter.setSelectedItemIds(selectedIds);
    }

    /**
     * Maps an x position in the header view to the header under it: the position is shifted by the
     * scroll offset, then header widths (base cell width times any scale factor) are summed until
     * the sum passes it. E.g. with a 100 px cell width, header A unscaled and B at 1.5, an offset
     * of 180 passes A's edge at 100 but not B's at 250, so B is returned. Returns null when the
     * position lies past the last header.
     */
    private DataSourceHeader getHeaderByOffset(int offset) {
		offset = computeHeaderViewScrollOffset() + offset;
		int headerSize = getResources().getDimensionPixelSize(R.dimen.data_source_viewer_cell_width);
		int position = 0;
		for (DataSourceHeader header : mParams.getHeaders()) {
			Float factor = mScaleFactors.get(header.getIdentifier());
			if (factor != null) {
				// The compound assignment truncates the float product to int at each step.
				position += headerSize * factor;
			} else {
				position += headerSize;
			}
			if (position > offset) {
				return header;
			}
		}
		return null;
	}

	/**
	 * Pixels scrolled off the left of the header: the widths of all headers before mPosition,
	 * minus mOffset. E.g. mPosition 2 with two 100 px headers and mOffset -30 gives 200 + 30 =
	 * 230.
	 */
	private int computeHeaderViewScrollOffset() {
		int headerSize = getResources().getDimensionPixelSize(R.dimen.data_source_viewer_cell_width);
		int offset = 0;
		for (int i = 0; i < mPosition; ++i) {
			Float factor = mScaleFactors.get(mParams.getHeaders().get(i).getIdentifier());
			if (factor != null) {
				offset += headerSize * factor;
			} else {
				offset += headerSize;
			}
		}
		offset -= mOffset;
		return offset;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement both DataSourceRelativePositionProvider and
		// OnItemSelectedListener, or these casts throw ClassCastException.
		mPositionProvider = (DataSourceRelativePositionProvider) context;
        mOnItemSelectedListener = (OnItemSelectedListener)context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // On a fresh start the headers come from the metadata or from a loader, and updateHeaders
        // then starts the values load. On recreation the headers were restored in onCreateView,
        // unless their load had not finished, in which case the headers loader is re-attached.
        if (savedInstanceState == null) {
            if (isLookup()) {
                List<DataSourceHeader> headers = createLookupDataSourceHeaders();
                updateHeaders(headers);
            } else {
                getLoaderManager().initLoader(LOADER_ID_HEADERS, null, new HeadersLoaderCallback());
            }
        } else if (!isLookup() && (mParams.getHeaders() == null || mParams.getHeaders().isEmpty())) {
            getLoaderManager().initLoader(LOADER_ID_HEADERS, null, new HeadersLoaderCallback());
        } else {
            loadValues();
        }
	}

    /**
     * Lookup headers are the display column, whose identifier is "C" plus its index (index 3 gives
     * "C3"), and a distance column added only when both the latitude and longitude column indexes
     * are set.
     */
    private List<DataSourceHeader> createLookupDataSourceHeaders() {
        List<DataSourceHeader> headers = new ArrayList<>();
        String displayId = "C" + mLookupMetadata.getDisplayColumnIndex();
        headers.add(new DataSourceHeader(displayId));

        if (mLookupMetadata.getLatitudeColumnIndex() != null && mLookupMetadata.getLongitudeColumnIndex() != null) {
            DataSourceHeader h = new DataSourceHeader();
            h.setIdentifier("distance");
            h.setName("distance");
            h.setDescription("distance");
            headers.add(h);
        }

        return headers;
    }

	/**
	 * Mirrors a horizontal scroll of dx pixels onto the header and every visible row, skipping the
	 * view that scrolled, since it has already moved.
	 */
	@Override
	public void onScrolled(RecyclerView view, int dx) {

		// Re-entry guard: the header's scrollBy below fires the header's scroll listener, which
		// calls back here and must not scroll the rows a second time.
		if (mScrolling) {
			return;
		}
		mScrolling = true;

		for (int i = 0; i < mValuesView.getChildCount(); ++i) {
			RecyclerView child = (RecyclerView)mValuesView.getChildAt(i).findViewById(R.id.data_source_row);
			if (child != view) {
				child.scrollBy(dx, 0);
			}
		}

		if (view != mHeaderView) {
			mHeaderView.scrollBy(dx, 0);
		}

		mScrolling = false;
	}

	@Override
	public void onRelativePositionChanged(LatLng latLng) {
		// The values loader is restarted only if it already exists; before the first values load
		// the new position just waits in mParams and is used when that load starts.
		mParams.setRelativePosition(latLng);

		Loader loader = getLoaderManager().getLoader(LOADER_ID_VALUES);
		if (loader != null) {
			getLoaderManager().restartLoader(LOADER_ID_VALUES, null, new ValuesLoaderCallback());
		}
	}

	@Override
	public void onOrderChanged(DataSourceHeader header, String order) {
		// Sort and filter changes follow the same restart rule as a position change.
		mParams.setSortedColumn(header);
		mParams.setSortedOrder(order);

		Loader loader = getLoaderManager().getLoader(LOADER_ID_VALUES);
		if (loader != null) {
			getLoaderManager().restartLoader(LOADER_ID_VALUES, null, new ValuesLoaderCallback());
		}
	}

	@Override
	public void onFilterChanged(DataSourceHeader header, String value) {
		mParams.addFilter(header, value);

		Loader loader = getLoaderManager().getLoader(LOADER_ID_VALUES);
		if (loader != null) {
			getLoaderManager().restartLoader(LOADER_ID_VALUES, null, new ValuesLoaderCallback());
		}
	}

	/**
	 * Scale factors compose by multiplication: a stored 1.2 and a pinch step of 1.5 give 1.8. The
	 * map is pushed to the header adapter and to every attached row; rows attached later get it in
	 * the attach listener.
	 */
	public void changeHeaderWidth(String identifier, float factor) {
		Float currentFactor = mScaleFactors.get(identifier);
		if (currentFactor != null) {
			factor = currentFactor * factor;
		}
		mScaleFactors.put(identifier, factor);

		mDataSourceHeaderAdapter.setScaleFactors(mScaleFactors);
		for (int i = 0; i < mValuesView.getChildCount(); ++i) {
			RecyclerView child = (RecyclerView)mValuesView.getChildAt(i).findViewById(R.id.data_source_row);

			if (child.getAdapter() instanceof DataSourceRowAdapter) {
				((DataSourceRowAdapter)child.getAdapter()).setScaleFactors(mScaleFactors);
				child.getAdapter().notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The params carry sort, filters and any headers already loaded. Headers still loading
		// are loaded again on restore.
		outState.putParcelable(STATE_QUERY_PARAMS, mParams);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // In multi-select the largest id by numeric value is used, so ["9","10","2"] picks "10"
        // where string order would pick "9"; each id must parse as an int or parseInt throws. In
        // single select the first id is used. loadValues starts this loader only when the list is
        // non-empty.
        final String selectedItemId = mMultiSelect ? Collections.max(mSelectedIds,
                new Comparator<String>() {
                    public int compare(String id1, String id2) {
                        int i1 = Integer.parseInt(id1);
                        int i2 = Integer.parseInt(id2);
                        return i1 - i2;
                    }
                })
                : mSelectedIds.get(0);

        return new LookupSelectedPositionLoader(getContext(), mLookupMetadata, selectedItemId, mParams);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Without a result row the earlier selected position is kept; the values load starts in
        // either case.
        if (data != null && data.moveToFirst()) {
            mSelectedPosition = CursorUtils.getInt(data, "position");
        }
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(LOADER_ID_VALUES, null, new ValuesLoaderCallback());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void deselectAllItems() {
        mDataSourceValuesAdapter.deselectAllItems();
    }

    private class HeadersLoaderCallback implements LoaderManager.LoaderCallbacks<List<DataSourceHeader>> {

		@Override
		public Loader<List<DataSourceHeader>> onCreateLoader(int id, Bundle args) {
            return new DataSourceHeadersLoader(getActivity(), mParams.getDataSourceId());
		}

		@Override
		public void onLoadFinished(Loader<List<DataSourceHeader>> loader, List<DataSourceHeader> data) {
			// Finishing the headers load continues the chain into the values load through
			// updateHeaders.
			updateHeaders(data);
		}

		@Override
		public void onLoaderReset(Loader<List<DataSourceHeader>> loader) {

		}
	}

    private void loadValues() {
        // For a lookup with preselected ids the selected row's position is found first, and that
        // loader's onLoadFinished then starts the values loader.
        if (isLookup() && mSelectedIds != null && !mSelectedIds.isEmpty()) {
            getLoaderManager().initLoader(LOADER_ID_SELECTED_POSITION, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID_VALUES, null, new ValuesLoaderCallback());
        }
    }

    private boolean isLookup() {
        return mLookupMetadata != null;
    }

    private void updateHeaders(List<DataSourceHeader> data) {
		// Keeping the headers in mParams is what lets them survive in saved state.
		mParams.setHeaders(data);
		mDataSourceHeaderAdapter.setHeaders(data);

		// Set before loadValues so the first values query already carries the host's relative
		// position.
		if (getArguments().getBoolean(ARGUMENTS_LOCATION_RELATED, false) && mPositionProvider != null) {
			mParams.setRelativePosition(mPositionProvider.getRelativePosition());
		}

		loadValues();
	}

	private class ValuesLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The progress bar shows for every new values load, including restarts after sort,
			// filter or position changes; updateUI hides it again.
			mProgressBar.setVisibility(View.VISIBLE);
            return new DataSourceValuesLoader(getActivity(), mParams, mLookupMetadata);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cast holds because this callback's onCreateLoader only ever creates
            // DataSourceValuesLoader instances.
            updateUI(data, ((DataSourceValuesLoader)loader).getMissingColumn());
        }

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
    }

    /**
     * A null cursor is treated as a failed load: the message names the missing column if the
     * loader reported one, or else the data source id as a missing file. A non-null empty cursor
     * shows a no-result message instead. In every case the adapter receives the cursor and the
     * current headers.
     */
    private void updateUI(Cursor data, String missingColumn) {

        mProgressBar.setVisibility(View.GONE);
        if (data != null && data.getCount() != 0) {
            // Guarded because getView() returns null once the fragment's view has been destroyed.
            if (getView() != null) {
                View emptyView = getView().findViewById(R.id.empty_view);
                emptyView.setVisibility(View.GONE);
            }
            // Scrolls to the selected row found by the position loader, or to the top when none
            // was found.
            mValuesView.scrollToPosition(mSelectedPosition);
        } else {
            String message = null;
            if (data == null) {
                message = missingColumn != null
                        ? getString(R.string.ErrorMessageLookupColumnMissing, missingColumn)
                        : getString(R.string.ErrorMessageLookupFileMissing, mParams.getDataSourceId());
            } else {
                message = getString(R.string.LookupQuestionNoResult);
            }
            if (getView() != null) {
                TextView emptyView = (TextView) getView().findViewById(R.id.empty_view);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(message);
            }
        }
        mDataSourceValuesAdapter.updateValues(data, mParams.getHeaders());
    }
}
