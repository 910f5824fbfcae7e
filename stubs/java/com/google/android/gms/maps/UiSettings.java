// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps for Android): switches for the
// map's own controls. The stand-in map draws no controls, so there is nothing to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
