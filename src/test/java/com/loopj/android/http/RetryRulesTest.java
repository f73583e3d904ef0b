package com.loopj.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/** The HTTP library's RetryHandler rules in their order, and its Utils checks. */
@RunWith(RobolectricTestRunner.class)
public class RetryRulesTest {
    private final RetryHandler handler = new RetryHandler(2, 0);

    private static HttpContext withRequest() {
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet("https://core.autogallery.example/"));
        return context;
    }

    @Test
    public void retryRulesInOrder() {
        assertFalse("past the limit", handler.retryRequest(new NoHttpResponseException("x"), 3, withRequest()));
        assertTrue("retried set", handler.retryRequest(new NoHttpResponseException("x"), 2, withRequest()));
        assertFalse("not-retried set", handler.retryRequest(new SSLException("x"), 1, withRequest()));
        // SocketTimeoutException is an InterruptedIOException, so it stays in the not-retried set
        assertFalse(handler.retryRequest(new SocketTimeoutException("x"), 1, withRequest()));
        assertTrue("in neither set", handler.retryRequest(new IOException("x"), 1, withRequest()));
        assertFalse("no request", handler.retryRequest(new IOException("x"), 1, new BasicHttpContext()));
    }

    @Test
    public void checks() {
        Object value = new Object();
        assertSame(value, Utils.notNull(value, "value"));
        Utils.asserts(true, "fine");
        try {
            Utils.notNull(null, "value");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("value should not be null!", e.getMessage());
        }
        try {
            Utils.asserts(false, "broken");
            fail();
        } catch (AssertionError e) {
            assertEquals("broken", e.getMessage());
        }
    }
}
