package com.calvabex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvabex.stubs.ContentServer;
import com.calvabex.utils.AppConfig;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in content server in-process at the port of the settings' URLs, and waits for
 * work that other threads post to the main looper (the main looper's clock moves with the wait).
 */
public final class TestServer {

    public static void ensureStarted() throws IOException {
        int port = URI.create(AppConfig.getPublicationsUrl()).getPort();
        try {
            ContentServer.start(port, Paths.get("stubs/server").toAbsolutePath());
        } catch (BindException alreadyServing) {
            // An earlier test, or the README's server, serves the same folder.
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
