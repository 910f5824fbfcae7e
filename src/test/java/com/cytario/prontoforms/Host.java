package com.cytario.prontoforms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cytario.forms.manage.ApplicationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the Android host does for the app in a test: one stubs/server for the JVM, started services
 * run as the system would run them, and the main looper turned until a condition holds.
 */
public final class Host {

    private static StubServer server;
    private static Application owner;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    public static StubServer server() {
        return server;
    }

    /** A server with the data files' state, for each app start (each test). */
    static StubServer startServer() {
        if (server != null) {
            server.stop();
        }
        try {
            server = StubServer.start(Integer.getInteger("stub.port", 0), new File(System.getProperty("stub.data", "../stubs/server/data")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Runs each service the app started (the system's part on a device), then idles the main looper. */
    @SuppressWarnings("unchecked")
    public static void step() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            services.clear();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    controller = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's start-up request (the device's registration, with its support info) to end. */
    public static void started() {
        until("start-up", () -> UserSettings.getInstance().getSupportInfo() != null
                && !ApplicationManager.getInstance().isRunning());
    }

    /** Turns the host until the condition holds; fails after the timeout. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
