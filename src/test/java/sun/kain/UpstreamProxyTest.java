/*
 * Sets up two local servers: an HTTPS origin using a freshly generated self-signed certificate
 * that the JVM is made to trust, and a minimal upstream HTTP proxy on a plain socket that records
 * each request line in proxied. A second KAINProxy servlet, mapped at /upstream, is given that
 * proxy's host and port, while the default /kain mapping connects directly. The tests check that
 * direct HTTPS pages and proxied HTTP and HTTPS pages come back with the term linked, and that the
 * proxy saw the expected GET or CONNECT.
 */
package sun.kain;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import uk.ac.calvidor.cs.img.cohse.TestServer;

/**
 * HTTPS pages, and pages fetched through an upstream HTTP proxy (the proxy servlet's proxyHost
 * and proxyPort), through KAINProxy as the container runs it.
 */
public class UpstreamProxyTest {

    private static TestServer server;
    private static String httpsPage;
    /**
     * A CopyOnWriteArrayList, because proxy handler threads add entries while test threads read
     * them.
     */
    private static List<String> proxied = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.get();

        // an https origin whose certificate this JVM trusts
        Path store = Files.createTempDirectory("tls").resolve("store.p12");
        // keytool from the running JDK generates an RSA key pair and a self-signed certificate for
        // localhost; the subject alternative name lets hostname checks pass, and waitFor blocks
        // until the store is written.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "origin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key store and trust store, so the self-signed certificate is
        // trusted.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Any HttpsURLConnection created afterwards with the default factory, in the test or in
        // the servlet, now trusts the origin.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 picks a free port, which is read back for httpsPage.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/page", exchange -> {
            byte[] page = "<html><head><title>t</title></head><body><p>The heart</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        https.start();
        httpsPage = "https://localhost:" + https.getAddress().getPort() + "/page";

        // an upstream HTTP proxy, and the proxy servlet set to use it
        ServerSocket upstream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The loop ends only when accept throws. Each client gets its own daemon thread, so one
        // open tunnel does not block others, and none of these threads keeps the JVM alive.
        Thread accept = new Thread(() -> {
            while (true)
                try {
                    Socket client = upstream.accept();
                    daemon(() -> forward(client));
                } catch (IOException e) {
                    return;
                }
        });
        accept.setDaemon(true);
        accept.start();
        Wrapper servlet = Tomcat.addServlet(server.cohse, "upstream", "sun.kain.KAINProxy");
        servlet.addInitParameter("proxyHost", "localhost");
        servlet.addInitParameter("proxyPort", String.valueOf(upstream.getLocalPort()));
        server.cohse.addServletMappingDecoded("/upstream/*", "upstream");
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** The upstream proxy: tunnels CONNECT, and forwards a GET of an absolute URL. */
    private static void forward(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time up to the blank line that ends the headers; any request
            // body stays in the stream.
            while (!head.toString().endsWith("\r\n\r\n"))
                head.write(in.read());
            String[] lines = head.toString().split("\r\n");
            String[] request = lines[0].split(" ");
            proxied.add(request[0] + " " + request[1]);
            if (request[0].equals("CONNECT")) {
                String[] hostPort = request[1].split(":");
                try (Socket origin = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
                    // After the 200 reply the socket carries raw bytes both ways, one daemon
                    // thread copying client to origin and this thread copying origin to client, so
                    // the TLS handshake passes through untouched.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    daemon(() -> pipe(in, origin));
                    pipe(origin.getInputStream(), client);
                }
            } else {
                URI uri = URI.create(request[1]);
                try (Socket origin = new Socket(uri.getHost(), uri.getPort())) {
                    StringBuilder out = new StringBuilder(request[0] + " " + uri.getRawPath() + " HTTP/1.1\r\n");
                    // Connection and Proxy-Connection headers are dropped and Connection: close is
                    // added, so the origin closes after one reply and pipe reaches end of stream.
                    for (int i = 1; i < lines.length; i++)
                        if (!lines[i].toLowerCase().matches("(proxy-)?connection:.*"))
                            out.append(lines[i]).append("\r\n");
                    origin.getOutputStream().write((out + "Connection: close\r\n\r\n").getBytes());
                    pipe(origin.getInputStream(), client);
                }
            }
        } catch (IOException e) {
            // the connection ends
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            // The copy stops when read returns -1 at end of stream, or 0.
            for (int n; (n = from.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            out.flush();
        } catch (IOException e) {
            // the connection ends
        }
    }

    private static boolean linked(String page) {
        // (?s) lets .* span lines; the page passes when it holds span0 and the word "heart" before
        // a closing span.
        return page.matches("(?s).*<span id=\"span0\".*heart</span>.*");
    }

    @Test
    public void httpsPageComesBackLinked() throws Exception {
        // The default /kain mapping fetches the HTTPS origin directly, relying on the trust set up
        // in start.
        assertTrue(linked(server.browser().get(server.url("/cohse/kain/" + httpsPage)).body()));
    }

    @Test
    public void httpAndHttpsPagesComeThroughTheUpstreamProxy() throws Exception {
        String http = server.url("/samples/heart.html");
        assertTrue(linked(server.browser().get(server.url("/cohse/upstream/" + http)).body()));
        // proxied lists each request the upstream proxy saw; it is the failure message.
        assertTrue(proxied.toString(), proxied.contains("GET " + http));

        assertTrue(linked(server.browser().get(server.url("/cohse/upstream/" + httpsPage)).body()));
        assertTrue(proxied.toString(), proxied.contains("CONNECT " + httpsPage.replaceAll("https://|/page", "")));
    }
}
