/*
 * Checks the inbox's map tab. A dispatch with coordinates gets a marker, a dispatch without
 * coordinates is counted in the bottom text, and tapping the marker's info window opens that
 * record. The test removes the coordinates from a copied dispatch, waits for four tabs and selects
 * the fourth. It then waits for the map to load with its one marker.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.forms.DataRecordMetadata;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class InboxMapFragmentTest {

    @Test
    public void dispatchesWithALocationAreMarkedAndTheOthersCounted() {
        // The copy loses "coordinates" from its dispatch metadata, so only the original dispatch
        // can be placed on the map.
        Screens.copy("5001", "5002", "Site Inspection - North Depot").dispatchMetadata.remove("coordinates");
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_inbox);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // The tabs are added after the screen starts, so the test waits for all four before
        // selecting index 3.
        Host.until("tabs", () -> tabs.getTabCount() == 4);
        tabs.getTabAt(3).select();
        InboxMapFragment fragment = Screens.fragment(main, InboxMapFragment.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits for both the asynchronous map and its single marker, since the marker only appears
        // after the items have loaded.
        Host.until("marker", () -> map[0] != null && map[0].getMarkers().size() == 1);

        Marker marker = map[0].getMarkers().get(0);
        assertEquals(45.4765, marker.getPosition().latitude, 1e-9);
        assertEquals(-75.7013, marker.getPosition().longitude, 1e-9);
        TextView bottom = (TextView) fragment.getView().findViewById(R.id.bottom_view);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // The bottom text is the no-location string formatted with a count of "1" and an empty
        // second argument.
        assertEquals(main.getString(R.string.inbox_no_location_item_text, "1", ""), bottom.getText().toString());

        map[0].performMarkerClick(marker);
        // Clicking the marker shows an info window whose title is the located dispatch's name, not
        // the copy's.
        assertEquals("Site Inspection - River Pump Station",
                ((TextView) map[0].getInfoWindowView().findViewById(R.id.title)).getText().toString());
        map[0].performInfoWindowClick(marker);
        // The marker's tag holds the record's DataRecordMetadata, and its id builds the intent
        // expected from the info window click.
        assertEquals(FormActivity.makeDataRecordIntent(main, ((DataRecordMetadata) marker.getTag()).getId()).toUri(0),
                Screens.started(main, FormActivity.class).toUri(0));
    }
}
