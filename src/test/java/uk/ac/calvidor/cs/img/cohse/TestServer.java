/*
 * Starts one embedded Tomcat per JVM, on a free port, with two contexts. The root context holds
 * the ks, rs and ontok service servlets, the origin pages and static files. The /cohse context
 * holds the proxy servlet and a settings servlet, and reads its classes from target/classes along
 * with a copy of the properties file rewritten to this port. Tests reach the shared server through
 * get(), build addresses with url() and proxied(), and send requests through Browser objects. Each
 * Browser keeps its own cookies and so its own session, and set() fills that session before a page
 * is fetched through the proxy.
 */
package uk.ac.calvidor.cs.img.cohse;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

import stubs.KeywordServiceServlet;
import stubs.KnowledgeServiceServlet;
import stubs.ResourceServiceServlet;

/**
 * The program as the tests run it: one embedded Tomcat with this application at /cohse (its
 * classes loaded by the web application's class loader, as in the real container) and the
 * replacement services of stubs/services, with origin pages of the tests' own, at the root. The
 * server defaults are those of COHSEPortlet.properties, pointed at this server's port.
 */
public class TestServer {

    /**
     * Created lazily by get() and kept for the rest of the run, so every test class in the JVM
     * shares this server and whatever state its servlets and sessions hold.
     */
    private static TestServer instance;

    public final int port;
    public final Path webRoot;
    public final Context cohse;

    /**
     * Synchronized so that concurrent callers still create only one server. If the constructor
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized TestServer get() throws Exception {
        if (instance == null)
            instance = new TestServer();
        return instance;
    }

    private TestServer() throws Exception {
        // Port 0 lets the operating system choose a free port. The socket is closed at once so
        // that Tomcat can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Tomcat's base directory and the /cohse document root both live under a new temporary
        // directory on each run.
        Path base = Files.createTempDirectory("cohse-test");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        tomcat.setPort(port);

        // The docBase is resolved against the working directory, so the tests must run from the
        // project directory. Files there, such as samples/heart.html and ks/data, are served by
        // the default servlet added below.
        Context root = tomcat.addContext("", new File("stubs/services/src/main/webapp").getAbsolutePath());
        // Tomcat.addContext, unlike addWebapp, applies no default web.xml. Neither this MIME type
        // nor a default servlet exists until it is added here.
        root.addMimeMapping("html", "text/html");
        Wrapper ks = Tomcat.addServlet(root, "ks", new KnowledgeServiceServlet());
        // sample-context is a full address built by url(), which is why port must already be set.
        // sample-file is the context-relative path of the same file.
        ks.addInitParameter("sample-context", url("/ks/data/cardiovascular.owl"));
        ks.addInitParameter("sample-file", "/ks/data/cardiovascular.owl");
        root.addServletMappingDecoded("/ks/KnowledgeService", "ks");
        Tomcat.addServlet(root, "rs", new ResourceServiceServlet()).addInitParameter("data", "/WEB-INF/resources.tsv");
        root.addServletMappingDecoded("/rs/ResourceService", "rs");
        Tomcat.addServlet(root, "ontok", new KeywordServiceServlet());
        root.addServletMappingDecoded("/ontok/rest", "ontok");
        Tomcat.addServlet(root, "origin", new OriginServlet());
        root.addServletMappingDecoded("/origin/*", "origin");
        Tomcat.addServlet(root, "default", "org.apache.catalina.servlets.DefaultServlet");
        // The "/" mapping catches every request that no other mapping takes.
        root.addServletMappingDecoded("/", "default");

        webRoot = base.resolve("cohse");
        Files.createDirectories(webRoot.resolve("logs"));
        Files.createDirectories(webRoot.resolve("WEB-INF/classes"));
        String defaults = Files.readString(Path.of("src/main/resources/COHSEPortlet.properties"));
        Files.writeString(webRoot.resolve("WEB-INF/classes/COHSEPortlet.properties"), defaults.replace("localhost:8080", "localhost:" + port));
        cohse = tomcat.addContext("/cohse", webRoot.toString());
        WebResourceRoot resources = new StandardRoot(cohse);
        // Post resources are searched after the docBase, so the rewritten properties file written
        // above takes precedence over any copy in target/classes.
        resources.addPostResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        cohse.setResources(resources);
        // Given by class name, the servlet is loaded by the context's class loader. An instance
        // made here would come from the test class loader instead.
        Tomcat.addServlet(cohse, "kain", "sun.kain.KAINProxy");
        cohse.addServletMappingDecoded("/kain/*", "kain");
        Tomcat.addServlet(cohse, "settings", new SettingsServlet());
        cohse.addServletMappingDecoded("/settings", "settings");

        // getConnector() creates the HTTP connector on the configured port. Without this call,
        // start() opens no port.
        tomcat.getConnector();
        tomcat.start();
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    /** The address of a page fetched through the proxy. */
    public String proxied(String path) {
        return url("/cohse/kain/" + url(path));
    }

    /** A browser: one HTTP client with its own cookies, so one session of the proxy. */
    public Browser browser() {
        return new Browser();
    }

    /**
     * An inner class, so that set() can call url() on its own server.
     */
    public class Browser {
        /**
         * The CookieManager keeps the session cookie between calls; two Browsers never share
         * cookies.
         */
        private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<String> get(String url) throws IOException, InterruptedException {
            // Blocks until the whole body arrives. A non-2xx status is returned rather than
            // thrown, and redirects are not followed because that is the HttpClient default.
            return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * form must already be URL-encoded, for example "a=1&b=x+y".
         */
        public HttpResponse<String> post(String url, String form) throws IOException, InterruptedException {
            return client.send(HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        }

        /** Sets session attributes, as the portlet does with the user's preferences. */
        public void set(String... namesAndValues) throws IOException, InterruptedException {
            // Arguments come in name, value pairs; only the values are encoded, so set("a", "x y")
            // requests /cohse/settings?a=x+y. The count must be even. With no arguments the
            // request carries no query and sets nothing.
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < namesAndValues.length; i += 2)
                query.append(i == 0 ? "?" : "&").append(namesAndValues[i]).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
            get(url("/cohse/settings" + query));
        }
    }

    /** Stands for the portlet: puts each request parameter into the session. */
    static class SettingsServlet extends HttpServlet {
        /**
         * Each attribute gets the first value of its parameter. getSession() creates the session
         * on the first call, which is when the cookie is issued. The response is an empty 200.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse res) {
            for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements();) {
                String name = e.nextElement();
                req.getSession().setAttribute(name, req.getParameter(name));
            }
        }
    }

    /** Origin server answers that the forwarding jobs need. */
    static class OriginServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String what = req.getPathInfo();
            if (what.equals("/image")) {
                res.setContentType("image/gif");
                // Just the three bytes "GIF", with an image content type.
                res.getOutputStream().write(new byte[] { 'G', 'I', 'F' });
            } else if (what.equals("/script")) {
                res.setContentType("application/javascript");
                // The JavaScript body contains an absolute address inside a string literal.
                res.getWriter().println("var u = 'http://example.org/x.js';");
            } else if (what.equals("/text")) {
                // The wait parameter delays the answer by one second; an interruption ends the
                // wait early and the page is still written.
                if (req.getParameter("wait") != null)
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // answers at once
                    }
                // ISO-8859-1 sends é as a single byte. The anchor markup goes out as plain text,
                // not HTML.
                res.setContentType("text/plain; charset=ISO-8859-1");
                res.getWriter().println("<a href=\"/a.html\">a</a> caf\u00e9");
            } else if (what.equals("/form")) {
                res.setContentType("text/plain");
                // Echoes the method and the parameters a and b. A missing parameter prints as
                // "null".
                res.getWriter().println(req.getMethod() + " a=" + req.getParameter("a") + " b=" + req.getParameter("b"));
            } else if (what.equals("/cookie")) {
                // The cookie's Domain is origin.example, not the host that served it.
                res.addHeader("Set-Cookie", "k=v; Path=/origin; Domain=origin.example");
                res.setContentType("text/plain");
                res.getWriter().println("cookie");
            } else if (what.equals("/redirect")) {
                // A 302 with no body, pointing at a relative path on the root context.
                res.setStatus(302);
                res.setHeader("Location", "/samples/heart.html");
            } else {
                // Any other path returns HTML with the text parameter inserted as is, so tests can
                // put markup or entities in it. A missing parameter gives "null".
                res.setContentType("text/html; charset=UTF-8");
                res.getWriter().println("<html><head><title>t</title></head><body><p>" + req.getParameter("text") + "</p></body></html>");
            }
        }
    }
}
