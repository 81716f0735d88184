/*
 * Drives CohsePortlet directly. Each portal interface it sees is a dynamic proxy built by fake(),
 * whose answers read and write plain maps held by the test instance. JUnit makes a new instance
 * per test, so the preferences, session and render-parameter maps start empty and can be inspected
 * or swapped. act() runs processAction in edit mode and records the render parameters it sets.
 * render() then passes those parameters into the next render request, as a portal does between an
 * action and a render. The shared server answers the knowledge- and resource-service calls the
 * portlet makes.
 */
package uk.ac.calvidor.cs.img.cohse.portlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ValidatorException;
import javax.portlet.WindowState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.calvidor.cs.img.cohse.TestServer;

/**
 * CohsePortlet as the portal calls it: render in each mode, and the edit mode's actions. The
 * portal's part is played by test doubles; saving runs the portlet's validator, as the portal does.
 */
public class CohsePortletTest {

    private static TestServer server;

    private CohsePortlet portlet;
    /**
     * Each preference name maps to its values, and getValue returns the first. The doubles write
     * to this map, and a test may replace it to play another user.
     */
    private Map<String, String[]> preferences = new HashMap<String, String[]>();
    /**
     * The portlet session's attributes, read and written by the session double.
     */
    private Map<String, Object> session = new HashMap<String, Object>();
    /**
     * Filled by act() from setRenderParameter and turned into request parameters by render(). Each
     * name keeps only its last value.
     */
    private Map<String, String> renderParameters = new HashMap<String, String>();

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.get();
    }

    @Before
    public void init() throws Exception {
        // A new portlet per test. Its config answers only getResourceBundle, with a bundle holding
        // the title; every other config call gets null.
        portlet = new CohsePortlet();
        portlet.init(fake(PortletConfig.class, (name, args) -> name.equals("getResourceBundle") ? new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] { { "javax.portlet.title", "COHSE" } };
            }
        } : null));
    }

    /** A double of a portal interface: each call is answered by the given function. */
    interface Answer {
        /**
         * Receives the method name and its arguments, and must return a value of the method's
         * return type. A method returning a primitive needs a non-null answer, because the proxy
         * cannot unbox null.
         */
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) {
        // toString is always answered with "/portal/action" without reaching answer. That way a
        // PortletURL double written into the page prints as an action address.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getName().equals("toString") ? "/portal/action" : answer.answer(method.getName(), args));
    }

    private PortletPreferences preferences() {
        // The lambda reads the preferences field at call time, so a double made before a test
        // swaps the map sees the new map.
        return fake(PortletPreferences.class, (name, args) -> {
            switch (name) {
            // getValue(name, default) gives the first stored value, or the default the portlet
            // passed.
            case "getValue": return preferences.containsKey(args[0]) ? preferences.get(args[0])[0] : args[1];
            case "getValues": return preferences.containsKey(args[0]) ? preferences.get(args[0]) : args[1];
            // setValue stores a one-element array, replacing any earlier values.
            case "setValue": preferences.put((String) args[0], new String[] { (String) args[1] }); return null;
            case "setValues": preferences.put((String) args[0], (String[]) args[1]); return null;
            // store validates a fresh double over the same map, and a ValidatorException leaves
            // store as it would from a portal. The values are already in the map by then, so they
            // stay there even when the save is rejected.
            case "store":
                new CohsePreferencesValidator().validate(preferences());
                return null;
            default: return null;
            }
        });
    }

    /**
     * Both render and action requests use these answers. The mode is fixed per request, and the
     * remote user is always "pluto". The port is the live server's, so addresses the portlet
     * builds from it reach the shared server.
     */
    private Object request(String name, Object[] args, PortletMode mode, Map<String, String[]> parameters) {
        switch (name) {
        case "getPortletMode": return mode;
        case "getWindowState": return WindowState.NORMAL;
        case "getPreferences": return preferences();
        case "getRemoteUser": return "pluto";
        case "getServerName": return "localhost";
        case "getServerPort": return server.port;
        case "getContextPath": return "/cohse";
        case "getLocale": return Locale.ENGLISH;
        // getParameter gives the first value, or null when the name is absent.
        case "getParameter": return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
        case "getParameterValues": return parameters.get(args[0]);
        // Only setAttribute and getAttribute do anything. The session field is read at call time,
        // so a test can swap users between requests.
        case "getPortletSession": return fake(PortletSession.class, (n, a) -> {
            if (n.equals("setAttribute"))
                session.put((String) a[0], a[1]);
            return n.equals("getAttribute") ? session.get(a[0]) : null;
        });
        default: return null;
        }
    }

    private String render(PortletMode mode) throws Exception {
        StringWriter out = new StringWriter();
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        // Render parameters become one-element arrays, since ActionResponse.setRenderParameter
        // here carries one value per name.
        renderParameters.forEach((k, v) -> parameters.put(k, new String[] { v }));
        RenderRequest request = fake(RenderRequest.class, (name, args) -> request(name, args, mode, parameters));
        RenderResponse response = fake(RenderResponse.class, (name, args) -> {
            switch (name) {
            // An autoflushing writer over the same StringWriter, so output from every getWriter
            // call collects in out.
            case "getWriter": return new PrintWriter(out, true);
            // Every call on an action URL returns null, and its toString prints "/portal/action".
            case "createActionURL": return fake(PortletURL.class, (n, a) -> null);
            case "getNamespace": return "ns";
            default: return null;
            }
        });
        portlet.render(request, response);
        return out.toString();
    }

    /**
     * A repeated name merges into a two-element array. For example, "resource-components" with
     * "medline", then "textbook", gives {medline, textbook}. A third value would replace the
     * second.
     */
    private void act(String... namesAndValues) throws Exception {
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            parameters.merge(namesAndValues[i], new String[] { namesAndValues[i + 1] }, (a, b) -> new String[] { a[0], b[0] });
        ActionRequest request = fake(ActionRequest.class, (name, args) -> request(name, args, PortletMode.EDIT, parameters));
        ActionResponse response = fake(ActionResponse.class, (name, args) -> {
            if (name.equals("setRenderParameter"))
                renderParameters.put((String) args[0], (String) args[1]);
            return null;
        });
        portlet.processAction(request, response);
    }

    /**
     * Points the preferences at the shared server's services instead of the defaults.
     */
    private void useTestServices() {
        preferences.put("knowledge-service", new String[] { server.url("/ks/KnowledgeService") });
        preferences.put("resource-service", new String[] { server.url("/rs/ResourceService") });
    }

    @Test
    public void viewShowsTheLauncherAndPreferencesAndSharesThem() throws Exception {
        String page = render(PortletMode.VIEW);
        assertTrue(page.contains("window.open('/cohse/kain/'+window.document.getform.theurl.value)"));
        assertTrue(page.contains(server.url("/cohse/resources/combo.js")));
        // With no stored preferences the page shows the 8080 address, not this server's port.
        assertTrue(page.contains("Knowledge Service: </span>http://localhost:8080/ks/KnowledgeService"));
        assertEquals("pluto", session.get("user-id"));
        assertEquals("Quick", session.get("reference-locator"));
        // With no components chosen, the session gets an empty string rather than no attribute.
        assertEquals("", session.get("resource-components"));
    }

    @Test
    public void editListsResourcesComponentsAndLocators() throws Exception {
        useTestServices();
        String page = render(PortletMode.EDIT);
        assertTrue(page.contains(server.url("/cohse/resources/combo.js")));
        assertTrue(page.contains("<option value=\"" + server.url("/ks/data/cardiovascular.owl") + "\">"));
        assertTrue(page.contains("name=\"resource-components\" value=\"medline\""));
        assertTrue(page.contains("name=\"resource-components\" value=\"textbook\""));
        assertFalse("not ready", page.contains("value=\"archive\""));
        assertTrue(page.contains("available options: [Quick, ABNER, OSCAR]"));

        // Nothing answers at port 1, so the next render must report that the service cannot be
        // reached.
        preferences.put("resource-service", new String[] { "http://localhost:1/rs" });
        assertTrue(render(PortletMode.EDIT).contains("Resource Service cannot be accessed!"));
    }

    @Test
    public void helpDescribesThePreferences() throws Exception {
        assertTrue(render(PortletMode.HELP).contains("The following preferences will be used"));
    }

    @Test
    public void saveStoresThePreferencesAndSharesThem() throws Exception {
        // "show-source-info" is not sent, yet it is stored as "false". The two components are
        // stored as an array and shared in the session joined by a comma.
        act("save", "save-settings", "knowledge-service", server.url("/ks/KnowledgeService"),
                "ontology", server.url("/ks/data/cardiovascular.owl"), "resource-service", server.url("/rs/ResourceService"),
                "resource-components", "medline", "resource-components", "textbook", "reference-locator", "Quick+ABNER",
                "unique-terms", "true", "link-embelishment-technique", "greybox", "link-box-technique", "nested");
        assertArrayEquals(new String[] { "medline", "textbook" }, preferences.get("resource-components"));
        assertEquals("Quick+ABNER", preferences.get("reference-locator")[0]);
        assertEquals("false", preferences.get("show-source-info")[0]);
        assertEquals("medline,textbook", session.get("resource-components"));
        assertEquals("nested", session.get("link-box-technique"));
        assertTrue(render(PortletMode.VIEW).contains("Link Box Presentation technique: </span>nested"));
    }

    @Test
    public void preferencesWithoutALocatorAreValid() throws Exception {
        new CohsePreferencesValidator().validate(preferences());
    }

    @Test
    public void eachUserKeepsTheirOwnUnsavedSettings() throws Exception {
        // get_comps keeps the given services for this user without saving them as preferences.
        act("get_comps", "true", "knowledge-service", server.url("/ks/KnowledgeService"),
                "resource-service", server.url("/rs/ResourceService"), "link-embelishment-technique", "icon", "link-box-technique", "plain");
        Map<String, Object> firstUsersSession = session;
        // a second user, with a session and preferences of their own, in the same portlet
        session = new HashMap<String, Object>();
        preferences = new HashMap<String, String[]>();
        // A second user with empty maps does not see the first user's resource service.
        assertFalse(render(PortletMode.EDIT).contains(server.url("/rs/ResourceService")));
        session = firstUsersSession;
        assertTrue(render(PortletMode.EDIT).contains(server.url("/rs/ResourceService")));
    }

    @Test
    public void aRejectedSaveShowsItsError() throws Exception {
        useTestServices();
        // A rejected save must not escape processAction. Wrapping any exception in an
        // AssertionError makes the failure say where the error should have gone.
        try {
            act("save", "save-settings", "reference-locator", "Quick+Nothing", "link-embelishment-technique", "icon",
                    "link-box-technique", "plain");
        } catch (Exception e) {
            throw new AssertionError("the error goes to the page", e);
        }
        // The validator's message appears on the next edit render.
        assertTrue(render(PortletMode.EDIT).contains("ERROR: Invalid reference-locator specification!"));
    }

    @Test
    public void loadResourceAddsItToTheList() throws Exception {
        // load_ont asks the knowledge service to load chemistry.nt as skos.ntriples; afterwards it
        // appears among the listed ontologies.
        act("load_ont", "true", "knowledge-service", server.url("/ks/KnowledgeService"),
                "load_resource", server.url("/ks/data/chemistry.nt"), "ks-type", "skos.ntriples",
                "resource-service", server.url("/rs/ResourceService"), "link-embelishment-technique", "icon", "link-box-technique", "plain");
        String page = render(PortletMode.EDIT);
        assertTrue(page.contains("Your knowledge resource is loaded successfully"));
        assertTrue(page.contains("<option value=\"" + server.url("/ks/data/chemistry.nt") + "\">"));
    }

    @Test
    public void getComponentsAndResourcesShowTheGivenServicesWithoutSaving() throws Exception {
        act("get_comps", "true", "knowledge-service", server.url("/ks/KnowledgeService"),
                "resource-service", server.url("/rs/ResourceService"), "link-embelishment-technique", "icon", "link-box-technique", "plain");
        String page = render(PortletMode.EDIT);
        assertTrue(page.contains("value=\"medline\""));
        assertTrue(page.contains(server.url("/ks/data/cardiovascular.owl")));
        // Showing components and resources saves nothing.
        assertNull(preferences.get("resource-service"));
    }
}
