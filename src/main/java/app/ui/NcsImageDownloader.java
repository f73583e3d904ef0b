/*
 * Downloads images for Universal Image Loader, adding the app's user agent and a Referer built
 * from each URL. A normal fetch follows up to MAX_REDIRECT_COUNT redirects. Any I/O failure
 * triggers one retry, marked by the extra "RETRY", that swaps the host and fetches through the
 * base downloader. Mode 0 uses the thumbnail server toggle; any other mode uses the HD one.
 */
package app.ui;

import android.content.Context;

import com.evlenex.android.app.NCSApp;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NcsImageDownloader extends BaseImageDownloader {
    private NCSApp app;
    private int mode;
    private String userAgent;

    public NcsImageDownloader(Context context, int mode, NCSApp app) {
        super(context);
        this.mode = mode;
        this.app = app;
        this.userAgent = app.getUserAgent();
    }

    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        URL imgUrl = new URL(url);
        // Rebuilding from protocol, host and file drops the port and fragment; the query is kept
        // because getFile includes it.
        URL newURL = new URL(imgUrl.getProtocol(), imgUrl.getHost(), imgUrl.getFile());
        HttpURLConnection conn = super.createConnection(newURL.toString(), extra);
        conn.addRequestProperty("User-Agent", this.userAgent);
        conn.addRequestProperty("Referer", this.app.buildSiteUrl(newURL.toString()));
        return conn;
    }

    protected InputStream getStreamFromNetwork(String imageUriForDecoding, Object extra) throws IOException {
        int i;
        if ((extra instanceof String) && extra.equals("RETRY")) {
            URL imgUrl = new URL(imageUriForDecoding);
            if (this.mode == 0) {
                imgUrl = new URL(imgUrl.getProtocol(), NCSApp.getInstance().toggleThumbServer(imgUrl.getHost()), imgUrl.getFile());
            } else {
                imgUrl = new URL(imgUrl.getProtocol(), NCSApp.getInstance().toggleHdServer(imgUrl.getHost()), imgUrl.getFile());
            }
            // The retry does not recurse again here; a failure in the base fetch propagates to the
            // caller.
            return super.getStreamFromNetwork(imgUrl.toString(), null);
        }
        try {
            HttpURLConnection conn = createConnection(imageUriForDecoding, extra);
            // Each 3xx response is followed through its Location header, up to MAX_REDIRECT_COUNT
            // hops; a redirect still pending after that goes on to the processing check.
            for (i = 0; conn.getResponseCode() / 100 == 3 && i < MAX_REDIRECT_COUNT; i++) {
                conn = createConnection(conn.getHeaderField("Location"), extra);
            }
            InputStream imageStream = null;
            try {
                imageStream = conn.getInputStream();
            } catch (IOException e) {
                // Drains and closes the error stream before rethrowing, and the outer catch turns
                // the exception into the retry.
                IoUtils.readAndCloseStream(conn.getErrorStream());
                throw e;
            }
            // A response rejected by shouldBeProcessed has its stream closed and throws, which
            // also leads to the retry.
            if (shouldBeProcessed(conn)) {
                return new ContentLengthInputStream(new BufferedInputStream(imageStream, BUFFER_SIZE), conn.getContentLength());
            }
            IoUtils.closeSilently(imageStream);
            throw new IOException("Image request failed with response code " + conn.getResponseCode());
        } catch (IOException e2) {
            // Any I/O failure, including a rejected status, is tried once more with extra "RETRY",
            // on the other server.
            return getStreamFromNetwork(imageUriForDecoding, "RETRY");
        }
    }
}
