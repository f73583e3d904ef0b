package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import app.ui.AboutFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.StubServer;

/** Start-up, the server message and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void setUp() throws Exception {
        Stand.reset();
    }

    @Test
    public void startsOnTheLoadingViewWithTheAppTheme() {
        NCSMainActivity activity = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
        assertTrue(Stand.shows(activity, R.id.lv_progress_bar));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void fetchesAndCachesTheConfigThenAFreshCacheServesTheNextStart() throws Exception {
        NCSMainActivity first = Stand.launch();
        assertTrue(StubServer.requests.get(0).startsWith("ios.autogallery.example/main64472.xml"));
        assertEquals("core.autogallery.example", NCSApp.getInstance().serverConfig.coreServer);
        assertEquals(4, ((GridView) first.findViewById(R.id.mm_grid)).getAdapter().getCount());

        StubServer.requests.clear();
        StubServer.failing.add("ios.autogallery.example");
        StubServer.failing.add("ios2.autogallery.example");
        NCSMainActivity second = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Stand.shows(second, R.id.mm_grid));
        assertTrue(StubServer.requests.isEmpty());

        // reading a cached copy leaves no file open
        NCSApp app = NCSApp.getInstance();
        app.textCache.write("main64472.xml", "<c/>", app);
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertEquals("<c/>", app.textCache.read("main64472.xml", 60, app));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }

    @Test
    public void aFailingConfigHostFallsBackToTheBackupHost() throws Exception {
        StubServer.failing.add("ios.autogallery.example");
        Stand.launch();
        assertEquals(2, StubServer.requests.size());
        assertTrue(StubServer.requests.get(1).startsWith("ios2.autogallery.example/main64472.xml"));
    }

    @Test
    public void withNeitherHostNorCacheTryAgainFetchesAgain() throws Exception {
        StubServer.failing.add("ios.autogallery.example");
        StubServer.failing.add("ios2.autogallery.example");
        NCSMainActivity activity = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
        Stand.waitFor("Try again", () -> Stand.shows(activity, R.id.lv_try_again));
        assertTrue(Stand.shows(activity, R.id.lv_err_msg));

        StubServer.failing.clear();
        activity.findViewById(R.id.lv_try_again).performClick();
        Stand.waitFor("main menu", () -> Stand.shows(activity, R.id.mm_grid));
    }

    @Test
    public void aMessageAlertsOnce() throws Exception {
        StubServer.messageText = "Hello";
        NCSMainActivity activity = Stand.launch();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Hello", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(NCSApp.getInstance().hasMessage);
    }

    @Test
    public void aDisablingMessageShowsAloneAndItsUpdateButtonOpensTheSite() throws Exception {
        StubServer.messageText = "Please update";
        StubServer.messageD = "1";
        StubServer.messageU = "1";
        NCSMainActivity activity = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
        Stand.waitFor("message", () -> Stand.shows(activity, R.id.lv_try_again));
        assertEquals("Please update", ((TextView) activity.findViewById(R.id.lv_err_msg)).getText().toString());
        Button update = activity.findViewById(R.id.lv_try_again);
        assertEquals("Update", update.getText().toString());
        assertFalse(Stand.shows(activity, R.id.mm_grid));

        update.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.autogallery.example/", opened.getDataString());
    }

    @Test
    public void theMainMenuOpensEachSectionAndAbout() throws Exception {
        NCSMainActivity activity = Stand.launch();
        // the menu stays below the system bars and the action bar (56 px) when insets arrive
        GridView menu = activity.findViewById(R.id.mm_grid);
        ViewCompat.dispatchApplyWindowInsets(menu, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 0)).build());
        assertEquals(24 + 56, menu.getPaddingTop());
        int[] shown = {R.id.ncs_grid, R.id.ncs_grid, R.id.ncs_th_grid, R.id.ncs_grid};
        Class<?>[] screens = {ModelListFragment.class, MakesFragment.class, FavoritesGridFragment.class, SearchFragment.class};
        for (int i = 0; i < 4; i++) {
            Stand.open(activity, i, shown[i]);
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.empty);
            assertEquals(screens[i], top.getClass());
            activity.getSupportFragmentManager().popBackStackImmediate();
            Stand.waitFor("main menu", () -> Stand.shows(activity, R.id.mm_grid));
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        Stand.waitFor("about", () -> Stand.shows(activity, R.id.about_web_view));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ncsAB"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.empty) instanceof AboutFragment);
    }
}
