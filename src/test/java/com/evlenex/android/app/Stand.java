package com.evlenex.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.ShareActionProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
        StubServer.moved.clear();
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

    /** Starts the app as its launcher does and waits for the main menu. */
    static NCSMainActivity launch() throws InterruptedException {
        NCSMainActivity activity = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
        waitFor("main menu", () -> shows(activity, R.id.mm_grid));
        return activity;
    }

    /** A private field of the app's, such as a fragment's list of view holders. */
    static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static boolean shows(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Opens a section of the main menu by its position and waits until its view shows. */
    static void open(NCSMainActivity activity, int position, int shownId) throws InterruptedException {
        GridView menu = activity.findViewById(R.id.mm_grid);
        menu.performItemClick(null, position, position);
        waitFor("section " + position, () -> shows(activity, shownId));
    }

    /** The intent that the share menu's ShareActionProvider holds, read from its chooser model. */
    static Intent shareIntent(Context context) throws Exception {
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method intent = model.getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(get.invoke(null, context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
    }

    /** Waits until the loader's disk cache holds the picture of that URL. */
    static void waitForCached(ImageLoader loader, String url) throws InterruptedException {
        waitFor("cached " + url, () -> {
            File file = loader.getDiskCache().get(url);
            return file != null && file.exists();
        });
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
