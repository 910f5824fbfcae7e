package com.cytario.prontoforms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

/**
 * The host's part of a run, done before the app's own start-up: what a device sets (the http.agent
 * property, the device's ANDROID_ID, the log's DATA_DIR as the logging library binds it on a device, no managed settings: an empty restrictions bundle) and the app's server setting pointed at stubs/server on this
 * machine (stored without a scheme and with "secure" off, as an install before 7.0.2 kept it; the
 * app's own upgrade step turns it into http://127.0.0.1:port). Then the app starts as usual.
 */
public class HostApplication extends ProntoFormsApplication {

    @Override
    public void onCreate() {
        System.setProperty("DATA_DIR", getApplicationInfo().dataDir);
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        logging.reset();
        try {
            new ContextInitializer(logging).autoConfig();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        shadowOf((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "7e57d3v1ce000001");
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(UserSettings.SERVER_KEY, "127.0.0.1:" + Host.startServer().getPort())
                .putBoolean("secure", false)
                .commit();
        super.onCreate();
    }
}
