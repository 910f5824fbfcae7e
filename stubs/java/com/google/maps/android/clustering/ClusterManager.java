// Stand-in for com.google.maps.android.clustering.ClusterManager (Google Maps Android utility
// library). It keeps the items; cluster() groups them on a grid of 100 dp cells at the map's
// current zoom and hands the groups to the renderer, which draws a group of fewer than four items
// as one marker per item and a bigger one as one cluster marker. The map's camera-idle, marker-click
// and info-window-click events are passed here; as no cluster or item listeners are set up, clicks
// are left to the map's default handling.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private static final double CELL_SIZE_DP = 100.0;

    private final GoogleMap mMap;
    private final MarkerManager mMarkerManager = new MarkerManager();
    private final List<T> mItems = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DefaultClusterRenderer<T> mRenderer;
    private float mClusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        mRenderer = renderer;
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public void addItems(Collection<T> items) {
        synchronized (mItems) {
            mItems.addAll(items);
        }
    }

    public void clearItems() {
        synchronized (mItems) {
            mItems.clear();
        }
    }

    /** Groups the items and redraws them (on the main thread). */
    public void cluster() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    cluster();
                }
            });
            return;
        }
        float zoom = mMap.getCameraPosition().zoom;
        mClusteredZoom = zoom;
        double cell = CELL_SIZE_DP / (256.0 * Math.pow(2.0, zoom));
        Map<String, List<T>> cells = new LinkedHashMap<>();
        synchronized (mItems) {
            for (T item : mItems) {
                LatLng p = item.getPosition();
                double x = (p.longitude + 180.0) / 360.0;
                double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude))));
                double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
                String key = (long) Math.floor(x / cell) + ":" + (long) Math.floor(y / cell);
                List<T> list = cells.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    cells.put(key, list);
                }
                list.add(item);
            }
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> items : cells.values()) {
            clusters.add(new StaticCluster<>(items));
        }
        mRenderer.onClustersChanged(clusters);
    }

    /** Groups again when the zoom changed since the last grouping. */
    @Override
    public void onCameraIdle() {
        if (mClusteredZoom >= 0 && mMap.getCameraPosition().zoom != mClusteredZoom) {
            cluster();
        }
    }

    /** No cluster or item click listener is set up, so the map's default handling runs. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /** No info-window click listener is set up for clusters or items. */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {

        private final List<T> mItems;
        private final LatLng mPosition;

        StaticCluster(List<T> items) {
            mItems = Collections.unmodifiableList(new ArrayList<>(items));
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            mPosition = new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
