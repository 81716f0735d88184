/*
 * Builds the nested link-box body: one unstyled outer list with an item per concept, each holding
 * the concept's label followed by the list of its annotation links.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;

@SuppressWarnings("unchecked")
class NestedLinkBox extends PlainLinkBox {

	NestedLinkBox(LinkBoxManager manager) {
		super(manager);
		linkBoxName = "nested";
	}

	/**
	 * Returns true only if at least one concept produced an item; the outer list is appended even
	 * when it is empty, including when concepts is null.
	 */
	boolean makeList(Document doc, Element resources, List<OntologyConcept> concepts) {

		boolean check = false;

		COHSEAnnotation[] annos = null;

		Element ulMain = doc.createElement("ul");
		ulMain.setAttribute("style", "list-style-type:none;list-style-image:none;text-transform:capitalize;" + 
				"margin-top:0px;margin-bottom:0px;");

		int size;
		if (concepts != null) {

			size = concepts.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {

					annos = manager.getAnnotations(concepts.get(i));

					if (annos != null) {

						int annosLength = annos.length;
						if (annosLength > 0) {

							Element ul = makeSimpleList(doc, concepts.get(i), annos, "list-style-type:disc");

							// A concept for which makeSimpleList returns null gets no item.
							if (ul != null) {
								Element li = doc.createElement("li");
								li.setAttribute("style", "list-style-type:none;list-style-image:none;text-transform:capitalize;" + 
										"margin-top:0px;margin-bottom:0px;");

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
}
