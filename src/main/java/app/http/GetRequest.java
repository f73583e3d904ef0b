package app.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Extends the entity-enclosing base so this GET request can carry a body.
 */
public final class GetRequest extends HttpEntityEnclosingRequestBase {
    public GetRequest(String str) {
        super.setURI(URI.create(str));
    }

    @Override // org.apache.http.client.methods.HttpRequestBase, org.apache.http.client.methods.HttpUriRequest
    public String getMethod() {
        return "GET";
    }
}
