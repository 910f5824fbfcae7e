/*
 * Supplies the device location to geolocation questions. init creates the singleton,
 * startListening connects a Google API client when location mode is on, and onConnected then
 * requests high-accuracy fused updates into mLocation. requestUpdate answers a question at once if
 * the stored fix is under five minutes old. Otherwise it queues the question in mQuestions until
 * the next location result, stopListening, or a five-second timeout, whichever comes first. In
 * every case updateQuestion writes the location, a reverse-geocoded address and the GPS state into
 * the question's GeoAnswerProvider.
 */
package com.cytario.prontoforms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.PermissionUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.event.Level;

/**
 * Handles location requests for all Geolocation answers
 */
public class GeoManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * A fix under two minutes old counts as current; checked by isLocationCurrent.
     */
    private static final long CURRENT_FIX_MAX_ELAPSED_MILLISECONDS = TimeUnit.MINUTES.toMillis(2);
    /**
     * A fix under five minutes old is valid and can answer a question without waiting for a new
     * one.
     */
    private static final long VALID_FIX_MAX_ELAPSED_MILLISECONDS = TimeUnit.MINUTES.toMillis(5);
    /**
     * How long a queued question waits before being answered with whatever valid location exists,
     * possibly none.
     */
    private static final long GEO_ANSWER_UPDATE_MAX_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
    /**
     * Requested interval between fused location updates.
     */
    private static final long LOCATION_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private static GeoManager instance;

    /**
     * Must run before getInstance, which otherwise returns null; a second call replaces the
     * instance.
     */
    public static void init(Context context) {
        instance = new GeoManager(context);
    }

    public static GeoManager getInstance() {
        return instance;
    }

    private final Context context;
    private LocationManager manager;

    private final List<QuestionWrapper> mQuestions = new ArrayList<>();
    private GoogleApiClient mGoogleApiClient;
    private Location mLocation;

    private final FusedLocationProviderClient mFusedLocationClient;
    private final LocationCallback mLocationCallback;

    private GeoManager(Context context) {
        this.context = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each result replaces the stored fix and then answers every queued question with
                // it.
                mLocation = locationResult.getLastLocation();
                removeAllQuestions();
            }
        };
    }

    private boolean supportsLocationServices() {
        try {
            // Any mode other than off counts as supported; a missing setting is logged and treated
            // as unsupported.
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF)
                return true;
        } catch (Settings.SettingNotFoundException e) {
            LogUtils.log(GeoManager.class, Level.WARN, "Can't access location mode setting", e);
            return false;
        }

        return false;
    }

    public void startListening() {
        // The client is built once and reused across start and stop cycles.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Skips connecting when location mode is off or a connection is already up or pending, so
        // repeated calls do not reconnect.
        if (supportsLocationServices() && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
            mGoogleApiClient.connect();
    }

    public void stopListening() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                // Updates are only removed while connected, matching onConnected, where they are
                // requested.
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
            mGoogleApiClient.disconnect();
            // Answers queued questions now instead of leaving them for the timeout.
            removeAllQuestions();
        }
    }

    public boolean isWaiting(QuestionWrapper question) {
        return mQuestions.contains(question);
    }

    public void removeAllQuestions() {
        Iterator<QuestionWrapper> iterator = mQuestions.iterator();
        while (iterator.hasNext()) {
            final QuestionWrapper question = iterator.next();
            // Removed before updating, so isWaiting is already false while the provider is set;
            // removing through the iterator avoids a ConcurrentModificationException.
            iterator.remove();

            updateQuestion(question);
        }
    }

    public void requestUpdate(final QuestionWrapper question) {
        // If we are already waiting for an update, don't request another one
        if (isWaiting(question)) {
            return;
        }

        // If we know the location then update the question immediately
        if (getValidLocation() != null) {
            updateQuestion(question);
        } else {
            mQuestions.add(question);

            // Always ensure that the question update operation will timeout
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips questions already answered by a location result or stopListening; for
                    // example, a fix arriving after 2 s leaves nothing to do at 5 s.
                    if (isWaiting(question)) {
                        mQuestions.remove(question);

                        updateQuestion(question);
                    }
                }
            }, GEO_ANSWER_UPDATE_MAX_TIMEOUT);

            // Lets listeners observe that the question is now waiting.
            question.notifyListeners();
        }
    }

    public Location getValidLocation() {
        // Null when there is no fix or the stored fix is five minutes old or more.
        return isLocationValid(mLocation) ? mLocation : null;
    }

    private void updateQuestion(QuestionWrapper question) {
        // After a timeout or stop with no valid fix, the provider receives a null location and a
        // null address.
        Location location = getValidLocation();
        String streetAddress = null;
        if (location != null) {
            // Reverse geocoding blocks on the caller's thread.
            streetAddress = getFormattedAddress(context, location.getLatitude(), location.getLongitude());
        }

        GeoAnswerProvider answerProvider = (GeoAnswerProvider) question.getAnswerProvider();
        answerProvider.setLocation(location, streetAddress);
        // Records whether the GPS provider was on, whether or not a fix was found.
        answerProvider.setWasGPSEnabledOnDevice(isDeviceGPSEnabled());
    }

    public static boolean isLocationCurrent(Location location) {
        // Compares wall-clock time with the fix timestamp; a fix 90 s old is current, and one 150
        // s old is not current but still valid.
        return location != null && System.currentTimeMillis() - location.getTime() < CURRENT_FIX_MAX_ELAPSED_MILLISECONDS;
    }

    public static boolean isLocationValid(Location location) {
        return location != null && System.currentTimeMillis() - location.getTime() < VALID_FIX_MAX_ELAPSED_MILLISECONDS;
    }

    public boolean isDeviceGPSEnabled() {
        if (manager == null) {
            // Fetched on first use and cached.
            manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Get approximate physical address from a latitude and longitude
     *
     * @return approximate street address
     */
    public static String getFormattedAddress(Context context, double latitude, double longitude) {
        String streetAddress = null;

        // Without a geocoder backend the address stays null.
        if (Geocoder.isPresent()) {
            Geocoder geoCoder = new Geocoder(context);
            try {
                List<Address> addressList = geoCoder.getFromLocation(latitude, longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);
                    // The max address line index is inclusive, and -1 when there are no lines
                    String[] addressLines = new String[address.getMaxAddressLineIndex() + 1];
                    for (int i = 0; i < addressLines.length; i++) {
                        addressLines[i] = address.getAddressLine(i);
                    }
                    // Lines are joined with a comma and space; two lines give "line0, line1".
                    streetAddress = StringUtil.join(addressLines, ", ");
                }
            } catch (IOException e) {
                // Geocoder I/O errors are logged and leave the address null.
                LogUtils.log(GeoManager.class, Level.WARN, "Can't get address from geocoder", e);
            }
        }

        return streetAddress;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        LogUtils.log(GeoManager.class, Level.INFO, "GeoManager Google API client connected.");

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);

        // Without fine location permission no updates are requested, mLocation is never set, and
        // queued questions are answered only by the timeout or stopListening.
        if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // A null looper delivers callbacks on the calling thread's looper.
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtils.log(GeoManager.class, Level.INFO, "GeoManager Google API client suspended.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failure is only logged, so queued questions are answered by the timeout.
        LogUtils.log(GeoManager.class, Level.WARN, "GeoManager Google API client failed to connect.");
    }
}
