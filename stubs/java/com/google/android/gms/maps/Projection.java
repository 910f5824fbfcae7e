// Stand-in for com.google.android.gms.maps.Projection (Google Maps for Android): what part of the
// world the map view shows at the current camera (Web Mercator, 256 dp per world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion mVisibleRegion;

    Projection(VisibleRegion visibleRegion) {
        mVisibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
