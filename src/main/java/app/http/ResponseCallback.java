/*
 * Callback contract for an HTTP exchange: notifications for start, progress, headers, response,
 * failure, cancel and finish, plus state queries and setters for the request URI and synchronous
 * mode.
 */
package app.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface ResponseCallback {
    boolean isDone();

    boolean isRunning();

    void onCancel();

    void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable);

    void onFinish();

    void onHeaders(Header[] headers);

    void onProgress(int progress);

    void onResponse(HttpResponse response);

    void onStart();

    void handleResponse(ResponseCallback handler, HttpResponse response);

    void sendRedirect(ResponseCallback handler, HttpResponse response);

    void setRequestUri(URI uri);

    void setSynchronous(boolean synchronous);
}
