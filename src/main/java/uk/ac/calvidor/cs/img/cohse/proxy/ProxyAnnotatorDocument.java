/*
 * Wraps a page's DOM so the generic annotator can build nodes, then adds the proxy's page
 * furniture. Each factory method wraps a new DOM node in a ProxyAnnotatorNode. Annotation nodes
 * become spans whose handlers call the page script with a link box id. After the base annotation
 * pass, the document removes prefetch links from head, adds the stylesheet and scripts there, and
 * puts an overlib div at the start of body. The linkCount field is shared across calls and gives
 * every annotation span its own id.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.calvidor.cs.img.cohse.annotate.AnnotatorDocument;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorNode;

class ProxyAnnotatorDocument extends AnnotatorDocument {

    private static final String SPAN_TAG = "span";
    private ProxySession session;
    private LinkBoxManager linkBoxManager;
    private Document domDocument;
    /**
     * Numbers the annotation spans in creation order, so the first is "span0", the second "span1",
     * and so on.
     */
    private int linkCount = 0;

    @Override
    public LocatorNode createElementNode(String tag) {
	return createNode(domDocument.createElement(tag));
    }

    @Override
    public LocatorNode createTextNode(String text) {
	return createNode(domDocument.createTextNode(text));
    }

    @Override
    public LocatorNode createAnnotationNode(String term) {
	Element element = domDocument.createElement(SPAN_TAG);
	LocatorNode link = createNode(element);

	// The term is turned into a link box id, and the onclick handler passes that id to linkbox().
	int linkBoxId = linkBoxManager.getLinkBoxId(term);
	String linkEmbelTech = session.getOptions().getLinkEmbelTech();

	element.setAttribute("id", "span" + linkCount);
	element.setAttribute("style", "display:inline;font-size:inherit");
	// In icon mode an img is appended inside the span and the class and event handlers go on the
	// img. The span keeps only its id and style, and the returned node still wraps the span.
	if (linkEmbelTech.equals("icon")) {
	    element = createImageElement(element);
	    linkEmbelTech = "cohseIcon";
	}
	element.setAttribute("class", linkEmbelTech);
	element.setAttribute("onmouseover", "highlight('span" + linkCount + "')");
	element.setAttribute("onmouseout", "unhighlight('span" + linkCount + "')");
	element.setAttribute("onclick", "linkbox(" + linkBoxId + ",this.parentNode); return false;");
	// The increment comes after every attribute is set, so highlight and unhighlight use the same
	// id the span was given.
	linkCount += 1;
	return link;
    }

    @Override
    protected void annotate() {
	// The post-annotation updates run on the finished tree. If one fails, the error is printed and
	// not rethrown, so the annotated page is still returned, perhaps without some resources.
	super.annotate();
	try {
	    performPostAnnotationUpdates();
	} catch (Exception e) {
	    System.err.println("ERROR: " + "Error whilst annotating page \"\"" + session.getCurrentPageURL() + "\"" + ": " + e.getMessage());
	}
    }

    @Override
    protected LocatorNode createRootNode() {
        return new ProxyAnnotatorNode(this, domDocument.getDocumentElement());
    }

    ProxyAnnotatorDocument(ProxySession session, LinkBoxManager linkBoxManager, Document domDocument) throws Exception {
	super(session.getOptions().uniqueTerms());
	this.session = session;
	this.linkBoxManager = linkBoxManager;
	this.domDocument = domDocument;
    }

    private void performPostAnnotationUpdates() throws Exception {
	// Both lookups come before any change, so a page missing head or body is not modified at all.
	Element head = getTopLevelElement("head");
	Element body = getTopLevelElement("body");
	clearPrefetchLinks(head);
	addCSSResources(head);
	addJavascriptResources(head);
	addOverlibBox(body);
    }

    private Element getTopLevelElement(String tag) throws Exception {
	Element docElement = domDocument.getDocumentElement();
	if (docElement != null) {
	    NodeList found = docElement.getElementsByTagName(tag);
	    // getElementsByTagName searches every descendant, not only children. Zero matches or more
	    // than one, such as a second nested body, throws.
	    if (found.getLength() == 1) {
		return (Element) found.item(0); // assume only one instance of each (HTML rules)
	    }
	}
	throw new Exception("Top-level element \"" + tag + "\" not found");
    }

    /**
     * Delete all &lt;link rel='prefetch' .../&gt; elements.
     */
    private void clearPrefetchLinks(Element head) {
	NodeList elements = head.getElementsByTagName("link");
	// The node list is live, so walk it backwards while removing
	for (int i = elements.getLength() - 1; i >= 0; i--) {
	    Element element = (Element) elements.item(i);
	    if (element.getAttribute("rel").equals("prefetch")) {
		element.getParentNode().removeChild(element);
	    }
	}
    }

    private void addCSSResources(Element head) {
	String cssFileLocation = getServiceURL() + "/resources/cohse.css";
	Element css = domDocument.createElement("link");
	css.setAttribute("rel", "stylesheet");
	css.setAttribute("type", "text/css");
	css.setAttribute("href", cssFileLocation);
	head.appendChild(css);
    }

    private void addJavascriptResources(Element head) {
	// set service javascript variable to be the URL of the proxy service
	Element service = domDocument.createElement("script");
	service.setAttribute("language", "Javascript");
	// This inline script comes before cohse.js in head, so the service variable is defined before
	// that file's code runs.
	service.appendChild(domDocument.createTextNode("var service = \"" + getServiceURL() + "\";"));
	head.appendChild(service);

	String jsFileLocation = getServiceURL() + "/resources/cohse.js";
	Element js = domDocument.createElement("script");
	js.setAttribute("language", "Javascript");
	js.setAttribute("type", "text/javascript");
	js.setAttribute("src", jsFileLocation);
	js.appendChild(domDocument.createTextNode(""));
	head.appendChild(js);

	String overlibFileLocation = getServiceURL() + "/resources/overlib.js";
	Element overlib = domDocument.createElement("script");
	overlib.setAttribute("language", "Javascript");
	overlib.setAttribute("type", "text/javascript");
	overlib.setAttribute("src", overlibFileLocation);
	overlib.appendChild(domDocument.createTextNode(""));
	head.appendChild(overlib);
    }

    private void addOverlibBox(Node body) {
	Element overlibDiv = domDocument.createElement("div");
	overlibDiv.setAttribute("id", "overDiv");
	overlibDiv.setAttribute("style", "position:absolute; visibility:hidden; z-index:1000;");
	overlibDiv.appendChild(domDocument.createTextNode(""));

	// Insert as first element in body
	Node firstChild = body.getFirstChild();
	if (firstChild != null) {
	    // The overlib div goes before any existing content, or becomes the only child of an empty
	    // body.
	    body.insertBefore(overlibDiv, firstChild);
	} else {
	    body.appendChild(overlibDiv);
	}
    }

    /**
     * Returns the new img rather than the span, so the caller's later attributes land on the icon.
     */
    private Element createImageElement(Element element) {
	Element image = domDocument.createElement("img");
	element.appendChild(image);
	image.setAttribute("src", session.getServiceURL() + "/resources/info.gif");
	return image;
    }

    private LocatorNode createNode(Node domNode) {
	return new ProxyAnnotatorNode(this, domNode);
    }

    private String getServiceURL() {
	return session.getServiceURL();
    }
}
