// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): the outcome
// of connecting to Play services. Connecting to the stand-in services never fails, so no failed
// result is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
