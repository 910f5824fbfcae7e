package com.cytario.prontoforms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.cytario.forms.manage.ReconcileService;

import org.robolectric.shadows.ShadowEnvironment;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

/**
 * The host's part of a run, done before the app's own start-up: a new process (see newProcess),
 * what a device sets (the http.agent property, the device's ANDROID_ID, the log's DATA_DIR as the
 * logging library binds it, shared storage, Android's key store, no managed settings: an empty
 * restrictions bundle), the app's server setting pointed at stubs/server on this machine (stored
 * without a scheme and with "secure" off, as an install before 7.0.2 kept it; the app's own upgrade
 * step turns it into http://127.0.0.1:port) and the declared providers. Then the app starts as usual.
 */
public class HostApplication extends ProntoFormsApplication {

    /**
     * The app's lazily made singletons and caches, which a new process starts without. Robolectric
     * keeps class state from one test (one app start) to the next, so the host clears them.
     */
    private static final String[][] PROCESS_STATE = {
            {"com.cytario.prontoforms.data.ItemDatabaseHelper", "instance"},
            {"com.cytario.prontoforms.data.KeyValueOpenHelper", "_instance"},
            {"com.cytario.prontoforms.data.BrandingOpenHelper", "_instance"},
            {"com.cytario.prontoforms.data.v4_0.DataRecordOpenHelper", "_instance"},
            {"com.cytario.prontoforms.RestrictionSettings", "instance"},
            {"com.cytario.prontoforms.KioskManager", "_INSTANCE"},
            {"com.cytario.prontoforms.ThumbnailLoader", "instance"},
            {"com.cytario.forms.AccountDetails", "account"},
            {"com.cytario.forms.manage.Client", "INSTANCE"},
            {"com.cytario.forms.manage.Reconciler", "downloadListCache"},
            {"com.cytario.forms.manage.Reconciler", "etagsCache"},
            {"de.greenrobot.event.EventBus", "defaultInstance"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"android.support.v4.content.FileProvider", "sCache"},
            {"com.cytario.prontoforms.AppStartService", "COMPLETED"},
    };

    /**
     * A process's threads end with it: the previous app start's background work (AsyncTasks, the
     * sync service's executor) finishes before the new start, so it can't reach the new app's state.
     */
    private static void endPreviousProcess() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20_000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Field sync = ReconcileService.class.getDeclaredField("EXECUTOR");
        sync.setAccessible(true);
        try {
            ((ExecutorService) sync.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // still busy: the new start goes on, as the tests' own timeouts will tell
        }
    }

    private static void newProcess() {
        try {
            endPreviousProcess();
            // The idle-timeout helper is made when its class loads: the new process gets its own,
            // and the previous one's pending timeout goes with its process.
            Field timeouts = FormTimeoutHelper.class.getDeclaredField("instance");
            timeouts.setAccessible(true);
            Field executor = FormTimeoutHelper.class.getDeclaredField("mExecutor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(timeouts.get(null))).shutdownNow();
            Constructor<FormTimeoutHelper> fresh = FormTimeoutHelper.class.getDeclaredConstructor();
            fresh.setAccessible(true);
            timeouts.set(null, fresh.newInstance());
            for (String[] state : PROCESS_STATE) {
                Field field = Class.forName(state[0]).getDeclaredField(state[1]);
                field.setAccessible(true);
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.get(null) instanceof Map) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else {
                    field.set(null, null);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        newProcess();
        System.setProperty("DATA_DIR", getApplicationInfo().dataDir);
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        logging.reset();
        try {
            new ContextInitializer(logging).autoConfig();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Shared storage stays in one place from one app start to the next, as on a device
        // (AttachmentStore keeps its folder on it in a constant).
        File sdcard = new File(System.getProperty("java.io.tmpdir"), "sdcard-" + ProcessHandle.current().pid());
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        HostKeyStore.install();
        shadowOf((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "7e57d3v1ce000001");
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(UserSettings.SERVER_KEY, "127.0.0.1:" + Host.startServer().getPort())
                .putBoolean("secure", false)
                .commit();
        // The system creates the app's declared providers as its process starts (Robolectric only
        // when first used): the push service's provider takes off there.
        getContentResolver().acquireContentProviderClient("com.prontoforms.mobileforms.urbanairship.provider").close();
        super.onCreate();
    }
}
