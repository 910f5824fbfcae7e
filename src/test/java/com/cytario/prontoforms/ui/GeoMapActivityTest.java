/*
 * Checks that a map question opens the geo map screen, that two long clicks leave a single marker
 * at the last point, and that Done returns that point as the question's location answer. The test
 * first rewrites a copied form so that its stamp question becomes a map question. It then opens
 * the form from the forms list and taps the question's geo button. It follows the intent started
 * for a result into GeoMapActivity and finally hands the result back to the form.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;

import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class GeoMapActivityTest {

    @Test
    public void theMarkerPlacedOnTheMapIsTheLocationTheFormQuestionGets() {
        State.Item visit = Screens.copy("fd-inspection", "fd-visit", "Site Visit");
        // The copied item's content is JSON held as bytes. Changing its type string before the
        // list is opened makes "q-location" a map question.
        visit.content = new String(visit.content, StandardCharsets.UTF_8)
                .replace("\"type\": \"stamp\"", "\"type\": \"map\"").getBytes(StandardCharsets.UTF_8);
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_forms);
        Screens.tap(Screens.list(main, 3), 1);
        FormActivity form = FormScreen.start(Screens.started(main, FormActivity.class));
        FormScreen.question(form, "q-location").findViewById(R.id.question_geo_button).performClick();
        ShadowActivity.IntentForResult toMap = Screens.startedForResult(form, GeoMapActivity.class);

        GeoMapActivity geo = Screens.start(GeoMapActivity.class, toMap.intent);
        // getMapAsync hands the map to a callback, so a one-element array lets the lambda pass it
        // out. The wait below polls until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) geo.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Host.until("map", () -> map[0] != null);
        map[0].performMapLongClick(new LatLng(45.4, -75.6));
        // Two long clicks followed by a count of one show that a new placement replaces the
        // earlier marker instead of adding another.
        map[0].performMapLongClick(new LatLng(45.3088, -75.8987));
        assertEquals(1, map[0].getMarkers().size());
        Screens.pick(Screens.menu(geo), R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(geo).getResultCode());
        // The result intent must carry the second point exactly, which shows that the first click
        // left nothing behind.
        assertEquals(new Coordinates(45.3088, -75.8987), GeoMapActivity.getResultCoordinates(shadowOf(geo).getResultIntent()));

        // Returning from the map screen delivers its result to the form. The question's answer
        // provider then holds the last point, checked to within 1e-9 degrees.
        Screens.back(toMap.intent);
        Location answer = ((GeoAnswerProvider) form.getForm().getDataRecordWrapper().getQuestion("q-location").getAnswerProvider()).getLocation();
        assertEquals(45.3088, answer.getLatitude(), 1e-9);
        assertEquals(-75.8987, answer.getLongitude(), 1e-9);
    }
}
