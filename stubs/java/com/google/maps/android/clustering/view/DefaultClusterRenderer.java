// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (Google Maps Android
// utility library): puts the ClusterManager's groups on the map as markers. A group of fewer than
// four items gets one marker per item (an item keeps its marker while it stays unclustered), a
// bigger group one cluster marker. After each drawing pass the hooks are called with every item
// marker and cluster marker on the map.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap mMap;
    private Map<T, Marker> mItemMarkers = new IdentityHashMap<>();
    private List<Marker> mClusterMarkers = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /** Called by ClusterManager (on the main thread) with the new groups. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : mClusterMarkers) {
            marker.remove();
        }
        mClusterMarkers = new ArrayList<>();
        Map<T, Marker> itemMarkers = new IdentityHashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() < MIN_CLUSTER_SIZE) {
                for (T item : cluster.getItems()) {
                    Marker marker = mItemMarkers.remove(item);
                    if (marker == null) {
                        marker = mMap.addMarker(new MarkerOptions().position(item.getPosition())
                                .title(item.getTitle()).snippet(item.getSnippet()));
                    }
                    itemMarkers.put(item, marker);
                    onClusterItemRendered(item, marker);
                }
            } else {
                Marker marker = mMap.addMarker(new MarkerOptions().position(cluster.getPosition()));
                mClusterMarkers.add(marker);
                onClusterRendered(cluster, marker);
            }
        }
        for (Marker marker : mItemMarkers.values()) {
            marker.remove();
        }
        mItemMarkers = itemMarkers;
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }
}
