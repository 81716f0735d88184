/*
 * Each test takes a new Browser, sets the box style and any extra settings, and fetches
 * samples/heart.html through the proxy so that the session links its terms. It then asks the same
 * session for one box with getbox. Whitespace in the answer is folded to single spaces so that
 * contains and matches checks hold across line breaks.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.calvidor.cs.img.cohse.TestServer;

/**
 * Link boxes of terms the session has just linked, in each style, through the proxy.
 */
public class LinkBoxTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.get();
    }

    /** Links heart.html in the given style and returns the box of the given term id, spaces folded. */
    private String box(String style, String query, String... settings) throws Exception {
        // A new Browser means a new session, so box ids start again for each call.
        TestServer.Browser browser = server.browser();
        browser.set("link-box-technique", style);
        // Extra settings come as name and value pairs; with none, the second set() is skipped.
        if (settings.length > 0)
            browser.set(settings);
        browser.get(server.proxied("/samples/heart.html"));
        // query is appended raw, so it can carry further parameters, for example
        // "1&href=...&txt=...".
        return browser.get(server.url("/cohse/kain/?getbox=" + query)).body().replaceAll("\\s+", " ");
    }

    /** Box 1 is "heart"; box 5 is "myocardium", linked to Heart by "part of". */
    @Test
    public void plainBoxHasTitleDescriptionResourcesAndLinkedResources() throws Exception {
        String heart = box("plain", "1");
        assertTrue(heart.contains("<div class=\"title\">Heart</div>"));
        assertTrue(heart.contains("The muscular organ that pumps blood"));
        assertTrue(heart.contains("href=\"" + server.proxied("/samples/circulation.html") + "\""));
        // Heart's resources include heart.html, but a box never lists the page it was opened from.
        assertFalse("the current page is left out", heart.contains(server.proxied("/samples/heart.html") + "\""));
        assertFalse("the archive component is not chosen", heart.contains("archive.html"));
        String myocardium = box("plain", "5");
        assertTrue(myocardium.contains("Associated Resources (part of)"));
        assertTrue(myocardium.contains("The circulation of blood</a> (Heart)"));
    }

    @Test
    public void originalLinkLineWhenHrefIsGiven() throws Exception {
        // The href and txt parameters add a line linking the term's original address.
        String box = box("plain", "1&href=http://example.org/&txt=Example");
        assertTrue(box.contains("<div class=\"pageLink\"><a href=\"http://example.org/\">Example</a> (original"));
        // A javascript: address produces no link line.
        assertFalse("only a web address is a link", box("plain", "1&href=javascript:alert(1)&txt=Example").contains("javascript:"));
    }

    @Test
    public void unknownStyleFallsBackToPlain() throws Exception {
        assertTrue(box("no_such_style", "5").contains("The circulation of blood</a> (Heart)"));
    }

    @Test
    public void idNeverGivenOutGivesNoBox() throws Exception {
        // An id the session never gave out gives no linkbox element, whether or not href is sent.
        assertFalse(box("plain", "999").contains("linkbox"));
        String withHref = box("plain", "999&href=http://example.org/&txt=Example");
        assertFalse(withHref.contains("linkbox"));
        // On failure the message is the whole body, so any exception text in it can be read.
        assertFalse(withHref, withHref.contains("Exception"));
    }

    @Test
    public void plainAccordionPutsFurtherResourcesBehindAToggle() throws Exception {
        String box = box("plain_accordion", "5");
        // The further resources sit in a list with id L1, opened and closed by toggle(1).
        assertTrue(box.contains("onclick=\"toggle(1);\""));
        assertTrue(box.contains("<ul class=\"expand\""));
        assertTrue(box.contains("id=\"L1\""));
    }

    @Test
    public void plainKeywordsAddsAKeywordSummaryFromThePage() throws Exception {
        String box = box("plain_keywords", "5");
        // The summary toggle is numbered like the accordion's list.
        assertTrue(box.contains("onclick=\"toggleSummary(1)\""));
        // the words that stand out in circulation.html
        assertTrue(box, box.matches("(?s).*<span class=\"summary\" id=\"L1\">[^<]*blood[^<]*</span>.*"));
    }

    @Test
    public void nestedGroupsResourcesByConcept() throws Exception {
        String box = box("nested", "5", "show-source-info", "true");
        // The optional space in "Heart ?" allows for whitespace folded between the concept name
        // and its list.
        assertTrue(box.matches("(?s).*<li[^>]*>Heart ?<ul style=\"list-style-type:disc\">.*"));
        assertTrue(box.contains("(Heart)</span>"));
    }

    @Test
    public void nestedAccordionTogglesEachConcept() throws Exception {
        String box = box("nested_accordion", "5", "show-source-info", "true");
        assertTrue(box.contains("onclick=\"toggle(1)\""));
        assertTrue(box.contains("<ul class=\"expand\" style=\"list-style-type:disc\" id=\"L1\">"));
        // show-source-info adds each resource's source in brackets, such as the anatomy textbook.
        assertTrue(box.contains("(Anatomy textbook)"));
    }

    @Test
    public void nestedSpotlightShowsTheTopThree() throws Exception {
        // Heart has four resources in the chosen components
        String box = box("nested_spotlight", "5");
        assertTrue(box.contains("onclick=\"toggleSpotlight(1)\""));
        // Of Heart's four resources, the top three are shown, which leaves "1 More...".
        assertTrue(box.contains("1 More..."));
        assertTrue(box.contains("Show Top 3"));
    }
}
