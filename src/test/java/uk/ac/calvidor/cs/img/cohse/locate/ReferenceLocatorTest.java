/*
 * Each test chooses a locator in a fresh Browser's session, fetches an origin page with a chosen
 * text through the proxy, and collects the terms the proxy wrapped in numbered spans. Some tests
 * then ask the same session for a link box by its id, which shows what the locator attached to a
 * term.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.calvidor.cs.img.cohse.TestServer;

/**
 * The reference locators, run by the proxy's session (a ReferenceLocationManager) on the
 * documents of the pages it forwards.
 */
public class ReferenceLocatorTest {

    /**
     * Group 1 is the term inside a span whose id is "span" followed by digits. A term containing a
     * tag would not match.
     */
    private static final Pattern LINKED = Pattern.compile("<span id=\"span\\d+\"[^>]*>([^<]*)</span>");

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.get();
    }

    /** The linked terms of a page of the given text, with the given locator. */
    private List<String> linked(TestServer.Browser browser, String locator, String text) throws Exception {
        // Setting these first puts them into the session that the page is then forwarded in.
        browser.set("reference-locator", locator, "link-embelishment-technique", "overlay");
        // The text is URL-encoded here and placed in a paragraph by OriginServlet.
        String page = browser.get(server.proxied("/origin/page?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8))).body();
        List<String> terms = new ArrayList<String>();
        // Whitespace is folded to single spaces so that a term broken over lines still matches as
        // written; for example "heart\n  muscle" becomes "heart muscle".
        for (Matcher m = LINKED.matcher(page.replaceAll("\\s+", " ")); m.find();)
            terms.add(m.group(1));
        return terms;
    }

    @Test
    public void quickFindsWholeWordsWithoutRegardToCaseLongestFirst() throws Exception {
        // "sweethearts" gives no link because it is not a whole word. "heart muscle" is linked as
        // one term, not as "heart", and the expected order is the page order.
        assertEquals(List.of("HEART", "heart muscle", "Aorta"),
                linked(server.browser(), "Quick", "The HEART of sweethearts: heart muscle and the Aorta."));
    }

    @Test
    public void uniqueTermsLinksATermOnce() throws Exception {
        TestServer.Browser browser = server.browser();
        browser.set("unique-terms", "true");
        // The second "heart" gets no span.
        assertEquals(List.of("heart", "blood"), linked(browser, "Quick", "heart and heart and blood"));
    }

    @Test
    public void abnerFindsBiomedicalEntitiesAndTheirBoxesOpen() throws Exception {
        TestServer.Browser browser = server.browser();
        assertEquals(List.of("p53", "BRCA1 gene", "lymphocytes"),
                linked(browser, "ABNER", "The p53 of cells; the BRCA1 gene of lymphocytes."));
        // Box ids follow the session's linking order, so box 1 here is p53.
        String box = browser.get(server.url("/cohse/kain/?getbox=1")).body().replaceAll("\\s+", " ");
        assertTrue(box.contains("<div class=\"title\">p53</div>"));
        assertTrue(box.contains("The tumour suppressor p53"));
        assertTrue(box.contains("Associated Resources (type)"));
        assertTrue(box.contains("IL-2 and the lymphocytes</a> (Protein)"));
    }

    @Test
    public void oscarFindsChemicalNamesAndTheirBoxesOpen() throws Exception {
        TestServer.Browser browser = server.browser();
        assertEquals(List.of("Ethanol", "benzene", "H2O"), linked(browser, "OSCAR", "Ethanol, benzene and H2O."));
        // A second Browser has its own session, so the box ids of the first Browser are untouched
        // and box 2 below is still benzene. The "&" and "<" reach the page as raw characters.
        assertEquals(List.of("Ethanol", "benzene"), linked(server.browser(), "OSCAR", "Ethanol & water < benzene"));
        String box = browser.get(server.url("/cohse/kain/?getbox=2")).body().replaceAll("\\s+", " ");
        assertTrue(box.contains("<div class=\"title\">benzene</div>"));
        assertTrue(box.contains("The benzene ring"));
    }

    @Test
    public void compoundLocatorLinksTheTermsOfEach() throws Exception {
        TestServer.Browser browser = server.browser();
        // Quick supplies "heart" and ABNER supplies "p53". Box 2 is the second term linked, whose
        // box title is the ontology's "Heart".
        assertEquals(List.of("p53", "heart"), linked(browser, "Quick+ABNER", "p53 in the heart"));
        String box = browser.get(server.url("/cohse/kain/?getbox=2")).body().replaceAll("\\s+", " ");
        assertTrue(box.contains("<div class=\"title\">Heart</div>"));
    }
}
