package com.evlenex.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * The tests' side of the stand-in: starts it with its defaults, and runs the main looper until the
 * app has done what a test waits for.
 */
final class Stand {
    private Stand() {
    }

    /** Robolectric makes a new NCSApp for every test, but its statics stay: reset them. */
    static void reset() throws Exception {
        StubServer.start();
        StubServer.failing.clear();
        StubServer.requests.clear();
        StubServer.tokens.clear();
        StubServer.messageText = null;
        StubServer.messageD = "0";
        StubServer.messageU = "0";
        Field initialized = NCSApp.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        NCSApp.setSandboxMode(false);
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
