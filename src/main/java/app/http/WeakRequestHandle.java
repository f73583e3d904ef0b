/*
 * Tracks a request through a weak reference, so the handle does not keep the request reachable. A
 * request that has been collected reports as both finished and cancelled.
 */
package app.http;

import java.lang.ref.WeakReference;

public class WeakRequestHandle {
    private final WeakReference handleRef;

    public WeakRequestHandle(com.loopj.android.http.AsyncHttpRequest reference) {
        this.handleRef = new WeakReference<>(reference);
    }

    public boolean isFinished() {
        com.loopj.android.http.AsyncHttpRequest request = (com.loopj.android.http.AsyncHttpRequest) this.handleRef.get();
        return request == null || request.isDone();
    }

    public boolean isCancelled() {
        com.loopj.android.http.AsyncHttpRequest request = (com.loopj.android.http.AsyncHttpRequest) this.handleRef.get();
        return request == null || request.isCancelled();
    }

    /**
     * Clears the reference once the request is finished or cancelled, and reports whether it did
     * so.
     */
    public boolean release() {
        boolean done = isFinished() || isCancelled();
        if (done) {
            this.handleRef.clear();
        }
        return done;
    }
}
