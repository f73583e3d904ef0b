/*
 * Tests the Latest (main menu entry 0), Browse (1) and Search (3) grids, their thumbnails and
 * caches, and the column layout, each after a fresh Stand.reset and launch. grid() looks up the
 * grid on every call, because opening another list replaces the fragment and its view. text()
 * builds a fresh item view from the adapter and reads one of its text views, and thumbUrl gives
 * the key under which thumbImageLoader caches a thumbnail.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import stubs.StubServer;

/** Latest, Browse and Search lists, and their thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private NCSMainActivity activity;

    @Before
    public void setUp() throws Exception {
        Stand.reset();
        activity = Stand.launch();
    }

    private GridView grid() {
        return activity.findViewById(R.id.ncs_grid);
    }

    private String text(int position, int id) {
        // A null convertView forces a new item view, and the FrameLayout parent gives it layout
        // params.
        View item = grid().getAdapter().getView(position, null, new FrameLayout(activity));
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** A list thumbnail's URL on the thumb server, as the list fragments build it. */
    private static String thumbUrl(String name, int count) {
        // The key is the thumbs host, the coded name, the file name and "#" plus the picture
        // count, which is the same "#count" suffix that favourite thumbnail keys carry.
        return "https://thumbs.autogallery.example/" + NCSApp.getInstance().buildCodedName(name) + "/" + name + "#" + count;
    }

    private static void waitForThumb(String name, int count) throws InterruptedException {
        Stand.waitForCached(NCSApp.getInstance().thumbImageLoader, thumbUrl(name, count));
    }

    @Test
    public void latestListsTheModelsWithThumbnailsAndOpensTheirPages() throws Exception {
        Stand.open(activity, 0, R.id.ncs_grid);
        // The Latest list that StubServer returns has six models.
        Stand.waitFor("latest", () -> grid().getAdapter() != null && grid().getAdapter().getCount() == 6);
        assertEquals("A4", text(0, R.id.ma_txt));
        assertEquals("Audi, 2020", text(0, R.id.ma_txt_b));
        assertEquals("12 pics", text(0, R.id.ma_txt_c));
        // One picture gives the singular "pic", and 12 give "pics".
        assertEquals("1 pic", text(3, R.id.ma_txt_c));
        assertTrue(StubServer.requests.contains("core.autogallery.example/latest64472.xml"));

        waitForThumb("Audi-A4_2020_st_01.jpg", 12);

        grid().performItemClick(null, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Clicking a model opens its web page with a ref=and query.
        assertEquals("https://www.autogallery.example/audi/2020-a4/?ref=and", page.getDataString());
    }

    @Test
    public void browseListsTheMakesAndOpensAMakesModels() throws Exception {
        Stand.open(activity, 1, R.id.ncs_grid);
        Stand.waitFor("makes", () -> grid().getAdapter() != null && grid().getAdapter().getCount() == 4);
        assertEquals("Audi", text(0, R.id.ma_txt));
        assertEquals("2 models", text(0, R.id.ma_txt_b));
        assertEquals("1 model", text(1, R.id.ma_txt_b));

        MakesFragment makes = (MakesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.empty);
        // While the makes' view is alive its holders list is filled; the check after the models
        // appear shows that it is emptied.
        assertFalse(((List<?>) Stand.field(makes, GridListFragment.class, "holders")).isEmpty());
        grid().performItemClick(null, 0, 0);
        Stand.waitFor("models", () -> activity.getSupportFragmentManager().findFragmentById(R.id.empty) instanceof ModelsFragment
                && grid() != null && grid().getAdapter().getCount() == 2);
        // the makes' view is gone, and its holders with it
        assertTrue(((List<?>) Stand.field(makes, GridListFragment.class, "holders")).isEmpty());
        // The action bar title becomes the chosen make.
        assertEquals("Audi", activity.getSupportActionBar().getTitle().toString());
        assertEquals("e-tron", text(1, R.id.ma_txt));
        assertEquals("2021", text(1, R.id.ma_txt_b));
        assertEquals("8 pics", text(1, R.id.ma_txt_c));
        assertTrue(StubServer.requests.contains("core.autogallery.example/audi/list64472.xml"));

        grid().performItemClick(null, 1, 1);
        assertEquals("https://www.autogallery.example/audi/2021-e-tron/?ref=and", shadowOf(activity).getNextStartedActivity().getDataString());

        // back on the makes, their fresh cache serves them without a download
        StubServer.requests.clear();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Waiting at least a second gives any download of the makes list time to reach StubServer
        // before the check.
        long second = System.currentTimeMillis() + 1000;
        Stand.waitFor("a second back on the makes", () -> System.currentTimeMillis() > second && grid().getAdapter().getCount() == 4);
        assertTrue(StubServer.requests.stream().noneMatch(r -> r.contains("makes64472.xml")));
    }

    private void search(String query) {
        ((EditText) activity.findViewById(R.id.search_txt)).setText(query);
        activity.findViewById(R.id.search_btn).performClick();
    }

    private String searchMessage() {
        View cell = grid().getAdapter().getView(0, null, new FrameLayout(activity));
        return ((TextView) cell.findViewById(R.id.search_msg)).getText().toString();
    }

    @Test
    public void searchCleansTheQueryAndShowsResultsNothingFoundOrTheError() throws Exception {
        Stand.open(activity, 3, R.id.ncs_grid);
        assertTrue(Stand.shows(activity, R.id.search_txt));
        search("  ford  -mus- ");
        Stand.waitFor("results", () -> grid().getAdapter() instanceof GridListFragment.ItemAdapter);
        // Surrounding spaces and the hyphens are dropped and inner runs of spaces become one, and
        // the cleaned query is written back to the field.
        assertEquals("ford mus", ((EditText) activity.findViewById(R.id.search_txt)).getText().toString());
        assertTrue(StubServer.requests.contains("core.autogallery.example/search64472.xml"));
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals("Mustang *US*", text(0, R.id.ma_txt));
        grid().performItemClick(null, 0, 0);
        assertEquals("https://www.autogallery.example/ford/2018-mustang_us_version/?ref=and",
                shadowOf(activity).getNextStartedActivity().getDataString());

        search("zzz");
        // Nothing found uses SearchAdapter with a message cell, not ItemAdapter.
        Stand.waitFor("nothing found", () -> grid().getAdapter() instanceof SearchFragment.SearchAdapter);
        assertEquals("Nothing found", searchMessage());

        StubServer.failing.add("core.autogallery.example");
        StubServer.failing.add("core2.autogallery.example");
        search("audi");
        // When both core hosts fail, the same message cell shows the error text.
        Stand.waitFor("error", () -> "Failed to load data".equals(searchMessage()));
    }

    @Test
    public void aQueryWithoutAWordOfTwoOrOtherCharactersIsNotSent() throws Exception {
        Stand.open(activity, 3, R.id.ncs_grid);
        StubServer.requests.clear();
        search("a b");
        // "a b" has no two-letter word, so the field is cleared; "ford!" stays as typed, and
        // neither query reaches StubServer.
        assertEquals("", ((EditText) activity.findViewById(R.id.search_txt)).getText().toString());
        search("ford!");
        assertEquals("ford!", ((EditText) activity.findViewById(R.id.search_txt)).getText().toString());
        Stand.waitFor("idle", () -> true);
        assertTrue(StubServer.requests.isEmpty());
    }

    @Test
    public void aFailingThumbServerIsRetriedOnTheOtherOne() throws Exception {
        // With the main thumbs host failing, the picture comes from thumbs2 but is still cached
        // under the main host's URL.
        StubServer.failing.add("thumbs.autogallery.example");
        Stand.open(activity, 0, R.id.ncs_grid);
        waitForThumb("Audi-e-tron_2021_st_01.jpg", 8);
        assertTrue(StubServer.requests.stream().anyMatch(r -> r.startsWith("thumbs2.autogallery.example/") && r.endsWith("/Audi-e-tron_2021_st_01.jpg")));
    }

    @Test
    public void aMovedThumbnailIsFollowed() throws Exception {
        // A moved response is followed to the HD host, and the second thumbs host is never tried.
        StubServer.moved.put("thumbs.autogallery.example", "hd.autogallery.example");
        Stand.open(activity, 0, R.id.ncs_grid);
        waitForThumb("Audi-A4_2020_st_01.jpg", 12);
        assertTrue(StubServer.requests.stream().anyMatch(r -> r.startsWith("hd.autogallery.example/") && r.endsWith("/Audi-A4_2020_st_01.jpg")));
        assertTrue(StubServer.requests.stream().noneMatch(r -> r.startsWith("thumbs2.")));
    }

    @Test
    public void latestComesFromItsCacheAndWithoutAnyListShowsTheMessageCell() throws Exception {
        Stand.open(activity, 0, R.id.ncs_grid);
        Stand.waitFor("latest", () -> grid().getAdapter().getCount() == 6);
        activity.getSupportFragmentManager().popBackStackImmediate();
        StubServer.requests.clear();
        Stand.open(activity, 0, R.id.ncs_grid);
        // The second opening is served from the cache at once, with six items and no request.
        assertEquals(6, grid().getAdapter().getCount());
        assertTrue(StubServer.requests.isEmpty());

        activity.getSupportFragmentManager().popBackStackImmediate();
        Stand.open(activity, 1, R.id.ncs_grid);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Deleting the makes list's cache file, named by md5 of its file name, and failing both
        // core hosts leaves no source for Browse.
        new File(activity.getFilesDir() + "dC", NCSCustomObjects.md5("makes64472.xml")).delete();
        StubServer.failing.add("core.autogallery.example");
        StubServer.failing.add("core2.autogallery.example");
        Stand.open(activity, 1, R.id.ncs_grid);
        // With no list at all, the grid shows MessageAdapter's message cell.
        Stand.waitFor("message cell", () -> grid().getAdapter() instanceof GridListFragment.MessageAdapter);
    }

    @Test
    @Config(qualifiers = "w1300dp-h800dp")
    public void columnsRoundInGridModeAndFloorInListMode() throws Exception {
        Stand.open(activity, 0, R.id.ncs_grid);
        Stand.waitFor("latest", () -> grid().getAdapter().getCount() == 6);
        // Latest gets 3 columns with 418 by 255 px thumbnails.
        assertEquals(3, grid().getNumColumns());
        View item = grid().getAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals(418, item.findViewById(R.id.ma_img_th).getLayoutParams().width);
        assertEquals(255, item.findViewById(R.id.ma_img_th).getLayoutParams().height);
        activity.getSupportFragmentManager().popBackStackImmediate();

        Stand.open(activity, 1, R.id.ncs_grid);
        Stand.waitFor("makes", () -> grid().getAdapter().getCount() == 4);
        // Browse gets 4 columns with 160 px-wide thumbnails.
        assertEquals(4, grid().getNumColumns());
        item = grid().getAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals(160, item.findViewById(R.id.ma_img_th).getLayoutParams().width);
    }
}
