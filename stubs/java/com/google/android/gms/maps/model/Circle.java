// Stand-in for com.google.android.gms.maps.model.Circle (Google Maps for Android): a circle kept in
// a GoogleMap's circle list (made by GoogleMap.addCircle; remove() takes it out of that list).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mOwner;
    private final LatLng mCenter;
    private final double mRadius;

    /** Made by the stand-in GoogleMap; owner is the map's circle list. */
    public Circle(List<Circle> owner, CircleOptions options) {
        mOwner = owner;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public void remove() {
        synchronized (mOwner) {
            mOwner.remove(this);
        }
    }
}
