// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps for Android): a marker kept in
// a GoogleMap's marker list (made by GoogleMap.addMarker; remove() takes it out of that list).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mOwner;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private BitmapDescriptor mIcon;
    private Object mTag;

    /** Made by the stand-in GoogleMap; owner is the map's marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position");
        }
        mOwner = owner;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** Host's part (not in the library): the icon last set, for tests. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void remove() {
        synchronized (mOwner) {
            mOwner.remove(this);
        }
    }
}
