/*
 * Tests the favourites grid (main menu entry 2), the full-screen pager with its menu, and the
 * model description page. storeFavorites writes the "ncsFav" preferences before the activity
 * launches, and openPager launches, opens the grid, clicks a cell and waits until the pager's menu
 * items exist. click runs a menu item and drains the main looper so that its posted work is done
 * before the assertions.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubs.StubServer;

/** Favourites grid, the pager and its menu, the model description. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private NCSMainActivity activity;

    /** Stores favourites in "ncsFav" as NCSApp.saveFavorites does: make, model, year, picture, pictures, description. */
    static void storeFavorites(Object[]... favorites) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("ncsFav", Context.MODE_PRIVATE).edit();
        editor.putInt("Fs", favorites.length);
        for (int i = 0; i < favorites.length; i++) {
            editor.putString("F" + i + "a", (String) favorites[i][0]);
            editor.putString("F" + i + "b", (String) favorites[i][1]);
            editor.putInt("F" + i + "c", (Integer) favorites[i][2]);
            editor.putInt("F" + i + "d", (Integer) favorites[i][3]);
            editor.putInt("F" + i + "e", (Integer) favorites[i][4]);
            editor.putBoolean("F" + i + "f", (Boolean) favorites[i][5]);
        }
        // commit writes synchronously, so loading in the app sees the entries.
        editor.commit();
    }

    @Before
    public void setUp() throws Exception {
        Stand.reset();
    }

    private FavoritesPagerFragment openPager(int position) throws InterruptedException {
        activity = Stand.launch();
        Stand.open(activity, 2, R.id.ncs_th_grid);
        GridView grid = activity.findViewById(R.id.ncs_th_grid);
        grid.performItemClick(null, position, position);
        Stand.waitFor("pager", () -> Stand.shows(activity, R.id.ncs_fs_pager));
        FavoritesPagerFragment pager = (FavoritesPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ncsFFS");
        // The pager's menu is built later than the pager view, so waiting for shareItem keeps
        // click from finding no item.
        Stand.waitFor("menu", () -> pager.shareItem != null);
        return pager;
    }

    private void click(int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGridShowsEachFavouriteOrTheLogo() throws Exception {
        activity = Stand.launch();
        Stand.open(activity, 2, R.id.ncs_th_grid);
        GridView grid = activity.findViewById(R.id.ncs_th_grid);
        // With no favourites the grid uses another adapter with one cell.
        assertFalse(grid.getAdapter() instanceof GridFragment.GridAdapter);
        assertEquals(1, grid.getAdapter().getCount());

        storeFavorites(new Object[] {"Audi", "A4", 2020, 1, 12, true}, new Object[] {"BMW", "M3", 2021, 3, 10, false});
        // Reloads the stored favourites; the grid is then left and reopened so that it is rebuilt
        // from them.
        NCSApp.getInstance().loadFavorites();
        activity.getSupportFragmentManager().popBackStackImmediate();
        Stand.waitFor("main menu", () -> Stand.shows(activity, R.id.mm_grid));
        Stand.open(activity, 2, R.id.ncs_th_grid);
        GridView favorites = activity.findViewById(R.id.ncs_th_grid);
        assertTrue(favorites.getAdapter() instanceof GridFragment.GridAdapter);
        assertEquals(2, favorites.getAdapter().getCount());
        String thumb = NCSApp.getInstance().buildThumbCacheKey(NCSApp.getInstance().getFavorite(0));
        // The key ends with make-model_year_st_ plus the two-digit picture number, then "#" and
        // the picture count: Audi A4 2020, picture 1 and 12 pictures give
        // /Audi-A4_2020_st_01.jpg#12.
        assertTrue(thumb.endsWith("/Audi-A4_2020_st_01.jpg#12"));
        Stand.waitForCached(NCSApp.getInstance().favImageLoader, thumb);

        GridFragment gridFragment = (GridFragment) activity.getSupportFragmentManager().findFragmentByTag("ncsFG");
        favorites.performItemClick(null, 1, 1);
        Stand.waitFor("pager", () -> Stand.shows(activity, R.id.ncs_fs_pager));
        // The pager opens on the clicked position.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.ncs_fs_pager)).getCurrentItem());
        // the grid's view is gone, and its holders with it
        assertTrue(((List<?>) Stand.field(gridFragment, GridFragment.class, "recycledHolders")).isEmpty());
    }

    @Test
    public void thePagerMenuOpensSharesSlidesSavesAndRemoves() throws Exception {
        storeFavorites(new Object[] {"Audi", "A4", 2020, 1, 12, true}, new Object[] {"BMW", "M3", 2021, 3, 10, false});
        FavoritesPagerFragment pager = openPager(0);
        ViewPager view = activity.findViewById(R.id.ncs_fs_pager);
        String hd = NCSApp.getInstance().buildHdCacheKey(NCSApp.getInstance().getFavorite(0));
        Stand.waitForCached(NCSApp.getInstance().favImageLoader, hd);
        // The HD picture is fetched from the HD host under the name with _hd_ in place of _st_.
        assertTrue(StubServer.requests.stream().anyMatch(r -> r.startsWith("hd.autogallery.example/") && r.endsWith("/Audi-A4_2020_hd_01.jpg")));

        click(R.id.action_open_in_browser);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.autogallery.example/audi/2020-a4/1024x768/wallpaper_01.htm?ref=and", page.getDataString());

        Intent share = Stand.shareIntent(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Make Model (Year)", a CRLF, and the same page URL that the browser
        // item opens.
        assertEquals("Audi A4 (2020)\r\nhttps://www.autogallery.example/audi/2020-a4/1024x768/wallpaper_01.htm?ref=and",
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.action_slide_show);
        // The slide show holds a wake lock while it runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After 3 seconds it moves to page 1, and after another 3 seconds it wraps from the last
        // page back to 0.
        assertEquals(1, view.getCurrentItem());
        assertTrue(Stand.shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT).startsWith("BMW M3 (2021)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, view.getCurrentItem());
        click(R.id.action_open_in_browser);
        // Another menu action stops the slide show and releases the wake lock, so 6 more seconds
        // leave the page where it is.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(0, view.getCurrentItem());

        // The favourite item removes the current page's favourite (Audi), so BMW becomes index 0.
        click(R.id.action_fav);
        assertEquals(1, NCSApp.getInstance().getFavoriteCount());
        assertEquals("BMW", NCSApp.getInstance().getFavorite(0).make);

        // Save works from the cached HD picture, so the test waits until the new first favourite's
        // HD picture is cached.
        Stand.waitForCached(NCSApp.getInstance().favImageLoader, NCSApp.getInstance().buildHdCacheKey(NCSApp.getInstance().getFavorite(0)));
        click(R.id.action_save);
        Stand.waitFor("saved", () -> "Picture saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // One file is written to the public Pictures folder, with an NCS_ name prefix.
        assertTrue(saved[0].getName().startsWith("NCS_"));
    }

    @Test
    public void removingTheLastFavouriteLeavesTheMessagePage() throws Exception {
        storeFavorites(new Object[] {"Audi", "A4", 2020, 1, 12, true});
        FavoritesPagerFragment pager = openPager(0);
        assertEquals(1, NCSApp.getInstance().getFavoriteCount());
        // With a single favourite there is nothing to slide through, so the item is hidden.
        assertFalse(pager.slideItem.isVisible());
        click(R.id.action_fav);
        assertEquals(0, NCSApp.getInstance().getFavoriteCount());
        // The removal is written back to preferences as a count of 0.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("ncsFav", Context.MODE_PRIVATE).getInt("Fs", -1));
        assertFalse(pager.favItem.isVisible());
        // With no favourites left, the pager's only child is a text view showing the message.
        assertEquals("Nothing found", ((android.widget.TextView) ((ViewPager) activity.findViewById(R.id.ncs_fs_pager)).getChildAt(0)).getText().toString());
    }

    @Test
    public void theDescriptionIsTheFavouritesOwnAndComesFromTheCacheOrShowsTheError() throws Exception {
        storeFavorites(new Object[] {"Audi", "e-tron", 2021, 2, 8, true}, new Object[] {"BMW", "M3", 2021, 3, 10, true});
        FavoritesPagerFragment pager = openPager(0);
        assertTrue(pager.descItem.isVisible());
        click(R.id.action_desc);
        Stand.waitFor("description", () -> Stand.shows(activity, R.id.desc_web_view)
                && shadowOf((WebView) activity.findViewById(R.id.desc_web_view)).getLastLoadDataWithBaseURL().data.contains("electric"));
        assertTrue(StubServer.requests.contains("core.autogallery.example/audi/2021-e-tron/desc64472.htm"));
        String html = shadowOf((WebView) activity.findViewById(R.id.desc_web_view)).getLastLoadDataWithBaseURL().data;
        // The HTML starts with the favourite's own make, model and year as a heading, and the
        // paragraph starts with the make.
        assertTrue(html.contains("<h1>Audi e-tron (2021)</h1> <p>Audi An electric SUV"));

        // With both core hosts failing, opening the same description again must be served from its
        // cache.
        StubServer.failing.add("core.autogallery.example");
        StubServer.failing.add("core2.autogallery.example");
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(R.id.action_desc);
        Stand.waitFor("cached description", () -> Stand.shows(activity, R.id.desc_web_view)
                && shadowOf((WebView) activity.findViewById(R.id.desc_web_view)).getLastLoadDataWithBaseURL().data.contains("electric"));

        activity.getSupportFragmentManager().popBackStackImmediate();
        ((ViewPager) activity.findViewById(R.id.ncs_fs_pager)).setCurrentItem(1);
        click(R.id.action_desc);
        Stand.waitFor("error article", () -> Stand.shows(activity, R.id.desc_web_view)
                && shadowOf((WebView) activity.findViewById(R.id.desc_web_view)).getLastLoadDataWithBaseURL().data.contains("Failed to load article"));
    }
}
