/*
 * Opens an HTTP connection through the proxy host and port held by a ProxyURLHandler. If that
 * fails, it retries once with no proxy. When the retry also fails, the error from the proxy
 * attempt is the one thrown.
 */
package sun.proxyurlhandler;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.Handler;
import sun.net.www.protocol.http.HttpURLConnection;

class ProxyHttpURLConnection extends HttpURLConnection {

    public ProxyHttpURLConnection(URL u, Handler handler) throws IOException {
	super(u, handler);
    }

    public void connect()
	throws IOException {

	// Repeated calls are no-ops once a client exists.
	if (connected) {
	    return;
	}

	try {
		try {
	            // The handler must be a ProxyURLHandler, or this cast fails.
	            http = new HttpClient(url,
	                                  ((ProxyURLHandler)handler).getProxyHost(),
	                                  ((ProxyURLHandler)handler).getProxyPort());
		    }
		    catch (IOException i) {
	            // try once more without the proxy on error
	            try {
	                http = new HttpClient(url, null, -1);
	            } catch (IOException retry) {
	                throw i;
	            }
		    }

	    // The request stream is stored in the inherited field for the superclass to use later.
	    ps = (PrintStream)http.getOutputStream();
	} catch (IOException e) {
	    throw e;
	}

	connected = true;
    }

}
