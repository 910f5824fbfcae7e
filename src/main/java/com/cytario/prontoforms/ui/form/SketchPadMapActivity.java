/*
 * Lets the user frame a satellite map, captures it as an image, and saves it to the file path
 * given in the launching intent. onCreate reads the path and asks for the map asynchronously.
 * onMapReady stores the map and centres it on the last valid location. The Done menu item requests
 * a snapshot, and the snapshot callback calls saveImage, which resizes and writes the bitmap, adds
 * the camera centre as coordinates, sets an OK result and finishes. Back sets a cancelled result,
 * and callers read results through getResultFilepath and getCoordinates.
 */
package com.cytario.prontoforms.ui.form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.GeoManager;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class SketchPadMapActivity extends PasscodeProtectedActivity implements OnMapReadyCallback {

    private static final String EXTRA_FILEPATH = "prontoforms.intent.extra.FILEPATH";
    private static final String EXTRA_PHOTO_QUALITY = "prontoforms.intent.extra.PHOTO_QUALITY";
    private static final String EXTRA_COORDINATES = "prontoforms.intent.extra.COORDINATES";

    /**
     * Stays null until onMapReady runs; until then, Done does nothing.
     */
    private GoogleMap mMap;
    private String mBitmapPath;
    private GoogleMap.SnapshotReadyCallback mSnapshotReadyCallback;

    /**
     * saveImage later passes photoQuality to UserSettings.calculatePhotoSize to choose the largest
     * side of the saved image.
     */
    public static Intent makeIntent(Context context, String filePath, String photoQuality) {
        final Intent intent = new Intent(context, SketchPadMapActivity.class);
        intent.putExtra(EXTRA_FILEPATH, filePath);
        intent.putExtra(EXTRA_PHOTO_QUALITY, photoQuality);
        return intent;
    }

    /**
     * The result intent is the launching intent, so this returns the path the caller passed in.
     */
    public static String getResultFilepath(Intent intent) {
        return intent.getStringExtra(EXTRA_FILEPATH);
    }

    /**
     * Returns null unless saveImage got past writing the image, because only that path adds the
     * coordinates.
     */
    public static Coordinates getCoordinates(Intent intent) {
        return intent.getParcelableExtra(EXTRA_COORDINATES);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketchpad_map);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mBitmapPath = getIntent().getStringExtra(EXTRA_FILEPATH);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called once the map is available; mMap stays null until then.
        mapFragment.getMapAsync(this);

        // One callback is created here and reused for every Done press.
        mSnapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                saveImage(bitmap);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sketchpad_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_done: {
                if (mMap != null) {
                    // The snapshot is taken asynchronously; saveImage runs later from the
                    // callback, not inside this call.
                    mMap.snapshot(mSnapshotReadyCallback);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The launching intent is handed back with the cancel code, so its extras still reach the
        // caller.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        final GeoManager geoManager = GeoManager.getInstance();
        final Location location = geoManager.getValidLocation();
        // With no valid location the camera keeps the map's default position; zoom 18.0 is applied
        // only when centring on a known location.
        if (location != null) {
            final LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, 18.0f);
            mMap.moveCamera(cameraUpdate);
        }
    }

    private void saveImage(Bitmap bitmap) {
        try {
            final String photoQuality = getIntent().getStringExtra(EXTRA_PHOTO_QUALITY);
            final UserSettings userSettings = UserSettings.getInstance();
            // The limit comes from the photo quality extra and is passed to
            // ImageUtil.resizeAndSaveBitmap as the maximum image dimension.
            final int maxBitDimension = userSettings.calculatePhotoSize(SketchPadMapActivity.this, photoQuality);
            ImageUtil.resizeAndSaveBitmap(bitmap, mBitmapPath, maxBitDimension);

            // Reusing the launching intent sends the file path and quality extras back with the
            // coordinates.
            final Intent data = getIntent();

            // The coordinates are the camera target at the moment the save runs.
            final LatLng center = mMap.getCameraPosition().target;
            final Coordinates coordinates = new Coordinates(center.latitude, center.longitude);
            data.putExtra(EXTRA_COORDINATES, coordinates);

            setResult(RESULT_OK, data);

            final Toast toast = Toast.makeText(this, R.string.ImageSaveSuccessMessage, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            LogUtils.log(SketchPadMapActivity.class, Level.ERROR, "Failed to save image.", e);
            final Toast toast = Toast.makeText(this, R.string.ImageSaveFailureMessage, Toast.LENGTH_SHORT);
            toast.show();
        }

        // Runs after both success and failure, so the activity always closes once a snapshot
        // arrives.
        finish();
    }
}
