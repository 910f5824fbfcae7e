/*
 * Checks that WebviewActivity loads the page given as its intent data: a stub-server URL is passed
 * in, and the shadow WebView's last loaded URL must equal it.
 */
package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void pageOfTheIntentIsLoaded() {
        // The query string must reach the WebView unchanged.
        String page = Host.server().getBaseUrl() + "/portal/login?token=t";
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).setData(Uri.parse(page))).setup().get();
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
