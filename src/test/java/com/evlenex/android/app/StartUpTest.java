package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void setUp() throws Exception {
        Stand.reset();
    }

    @Test
    public void startsOnTheLoadingViewWithTheAppTheme() throws Exception {
        NCSMainActivity activity = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.lv_progress_bar);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(R.style.AppTheme, activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).theme);
    }

    @Test
    public void fetchesTheConfigThenShowsTheMainMenu() throws Exception {
        NCSMainActivity activity = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
        Stand.waitFor("main menu", () -> activity.findViewById(R.id.mm_grid) != null);
        assertTrue(StubServer.requests.contains("ios.autogallery.example/main64472.xml"));
        assertEquals(4, ((GridView) activity.findViewById(R.id.mm_grid)).getAdapter().getCount());
    }
}
