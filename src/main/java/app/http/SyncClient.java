/*
 * Runs AsyncHttpClient requests on the calling thread. Each request's handler is switched to
 * synchronous mode, and the request runnable is run directly instead of being queued.
 */
package app.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SyncClient extends AsyncHttpClient {
    public SyncClient() {
        // Default ports 80 for HTTP and 443 for HTTPS.
        super(false, 80, 443);
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }
        responseHandler.setUseSynchronousMode(true);
        newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context).run();
        // The returned handle holds no request; the request has already run by the time it is
        // returned.
        return new RequestHandle(null);
    }
}
