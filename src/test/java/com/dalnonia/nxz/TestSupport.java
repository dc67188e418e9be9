package com.dalnonia.nxz;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import nxzserver.NxzServer;

/** Shared by the tests: the server stand-in on the app's own setting, and waiting on background work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server stand-in, empty, on the port that the app's api_base_url names. */
    public static void startServer() throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        NxzServer.start(Uri.parse(base).getPort());
    }

    /** Runs the main looper until condition holds (background replies post to it), or fails after 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
