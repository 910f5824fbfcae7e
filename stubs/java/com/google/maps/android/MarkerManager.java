// Stand-in for com.google.maps.android.MarkerManager (Google Maps Android utility library): hands
// the map's info-window requests to whoever draws marker windows. No custom window is set up here,
// so it gives null and the map shows its default window (title and snippet).
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MarkerManager implements GoogleMap.InfoWindowAdapter {

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
