/*
 * Forwards each overridden HttpsURLConnection method to a ProxyDelegateHttpsURLConnection, which
 * does the work while callers hold this object. The delegate is an anonymous subclass whose two
 * getNewHttpClient overloads ignore the proxy they are given and always substitute an HTTP proxy
 * built from the handler's host and port. Only the overridden methods reach the delegate; any
 * other inherited setter or getter acts on this wrapper's own state.
 */
package sun.net.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.Handler;
import sun.proxyurlhandler.ProxyURLHandler;

/**
 * An HTTPS connection through the proxy of a ProxyURLHandler: each call is forwarded to a
 * ProxyDelegateHttpsURLConnection whose clients are opened through that proxy, as
 * ProxyHttpURLConnection does for HTTP.
 */
public class ProxyHttpsURLConnection extends HttpsURLConnection {

    private ProxyDelegateHttpsURLConnection delegate;

    public ProxyHttpsURLConnection(URL url, Handler handler) throws IOException {
	super(url);
	// The cast requires the handler to be a ProxyURLHandler; any other Handler raises
	// ClassCastException before a delegate exists.
	ProxyURLHandler proxyHandler = (ProxyURLHandler) handler;
	// createUnresolved keeps the proxy host as a name, without a DNS lookup at construction.
	final Proxy proxy = new Proxy(Proxy.Type.HTTP,
		InetSocketAddress.createUnresolved(proxyHandler.getProxyHost(), proxyHandler.getProxyPort()));

	delegate = new ProxyDelegateHttpsURLConnection(url, handler, this) {

	    // Each client, whatever proxy the caller asks for, is opened through the fixed proxy
	    // captured above.
	    protected HttpClient getNewHttpClient(URL u, Proxy p, int connectTimeout) throws IOException {
		return super.getNewHttpClient(u, proxy, connectTimeout);
	    }

	    // The same substitution for the overload with a cache flag; the flag is passed through
	    // unchanged.
	    protected HttpClient getNewHttpClient(URL u, Proxy p, int connectTimeout, boolean useCache)
		throws IOException {
		return super.getNewHttpClient(u, proxy, connectTimeout, useCache);
	    }
	};
    }

    public void connect() throws IOException {
	delegate.connect();
    }

    public void disconnect() {
	delegate.disconnect();
    }

    public boolean usingProxy() {
	return delegate.usingProxy();
    }

    public String getCipherSuite() {
	return delegate.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
	return delegate.getLocalCertificates();
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
	return delegate.getServerCertificates();
    }

    public InputStream getInputStream() throws IOException {
	return delegate.getInputStream();
    }

    public InputStream getErrorStream() {
	return delegate.getErrorStream();
    }

    public OutputStream getOutputStream() throws IOException {
	return delegate.getOutputStream();
    }

    public String getHeaderField(String name) {
	return delegate.getHeaderField(name);
    }

    public String getHeaderField(int n) {
	return delegate.getHeaderField(n);
    }

    public String getHeaderFieldKey(int n) {
	return delegate.getHeaderFieldKey(n);
    }

    public int getResponseCode() throws IOException {
	return delegate.getResponseCode();
    }

    public void setRequestMethod(String method) throws java.net.ProtocolException {
	delegate.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) {
	delegate.setRequestProperty(key, value);
    }

    public void setDoOutput(boolean doOutput) {
	delegate.setDoOutput(doOutput);
    }

    public void setUseCaches(boolean useCaches) {
	delegate.setUseCaches(useCaches);
    }

    public void setAllowUserInteraction(boolean allowUserInteraction) {
	delegate.setAllowUserInteraction(allowUserInteraction);
    }
}
