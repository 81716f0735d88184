package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;

/**
 * Link box that presents the linkbox contents as a DHTML-style accordion
 * list with simple not fancy links.
 */
class PlainLinkBoxAccordion extends PlainLinkBox {

    /**
     * Numbering starts at 1. Each accordion uses one number n for the ul id "Ln", the image id
     * "In" and toggle(n).
     */
    PlainLinkBoxAccordion(LinkBoxManager manager) {
	super(manager);
	this.linkBoxName = "plain_accordion";
	counter = 1;
    }

    /**
     * A concept with one annotation gets a flat item. A concept with several gets an accordion:
     * the first annotation is shown beside an expand button and the rest go in the nested list.
     * The current page and resources already listed are left out of both.
     * resources is left untouched when concepts is null or empty.
     */
    @Override
    boolean makeList(Document doc, Element resources, List<OntologyConcept> concepts) {
	boolean check = false;
	COHSEAnnotation[] annos = null;
	HashSet duplicateResources = new HashSet();
	duplicateResources.add(session.getCurrentPageURL()); // Avoid links to this page!
	Element ulMain = doc.createElement("ul");
	ulMain.setAttribute("style", "list-style-type:none;list-style-image:none;text-transform:capitalize;margin-left:0px;padding-left:0px;");
	if (concepts != null && concepts.size() > 0) {
	    for (int i = 0; i < concepts.size(); i++) {
		annos = manager.getAnnotations(concepts.get(i));
		if (annos != null && annos.length > 0) {
		    if (annos.length == 1) {
			if (!duplicateResources.contains(annos[0].getURL())) {
			    if (!check) {
				check = true;
			    }
			    Element li = doc.createElement("li");
			    li.setAttribute("style", "list-style-type:none;list-style-image:none;margin-left:8.5px;padding-left:8.5px;");
			    Element a = doc.createElement("a");
			    a.setAttribute("href", getAnnotationLinkURL(annos[0]));
			    a.appendChild(doc.createTextNode(annos[0].getDescription()));
			    li.appendChild(a);
			    li.appendChild(doc.createTextNode(" (" + concepts.get(i).getLabel() + ")"));
			    ulMain.appendChild(li);
			    duplicateResources.add(annos[0].getURL());
			}
		    } else {
			// Add a new accordion sub-list for the resources annotated to this concept
			Element ulnested = doc.createElement("ul");
			ulnested.setAttribute("class", "expand");
			ulnested.setAttribute("style", "list-style-type:none;list-style-image:none;margin-left:8.5px;padding-left:8.5px;");
			// For example, counter 4 gives ul id "L4", image id "I4" and onclick toggle(4).
			ulnested.setAttribute("id", "L" + counter);
			Element lif = doc.createElement("li");
			for (int j = 0; j < annos.length; j++) {
			    if (duplicateResources.contains(annos[j].getURL())) {
				continue;
			    }
			    if (!check) {
				check = true;
			    }
			    // the first resource not yet listed heads the accordion
			    if (!lif.hasChildNodes()) {

				// Put an expand button at the beginning of each accordion list
				lif.setAttribute("style", "list-style-type:none;list-style-image:none;margin-left:8.5px;padding-left:8.5px;text-transform:capitalize;");

				Element img = doc.createElement("img");
				img.setAttribute("onclick", "toggle(" + counter + ");");
				img.setAttribute("src", session.getServiceURL() + "/resources/expand.gif");
				img.setAttribute("id", "I" + counter);

				lif.appendChild(img);
				Element a = doc.createElement("a");
				a.setAttribute("href", getAnnotationLinkURL(annos[j]));
				a.appendChild(doc.createTextNode(annos[j].getDescription()));
				lif.appendChild(a);
				lif.appendChild(doc.createTextNode(" (" + concepts.get(i).getLabel() + ")"));
			    } else {

				// Add the rest of the resources into the accordion list
				Element li = doc.createElement("li");
				li.setAttribute("style", "list-style-type:none;list-style-image:none;margin-left:0px;padding-left:0px;text-transform:capitalize;");
				Element a = doc.createElement("a");
				a.setAttribute("href", getAnnotationLinkURL(annos[j]));
				a.appendChild(doc.createTextNode(annos[j].getDescription()));
				li.appendChild(a);
				li.appendChild(doc.createTextNode(" (" + concepts.get(i).getLabel() + ")"));
				ulnested.appendChild(li);
			    }
			    duplicateResources.add(annos[j].getURL());
			}
			// Advanced once per accordion, after all its ids are set, so ids stay unique while
			// this instance keeps counting.
			counter++;
			lif.appendChild(ulnested);
			ulMain.appendChild(lif);
		    }
		}
	    }
	    resources.appendChild(ulMain);
	}

	return check;
    }
}
