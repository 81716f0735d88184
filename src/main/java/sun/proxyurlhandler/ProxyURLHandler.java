/*
 * Builds URLs whose connections go through a given proxy by attaching an instance of this handler.
 * When no proxy is given, a plain URL is built instead. HTTP URLs get a ProxyHttpURLConnection.
 * HTTPS URLs get a connection class loaded by name through reflection, and newURL refuses HTTPS up
 * front when that class cannot be loaded. The handler also records whether the URL was plain HTTP,
 * which selects its default port.
 */
package sun.proxyurlhandler;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.http.Handler;

public class ProxyURLHandler extends Handler {

    // special handling for HTTPS URLs so user can specify a
	// different proxy for HTTPS than for HTTP.
	 
    private final String sslProxy;
    private final int sslProxyPort;
    private final boolean http;

    private ProxyURLHandler(String proxy, int port, boolean http) {
        this(proxy, port, null, -1, http);
    }

    private ProxyURLHandler(String proxy, int port,
                            String sslproxy, int sslproxyport,
                            boolean http) {
	    super(proxy, port);

	    // A null or empty SSL proxy is normalised to null with port -1, so the two forms of "none"
	    // are stored alike.
	    if ("".equals(sslproxy) || sslproxy == null) {
	            sslproxy = null;
        	    sslproxyport = -1;
	    }

	    this.sslProxy = sslproxy;
	    this.sslProxyPort = sslproxyport;
	    this.http = http;
    }

    // The plain jane version for HTTP, doesn't handle HTTPS proxyage

    public static URL newURL (String url,
                              String proxy, int proxyPort)
        throws MalformedURLException, ProtocolException {

        return newURL(url, proxy, proxyPort, null, -1);
    }


    public static URL newURL (String url,
              String proxy, int proxyPort,
              String sslproxy, int sslproxyport)
                throws MalformedURLException, ProtocolException {

        URL theURL = null;

        // A null or empty proxy, or a port of -1, means no proxy, and the URL gets the default
        // handler.
        if ((proxy == null) || "".equals(proxy) || (proxyPort == -1)) {
            theURL = new URL(url);
        }
        else {
            ProxyURLHandler handler =
        new ProxyURLHandler(proxy, proxyPort, sslproxy, sslproxyport,
                                url.regionMatches(true, 0, "http:", 0, 5));
            theURL = new URL(null, url, handler);
        }

	// The check runs on both branches, so an HTTPS URL fails here even without a proxy whenever
	// the connection class is missing.
	if (theURL.getProtocol().equalsIgnoreCase("https") &&
	    !httpsSupported()) {

	    throw new ProtocolException(
		      "The HTTPS protocol is not supported in this release of the Java VM."
                              );
	}

        return theURL;
    }

    public static URL newURL (URL url,
                              String proxy, int proxyPort)
        throws MalformedURLException, ProtocolException {

        return newURL(url, proxy, proxyPort, null, -1);
    }

    public static URL newURL (URL url,
              String proxy, int proxyPort,
              String sslproxy, int sslproxyport)
                throws MalformedURLException, ProtocolException {

        // URL inputs go through their external string form, so they are re-parsed and pick up this
        // handler.
        return newURL(url.toExternalForm(), proxy, proxyPort,
                      sslproxy, sslproxyport);
    }


    public String getProxyHost() {
        // Both values come from the fields inherited from Handler, which the constructor set via
        // super(proxy, port).
        return proxy;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Returns a URLConnection that tunnels through a proxy server to
     * open content at the specified URL.
     *
     * @param       u       the URL
     * @return      an URLConnection to the URL.
     * @exception   IOException          if an I/O exception occurs.
     */
     protected URLConnection openConnection(URL u) throws IOException {

         if (u.getProtocol().equalsIgnoreCase("http")) {
             return new ProxyHttpURLConnection(u, this);
	 }
	 else if (u.getProtocol().equalsIgnoreCase("https")) {

             try {
	         Class[]  cnstr1 = { URL.class, Handler.class };
                 Object[] params1 = { u, this };

                 // If the class is absent this is null, and getConstructor then throws; the outer
                 // catch reports that as missing JSSE support.
                 Class clsFactory = getConnectionClass();
                 Constructor PHURLCn = null;


                 try {

                     // The class must have a public constructor taking (URL, Handler). This
                     // handler is passed in so the connection can reach the proxy settings.
                     PHURLCn = clsFactory.getConstructor(cnstr1);
                     return (URLConnection) PHURLCn.newInstance(
                         params1);

                 } catch (Throwable nosuch) {
                     throw nosuch;
                 }
		}
		catch (Throwable cfe) {
	                IOException whoops = new IOException(
                                      "HTTPS is not supported as JSSE does not " +
                                       "appear to be installed on this Java VM."
                                   );

			// The cause is attached only when the first three characters (or fewer, as in "21") of
			// java.version parse to 1.4 or more. For example, "1.6.0_45" gives 1.6.
			String strVersion = System.getProperty("java.version");
	        Double dVersion = new Double(strVersion.substring(0,Math.min(3,strVersion.length())));

	        // exception chaining is only available from 1.4 on
	        if (dVersion.doubleValue() >= 1.4) {
	          whoops.initCause(cfe);
	        }

	       throw whoops;
		}
	 }
	 else {
	         throw new IOException("Protocol must be either " +
                                       "http or https, not : " +
                                       u.getProtocol());
         }
     }

    public int getDefaultPort() {

	// Plain HTTP URLs default to port 80, and everything else to 443.
	if (this.http)
	    return 80;
	else
	    return 443;
    }

    static public boolean httpsSupported() {

        return (getConnectionClass() != null);
    }

    private static Class getConnectionClass() {

        Class connectionClass = null;

        // Any Throwable during loading, not just a missing class, is taken to mean HTTPS is
        // unavailable.
        try {

           connectionClass =
                  Class.forName(
                      "sun.net.www.protocol.https.ProxyHttpsURLConnection"
                                );

            return connectionClass;

        } catch (Throwable cnf) {
            // indicates no JSSE
            return null;
        }
    }

}
