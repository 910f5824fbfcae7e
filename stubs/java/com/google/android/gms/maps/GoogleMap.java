// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps for Android): a plain map, not a
// renderer. It keeps the markers, circles, camera position (Web Mercator: 256 dp per world at zoom
// 0, starting on 0,0 at zoom 0), map type and listeners, and shows itself as a plain coloured view
// (the SupportMapFragment's) that holds the open info window.
//
// Host's part (not in the library): what a user does on a real map is done through the perform*
// methods (clicks, long clicks, the my-location button); getMarkers/getCircles/getInfoWindowView
// show what the app put on the map.
package com.google.android.gms.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True if the listener handled the click; false lets the map centre on the marker and open its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to use the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The window's contents, or null for the default title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        /** True if the listener handled the click; false lets the map move to the device's location. */
        boolean onMyLocationButtonClick();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private FrameLayout mView;
    private View mInfoWindowView;

    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnCameraIdleListener mCameraIdleListener;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;

    GoogleMap() {
    }

    /** Called by SupportMapFragment with its view; a new size is a camera change (camera idle follows). */
    void attachView(FrameLayout view) {
        mView = view;
        updateBackground();
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    postCameraIdle();
                }
            }
        });
    }

    // ---- markers, circles

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        synchronized (mMarkers) {
            mMarkers.add(marker);
        }
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(mCircles, options);
        synchronized (mCircles) {
            mCircles.add(circle);
        }
        return circle;
    }

    /** Removes every marker and circle (and closes the info window). */
    public void clear() {
        hideInfoWindow();
        synchronized (mMarkers) {
            mMarkers.clear();
        }
        synchronized (mCircles) {
            mCircles.clear();
        }
    }

    /** Host's part: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        synchronized (mMarkers) {
            return new ArrayList<>(mMarkers);
        }
    }

    /** Host's part: the circles now on the map, oldest first. */
    public List<Circle> getCircles() {
        synchronized (mCircles) {
            return new ArrayList<>(mCircles);
        }
    }

    // ---- type, settings, camera

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
        updateBackground();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Needs the location permission, as on a device. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && mView != null
                && mView.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mView.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** Moves at once; the camera idle listener is called afterwards on the main thread. */
    public void moveCamera(CameraUpdate update) {
        if (update.mBounds == null) {
            mCameraPosition = CameraPosition.fromLatLngZoom(update.mTarget, clampZoom(update.mZoom));
        } else {
            mCameraPosition = fit(update.mBounds, update.mPadding);
        }
        postCameraIdle();
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    /** Draws the map view into a bitmap, handed to the callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        int width = mView != null ? Math.max(1, mView.getWidth()) : 1;
        int height = mView != null ? Math.max(1, mView.getHeight()) : 1;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (mView != null) {
            mView.draw(new Canvas(bitmap));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // ---- listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    // ---- host's part: user actions

    /** Host's part: a tap on the map (not on a marker); it also closes the info window. */
    public void performMapClick(LatLng point) {
        hideInfoWindow();
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(point);
        }
    }

    /** Host's part: a long press on the map. */
    public void performMapLongClick(LatLng point) {
        if (mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * Host's part: a tap on a marker. Unless the listener handles it, the camera centres on the
     * marker and its info window opens.
     */
    public void performMarkerClick(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCameraPosition.zoom));
        showInfoWindow(marker);
    }

    /** Host's part: a tap on the open info window of the marker. */
    public void performInfoWindowClick(Marker marker) {
        if (mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * Host's part: a tap on the my-location button (shown only when my location is enabled).
     * Unless the listener handles it, the camera moves to the device's last known location.
     */
    @SuppressLint("MissingPermission")
    public void performMyLocationButtonClick() {
        if (!mMyLocationEnabled) {
            return;
        }
        if (mMyLocationButtonClickListener != null && mMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (mView == null) {
            return;
        }
        LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(best.getLatitude(), best.getLongitude()),
                    mCameraPosition.zoom));
        }
    }

    /** Host's part: the open info window's view (null when none is open). */
    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    // ---- inner workings

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View view = null;
        if (mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                View contents = mInfoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    view = frame(contents);
                }
            }
        }
        if (view == null && marker.getTitle() != null && mView != null) {
            LinearLayout contents = new LinearLayout(mView.getContext());
            contents.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(contents.getContext());
            title.setText(marker.getTitle());
            contents.addView(title);
            if (marker.getSnippet() != null) {
                TextView snippet = new TextView(contents.getContext());
                snippet.setText(marker.getSnippet());
                contents.addView(snippet);
            }
            view = frame(contents);
        }
        if (view != null) {
            mInfoWindowView = view;
            if (mView != null) {
                mView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
    }

    private View frame(View contents) {
        FrameLayout frame = new FrameLayout(contents.getContext());
        frame.setBackgroundColor(Color.WHITE);
        int padding = (int) (8 * contents.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(contents);
        return frame;
    }

    private void hideInfoWindow() {
        if (mInfoWindowView != null && mView != null) {
            mView.removeView(mInfoWindowView);
        }
        mInfoWindowView = null;
    }

    private void updateBackground() {
        if (mView != null) {
            mView.setBackgroundColor(mMapType == MAP_TYPE_SATELLITE ? Color.rgb(0x3c, 0x4a, 0x32)
                    : mMapType == MAP_TYPE_NONE ? Color.WHITE : Color.rgb(0xe8, 0xe4, 0xd8));
        }
    }

    private void postCameraIdle() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraIdleListener != null) {
                    mCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private static float clampZoom(float zoom) {
        return Math.max(0f, Math.min(MAX_ZOOM, zoom));
    }

    /** Size of the whole world in pixels at this zoom. */
    private double worldSize(float zoom) {
        float density = mView != null ? mView.getResources().getDisplayMetrics().density : 1f;
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    private static double toX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double toLongitude(double x) {
        return x * 360.0 - 180.0;
    }

    private static double toLatitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private LatLngBounds visibleBounds() {
        LatLng target = mCameraPosition.target;
        double world = worldSize(mCameraPosition.zoom);
        double halfWidth = (mView != null ? mView.getWidth() : 0) / world / 2;
        double halfHeight = (mView != null ? mView.getHeight() : 0) / world / 2;
        double x = toX(target.longitude);
        double y = toY(target.latitude);
        double north = toLatitude(Math.max(0, y - halfHeight));
        double south = toLatitude(Math.min(1, y + halfHeight));
        if (halfWidth >= 0.5) {
            return new LatLngBounds(new LatLng(south, -180), new LatLng(north, 179.999999));
        }
        return new LatLngBounds(new LatLng(south, toLongitude(x - halfWidth)), new LatLng(north, toLongitude(x + halfWidth)));
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        int width = mView != null ? mView.getWidth() : 0;
        int height = mView != null ? mView.getHeight() : 0;
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        double west = toX(bounds.southwest.longitude);
        double dx = toX(bounds.northeast.longitude) - west;
        if (dx < 0) {
            dx += 1;
        }
        double north = toY(bounds.northeast.latitude);
        double dy = toY(bounds.southwest.latitude) - north;
        double base = worldSize(0f);
        double zoomX = dx > 0 ? Math.log(Math.max(1, width - 2 * padding) / (base * dx)) / Math.log(2) : MAX_ZOOM;
        double zoomY = dy > 0 ? Math.log(Math.max(1, height - 2 * padding) / (base * dy)) / Math.log(2) : MAX_ZOOM;
        LatLng center = new LatLng(toLatitude(north + dy / 2), toLongitude(west + dx / 2));
        return CameraPosition.fromLatLngZoom(center, clampZoom((float) Math.min(zoomX, zoomY)));
    }
}
