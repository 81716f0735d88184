/*
 * Drives the proxy servlet end to end through a TestServer fetched once for the class. Each test
 * requests origin or sample pages through the proxy URL with the server's browser helper and
 * checks the rewritten body, status code or headers. The checks cover term linking, redirects for
 * non-text content, charsets, concurrent requests, form posts, rewriting of cookies and redirects,
 * the error page, session options and per-user logs. Servlets added and log files written by one
 * test remain for the tests after it.
 */
package sun.kain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.catalina.startup.Tomcat;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.calvidor.cs.img.cohse.TestServer;

/**
 * The proxy's forwarding jobs, through KAINProxy as the container runs it.
 */
public class KAINProxyTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.get();
    }

    @Test
    public void htmlPageIsRewrittenAndLinked() throws Exception {
        String page = server.browser().get(server.proxied("/samples/heart.html")).body();
        assertTrue(page.contains("href=\"" + server.proxied("/samples/circulation.html") + "\""));
        // (?s) lets .* cross newlines; the page must wrap the term "heart" in span0, whose onclick
        // opens link box 1.
        assertTrue(page.matches("(?s).*<span id=\"span0\".*onclick=\"linkbox\\(1,this.parentNode\\); return false;\".*heart</span>.*"));
        assertTrue(page.contains("/cohse/resources/cohse.css"));
        assertTrue(page.contains("/cohse/resources/cohse.js"));
        assertTrue(page.contains("/cohse/resources/overlib.js"));
        assertTrue(page.contains("var service = \"" + server.url("/cohse") + "\";"));
        assertTrue(page.contains("id=\"overDiv\""));
        // caf%C3%A9 is "café" percent-encoded in UTF-8; the page is expected to return é as the
        // entity &eacute;.
        String utf8 = server.browser().get(server.proxied("/origin/page?text=caf%C3%A9")).body();
        assertTrue("read in the page's charset", utf8.contains("caf&eacute;"));
    }

    @Test
    public void nonTextIsRedirectedToTheOriginal() throws Exception {
        HttpResponse<String> res = server.browser().get(server.proxied("/origin/image"));
        // Non-text content is not rewritten: the reply is a 302 pointing the browser at the origin
        // URL itself.
        assertEquals(302, res.statusCode());
        assertEquals(server.url("/origin/image"), res.headers().firstValue("Location").get());
    }

    @Test
    public void javascriptAndTextAreForwardedWithUrlsRewritten() throws Exception {
        String script = server.browser().get(server.proxied("/origin/script")).body();
        assertTrue(script.contains("'" + server.url("/cohse/kain/") + "http://example.org/x.js'"));
        String text = server.browser().get(server.proxied("/origin/text")).body();
        assertTrue(text.contains("href=\"" + server.proxied("/a.html") + "\""));
        // In plain text é stays a character rather than becoming an entity.
        assertTrue("read and written in the page's charset", text.contains("caf\u00e9"));
    }

    @Test
    public void concurrentRequestsRewriteWithTheirOwnProxyUrl() throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // The slow request runs on its own thread; the 300 ms sleep gives it time to start before
        // the second request.
        Future<String> slow = thread.submit(() -> server.browser().get(server.proxied("/origin/text?wait=1")).body());
        Thread.sleep(300);
        // while the slow page is on its way, another request comes through another host name
        server.browser().get(server.proxied("/origin/text").replaceFirst("localhost", "127.0.0.1"));
        assertTrue(slow.get().contains("href=\"" + server.proxied("/a.html") + "\""));
        thread.shutdown();
    }

    @Test
    public void startsOnAJavaWhoseVersionHasTwoCharacters() throws Exception {
        String version = System.getProperty("java.version");
        // A new KAINProxy servlet is added, and first requested, while java.version reads "21";
        // finally restores the real value for the other tests.
        System.setProperty("java.version", "21");
        try {
            Tomcat.addServlet(server.cohse, "kain21", "sun.kain.KAINProxy");
            server.cohse.addServletMappingDecoded("/kain21/*", "kain21");
            assertEquals(200, server.browser().get(server.url("/cohse/kain21/" + server.url("/samples/heart.html"))).statusCode());
        } finally {
            System.setProperty("java.version", version);
        }
    }

    @Test
    public void formPostReachesTheOrigin() throws Exception {
        String body = server.browser().post(server.proxied("/origin/form"), "a=1&b=two").body();
        assertTrue(body, body.contains("POST a=1 b=two"));
    }

    @Test
    public void errorPageFormRedirectsToTheProxiedUrl() throws Exception {
        // Posting theurl to the bare proxy path, as the error page's form does, redirects to that
        // page's proxy URL.
        HttpResponse<String> res = server.browser().post(server.url("/cohse/kain/"), "theurl=http://example.org/");
        assertEquals(302, res.statusCode());
        assertEquals(server.url("/cohse/kain/") + "http://example.org/", res.headers().firstValue("Location").get());
    }

    @Test
    public void cookiesAndRedirectsAreRewrittenForTheProxy() throws Exception {
        HttpResponse<String> res = server.browser().get(server.proxied("/origin/cookie"));
        // The cookie's domain is set to the proxy's host, localhost, so the browser returns it to
        // the proxy.
        assertEquals("k=v; path=; domain=localhost", res.headers().firstValue("Set-Cookie").get());
        res = server.browser().get(server.proxied("/origin/redirect"));
        assertEquals(302, res.statusCode());
        // The origin's redirect Location becomes a proxy URL, so following it stays inside the
        // proxy.
        assertEquals(server.proxied("/samples/heart.html"), res.headers().firstValue("Location").get());
    }

    @Test
    public void missingMalformedAndUnreachableUrlsGiveTheErrorPage() throws Exception {
        // Three failing cases: nothing after the servlet path, a path that is not a URL, and a URL
        // on port 1, where no server is expected to listen.
        for (String path : new String[] { "/cohse/kain/", "/cohse/kain/no-url-here", "/cohse/kain/http://localhost:1/" }) {
            HttpResponse<String> res = server.browser().get(server.url(path));
            assertEquals(path, 500, res.statusCode());
            assertTrue(res.body().contains("KAIN Forwarding Proxy : Error"));
            assertTrue(res.body().contains("name=\"theurl\""));
        }
    }

    @Test
    public void optionsComeFromTheSessionElseTheServerDefaults() throws Exception {
        TestServer.Browser browser = server.browser();
        // defaults: icon embellishment
        assertTrue(browser.get(server.proxied("/samples/heart.html")).body().contains("class=\"cohseIcon\""));
        // browser.set stores an option in this browser's session, which the next page uses in
        // place of the server default.
        browser.set("link-embelishment-technique", "overlay");
        assertTrue(browser.get(server.proxied("/samples/heart.html")).body().contains("class=\"overlay\""));
        // an empty value counts as unset
        browser.set("link-embelishment-technique", "");
        assertTrue(browser.get(server.proxied("/samples/heart.html")).body().contains("class=\"cohseIcon\""));
    }

    @Test
    public void userActionsAreLogged() throws Exception {
        TestServer.Browser browser = server.browser();
        browser.set("user-id", "alice");
        browser.get(server.proxied("/samples/heart.html"));
        // The second request, to the bare proxy path, produces the SELECTED TERM entry checked
        // below.
        browser.get(server.url("/cohse/kain/?getbox=1"));
        // Each user id gets its own log under the web root, at logs/user-<id>.log.
        String log = java.nio.file.Files.readString(server.webRoot.resolve("logs/user-alice.log"));
        assertTrue(log.contains("STARTED SESSION:"));
        assertTrue(log.contains("URL = " + server.url("/samples/heart.html")));
        assertTrue(log.contains("SELECTED TERM:"));
        assertTrue(log.contains("Term = heart"));

        // A path segment after kain/ also sets the user id, here with no session option, and
        // writes to that id's own log.
        server.browser().get(server.url("/cohse/kain/bob/" + server.url("/samples/heart.html")));
        assertTrue(java.nio.file.Files.readString(server.webRoot.resolve("logs/user-bob.log")).contains("SELECTED PAGE:"));
    }

    @Test
    public void userIdLeavingTheLogsFolderWritesNothing() throws Exception {
        // Creating logs/user-x first means logs/user-x/../../escaped.log can resolve on disk to
        // escaped.log in the web root, which the assertion expects to be absent.
        java.nio.file.Files.createDirectories(server.webRoot.resolve("logs/user-x"));
        TestServer.Browser browser = server.browser();
        browser.set("user-id", "x/../../escaped");
        browser.get(server.proxied("/samples/heart.html"));
        assertFalse(java.nio.file.Files.exists(server.webRoot.resolve("escaped.log")));
    }
}
