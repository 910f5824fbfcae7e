/*
 * Lets the user pick a point on a map and returns it, with a looked-up address, to the caller. The
 * starting point comes from the intent or, after recreation, from saved state. Once the map is
 * ready, a marker is placed there and long presses move it. The done action always returns
 * RESULT_OK, but it adds the coordinates and address only when a marker exists and differs from
 * the intent's starting point. For in-memory forms the window is secured and the form timeout is
 * paused while the map is shown.
 */
package com.cytario.prontoforms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.FormTimeoutHelper;
import com.cytario.prontoforms.GeoManager;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.PermissionUtils;

public class GeoMapActivity extends PasscodeProtectedActivity implements OnMapReadyCallback
{
  /**
   * The same key carries the starting point in, the chosen point out, and the marker position in
   * saved state.
   */
  private static final String EXTRA_COORDINATES = "prontoforms.intent.extra.COORDINATES";
  private static final String EXTRA_ADDRESS = "prontoforms.intent.extra.ADDRESS";

  private Marker mMarker;
  private Coordinates mInitialCoordinates;

  /**
   * A null starting point leaves the extra unset, so the map opens with no marker.
   */
  public static Intent makeIntent(Context context, Coordinates initialCoordinates)
  {
    Intent intent = new Intent(context, GeoMapActivity.class);
    if (initialCoordinates != null)
    {
      intent.putExtra(EXTRA_COORDINATES, initialCoordinates);
    }
    return intent;
  }

  /**
   * The result intent is null when no new point was chosen, so callers must check it before
   * calling this or getResultAddress.
   */
  public static Coordinates getResultCoordinates(Intent intent)
  {
    return intent.getParcelableExtra(EXTRA_COORDINATES);
  }

  public static String getResultAddress(Intent intent)
  {
    return intent.getStringExtra(GeoMapActivity.EXTRA_ADDRESS);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false))
    {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    setContentView(R.layout.activity_geo_map);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    mInitialCoordinates = (Coordinates) getIntent().getParcelableExtra(EXTRA_COORDINATES);

    // Saved state takes priority. If no marker existed when state was saved, the key is absent and
    // the starting point becomes null.
    if (savedInstanceState != null)
    {
      mInitialCoordinates = savedInstanceState.getParcelable(EXTRA_COORDINATES);
    }

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    // onMapReady runs later and asynchronously, so all marker and camera setup waits until then.
    mapFragment.getMapAsync(this);
  }

  @Override
  protected void onResume()
  {
    // For in-memory forms the timeout is paused while the map is in front and restarted on pause,
    // defaulting to 0 when the timeout extra is absent.
    if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false))
    {
      FormTimeoutHelper.getInstance().stop();
    }

    super.onResume();
  }

  @Override
  protected void onPause()
  {
    if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false))
    {
      FormTimeoutHelper.getInstance().start(this, getIntent().getIntExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", 0));
    }

    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Saved only when a marker exists; getMarkerCoordinates needs a non-null marker.
    if (mMarker != null)
    {
      outState.putParcelable(EXTRA_COORDINATES, getMarkerCoordinates());
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.geo_map, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.action_done:
      {
        Intent intent = null;

        // The comparison uses the intent's original point, not the restored one. For example, with
        // a start of (45.0, -75.0) and the marker left there, equal coordinates return RESULT_OK
        // with a null intent.
        if (mMarker != null)
        {
          Coordinates initialCoordinates = getIntent().getParcelableExtra(EXTRA_COORDINATES);
          Coordinates coordinates = getMarkerCoordinates();
          if (!coordinates.equals(initialCoordinates))
          {
            intent = new Intent();
            intent.putExtra(EXTRA_COORDINATES, coordinates);
            // The address lookup is called directly from the menu handler, so it completes before
            // the result is set.
            String address = GeoManager.getFormattedAddress(this, coordinates.latitude, coordinates.longitude);
            intent.putExtra(EXTRA_ADDRESS, address);
          }
        }

        // RESULT_OK is returned even when nothing changed; the null intent tells the caller there
        // is no new point.
        setResult(Activity.RESULT_OK, intent);
        finish();

        return true;
      }
      default:
      {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  public void onMapReady(final GoogleMap googleMap)
  {
    // The my-location layer is enabled only when fine location permission is held.
    if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
    {
      googleMap.setMyLocationEnabled(true);
      googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
          // Returning false keeps the map's default behaviour of centring on the user; if the
          // permission has since been revoked, it returns true to consume the click.
          return !PermissionUtils.hasPermission(GeoMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
      });
    }

    initBottomNavigationMenu(googleMap);

    // place the marker on long click
    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
      @Override
      public void onMapLongClick(LatLng latLng) {
        setMarkerAtPosition(googleMap, latLng);
      }
    });

    if (mInitialCoordinates != null)
    {
      LatLng latLng = new LatLng(mInitialCoordinates.latitude, mInitialCoordinates.longitude);
      setMarkerAtPosition(googleMap, latLng);
      // Zoom level 15 frames the starting or restored point at roughly street level.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }
  }

  /**
   * Removes the previous marker first, so at most one marker is on the map and mMarker always
   * refers to it.
   */
  private void setMarkerAtPosition(GoogleMap googleMap, LatLng latLng)
  {
    if (mMarker != null)
    {
      mMarker.remove();
    }
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.position(latLng);
    mMarker = googleMap.addMarker(markerOptions);
  }

  /**
   * Precondition: mMarker must be non-null; both callers check it before calling.
   */
  private Coordinates getMarkerCoordinates()
  {
    return new Coordinates(mMarker.getPosition().latitude, mMarker.getPosition().longitude);
  }

  /**
   * Each tab changes the map type only if it differs. Returning true marks the tapped item as
   * selected, even for item ids the switch does not handle.
   */
  private void initBottomNavigationMenu(final GoogleMap googleMap)
  {
    BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
    bottomNavigationView.setOnNavigationItemSelectedListener(
      new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
          switch (item.getItemId())
          {
            case R.id.action_map_normal:
            {
              if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL)
              {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
              }
              break;
            }
            case R.id.action_map_satellite:
            {
              if (googleMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE)
              {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
              }
              break;
            }
          }
          return true;
        }
      }
    );
  }
}
