/*
 * Calls each helper class directly under Robolectric with the application context. The tests cover
 * the DataStore file path and proto reader, the SharedPreferences filter, the default random
 * provider, theme resource lookups, the host-name-checking SSL socket factory, a GET request that
 * carries a body, the text decoder and the weak request handle. The tests share no state except
 * that the socket test starts StubServer.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.preferences.PreferencesProto;

import app.compat.CompatRandomProvider;
import app.datastore.DataStoreFiles;
import app.datastore.PreferencesSerializer;
import app.http.GetRequest;
import app.http.SecureSocketFactory;
import app.http.TextResponseHandler;
import app.http.WeakRequestHandle;
import app.prefs.FilteredPrefs;
import app.resources.ThemeResources;

import com.evlenex.android.app.R;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.TextHttpResponseHandler;

import kotlin.random.jdk8.PlatformThreadLocalRandom;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

import stubs.StubServer;

/** The helper classes, each called directly. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Robolectric builds a new application for each test, so preferences and files written here do
     * not carry over between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dataStoreFileAndProtoRead() throws Exception {
        File file = DataStoreFiles.getPreferencesFile(context, "settings");
        // The name gets the ".preferences_pb" suffix and sits under a datastore folder in the
        // files directory.
        assertEquals(new File(context.getFilesDir(), "datastore/settings.preferences_pb"), file);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a real one-entry map ("count" = 7), so the reader is tested against bytes that
        // the proto library itself produced.
        PreferencesProto.PreferenceMap.newBuilder()
                .putPreferences("count", PreferencesProto.Value.newBuilder().setInteger(7).build())
                .build().writeTo(out);
        PreferencesProto.PreferenceMap read = PreferencesSerializer.INSTANCE.readFrom(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(7, read.getPreferencesOrThrow("count").getInteger());
        try {
            // Bytes that do not parse as a PreferenceMap must fail; reaching fail counts as an
            // error, and so does any exception type other than CorruptionException.
            PreferencesSerializer.INSTANCE.readFrom(new ByteArrayInputStream(new byte[] {0x0a, 0x05, 0x01}));
            fail("bad bytes were read");
        } catch (Exception e) {
            assertTrue(e instanceof CorruptionException);
        }
    }

    @Test
    public void filteredPrefsKeepOnlyTheGivenKeysInOrderWithSetsAsLists() {
        SharedPreferences prefs = context.getSharedPreferences("filtered", Context.MODE_PRIVATE);
        prefs.edit().putString("a", "x").putInt("b", 2).putStringSet("c", Collections.singleton("s")).commit();
        // A null key set keeps every key, in the order that getAll reports them.
        Map all = new FilteredPrefs(prefs, null).snapshot();
        assertEquals(prefs.getAll().keySet().toString(), all.keySet().toString());
        // The string set is returned as a list.
        assertEquals(Arrays.asList("s"), all.get("c"));
        // A one-key filter keeps only that key, so the snapshot prints as {b=2}.
        assertEquals("{b=2}", new FilteredPrefs(prefs, Collections.singleton("b")).snapshot().toString());
        // An empty key set gives an empty snapshot, so empty is not treated like null.
        assertTrue(new FilteredPrefs(prefs, new LinkedHashSet()).snapshot().isEmpty());
    }

    @Test
    public void theRandomOnSdk34AndAboveIsTheThreadLocalOne() {
        // Under the SDK level that Robolectric runs here, the provider must hand out the
        // thread-local platform random.
        assertTrue(new CompatRandomProvider().defaultPlatformRandom() instanceof PlatformThreadLocalRandom);
    }

    @Test
    public void themeResourcesByResourceId() {
        assertNotNull(ThemeResources.getDrawable(context, R.drawable.ic_fav));
        // A colour state list resolved through the theme must still carry its per-state colours.
        assertTrue(ThemeResources.getColorStateList(context, androidx.appcompat.R.color.abc_primary_text_material_dark).isStateful());
    }

    @Test
    public void secureSocketsCheckTheHostName() throws Exception {
        // StubServer has to be listening on port 443 of the loopback address, because the factory
        // wraps an already connected plain socket in TLS.
        StubServer.start();
        SSLSocketFactory factory = SecureSocketFactory.createSocketFactory();
        assertTrue(factory instanceof SecureSocketFactory);
        // The handshake succeeds when the requested host name is one that the server's certificate
        // covers.
        Socket good = factory.createSocket(new Socket("127.0.0.1", 443), "core.autogallery.example", 443, true);
        good.close();
        try {
            // The same server asked for under another name must fail with an IOException during
            // the handshake.
            factory.createSocket(new Socket("127.0.0.1", 443), "localhost", 443, true);
            fail("a certificate for other names was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void getRequestCarriesABody() throws Exception {
        GetRequest request = new GetRequest("https://core.autogallery.example/x");
        // Setting an entity on a GET is the point: the request must expose it as an
        // entity-enclosing request while its method stays GET.
        request.setEntity(new StringEntity("body"));
        assertEquals("GET", request.getMethod());
        assertTrue(request instanceof HttpEntityEnclosingRequest);
        assertEquals("/x", request.getURI().getPath());
    }

    @Test
    public void textDecodingDropsTheByteOrderMark() throws Exception {
        // A leading byte order mark is dropped from the decoded text.
        assertEquals("é", TextResponseHandler.decode("\ufeffé".getBytes("UTF-8"), "UTF-8"));
        // The two UTF-8 bytes of é, read as ISO-8859-1, become two characters, which shows that
        // the given charset is used.
        assertEquals("\u00c3\u00a9", TextResponseHandler.decode("é".getBytes("UTF-8"), "ISO-8859-1"));
        // Null bytes and an unknown charset both give null rather than an exception.
        assertNull(TextResponseHandler.decode(null, "UTF-8"));
        assertNull(TextResponseHandler.decode(new byte[] {65}, "no-such-charset"));
    }

    @Test
    public void aWeakHandleIsReleasedOnlyWhenItsRequestIsDoneOrCancelled() {
        // The request is built but never run, so it is neither finished nor cancelled until cancel
        // is called.
        AsyncHttpRequest request = new AsyncHttpRequest(new DefaultHttpClient(), new BasicHttpContext(),
                new GetRequest("https://core.autogallery.example/"), new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int status, Header[] headers, String body, Throwable error) {
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, String body) {
                    }
                });
        WeakRequestHandle handle = new WeakRequestHandle(request);
        // A live request cannot be released.
        assertFalse(handle.release());
        // Cancelling without interrupting is enough for release to succeed and for the handle to
        // report finished.
        request.cancel(false);
        assertTrue(handle.release());
        assertTrue(handle.isFinished());
        // A handle over null releases at once.
        assertTrue(new WeakRequestHandle(null).release());
    }
}
