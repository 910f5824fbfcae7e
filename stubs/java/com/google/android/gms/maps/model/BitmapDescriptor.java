// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps for Android): a
// marker icon. The stand-in map draws no icons; a descriptor just keeps the marker's hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    /** Host's part (not in the library): the hue of this default-marker icon, for tests. */
    public float getHue() {
        return mHue;
    }
}
