package com.loopj.android.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Implementation of the HttpRequestRetryHandler interface. The latter is used to determine if a method should be retried after an
 * IOException has been thrown during execution.
 */
class e_2 implements HttpRequestRetryHandler {
    // the number of times a method will be retried
    private final int a;

    // pause between retries, in milliseconds
    private final int b;

    // exceptions that are retried
    private static final HashSet c;
    // exceptions that are not retried
    private static final HashSet d;

    static {
        c = new HashSet();
        c.add(org.apache.http.NoHttpResponseException.class);
        c.add(java.net.UnknownHostException.class);
        c.add(java.net.SocketException.class);

        d = new HashSet();
        d.add(InterruptedIOException.class);
        d.add(SSLException.class);
    }

    public e_2(int maxRetries, int retryIntervalMs) {
        this.a = maxRetries;
        this.b = retryIntervalMs;
    }

    /**
     * Returns true when e is an instance of any class in set, so subclasses of a listed exception
     * match too.
     */
    protected boolean a(HashSet set, Throwable e) {
        Iterator itr = set.iterator();
        while (itr.hasNext()) {
            Class c = (Class) itr.next();
            if (c.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        boolean retry = true;

        Boolean requestSent = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
        boolean sent = (requestSent != null && requestSent.booleanValue());
        // Rules in order: past the limit nothing is retried; a match in c is retried even if it
        // also matches d; a match in d alone is not; anything in neither set is retried.
        if (executionCount > this.a) {
            // Do not retry if over max retry count
            retry = false;
        }
        else if (!a(c, exception)) {
            if (a(d, exception)) {
                retry = false;
            }
        }
        if (retry) {
            // A retry also needs the request in the context; without it false is returned with no
            // pause. Otherwise the calling thread sleeps b ms before the next attempt.
            HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            if (currentReq == null) {
                return false;
            }
            // sleep between retries
            SystemClock.sleep(b);
        }
        else {
            exception.printStackTrace();
        }

        return retry;
    }
}
