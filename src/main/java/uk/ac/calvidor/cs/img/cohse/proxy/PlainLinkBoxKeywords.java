package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;
import uk.ac.calvidor.cs.img.cohse.services.OntokService;

/**
 * Link box that presents the linkbox contents as a plain list with
 * toggleable keyword summaries of the resources.
 */
class PlainLinkBoxKeywords extends PlainLinkBox {

    private OntokService keywordService = null;

    /**
     * Each link box instance has its own keyword service and numbers summaries from 1.
     */
    PlainLinkBoxKeywords(LinkBoxManager manager) {
	super(manager);
	this.linkBoxName = "plain_keywords";
	keywordService = new OntokService();
	counter = 1;
    }

    @Override
    Element makeSimpleList(Document doc, OntologyConcept concept, COHSEAnnotation[] annos, String style) {
	Element ul = null;
	HashSet duplicateResources = new HashSet();
	duplicateResources.add(session.getCurrentPageURL()); // Avoid adding links to this page
	for (int i = 0; i < annos.length; i++) {
	    if (!duplicateResources.contains(annos[i].getURL())) {
		if (ul == null) {
		    ul = doc.createElement("ul");
		    ul.setAttribute("style", style);
		}
		Element li = doc.createElement("li");
		li.setAttribute("style", style);
		Element a = doc.createElement("a");
		a.setAttribute("href", getAnnotationLinkURL(annos[i]));
		a.appendChild(doc.createTextNode(annos[i].getDescription()));
		li.appendChild(a);

		// Add keywords via the keyword service
		String keywords = keywordService.getKeywords(annos[i].getURL());

		if (session.getOptions().showSourceInfo()) {
		    Element span = doc.createElement("span");
		    span.setAttribute("style", "font-size:10px;");
		    span.appendChild(doc.createTextNode(" (" + concept + ")"));
		    li.appendChild(span);
		}

		// Only results longer than 2 characters get a summary; a failed look-up (null) gets none. Each summary uses one number n for
		// image "In", span "Ln" and toggleSummary(n), and the counter advances only when one is
		// added.
		if (keywords != null && keywords.length() > 2) {
		    Element img = doc.createElement("img");
		    img.setAttribute("onclick", "toggleSummary(" + counter + ")");
		    img.setAttribute("src", session.getServiceURL() + "/resources/summary.gif");
		    img.setAttribute("id", "I" + counter);
		    img.setAttribute("class", "summary");
		    li.appendChild(img);

		    // Add a span for the keywords list
		    Element summarySpan = doc.createElement("span");
		    summarySpan.setAttribute("class", "summary");
		    summarySpan.setAttribute("id", "L" + counter);
		    summarySpan.appendChild(doc.createTextNode(keywords));
		    li.appendChild(summarySpan);
		    counter++;
		}
		ul.appendChild(li);
		duplicateResources.add(annos[i].getURL());
	    }
	}
	return ul;
    }

    @Override
    boolean makeList(Document doc, Element resources, List<OntologyConcept> concepts) {
	boolean check = false;
	COHSEAnnotation[] annos = null;
	HashSet duplicateResources = new HashSet();
	duplicateResources.add(session.getCurrentPageURL()); // Avoid links to this page!
	Element ulMain = doc.createElement("ul");
	ulMain.setAttribute("style", "list-style-type:none;text-transform:capitalize;margin-top:0px;margin-bottom:0px;");
	if (concepts != null && concepts.size() > 0) {
	    for (int i = 0; i < concepts.size(); i++) {
		annos = manager.getAnnotations(concepts.get(i));
		if (annos != null && annos.length > 0) {
		    for (int j = 0; j < annos.length; j++) {
			if (!duplicateResources.contains(annos[j].getURL())) {
			    if (!check) {
				check = true;
			    }
			    Element li = doc.createElement("li");
			    li.setAttribute("style", "list-style-type:none;text-transform:capitalize;margin-top:0px;margin-bottom:0px;text-transform:capitalize;");
			    Element a = doc.createElement("a");
			    a.setAttribute("href", getAnnotationLinkURL(annos[j]));
			    a.appendChild(doc.createTextNode(annos[j].getDescription()));
			    li.appendChild(a);
			    li.appendChild(doc.createTextNode(" (" + concepts.get(i).getLabel() + ")"));

			    // Add keywords via the keyword service
			    String keywords = keywordService.getKeywords(annos[j].getURL());

			    // A null or 2-character keyword string adds no summary and uses no counter value.
			    if (keywords != null && keywords.length() > 2) {
				Element img = doc.createElement("img");
				img.setAttribute("onclick", "toggleSummary(" + counter + ")");
				img.setAttribute("src", session.getServiceURL() + "/resources/summary.gif");
				img.setAttribute("id", "I" + counter);
				img.setAttribute("class", "summary");
				li.appendChild(img);

				// Add a span for the keywords list
				Element summarySpan = doc.createElement("span");
				summarySpan.setAttribute("class", "summary");
				summarySpan.setAttribute("id", "L" + counter);
				summarySpan.appendChild(doc.createTextNode(keywords));
				li.appendChild(summarySpan);
				counter++;
			    }

			    ulMain.appendChild(li);
			    duplicateResources.add(annos[j].getURL());
			}
		    }
		}
	    }
	}
	resources.appendChild(ulMain);
	return check;
    }
}
