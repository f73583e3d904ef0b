/*
 * Adapts AsyncHttpResponseHandler's byte callbacks to text. Success and failure bodies are decoded
 * with the handler's charset, UTF-8 by default, and passed to the abstract text callbacks.
 */
package app.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public abstract class TextResponseHandler extends AsyncHttpResponseHandler {
    public abstract void onFailureText(int statusCode, Header[] headers, String responseString, Throwable throwable);

    public abstract void onSuccessText(int statusCode, Header[] headers, String responseString);

    public TextResponseHandler() {
        this("UTF-8");
    }

    public TextResponseHandler(String encoding) {
        setCharset(encoding);
    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailureText(statusCode, headers, decode(responseBody, getCharset()), error);
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccessText(statusCode, headers, decode(responseBody, getCharset()));
    }

    /**
     * Returns null for a null body; an unsupported encoding is logged and also yields null, since
     * no string was built.
     */
    public static String decode(byte[] response, String encoding) {
        String parsed = null;
        try {
            if (response != null) {
                parsed = new String(response, encoding);
            }
            // A leading U+FEFF byte-order mark is dropped, so a body decoding to that mark
            // followed by "ok" yields "ok".
            if (parsed != null && parsed.startsWith("\ufeff")) {
                return parsed.substring(1);
            }
            return parsed;
        } catch (UnsupportedEncodingException e) {
            Log.e("TextHttpResponseHandler", "Encoding response into string failed", e);
            return parsed;
        }
    }
}
