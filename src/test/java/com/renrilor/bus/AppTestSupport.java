package com.renrilor.bus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts the stand-in servers around a test class and waits for the app's requests. */
public abstract class AppTestSupport {
    private static transit.StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = transit.StubServer.start(443);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Restarts the server, which forgets every session, so the app's renewal path runs. */
    static void restartServer() throws Exception {
        server.stop();
        server = transit.StubServer.start(443);
    }

    /** The next screen the app starts, past the map page's location permission request. */
    static Intent nextStarted(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }

    /** Runs the main looper, where AsyncTask results arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
