/*
 * Renders the nested link box in spotlight form: each concept with annotations gets an item with
 * its label and a link list. makeSimpleList shows up to three links directly; with four or more,
 * the first three stay visible and the rest sit in a hidden inner list between a count span and a
 * Show Top 3 span, both calling toggleSpotlight(n). The counter starts at 1 and advances only when
 * such a hidden list is built, so each hidden list gets its own Ln id. Unlike the accordion, links
 * here are not deduplicated.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;

@SuppressWarnings("unchecked")
class NestedLinkBoxSpotlight extends NestedLinkBox {

	NestedLinkBoxSpotlight(LinkBoxManager manager) {
		super(manager);
		linkBoxName = "nested_spotlight";
		counter = 1;
	}

	/**
	 * Returns true when any concept was listed; since makeSimpleList here never returns null, that
	 * means any concept with a non-empty annotation array.
	 */
	boolean makeList(Document doc, Element resources, List<OntologyConcept> concepts) {

		boolean check = false;

		COHSEAnnotation[] annos = null;

		Element ulMain = doc.createElement("ul");
		ulMain.setAttribute("style", "list-style-type:none;list-style-image:none;text-transform:capitalize;" + 
				"margin-left:6px;padding-left:6px;");

		int size;
		if (concepts != null) {

			size = concepts.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {

					annos = manager.getAnnotations(concepts.get(i));

					if (annos != null) {

						int annosLength = annos.length;
						if (annosLength > 0) {

							// The spotlight list of this class: the top three links, the rest behind a toggle.
							Element ul = makeSimpleList(doc, annos, "list-style-type:none;list-style-image:none;");

							if (ul != null) {
								Element li = doc.createElement("li");
								li.setAttribute("style", "list-style-type:none;list-style-image:none;text-transform:capitalize;" +
										"margin-left:6px;padding-left:6px;");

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
	
	/**
	 * style is applied to the outer list and to every visible item, and it is appended to the
	 * hidden list's style. The caller passes only non-empty arrays.
	 */
	Element makeSimpleList(Document doc, COHSEAnnotation[] annos, String style) {

		Element ul = doc.createElement("ul");
		ul.setAttribute("style", style);

		// Example: three annotations give three plain items; five give three items, then an item
		// holding 2 More... and a hidden list of two links followed by Show Top 3.
		if (annos.length < 4){

			int annosLength = annos.length;

			for (int i = 0; i < annosLength; i++) {

				Element li = doc.createElement("li");
				li.setAttribute("style", style);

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
			}
		}//Perform outer drop down style here
		else {
			// Indexes 0 to 2 exist because this branch runs only for four or more annotations.
			for (int i = 0; i < 3; i++) {

				Element li = doc.createElement("li");
				li.setAttribute("style", style);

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
			}

			Element innerUL = doc.createElement("ul");
			innerUL.setAttribute("class", "expand");
			// The list starts hidden through display:none, and its id, L plus counter, matches the
			// number that both spans pass to toggleSpotlight.
			innerUL.setAttribute("style", "display:none;margin-left:0px;padding-left:0px;" + style);
			innerUL.setAttribute("class", "test");
			innerUL.setAttribute("id", "L"+counter);

			Element firstLI = doc.createElement("li");
			firstLI.setAttribute("style", "list-style-type:none;list-style-image:none;");

			Element firstSpan = doc.createElement("span");
			firstSpan.setAttribute("class", "expand");
			firstSpan.setAttribute("onclick", "toggleSpotlight("+counter+")");
			firstSpan.setAttribute("id", "I"+counter);
			firstSpan.appendChild(doc.createTextNode((annos.length - 3) + " More...")); //number of links beyond the top 3
			firstLI.appendChild(firstSpan);

			for (int i = 3; i < annos.length; i++) { //links beyond the top 3 go into the hidden list

				Element innerLI = doc.createElement("li");
				innerLI.setAttribute("style", "list-style-type:none;list-style-image:none;margin-left:0px;padding-left:0px;");

				// Create the Link

				Element a = doc.createElement("a");
				a.setAttribute("href", getAnnotationLinkURL(annos[i]));
				a.appendChild(doc.createTextNode(annos[i].getDescription()));
				innerLI.appendChild(a);

				if (session.getOptions().showSourceInfo()){

					Element sourceSpan = doc.createElement("span");
					sourceSpan.setAttribute("style", "font-size:10px;");
					sourceSpan.appendChild(doc.createTextNode(" (" + annos[i].getSource() + ")"));
					innerLI.appendChild(sourceSpan);
				}

				innerUL.appendChild(innerLI);
			}

			// The closing span sits inside the hidden list, so it is visible only once that list
			// is shown; it calls the same toggle as the opening span.
			Element lastSpan = doc.createElement("span");
			lastSpan.setAttribute("class", "expand");
			lastSpan.setAttribute("onclick", "toggleSpotlight("+counter+")");
			lastSpan.setAttribute("id", "I"+counter);
			lastSpan.appendChild(doc.createTextNode("Show Top 3"));

			Element liLast = doc.createElement("li");
			liLast.setAttribute("style", "list-style-type:none;list-style-image:none;margin-left:0px;padding-left:0px;");
			liLast.appendChild(lastSpan);
			innerUL.appendChild(liLast);

			firstLI.appendChild(innerUL);
			ul.appendChild(firstLI);

			// Advances only after a collapsed list is built, so the next concept with four or more
			// links gets a fresh number.
			counter++;

		}



		return ul;

	}
	
}
