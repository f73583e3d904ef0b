package app.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SyncClient extends AsyncHttpClient {
    public SyncClient() {
        super(false, 80, 443);
    }

    @Override
    protected WeakRequestHandle l(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseCallback responseHandler, Context context) {
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }
        responseHandler.setSynchronous(true);
        // Runs the request on the calling thread. The returned handle wraps null, so it always
        // reports finished and cancelled.
        k(client, httpContext, uriRequest, contentType, responseHandler, context).run();
        return new WeakRequestHandle(null);
    }
}
