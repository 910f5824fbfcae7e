package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cytario.prontoforms.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SSOActivityTest {

    @Test
    public void signOnPageHandsBackTheTokenAndTheLoginGoesOn() throws IOException {
        Host.started();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.customerEmailTextInput)).setText("sam");
        // The sign-on tap uses the username typed above, "sam".
        login.findViewById(R.id.single_sign_on_text).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(SSOActivity.class.getName(), intent.getComponent().getClassName());

        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, intent).setup().get();
        // The sign-on screen adds its web view as the first child of the container.
        WebView web = (WebView) ((LinearLayout) sso.findViewById(R.id.webview_container)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(Host.server().getBaseUrl() + "/security/login/saml/device/" + Constants.getAppId() + "?username=sam", page);

        // The page (fetched as the web view would) ends by navigating to pronto://finish?username=&token=.
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the first href with the pronto scheme from the returned page.
        Matcher finish = Pattern.compile("href=\"(pronto://[^\"]+)\"").matcher(html);
        assertTrue(finish.find());
        // The page HTML-escapes the & separators, so they are unescaped first; true means the
        // client handled the navigation itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, finish.group(1).replace("&amp;", "&")));

        assertTrue(sso.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());
        UserSettings settings = UserSettings.getInstance();
        assertEquals("sam", settings.getUsername());
        // The stub server keys tokens by "username|appId".
        assertEquals(Host.server().getState().tokens.get("sam|" + Constants.getAppId()), settings.getToken());
        assertTrue(settings.isSAMLAuthenticated());

        // Hands the sign-on result to the login screen, as the system would on return.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(settings.isAuthenticated());
        assertTrue(login.isFinishing());
    }
}
