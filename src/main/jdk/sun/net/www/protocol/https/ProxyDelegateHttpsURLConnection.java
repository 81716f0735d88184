/*
 * An HTTPS delegate connection that gets its SSL socket factory and hostname verifier by
 * forwarding each request to the HttpsURLConnection it was given. A change to that connection's
 * settings therefore applies the next time these methods are called.
 */
package sun.net.www.protocol.https;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.Handler;

// Takes the SSL socket factory and hostname verifier from the given connection.

public class ProxyDelegateHttpsURLConnection extends  AbstractDelegateHttpsURLConnection {

    private HttpsURLConnection delegate;

    public ProxyDelegateHttpsURLConnection (URL url, Handler handler,
	HttpsURLConnection delegate) throws IOException {
	super(url, handler);
	this.delegate = delegate;
    }

    protected SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    protected HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }
}
