package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

/** The rules that the jobs rest on: config, list parsers, favourites, usage count, zoom. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String CONF = "<conf><srv core=\"c\" thumbs=\"t\" hd=\"h\"/><backup core=\"c2\" thumbs=\"t2\" hd=\"h2\"/>"
            + "<thumb width=\"%s\" height=\"120\" id=\"st\"/><hd width=\"1024\" height=\"768\" id=\"hd\"/>%s</conf>";
    private NCSApp app;

    @Before
    public void setUp() throws Exception {
        Stand.reset();
        app = NCSApp.getInstance();
    }

    @Test
    public void serverConfigIsCompleteOnlyWithEveryValueAndScalesOnlyTheDefaultThumb() throws Exception {
        assertFalse(app.serverConfig.isComplete());
        assertFalse(app.parseServerConfig(String.format(CONF, "wide", "")));
        assertEquals(0, (int) app.serverConfig.thumbWidth);
        app.uiScale = 2.0f;
        assertTrue(app.parseServerConfig(String.format(CONF, "160", "")));
        assertEquals(320, (int) app.serverConfig.thumbWidth);
        assertEquals(240, (int) app.serverConfig.thumbHeight);
        assertTrue(app.parseServerConfig(String.format(CONF, "200", "")));
        assertEquals(200, (int) app.serverConfig.thumbWidth);
        assertFalse(app.hasMessage);

        app.parseServerConfig(String.format(CONF, "160", "<msg text=\"Hi\" d=\"0\" u=\"2\"/>"));
        assertTrue(app.hasMessage);
        assertFalse(app.messageDisabled);
        assertEquals(2, app.messageCode);
        app.parseServerConfig(String.format(CONF, "160", "<msg text=\"Hi\" d=\"1\"/>"));
        assertTrue(app.messageDisabled);
        app.serverConfig.hdId = "";
        assertFalse(app.serverConfig.isComplete());
    }

    @Test
    public void theConfigHostTogglesOnlyOnTheCurrentHostsFailure() {
        assertEquals("ios.autogallery.example", app.getCurrentHost());
        assertEquals("ios.autogallery.example", app.toggleCurrentHost("other.example"));
        assertEquals("ios2.autogallery.example", app.toggleCurrentHost("ios.autogallery.example"));
        assertEquals("ios2.autogallery.example", app.toggleCurrentHost("ios.autogallery.example"));
        assertEquals("ios.autogallery.example", app.toggleCurrentHost("ios2.autogallery.example"));
    }

    @Test
    public void listParsersDropEntriesWithoutNameYearOrCount() throws Exception {
        ModelListFragment latest = new ModelListFragment();
        assertTrue(latest.parseList("<models><model make=\"A\" name=\"B\" year=\"2020\" cnt=\"3\"/><model name=\"B\" year=\"2020\" cnt=\"3\"/>"
                + "<model make=\"A\" name=\"B\" cnt=\"3\"/><model make=\"A\" name=\"B\" year=\"2020\" cnt=\"0\"/></models>"));
        assertEquals(1, latest.items.length);
        assertFalse(latest.parseList("<models><model make=\"A\" year=\"2020\" cnt=\"3\"/></models>"));
        assertEquals(1, latest.items.length);

        MakesFragment makes = new MakesFragment();
        assertTrue(makes.parseList("<makes><make name=\"A\" cnt=\"2\"/><make cnt=\"2\"/><make name=\"C\" cnt=\"0\"/></makes><make name=\"D\" cnt=\"1\"/>"));
        assertEquals(1, makes.items.length);

        ModelsFragment models = new ModelsFragment();
        models.setMakeInfo("Audi", 2);
        assertTrue(models.parseList("<models><model name=\"A4\" year=\"2020\" cnt=\"3\"/><model year=\"2020\" cnt=\"3\"/><model name=\"A6\" cnt=\"3\"/></models>"));
        assertEquals(1, models.items.length);
        assertEquals("Audi", models.items[0].make);
        assertEquals("audi/list64472.xml#2", models.getDataFileName());
    }

    @Test
    public void searchQueriesAllowLettersDigitsHyphensAndSpaces() {
        SearchFragment search = new SearchFragment();
        assertTrue(search.isValidQuery("e-tron 2020"));
        assertFalse(search.isValidQuery("a_b"));
        assertFalse(search.isValidQuery("ford!"));
    }

    @Test
    public void favouritesAreEqualInEveryFieldValidWhenSetAndSurviveAParcel() {
        NCSCustomObjects.NCSFavObject fav = new NCSCustomObjects.NCSFavObject("Audi", "A4", 2020, 0, 12, true);
        assertTrue(fav.isValid());
        assertEquals(fav, new NCSCustomObjects.NCSFavObject(fav));
        assertNotEquals(fav, new NCSCustomObjects.NCSFavObject("Audi", "A4", 2020, 1, 12, true));
        assertFalse(new NCSCustomObjects.NCSFavObject("Audi", "A4", 0, 1, 12, true).isValid());
        assertFalse(new NCSCustomObjects.NCSFavObject("Audi", "A4", 2020, -1, 12, true).isValid());

        Parcel parcel = Parcel.obtain();
        fav.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(fav, NCSCustomObjects.NCSFavObject.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void loadingDropsInvalidFavouritesAndSavingClosesTheGap() {
        FavoritesTest.storeFavorites(new Object[] {"Audi", "A4", 2020, 1, 12, true}, new Object[] {"BMW", "", 2021, 1, 10, false},
                new Object[] {"Ford", "Focus", 2019, 2, 9, false});
        app.loadFavorites();
        assertEquals(2, app.getFavoriteCount());
        app.saveFavorites();
        SharedPreferences prefs = app.getSharedPreferences("ncsFav", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("Fs", 0));
        assertEquals("Focus", prefs.getString("F1b", ""));
    }

    @Test
    public void addingAFavouriteCopiesItsCachedPicturesAndRemovingDeletesThem() throws Exception {
        app.parseServerConfig(String.format(CONF, "160", ""));
        NCSCustomObjects.NCSFavObject fav = new NCSCustomObjects.NCSFavObject("Audi", "A4", 2020, 1, 12, false);
        String thumb = app.buildThumbCacheKey(fav);
        String hd = app.buildHdCacheKey(fav);
        app.thumbImageLoader.getDiskCache().save(thumb, new ByteArrayInputStream(new byte[] {1}), null);
        app.fullImageLoader.getDiskCache().save(hd, new ByteArrayInputStream(new byte[] {2, 2}), null);

        assertTrue(app.addFavorite(fav));
        assertFalse(app.addFavorite(fav));
        assertEquals(1, app.favImageLoader.getDiskCache().get(thumb).length());
        assertEquals(2, app.favImageLoader.getDiskCache().get(hd).length());
        assertEquals(1, app.getSharedPreferences("ncsFav", Context.MODE_PRIVATE).getInt("Fs", 0));

        app.removeFavorite(0);
        assertFalse(app.favImageLoader.getDiskCache().get(thumb).exists());
        assertFalse(app.favImageLoader.getDiskCache().get(hd).exists());
        assertEquals(0, app.getFavoriteCount());
    }

    @Test
    public void removingTheLastPageStepsThePagerBack() throws Exception {
        FavoritesTest.storeFavorites(new Object[] {"Audi", "A4", 2020, 1, 12, false}, new Object[] {"BMW", "M3", 2021, 3, 10, false});
        app.loadFavorites();
        NCSMainActivity activity = Stand.launch();
        Stand.open(activity, 2, R.id.ncs_th_grid);
        ((android.widget.GridView) activity.findViewById(R.id.ncs_th_grid)).performItemClick(null, 1, 1);
        Stand.waitFor("pager", () -> Stand.shows(activity, R.id.ncs_fs_pager));
        FavoritesPagerFragment pager = (FavoritesPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ncsFFS");
        Stand.waitFor("menu", () -> pager.favItem != null);
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_fav));
        assertEquals(0, pager.currentIndex);
        assertEquals(0, pager.pager.getCurrentItem());
        assertEquals("Audi", app.getFavorite(0).make);
    }

    @Test
    public void usageCountsToTwoHundredThenWaitsAnHour() {
        SharedPreferences prefs = app.getSharedPreferences("ncsSi", Context.MODE_PRIVATE);
        long now = Math.round(System.nanoTime() / 1000000000);
        prefs.edit().putInt("i", 199).putLong("s", now).commit();
        assertTrue(app.countUsage(true));
        assertEquals(200, prefs.getInt("i", 0));
        assertFalse(app.countUsage(true));
        prefs.edit().putLong("s", now - 3700).commit();
        assertTrue(app.countUsage(false));
        assertEquals(1, prefs.getInt("i", 0));
        prefs.edit().putInt("i", 200).putLong("s", now + 1000).commit();
        assertTrue(app.countUsage(false));
        assertEquals(150, prefs.getInt("i", 0));
    }

    private static void touch(TouchImageView view, int action, float... xs) {
        int count = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        long time = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aZoomedPictureCanPanUntilItsEdgeMeetsTheViews() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 100, 100);
        view.setMaxZoom(4.0f);
        assertFalse(view.canScrollHorizontallyBy(-1));

        // fingers spread apart around the middle, wider than the platform's smallest scaling span
        touch(view, MotionEvent.ACTION_DOWN, -50);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -50, 150);
        for (int spread = 150; spread <= 400; spread += 50) {
            touch(view, MotionEvent.ACTION_MOVE, 50 - spread, 50 + spread);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -350, 450);
        touch(view, MotionEvent.ACTION_UP, -350);
        assertTrue(view.isZoomed());
        assertTrue(view.canScrollHorizontallyBy(-1));
        assertTrue(view.canScrollHorizontallyBy(1));

        touch(view, MotionEvent.ACTION_DOWN, 0);
        touch(view, MotionEvent.ACTION_MOVE, 500);
        touch(view, MotionEvent.ACTION_UP, 500);
        assertFalse(view.canScrollHorizontallyBy(-1));
        assertTrue(view.canScrollHorizontallyBy(1));

        view.resetZoom();
        assertFalse(view.canScrollHorizontallyBy(1));
    }
}
