/*
 * Starts StubServer, launches NCSMainActivity through Stand, draws the window's decor view into a
 * bitmap and writes it as target/main-menu.png. NATIVE graphics mode makes Robolectric render real
 * pixels instead of an empty bitmap.
 */
package com.evlenex.android.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.StubServer;

/**
 * The start (README): the host's part. Starts the stand-in, launches NCSMainActivity under
 * Robolectric as Android would, waits for the main menu and saves the window as
 * target/main-menu.png. The stand-in takes its message and failing hosts from -Dstub.* settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        StubServer.start();
        NCSMainActivity activity = Stand.launch();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window size; a width or height of zero would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (OutputStream out = new FileOutputStream("target/main-menu.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main menu shown; window saved as target/main-menu.png");
    }
}
