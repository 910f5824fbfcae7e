/*
 * Shows the filtered inbox as markers on a child Google Map and opens a record when its marker's
 * info window is clicked. Two loaders feed it: the inbox loader, restarted when the name filter or
 * tag selection changes, and an unfiltered tags loader whose result goes to the base class. Each
 * inbox load clears the map, adds a marker for each record that has coordinates, and stores the
 * record on the marker for the info window and click handler. It then fits the camera to the
 * markers and reports unplaced records in a bottom banner.
 */
package com.cytario.prontoforms.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.models.datarecords.Coordinates;
import com.cytario.forms.manage.models.items.DispatchMetadata;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.StringUtil;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class InboxMapFragment extends FilteredFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        GoogleMap.InfoWindowAdapter {
    private static final int LOADER_ID_INBOX = 0;
    private static final int LOADER_ID_TAGS = 1;

    /**
     * Banner counting records without coordinates, hidden when there are none.
     */
    private TextView mBottomView;
    /**
     * Chip listing the selected tags with a clear button, visible only while tags are selected.
     */
    private ViewGroup mSelectedTagContainer;
    private TextView mSelectedTagTextView;

    public static InboxMapFragment newInstance(String filter, ArrayList<String> tags) {
        InboxMapFragment fragment = new InboxMapFragment();

        // Arguments are set only when there is a filter or a tag. When the filter is empty, tags
        // is dereferenced, so it must not be null.
        if (!LangUtils.isEmpty(filter) || !tags.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("arg.filter", filter);
            args.putStringArrayList("arg.tags", tags);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox_map, container, false);
        initBottomView(view);
        mSelectedTagTextView = (TextView) view.findViewById(R.id.selected_tag);
        mSelectedTagContainer = (ViewGroup) view.findViewById(R.id.selected_tag_container);
        view.findViewById(R.id.clear_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear listener comes from the base class and the click is ignored while it
                // is unset.
                if (mClearTagListener != null) {
                    mClearTagListener.onClearTag();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The info window adapter and click listener are attached once the child map is ready.
        getMapFragment().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setInfoWindowAdapter(InboxMapFragment.this);
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The click can arrive after the fragment is detached, when it cannot
                        // start an activity. The marker tag is the record set in onLoadFinished.
                        if (isAdded()) {
                            startActivity(FormActivity.makeDataRecordIntent(getContext(),
                                    ((DataRecordMetadata) marker.getTag()).getId()));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses loaders that already exist, so a recreated fragment gets the last
        // results instead of a new query.
        getLoaderManager().initLoader(LOADER_ID_INBOX, null, this);
        getLoaderManager().initLoader(LOADER_ID_TAGS, null, this);
    }

    private void initBottomView(View view) {
        mBottomView = (TextView) view.findViewById(R.id.bottom_view);
        ViewUtils.setDrawableLeftTintList(mBottomView, R.color.white);
    }

    private void updateBottomView(int count) {
        // The count and an s suffix for plurals fill the text: 1 gives an empty suffix, 3 gives s,
        // and 0 hides the banner.
        mBottomView.setText(getString(R.string.inbox_no_location_item_text, String.valueOf(count), count > 1 ? "s" : ""));
        if (count > 0) {
            showBottomView();
        } else {
            hideBottomView();
        }
    }

    private void showBottomView() {
        if (!mBottomView.isShown()) {
            mBottomView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBottomView() {
        if (mBottomView.isShown()) {
            mBottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_INBOX:
                StringBuilder selectionBuilder = new StringBuilder();
                List<String> selectionArgs = new ArrayList<>();
                if (!mFilterTags.isEmpty()) {
                    selectionBuilder.append(DataRecordsTable.getInboxTagsWhereClause(mFilterTags.size()));
                    selectionArgs.addAll(mFilterTags);
                }
                if (getFilter() != null) {
                    selectionBuilder.append(selectionBuilder.length() > 0 ? " AND " : "");
                    selectionBuilder.append("_name LIKE ? ");
                    selectionArgs.add("%" + getFilter() + "%");
                }

                // Same tag and name selection as the inbox lists, with tag arguments ahead of the
                // name pattern, but ordered only by name, case-insensitively.
                return new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_URI, null,
                        selectionBuilder.length() > 0 ? selectionBuilder.toString() : null,
                        selectionArgs.toArray(new String[selectionArgs.size()]), "_name COLLATE NOCASE ASC");
            case LOADER_ID_TAGS:
                // The tag list is queried with no selection or sort, so it does not depend on the
                // current filter.
                return new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_TAGS_URI, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_INBOX:
                // Markers are drawn only once the map is ready. The callback may run after this
                // method returns, so it uses the final cursor reference.
                getMapFragment().getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Every load starts from an empty map, so records that no longer match
                        // disappear.
                        googleMap.clear();
                        if (data != null && data.getCount() != 0) {
                            // Rewind so the walk starts at the first row wherever the cursor was
                            // left.
                            data.moveToPosition(-1);
                            int missingCoordinatescount = 0;
                            LatLngBounds.Builder latLngBoundsBuilder = LatLngBounds.builder();
                            while (data.moveToNext()) {
                                DataRecordMetadata metadata = DataRecordsTable.parse(data);
                                // Records without dispatch metadata or coordinates get no marker
                                // and are only counted.
                                if (metadata.getDispatchMetadata() == null ||
                                        metadata.getDispatchMetadata().getCoordinates() == null) {
                                    missingCoordinatescount++;
                                    continue;
                                }
                                Coordinates coordinates = metadata.getDispatchMetadata().getCoordinates();
                                LatLng latLng = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
                                Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng));
                                // The tag carries the record to getInfoContents and to the info
                                // window click handler.
                                marker.setTag(metadata);
                                latLngBoundsBuilder.include(latLng);
                            }

                            // calculatePadding and updateBottomView need the fragment's context
                            // and view, which a detached fragment does not have.
                            if (isAdded()) {
                                // The camera move is skipped when no marker was added, since
                                // building an empty LatLngBounds throws. With 5 rows that all lack
                                // coordinates, the camera stays put and the banner reports 5.
                                if (missingCoordinatescount < data.getCount()) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build
                                            (), calculatePadding()));
                                }
                                updateBottomView(missingCoordinatescount);
                            }
                        } else {
                            // No rows, so the map is already clear and the banner is hidden.
                            hideBottomView();
                        }
                    }
                });
                break;
            case LOADER_ID_TAGS:
                updateTags(data);
                break;
        }
    }

    private int calculatePadding() {
        int maxPadding = getContext().getResources().getDimensionPixelSize(R.dimen.inbox_map_zoom_padding);
        // Uses the size of the fragment's root view. For a 600 by 1000 px view with a 96 px cap,
        // half of 600 is 300, so 96 is returned. Before layout the size is 0 and no padding is
        // used.
        int mapSize = Math.min(getView().getMeasuredWidth(), getView().getMeasuredHeight());
        if (mapSize <= 0) {
            return 0;
        }

        // Padding is at most half the smaller side, so the padding on two opposite edges cannot
        // exceed the view.
        int padding = mapSize / 2;
        return padding < maxPadding ? padding : maxPadding;
    }

    /**
     * Markers stay on the map until the next inbox load clears it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Returning null keeps the default info window frame, and the map then asks getInfoContents
     * for the inner content.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.inbox_marker_info_content, null);

        // Every marker added in onLoadFinished carries its record as the tag.
        DataRecordMetadata metadata = (DataRecordMetadata) marker.getTag();
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(metadata.getName());

        DispatchMetadata dispatchMetadata = metadata.getDispatchMetadata();
        TextView notes = (TextView) view.findViewById(R.id.notes);
        notes.setVisibility(dispatchMetadata == null || LangUtils.isEmpty(dispatchMetadata.getNotes()) ?
                View.GONE : View.VISIBLE);
        // Notes are shown only when dispatch metadata exists and its notes are not empty.
        if (dispatchMetadata != null && !LangUtils.isEmpty(dispatchMetadata.getNotes())) {
            notes.setVisibility(View.VISIBLE);
            notes.setText(dispatchMetadata.getNotes());
        } else {
            notes.setText("");
            notes.setVisibility(View.GONE);
        }

        view.findViewById(R.id.edit_requested_indicator).setVisibility(
                metadata.isEditRequested() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    protected void onFilterChanged() {
        // Only the inbox query depends on the name filter, so the tags loader is left running.
        getLoaderManager().restartLoader(LOADER_ID_INBOX, null, this);

    }

    @Override
    protected void onTagChanged() {
        if (mFilterTags.isEmpty()) {
            mSelectedTagContainer.setVisibility(View.GONE);
        } else {
            // Relies on the views set up in onCreateView. For tags north and urgent the chip reads
            // north, urgent.
            mSelectedTagTextView.setText(StringUtil.join(mFilterTags, ", "));
            mSelectedTagContainer.setVisibility(View.VISIBLE);
        }
        getLoaderManager().restartLoader(LOADER_ID_INBOX, null, this);
    }

    private SupportMapFragment getMapFragment() {
        // Looked up by R.id.map in the child fragment manager, so the map must be added as a child
        // of this fragment under that id.
        return ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
    }
}
