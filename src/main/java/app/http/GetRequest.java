/*
 * An HTTP GET request that can carry a request entity, built from a URL string parsed with
 * URI.create.
 */
package app.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public final class GetRequest extends HttpEntityEnclosingRequestBase {
    public GetRequest(String url) {
        super.setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
