/*
 * Provides an Apache HTTP TLS socket factory whose sockets come from its own default-initialized
 * TLS context rather than the inherited one. createSocketFactory pairs it with an empty key store
 * and the browser-compatible hostname verifier. If construction fails, it falls back to the
 * library's default factory. Layered sockets are checked against the host name before they are
 * returned.
 */
package app.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SecureSocketFactory extends SSLSocketFactory {
    /**
     * Set after the superclass constructor returns and before the init call below, so the context
     * is ready when construction ends.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public SecureSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);
        // Default trust managers: server certificates are checked against the system trust store
        this.sslContext.init(null, null, null);
    }

    public static SSLSocketFactory createSocketFactory() {
        try {
            SSLSocketFactory factory = new SecureSocketFactory(createEmptyKeyStore());
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return factory;
        } catch (Throwable e) {
            e.printStackTrace();
            return SSLSocketFactory.getSocketFactory();
        }
    }

    /**
     * If getInstance fails the result is null; if load fails, the unloaded instance is returned;
     * either way the stack trace is printed.
     */
    public static KeyStore createEmptyKeyStore() {
        KeyStore ret = null;
        try {
            ret = KeyStore.getInstance(KeyStore.getDefaultType());
            ret.load(null, null);
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
            return ret;
        }
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // Verification runs after the TLS socket wraps the existing connection; on a mismatch the
        // verifier throws and the socket is not returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    public Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }
}
