/*
 * Renders the nested link box as an accordion. Each concept with links gets an image whose onclick
 * calls toggle(n), and its link list carries the matching id Ln while the image has In. The
 * counter starts at 1 and advances once per rendered concept, keeping the numbers paired and
 * distinct within a render. makeSimpleList drops repeated links and links back to the current
 * page.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;

@SuppressWarnings("unchecked")
class NestedLinkBoxAccordion extends NestedLinkBox {
		
	NestedLinkBoxAccordion(LinkBoxManager manager) {
		super(manager);
		linkBoxName = "nested_accordion";
		counter = 1;
	}

	boolean makeList(Document doc, Element resources, List<OntologyConcept> concepts) {

		boolean check = false;

		COHSEAnnotation[] annos = null;

		Element ulMain = doc.createElement("ul");
		ulMain.setAttribute("style", "list-style-type:none;list-style-image:none;margin-top:0px;margin-bottom:0px;" + 
				"text-transform:capitalize");

		int size;
		if (concepts != null) {

			size = concepts.size();
			if (size > 0) {

				for (int i = 0; i < size; i++) {

					annos = manager.getAnnotations(concepts.get(i));

					if (annos != null) {

						int annosLength = annos.length;
						if (annosLength > 0) {

							// The list id is chosen before it is known whether ul is null, and
							// counter only advances below, so a skipped concept uses up no number.
							// Example: for concepts A, B and C, where B has only repeated links, A
							// gets L1 and C gets L2.
							Element ul = makeSimpleList(doc, concepts.get(i), annos, "expand", "L" + counter);

							if (ul != null) {
								Element li = doc.createElement("li");
								li.setAttribute("style", "list-style-type:none;list-style-image:none;margin-top:0px;margin-bottom:0px;" + 
										"text-transform:capitalize");

								Element img = doc.createElement("img");
								img.setAttribute("onclick", "toggle("+counter+")");
								img.setAttribute("src", session.getServiceURL() + "/resources/expand.gif");
								img.setAttribute("id", "I"+counter);

								counter++;

								li.appendChild(img);
								li.appendChild(doc.createTextNode(concepts.get(i).getLabel()));
								check = true;
								li.appendChild(ul);
								ulMain.appendChild(li);
							}
						}
					}	
				}
			}
		}
		resources.appendChild(ulMain);
		return check;
	}
	
	Element makeSimpleList(Document doc, OntologyConcept concept, COHSEAnnotation[] annos, String style, String id) {

		Element ul = null;

		int annosLength = annos.length;

		// Seeded with the current page URL, and each added URL goes in too, so repeats later in
		// the array are skipped. Example: URLs p, x, x, y on page p yield the items x and y.
		HashSet duplicateResources = new HashSet();
		duplicateResources.add(session.getCurrentPageURL());

		// This will add the current page to the list of resource links (so it
		// is not duplicated)

		for (int i = 0; i < annosLength; i++) {

			if (!duplicateResources.contains(annos[i].getURL())) {

				// Created lazily, so the method returns null when every link is filtered out.
				if (ul == null) {
					ul = doc.createElement("ul");
					ul.setAttribute("class", style);
					ul.setAttribute("style", "list-style-type:disc");
					ul.setAttribute("id", id);
					
				}

				Element li = doc.createElement("li");

				// Create the Link

				Element a = doc.createElement("a");
				a.setAttribute("href", getAnnotationLinkURL(annos[i]));
				a.appendChild(doc.createTextNode(annos[i].getDescription()));
				li.appendChild(a);

				if (session.getOptions().showSourceInfo()){

					Element span = doc.createElement("span");
					span.setAttribute("style", "font-size:10px;");
					span.appendChild(doc.createTextNode(" (" + annos[i].getSource() + ")"));
					li.appendChild(span);
				}

				ul.appendChild(li);

				duplicateResources.add(annos[i].getURL());
			}
		}

		return ul;

	}
}
