// Stand-in for com.google.android.gms.location.LocationSettingsStatusCodes (Google Play services).
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    /** Location is off; the user can turn it on (ResolvableApiException). */
    public static final int RESOLUTION_REQUIRED = 6;
    /** Location is off and cannot be turned on from the app. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
