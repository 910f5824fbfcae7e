/*
 * Shows data source rows as clustered map markers, lets the user highlight one marker and toggle
 * that row's selection from a bottom sheet, and in lookup mode marks a reference position with a
 * radius circle. Once the map is ready, headers are either built from the lookup metadata or
 * loaded from the database. A values cursor is then loaded, and a background task turns each row
 * with parseable coordinates into a cluster item. A clustering loader then hands only the items
 * inside the visible camera bounds to the cluster manager, and every camera idle after the first
 * full load reruns it. The highlighted row and marker live in one tuple shared by the click
 * listeners, the renderer and the bottom sheet buttons; the host context must implement the
 * position-provider and item-selection interfaces.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.cytario.forms.DataSourceRow;
import com.cytario.forms.LookupMetadata;
import com.cytario.prontoforms.adapters.OnItemSelectedListener;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.data.DBUtil;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.form.Tuple;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.DistanceUtil;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.PixelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides drawing rows, reacts to relative-position changes pushed by the hosting activity, which
 * is also cast to DataSourceViewerActivity for selection, position and draft creation.
 */
public class DataSourceViewerMapFragment extends Fragment implements DataSourceViewerActivity.OnRelativePositionChangeListener {

    private static final String ARGUMENTS_DATA_SOURCE_ID = "arguments_data_source_id";
    private static final String ARGUMENTS_LOOKUP_METADATA = "arguments_lookup_metadata";
    /**
     * The single %s receives the URI-encoded "latitude,longitude" of the highlighted marker.
     */
    private static final String GOOGLE_DIRECTIONS_URI = "https://www.google.com/maps/dir/?api=1&destination=%s";

    public static final String ARGUMENTS_MAP_TYPE = "arguments_map_type";
    public static final String ARGUMENTS_SELECTED_ROW_IDS = "arguments_selected_row_ids";

    public static final int LOADER_ID_HEADERS = 0;
    public static final int LOADER_ID_VALUES = 1;
    public static final int LOADER_ID_VISIBLE_CLUSTERING = 2;

    /**
     * Sentinel for "nothing highlighted". It is compared by identity in the draft button and in
     * onClusterRendered, so clearing the highlight must assign this constant rather than a fresh
     * empty tuple.
     */
    private static final Tuple<DataSourceRow, Marker> ROW_MARKER_NULL = Tuple.create(null, null);

    public static final String STATE_MAP_TYPE = "state_map_type";
    public static final String STATE_SHOULD_ZOOM_MAP = "state_should_zoom_map";
    public static final String STATE_HIGHLIGHTED_MARKER_ROW = "state_highlighted_marker_row";

    /**
     * Kept only so onStop can cancel the marker-building loop.
     */
    private AsyncTask mValuesHandlingAsyncTask;
    private Snackbar mSnackbar;
    private ClusterManager<DataSourceClusterItem> mClusterManager;
    private DataSourceRelativePositionProvider mPositionProvider;
    private BottomSheetBehavior mItemActionViewBehavior;
    private ImageView mSelectRowImageView;
    private LatLng mSelectedPosition;
    private LookupMetadata mLookupMetadata;
    private Marker mMarker;
    private Circle mRadiusCircle;
    private CircleOptions mRadiusCircleOptions;
    private DataSourceQueryParams mParams;
    private Map<String, DataSourceHeader> mOptions;
    private OnItemSelectedListener mListener;
    /**
     * Filled by ValuesHandlingTask on a background thread and snapshotted on the main thread when
     * a ClusteringLoader is created; both sides synchronize on the list itself.
     */
    private List<DataSourceClusterItem> mClusterItems = new ArrayList<>();
    private Set<String> mSelectedItemIds;
    /**
     * First is the highlighted row, second its marker. After state restoration the marker is null
     * until the renderer draws a marker whose row id matches.
     */
    private Tuple<DataSourceRow, Marker> mHighlightedRowMarker = ROW_MARKER_NULL;
    /**
     * Bounds from the last camera idle (or map ready); each clustering run keeps only items inside
     * them.
     */
    private LatLngBounds mVisibleBounds;
    private int mMapType;
    /**
     * Stays false until ValuesHandlingTask finishes, so camera moves before then do not restart
     * clustering over an incomplete item list.
     */
    private boolean mLoadFinished;
    /**
     * Zooming happens at most once; the flag is saved in state so a recreated fragment does not
     * zoom again.
     */
    private boolean mShouldZoomMap = true;

    /**
     * The lookup metadata is optional; its presence in the arguments is what switches the fragment
     * into lookup mode.
     */
    public static DataSourceViewerMapFragment newInstance(String dataSourceId, ArrayList<String> selectedRowIds, int mapType, LookupMetadata lookupMetadata) {
        DataSourceViewerMapFragment fragment = new DataSourceViewerMapFragment();
        Bundle arguments = new Bundle();
        arguments.putString(DataSourceViewerMapFragment.ARGUMENTS_DATA_SOURCE_ID, dataSourceId);
        arguments.putStringArrayList(DataSourceViewerMapFragment.ARGUMENTS_SELECTED_ROW_IDS, selectedRowIds);
        arguments.putInt(DataSourceViewerMapFragment.ARGUMENTS_MAP_TYPE, mapType);
        if (lookupMetadata != null) {
            arguments.putSerializable(DataSourceViewerMapFragment.ARGUMENTS_LOOKUP_METADATA, lookupMetadata);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_source_viewer_map, container, false);

        // In lookup mode the circle options are built once with the filter radius and reused for
        // every redraw, only the center changing.
        if (getArguments().containsKey(DataSourceViewerMapFragment.ARGUMENTS_LOOKUP_METADATA)) {
            mLookupMetadata = (LookupMetadata) getArguments().getSerializable(DataSourceViewerMapFragment.ARGUMENTS_LOOKUP_METADATA);
            mRadiusCircleOptions = new CircleOptions()
                    .radius(mLookupMetadata.getLocationFilter().getRadius())
                    .strokeColor(ContextCompat.getColor(getActivity(), R.color.map_radius_stroke_color))
                    .fillColor(ContextCompat.getColor(getActivity(), R.color.map_radius_fill_color))
                    .strokeWidth(PixelUtil.dpToPx(1));
        }

        // On first creation the selection comes from the arguments; after recreation it comes from
        // the activity, which holds the current selection. Either way it is copied into a set this
        // fragment mutates itself.
        mSelectedItemIds = new HashSet<>(savedInstanceState == null
                ? (Collection<String>) getArguments().getSerializable(ARGUMENTS_SELECTED_ROW_IDS)
                : ((DataSourceViewerActivity) getActivity()).getSelectedRowIds()
        );

        initItemActionViewBehavior(view);

        // All listeners and the first load are set up here, so no data is loaded before the map
        // exists.
        getMapFragment().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mClusterManager = new ClusterManager<>(getActivity(), googleMap);
                mClusterManager.setRenderer(new ClusterItemRenderer(getContext(), googleMap, mClusterManager));

                googleMap.setMapType(getArguments().getInt(ARGUMENTS_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL));
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                // Tagged markers are individual rows (the renderer sets the tag); cluster markers
                // carry no tag and leave the highlight unchanged. The previous marker is
                // recoloured after the tuple changes, so updateMarkerColor no longer sees it as
                // highlighted.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (marker.getTag() != null) {
                            Marker previousMarker = mHighlightedRowMarker.second;
                            mHighlightedRowMarker = Tuple.create((DataSourceRow) marker.getTag(), marker);
                            highlightMarker(marker);
                            if (previousMarker != null && !previousMarker.equals(marker)) {
                                updateMarkerColor(previousMarker);
                            }
                        }

                        // Delegating still lets the cluster manager handle its own marker clicks
                        // after the highlight bookkeeping.
                        return mClusterManager.onMarkerClick(marker);
                    }
                });
                // Info windows and their clicks are routed through the cluster manager, which owns
                // the rendered markers.
                googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                googleMap.setOnInfoWindowClickListener(mClusterManager);
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        removeHighlight();
                    }
                });

                // The bounds must be stored before restarting the loader, because
                // ClusteringCallback.onCreateLoader reads mVisibleBounds when it builds the new
                // ClusteringLoader.
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        mClusterManager.onCameraIdle();
                        mVisibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                        if (mLoadFinished) {
                            getLoaderManager().restartLoader(LOADER_ID_VISIBLE_CLUSTERING, null, new ClusteringCallback());
                        }
                    }
                });

                // A long press moves the reference marker (and circle in lookup mode) and reports
                // the new position to the host.
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng position) {
                        setMarker(position, googleMap);
                        mPositionProvider.setRelativePosition(position);
                    }
                });

                // Initial bounds are captured here so the first clustering run after loading has
                // bounds even if no camera idle has occurred yet.
                mVisibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                // Lookup mode skips the header query and loads values straight away; otherwise
                // HeadersLoaderCallback calls loadValues once the headers arrive.
                if (isLookup()) {
                    loadValues(createLookupDataSourceHeaders());
                } else {
                    getLoaderManager().initLoader(LOADER_ID_HEADERS, null, new HeadersLoaderCallback());
                }
            }
        });

        // The snackbar is created only if the child map fragment already has its view;
        // ValuesHandlingTask uses it for progress text.
        if (getMapFragment().getView() != null) {
            mSnackbar = Snackbar.make(getMapFragment().getView(), "", Snackbar.LENGTH_INDEFINITE);
        }

        // Taken from the arguments first; a saved map type then overrides it through setMapType
        // once the map is ready.
        mMapType = getArguments().getInt(ARGUMENTS_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        mParams = new DataSourceQueryParams(getArguments().getString(ARGUMENTS_DATA_SOURCE_ID));

        if (savedInstanceState != null) {
            mShouldZoomMap = savedInstanceState.getBoolean(STATE_SHOULD_ZOOM_MAP);

            setMapType(savedInstanceState.getInt(STATE_MAP_TYPE));

            // Only the row is restored; the marker half stays null until ClusterItemRenderer finds
            // the matching item.
            if (savedInstanceState.containsKey(STATE_HIGHLIGHTED_MARKER_ROW)) {
                mHighlightedRowMarker = Tuple.create((DataSourceRow) savedInstanceState.getParcelable(STATE_HIGHLIGHTED_MARKER_ROW), null);
            }
        }

        return view;
    }

    /**
     * Lookup columns are addressed as "C" plus their index, e.g. display index 3 gives "C3".
     * Coordinate columns and a synthetic distance header are added only when both coordinate
     * indexes are set.
     */
    private List<DataSourceHeader> createLookupDataSourceHeaders() {
        List<DataSourceHeader> headers = new ArrayList<>();
        headers.add(new DataSourceHeader("C" + mLookupMetadata.getDisplayColumnIndex()));
        if (mLookupMetadata.getLatitudeColumnIndex() != null && mLookupMetadata.getLongitudeColumnIndex() != null) {
            headers.add(new DataSourceHeader("C" + mLookupMetadata.getLatitudeColumnIndex()));
            headers.add(new DataSourceHeader("C" + mLookupMetadata.getLongitudeColumnIndex()));
            DataSourceHeader distanceHeader = new DataSourceHeader();
            distanceHeader.setIdentifier("distance");
            distanceHeader.setName("distance");
            distanceHeader.setDescription("distance");
            headers.add(distanceHeader);
        }
        return headers;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In lookup mode with nothing selected and no reference marker yet, places the marker at
        // the activity's relative position and zooms there; the mMarker check keeps this from
        // repeating onRelativePositionChanged's work.
        getMapFragment().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                LatLng position = ((DataSourceViewerActivity) getActivity()).getRelativePosition();
                if ((mSelectedItemIds == null || mSelectedItemIds.isEmpty()) && mMarker == null && isLookup() && position != null) {
                    setMarker(position, googleMap);
                    zoomMap(position, googleMap);
                }
            }
        });
    }

    private boolean isLookup() {
        return mLookupMetadata != null;
    }

    /**
     * Only one reference marker exists at a time; its violet hue keeps it apart from row markers,
     * which use default, azure or green.
     */
    private void setMarker(LatLng position, GoogleMap googleMap) {
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = googleMap.addMarker(new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));

        if (isLookup()) {
           drawRadiusCircle(position, googleMap);
        }
    }

    /**
     * Only reached in lookup mode, where mRadiusCircleOptions has been built; center() sets the
     * center on the shared options before the circle is added.
     */
    private void drawRadiusCircle(LatLng position, GoogleMap googleMap) {
        if (mRadiusCircle != null) {
            mRadiusCircle.remove();
        }

        mRadiusCircle = googleMap.addCircle(mRadiusCircleOptions.center(position));
    }

    public DataSourceRow getHighlightedRow() {
        return mHighlightedRowMarker.first;
    }

    /**
     * Acts only when a marker is attached. The tuple is reset before recolouring so
     * updateMarkerColor picks the selected or default colour instead of green.
     */
    private void removeHighlight() {
        if (mHighlightedRowMarker.second != null) {
            mItemActionViewBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            Marker marker = mHighlightedRowMarker.second;
            mHighlightedRowMarker = ROW_MARKER_NULL;
            updateMarkerColor(marker);
        }
    }

    /**
     * The button icon shows whether the row is already selected; the marker must carry a
     * DataSourceRow tag.
     */
    private void highlightMarker(Marker marker) {
        DataSourceRow dataSourceRow = (DataSourceRow) marker.getTag();
        if (mSelectedItemIds.contains(dataSourceRow.getId())) {
            mSelectRowImageView.setImageResource(R.drawable.ic_check_circle_black_24dp);
        } else {
            mSelectRowImageView.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
        }
        mItemActionViewBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void initItemActionViewBehavior(View view) {
        View bottomSheet = view.findViewById(R.id.design_bottom_sheet);
        mItemActionViewBehavior = BottomSheetBehavior.from(bottomSheet);
        // A peek height of 0 makes the collapsed sheet disappear completely, so collapsed means
        // hidden.
        mItemActionViewBehavior.setPeekHeight(0);
        mItemActionViewBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        mSelectRowImageView = (ImageView) bottomSheet.findViewById(R.id.button_add);
        // Toggles the highlighted row in the local selection, updates the icon, tells the host,
        // then reclusters so marker colours are redrawn with the new selection.
        mSelectRowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataSourceRow row = mHighlightedRowMarker.first;
                if (!mSelectedItemIds.contains(row.getId())) {
                    mSelectedItemIds.add(row.getId());
                    mSelectRowImageView.setImageResource(R.drawable.ic_check_circle_black_24dp);
                    mListener.onItemSelected(row, true);
                } else {
                    mSelectedItemIds.remove(row.getId());
                    mSelectRowImageView.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
                    mListener.onItemSelected(row, false);
                }

                mClusterManager.cluster();
            }
        });

        // Draft creation is offered only outside lookup mode.
        if (isLookup()) {
            bottomSheet.findViewById(R.id.button_create_draft).setVisibility(View.GONE);
        } else {
            bottomSheet.findViewById(R.id.button_create_draft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Identity check against the sentinel, so a restored row whose marker is not
                    // yet attached still counts as highlighted.
                    if (mHighlightedRowMarker != DataSourceViewerMapFragment.ROW_MARKER_NULL) {
                        ((DataSourceViewerActivity) getActivity()).createSingleDraft();
                        removeHighlight();
                    }
                }
            });
        }

        bottomSheet.findViewById(R.id.button_direction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a marker at 45.5,-73.6 yields destination=45.5%2C-73.6, since
                // Uri.encode escapes the comma.
                if (mHighlightedRowMarker.second != null) {
                    LatLng position = mHighlightedRowMarker.second.getPosition();
                    Uri gmmIntentUri = Uri.parse(String.format(GOOGLE_DIRECTIONS_URI, Uri.encode(position.latitude + "," + position.longitude)));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts throw ClassCastException if the host does not implement these interfaces.
        mPositionProvider = (DataSourceRelativePositionProvider) context;
        mListener = (OnItemSelectedListener) context;
    }

    private SupportMapFragment getMapFragment() {
        // Looked up by id on every call; the map fragment lives in this fragment's layout.
        return (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * mMapType is updated only once the map is ready, so saved state holds the type actually
     * applied.
     */
    public void setMapType(final int mapType) {
        getMapFragment().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMapType = mapType;
                map.setMapType(mapType);
            }
        });
    }

    /**
     * Restarting clustering ends in cluster(), which re-renders the markers and so recolours them
     * for the new selection.
     */
    public void setSelectedItemIds(Set<String> selectedIds) {
        mSelectedItemIds = new HashSet<>(selectedIds);
        getLoaderManager().restartLoader(LOADER_ID_VISIBLE_CLUSTERING, null, new ClusteringCallback());
    }

    /**
     * Drops the highlight and the whole selection, then reclusters so every marker is redrawn with
     * the cleared state.
     */
    public void deselectAllItems() {
        mItemActionViewBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mHighlightedRowMarker = ROW_MARKER_NULL;
        mSelectedItemIds.clear();
        getLoaderManager().restartLoader(LOADER_ID_VISIBLE_CLUSTERING, null, new ClusteringCallback());
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel(false) does not interrupt the thread; the marker loop stops at its next
        // isCancelled check.
        if (mValuesHandlingAsyncTask != null) {
            mValuesHandlingAsyncTask.cancel(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_SHOULD_ZOOM_MAP, mShouldZoomMap);
        outState.putInt(STATE_MAP_TYPE, mMapType);
        // Only the row is parcelable; the marker is re-attached by the renderer after recreation.
        if (mHighlightedRowMarker.first != null) {
            outState.putParcelable(STATE_HIGHLIGHTED_MARKER_ROW, mHighlightedRowMarker.first);
        }
    }

    @Override
    public void onRelativePositionChanged(final LatLng position) {
        // Only the first reported position is used in lookup mode; once a marker exists, through
        // this path, the map-ready path or a long press, later changes do not move it.
        if (isLookup() && mMarker == null) {
            getMapFragment().getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    setMarker(position, googleMap);
                    zoomMap(position, googleMap);
                }
            });
        }
    }

    private void zoomMap(LatLng position, GoogleMap googleMap) {
        // Only called on lookup paths, since the zoom depends on the lookup filter radius; the
        // flag limits it to one zoom.
        if (mShouldZoomMap && position != null && googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, calculateZoomLevel(mLookupMetadata.getLocationFilter().getRadius())));
            mShouldZoomMap = false;
        }
    }

    // Zoom level at which a circle of the given radius fits into the smaller side of the map view.
    private float calculateZoomLevel(int radius) {
        // Example: a 1080x1920 px view at 480 dpi gives 360x640 dp; with a 1000 m radius,
        // 4E07/2000 = 20000, times 360/256 gives 28125, and log2 of that is about 14.8. Without a
        // view the result is 0, the whole-world zoom.
        View mapView = getView();
        if (mapView == null) {
            return 0;
        }
        // The product and division are done in int arithmetic before widening, so the dp value is
        // truncated, e.g. 1081 px at 480 dpi gives 360.
        double widthInDp = mapView.getMeasuredWidth() * 160 / getResources().getDisplayMetrics().densityDpi;
        double heightInDp = mapView.getMeasuredHeight() * 160 / getResources().getDisplayMetrics().densityDpi;
        // 4E07 approximates the earth's circumference in meters
        return (float) (Math.log(4E07 / (radius * 2) * (Math.min(widthInDp, heightInDp) / 256.0)) / Math.log(2.0));
    }

    /**
     * Wraps one row with its position so the renderer can tag the drawn marker with the row.
     */
    class DataSourceClusterItem implements ClusterItem {
        private final LatLng mPosition;
        private final String mTitle;
        private final String mSnippet;
        private DataSourceRow mDataSourceRow;

        DataSourceClusterItem(LatLng position, String title, String snippet, DataSourceRow dataSourceRow) {
            mPosition = position;
            mTitle = title;
            mSnippet = snippet;

            mDataSourceRow = dataSourceRow;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getSnippet() {
            return mSnippet;
        }
    }

    /**
     * initLoader reuses an existing values loader with this id, replacing only its callbacks. The
     * headers go into mParams first because onCreateLoader builds the loader from mParams.
     */
    private void loadValues(Collection<DataSourceHeader> headers) {
        mParams.setHeaders(new ArrayList<>(headers));
        getLoaderManager().initLoader(LOADER_ID_VALUES, null, new ValuesLoaderCallback());
    }

    /**
     * Colour priority: the highlighted marker is green, otherwise a selected row is azure,
     * otherwise the default hue.
     */
    private void updateMarkerColor(Marker marker) {
        if (marker.equals(mHighlightedRowMarker.second)) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        } else if (marker.getTag() != null
                && mSelectedItemIds.contains(((DataSourceRow) marker.getTag()).getId())) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        } else {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker());
        }
    }

    /**
     * Produces a map keyed by role; ValuesHandlingTask later reads the "lat", "lon", "title" and
     * "desc" entries.
     */
    private class HeadersLoaderCallback implements LoaderManager.LoaderCallbacks<Map<String, DataSourceHeader>> {
        @Override
        public Loader<Map<String, DataSourceHeader>> onCreateLoader(int id, Bundle args) {
            return new HeadersWithOptionsLoader(getActivity(), mParams.getDataSourceId());
        }

        @Override
        public void onLoadFinished(Loader<Map<String, DataSourceHeader>> loader, Map<String, DataSourceHeader> data) {
            // Kept for ValuesHandlingTask, which reads column identifiers from it on a background
            // thread.
            mOptions = data;
            loadValues(mOptions.values());
        }

        @Override
        public void onLoaderReset(Loader<Map<String, DataSourceHeader>> loader) {

        }
    }

    /**
     * Static so the loader, which can outlive a configuration change, holds no reference to the
     * fragment.
     */
    private static class HeadersWithOptionsLoader extends AbstractAsyncTaskLoader<Map<String, DataSourceHeader>> {
        private String mDataSourceId;

        HeadersWithOptionsLoader(Context context, String dataSourceId) {
            super(context);
            mDataSourceId = dataSourceId;
        }

        @Override
        public Map<String, DataSourceHeader> loadInBackground() {
            return DataSourceOpenHelper.getInstance(getContext(), mDataSourceId).queryHeadersWithOptions();
        }
    }

    private class ValuesLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new DataSourceValuesLoader(getActivity(), mParams, mLookupMetadata);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor leaves the map empty and mLoadFinished false, so camera moves never
            // trigger clustering.
            if (data != null) {
                mValuesHandlingAsyncTask = new ValuesHandlingTask(data).execute();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Converts the cursor into cluster items off the main thread, reporting progress through the
     * snackbar.
     */
    private class ValuesHandlingTask extends AsyncTask<Void, Integer, Void> {

        private Cursor mCursor;
        private int mCount;

        ValuesHandlingTask(Cursor cursor) {
            mCursor = cursor;
            // The count is read once so progress text has a fixed total.
            mCount = mCursor.getCount();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSnackbar.setText("Begin markers handling");
            mSnackbar.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mClusterItems) {
                mClusterItems.clear();
            }
            // Rewinds to before the first row so a cursor delivered again is read from its start.
            mCursor.moveToPosition(-1);
            while (mCursor.moveToNext() && !isCancelled()) {
                String id = CursorUtils.getString(mCursor, "_id");

                Double latitude;
                Double longitude;

                // In lookup mode without both coordinate columns, every row ends up skipped below.
                if (isLookup()) {
                    if (mLookupMetadata.getLatitudeColumnIndex() != null && mLookupMetadata.getLongitudeColumnIndex() != null) {
                        latitude = DistanceUtil.parseCoordinate(CursorUtils.getString(mCursor, "C" + mLookupMetadata.getLatitudeColumnIndex()));
                        longitude = DistanceUtil.parseCoordinate(CursorUtils.getString(mCursor, "C" + mLookupMetadata.getLongitudeColumnIndex()));
                    } else {
                        latitude = null;
                        longitude = null;
                    }
                } else {
                    // Outside lookup mode the coordinate column names come from the headers
                    // registered under "lat" and "lon".
                    latitude = DistanceUtil.parseCoordinate(CursorUtils.getString(mCursor, mOptions.get("lat").getIdentifier()));
                    longitude = DistanceUtil.parseCoordinate(CursorUtils.getString(mCursor, mOptions.get("lon").getIdentifier()));
                }

                // Rows with missing or unparseable coordinates get no item and never appear on the
                // map.
                if (latitude == null || longitude == null) {
                    continue;
                }

                LatLng latLng = new LatLng(latitude, longitude);
                // When several selected rows have coordinates, the last one read wins; lookup mode
                // zooms to it after clustering.
                if (mSelectedItemIds.contains(id)) {
                    mSelectedPosition = latLng;
                }

                String title = null;
                String snippet = null;

                if (!isLookup()) {
                    String titleColumn = mOptions.containsKey("title") ? mOptions.get("title").getIdentifier() : null;
                    String snippetColumn = mOptions.containsKey("desc") ? mOptions.get("desc").getIdentifier() : null;
                    if (titleColumn != null) {
                        title = CursorUtils.getString(mCursor, titleColumn);
                    }

                    if (snippetColumn != null) {
                        snippet = CursorUtils.getString(mCursor, snippetColumn);
                    }
                }

                // The row is built from every column of the current cursor position.
                DataSourceRow row = new DataSourceRow(DBUtil.mapRow(mCursor));
                synchronized (mClusterItems) {
                    mClusterItems.add(new DataSourceClusterItem(latLng, title, snippet, row));
                }

                // Progress is published at cursor positions 0, 1000, 2000 and so on; skipped rows
                // still count toward the position.
                if (mCursor.getPosition() % 1000 == 0) {
                    publishProgress(mCursor.getPosition());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // E.g. "2000/5000 markers were handled", with the total taken from the cursor count.
            mSnackbar.setText(String.format("%s/%s markers were handled", values[0], mCount));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            mSnackbar.dismiss();
            // mLoadFinished is set only after the first clustering load starts, so later camera
            // idles restart it. If a clustering loader already exists, initLoader reuses it.
            getLoaderManager().initLoader(LOADER_ID_VISIBLE_CLUSTERING, null, new ClusteringCallback());
            mLoadFinished = true;
        }
    }

    private class ClusteringCallback implements LoaderManager.LoaderCallbacks<List<DataSourceClusterItem>> {

        @Override
        public Loader<List<DataSourceClusterItem>> onCreateLoader(int id, Bundle args) {
            // The loader copies the shared list in its constructor, so the copy is taken while
            // holding the list's lock.
            synchronized (mClusterItems) {
                return new ClusteringLoader(getActivity(), mClusterItems, mVisibleBounds, mClusterManager);
            }
        }

        @Override
        public void onLoadFinished(Loader<List<DataSourceClusterItem>> loader, List<DataSourceClusterItem> data) {
            // The loader has already replaced the manager's items, and this re-renders them; the
            // returned list itself is not used.
            mClusterManager.cluster();

            // Zooms to the selected row's position in lookup mode; zoomMap ignores the call once a
            // zoom has happened.
            if (isLookup()) {
                getMapFragment().getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (mSelectedPosition != null) {
                            zoomMap(mSelectedPosition, googleMap);
                        }
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<List<DataSourceClusterItem>> loader) {

        }
    }

    /**
     * Keeps only items inside the visible bounds and replaces the cluster manager's items with
     * them, so only on-screen rows are clustered and drawn.
     */
    private static class ClusteringLoader extends AbstractAsyncTaskLoader<List<DataSourceClusterItem>> {
        private List<DataSourceClusterItem> mClusterItems;
        private LatLngBounds mVisibleBounds;
        private ClusterManager<DataSourceClusterItem> mClusterManager;

        ClusteringLoader(Context context, List<DataSourceClusterItem> items, LatLngBounds visibleBounds, ClusterManager<DataSourceClusterItem> clusterManager) {
            super(context);

            // Copied so the background loop iterates a snapshot unaffected by later changes to the
            // fragment's list.
            mClusterItems = new ArrayList<>(items);
            mVisibleBounds = visibleBounds;
            mClusterManager = clusterManager;
        }

        @Override
        public List<DataSourceClusterItem> loadInBackground() {
            List<DataSourceClusterItem> visibleMarkers = new ArrayList<>();

            for (DataSourceClusterItem item : mClusterItems) {
                if (mVisibleBounds.contains(item.getPosition())) {
                    visibleMarkers.add(item);
                }
            }

            // Clearing before adding means items that scrolled out of view are dropped from the
            // manager.
            mClusterManager.clearItems();
            mClusterManager.addItems(visibleMarkers);

            return visibleMarkers;
        }
    }

    private class ClusterItemRenderer extends DefaultClusterRenderer<DataSourceClusterItem> {
        ClusterItemRenderer(Context context, GoogleMap map, ClusterManager<DataSourceClusterItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onClusterItemRendered(DataSourceClusterItem clusterItem, Marker marker) {
            // The tag is what lets marker clicks, colouring and highlighting find the row behind a
            // marker.
            marker.setTag(clusterItem.mDataSourceRow);
            // Re-attaches a restored highlight: when the row is known but has no marker yet, the
            // first rendered marker with the same row id becomes the highlighted one and the sheet
            // opens.
            if (mHighlightedRowMarker.second == null
                    && mHighlightedRowMarker.first != null
                    && LangUtils.equals(clusterItem.mDataSourceRow.getId(), mHighlightedRowMarker.first.getId())) {
                mHighlightedRowMarker = Tuple.create(mHighlightedRowMarker.first, marker);
                highlightMarker(marker);
            } else if (marker.equals(mHighlightedRowMarker.second)) {
                highlightMarker(marker);
            }
            // Colour is applied after any highlight change above, so a newly attached highlight is
            // drawn green.
            updateMarkerColor(marker);

            super.onClusterItemRendered(clusterItem, marker);
        }

        @Override
        protected void onClusterRendered(Cluster<DataSourceClusterItem> cluster, Marker marker) {
            // When the highlighted row is absorbed into a cluster, its single marker is gone, so
            // the highlight is dropped and the sheet collapses; removeHighlight acts only if a
            // marker was attached.
            if (mHighlightedRowMarker != ROW_MARKER_NULL && mHighlightedRowMarker.first != null) {

                for (DataSourceClusterItem clusterItem : cluster.getItems()) {
                    if (LangUtils.equals(clusterItem.mDataSourceRow.getId(), mHighlightedRowMarker.first.getId())) {
                        removeHighlight();
                        break;
                    }
                }
            }

            super.onClusterRendered(cluster, marker);
        }
    }
}
