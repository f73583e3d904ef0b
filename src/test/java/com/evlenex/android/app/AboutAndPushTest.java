/*
 * Covers, under Robolectric, the About screen's licence page and Clear cache button, push messages
 * handled by NCSGcmListenerService, and token registration by NCSGcmRegistrationIntentService.
 * Each test starts from Stand.reset. Push and registration state lives in the "ncsGCM" preferences
 * (gcmToken, GCMRegDone, appVer, ln), which gcm() opens. The server side is observed through
 * StubServer's requests, tokens and failing collections.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import stubs.StubServer;

/** About with Clear cache, push messages and token registration. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndPushTest {
    @Before
    public void setUp() throws Exception {
        Stand.reset();
    }

    private static SharedPreferences gcm() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ncsGCM", Context.MODE_PRIVATE);
    }

    /**
     * A null message builds a data message without the "message" key, which is the case where no
     * notification is expected.
     */
    private static void push(NCSGcmListenerService service, String message) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm");
        if (message != null) {
            builder.addData("message", message);
        }
        // Calls the service's callback directly on the test thread, so its effects are visible as
        // soon as this returns.
        service.onMessageReceived(builder.build());
    }

    @Test
    public void aboutShowsTheLicenceAndClearCacheEmptiesTheCaches() throws Exception {
        NCSMainActivity activity = Stand.launch();
        Stand.open(activity, 0, R.id.ncs_grid);
        NCSApp app = NCSApp.getInstance();
        File thumbs = new File(app.getFilesDir(), "thumbs");
        // More than one entry means the journal plus at least one thumbnail, because the journal
        // stays after clearing.
        Stand.waitFor("thumbnails", () -> thumbs.list().length > 1);
        // Pops back to the main menu so that the About item can be clicked from the activity's
        // menu.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Stand.waitFor("main menu", () -> Stand.shows(activity, R.id.mm_grid));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        Stand.waitFor("about", () -> Stand.shows(activity, R.id.about_web_view));
        assertEquals("file:///android_asset/license.htm", shadowOf((WebView) activity.findViewById(R.id.about_web_view)).getLastLoadedUrl());
        assertTrue(app.getAssets().list("").length > 0);
        Button clear = activity.findViewById(R.id.clear_cache_btn);
        clear.performClick();
        // The button stays disabled while the caches are cleared and is enabled again when
        // clearing ends, which the wait below polls for.
        assertFalse(clear.isEnabled());
        Stand.waitFor("enabled again", clear::isEnabled);
        assertEquals("[journal]", Arrays.toString(thumbs.list()));
        assertTrue(app.thumbImageLoader.getMemoryCache().keys().isEmpty());
        // The path is the files directory's path with "dC" appended as a string, not a child
        // folder, matching the list-cache path that ListsTest uses.
        assertEquals(0, new File(app.getFilesDir() + "dC").list().length);
    }

    @Test
    public void aPushMessageNotifiesOnItsChannelAndMakesLatestReload() throws Exception {
        NCSMainActivity activity = Stand.launch();
        Stand.open(activity, 0, R.id.ncs_grid);
        activity.getSupportFragmentManager().popBackStackImmediate();
        Stand.waitFor("main menu", () -> Stand.shows(activity, R.id.mm_grid));

        NCSGcmListenerService service = Robolectric.buildService(NCSGcmListenerService.class).create().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String text : new String[] {"one", "two", "three", "four"}) {
            push(service, text);
        }
        // Four pushes leave three notifications; the assertions fit ids 1, 2 and 3 being used in
        // turn, with the fourth message replacing id 1.
        assertEquals(3, shadowOf(manager).size());
        Notification first = shadowOf(manager).getNotification(1);
        assertEquals("007", first.getChannelId());
        assertEquals("four", shadowOf(first).getContentText().toString());
        assertEquals("three", shadowOf(shadowOf(manager).getNotification(3)).getContentText().toString());
        // Tapping a notification opens NCSMainActivity.
        assertEquals(NCSMainActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        // Any push sets sandbox mode, which the next opening of Latest acts on.
        assertTrue(NCSApp.isSandboxMode());

        // Requests are cleared so that the check below sees only the reload triggered by sandbox
        // mode.
        StubServer.requests.clear();
        Stand.open(activity, 0, R.id.ncs_grid);
        // Opening Latest in sandbox mode fetches the list again, leaves sandbox mode and cancels
        // all the notifications.
        Stand.waitFor("reload", () -> !NCSApp.isSandboxMode());
        assertTrue(StubServer.requests.contains("core.autogallery.example/latest64472.xml"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aDataMessageWithoutTextOnlySetsSandboxMode() {
        NCSGcmListenerService service = Robolectric.buildService(NCSGcmListenerService.class).create().get();
        push(service, null);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(NCSApp.isSandboxMode());
    }

    @Test
    public void aNewTokenIsStoredAndStartsRegistrationOnce() {
        NCSGcmListenerService service = Robolectric.buildService(NCSGcmListenerService.class).create().get();
        // The token is stored and one registration service start is recorded; the same token a
        // second time starts nothing.
        service.onNewToken("token-1");
        assertEquals("token-1", gcm().getString("gcmToken", ""));
        Intent started = shadowOf(service).getNextStartedService();
        assertEquals(NCSGcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        service.onNewToken("token-1");
        assertNull(shadowOf(service).getNextStartedService());
    }

    @Test
    public void theFirstConfigLoadStartsTheRegistration() throws Exception {
        NCSMainActivity activity = Stand.launch();
        // The first configuration load at launch starts the registration service without any push.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NCSGcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void registrationSendsTheTokenAndOkMarksItDone() {
        // The service reads the token from preferences, so the token must be committed before the
        // service runs.
        gcm().edit().putString("gcmToken", "token-2").commit();
        NCSGcmRegistrationIntentService service = Robolectric.buildService(NCSGcmRegistrationIntentService.class).create().get();
        // onHandleIntent runs synchronously here, so StubServer has received the token by the next
        // line.
        service.onHandleIntent(new Intent());
        assertEquals("[token-2]", StubServer.tokens.toString());
        assertTrue(gcm().getBoolean("GCMRegDone", false));
    }

    @Test
    public void aFailedRegistrationStaysClear() {
        gcm().edit().putString("gcmToken", "token-3").commit();
        // The read default of true makes the assertion pass only if the service explicitly stored
        // false after the failed send.
        StubServer.failing.add("gcm.autogallery.example");
        NCSGcmRegistrationIntentService service = Robolectric.buildService(NCSGcmRegistrationIntentService.class).create().get();
        service.onHandleIntent(new Intent());
        assertFalse(gcm().getBoolean("GCMRegDone", true));
    }

    @Test
    public void aDoneRegistrationRepeatsOnlyAfter21DaysOrANewVersion() {
        NCSGcmRegistrationIntentService service = Robolectric.buildService(NCSGcmRegistrationIntentService.class).create().get();
        String version = NCSApp.getInstance().getVersionName();
        // One day is 86,400,000 ms.
        long day = 24 * 3600 * 1000L;
        // Registered 20 days ago with the current version, so nothing is sent.
        gcm().edit().putString("gcmToken", "t").putBoolean("GCMRegDone", true).putString("appVer", version)
                .putLong("ln", System.currentTimeMillis() - 20 * day).commit();
        service.onHandleIntent(new Intent());
        assertTrue(StubServer.tokens.isEmpty());

        // At 22 days the registration is over 21 days old, so it is sent once.
        gcm().edit().putLong("ln", System.currentTimeMillis() - 22 * day).commit();
        service.onHandleIntent(new Intent());
        assertEquals(1, StubServer.tokens.size());

        // A different stored version forces another send, after which the current version is
        // stored again.
        gcm().edit().putString("appVer", "0.1").commit();
        service.onHandleIntent(new Intent());
        assertEquals(2, StubServer.tokens.size());
        assertEquals(version, gcm().getString("appVer", ""));
    }
}
