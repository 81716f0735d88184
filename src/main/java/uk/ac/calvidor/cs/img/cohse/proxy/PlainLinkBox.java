package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.ontology.OntologyProperty;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;

/**
 * Link box that presents the linkbox contents as an unstructured plain list.
 */
class PlainLinkBox extends LinkBox {

    /**
     * Orders concepts by label in case-sensitive String order. Equal labels keep their input order
     * because Arrays.sort on objects is stable.
     */
    private static final Comparator<OntologyConcept> conceptComparator = new Comparator<OntologyConcept>() {

	public int compare(OntologyConcept o1, OntologyConcept o2) {
	    return o1.getLabel().compareTo(o2.getLabel());
	}

	@Override
	public boolean equals(Object obj) {
	    return obj == this;
	}
    };
    /**
     * These fields are package-visible so subclasses can use the manager, session, counter and
     * name. Subclass constructors overwrite linkBoxName.
     */
    LinkBoxManager manager;
    ProxySession session;
    String linkBoxName = "plain";
    /**
     * Subclasses number their element ids from this, and it keeps growing across calls until
     * setCounter resets it.
     */
    int counter;
    private CohseOntology ontology;

    PlainLinkBox(LinkBoxManager manager) {
	this.manager = manager;
	this.session = manager.getSession();
	this.ontology = manager.getOntology();
    }

    @Override
    void setCounter(int reset) {
	counter = reset;
    }

    @Override
    String getLinkBoxName() {
	// linkBoxName starts as "plain", so the class-name fallback applies only if it is set to null.
	if (linkBoxName != null) {
	    return linkBoxName;
	} else {
	    return this.getClass().getSimpleName();
	}
    }

    /**
     * The div id and the close button's removeLinkbox argument must use the same count. For
     * example, conceptCount 3 gives id "div3" and removeLinkbox('div3').
     */
    @Override
    Element createLinkBox(Document doc, String term, int conceptCount) {
	Element divElement = doc.createElement("div");
	divElement.setAttribute("class", "linkbox");
	divElement.setAttribute("id", "div" + conceptCount);

	// Add the close button
	Element imgElement = doc.createElement("img");
	imgElement.setAttribute("onclick", "removeLinkbox('div" + conceptCount + "'); return false");
	imgElement.setAttribute("class", "closebutton");
	imgElement.setAttribute("src", session.getServiceURL() + "/resources/close.gif");
	divElement.appendChild(imgElement);

	// Add any associated resources
	List<OntologyConcept> concepts = ontology.getLabelledConcepts(term);

	// An unknown term gets its raw text as the title and a placeholder description, with no
	// resource sections.
	if (concepts.size() < 1) {
	    // No concept for the user-selected label; show a message

	    // Title
	    Element title = doc.createElement("div");
	    title.setAttribute("class", "title");
	    title.appendChild(doc.createTextNode(term));
	    divElement.appendChild(title);

	    // Description
	    Element desc = doc.createElement("p");
	    desc.setAttribute("class", "description");
	    desc.appendChild(doc.createTextNode("[No Description]"));
	    divElement.appendChild(desc);
	} else {
	    for (int i = 0; i < concepts.size(); i++) {
		// Title
		divElement.appendChild(getTitle(doc, concepts.get(i), term));

		// Description
		divElement.appendChild(getDescription(doc, concepts.get(i)));

		// Directly associated resources
		Element resources = getResources(doc, concepts.get(i));
		if (resources != null) {
		    divElement.appendChild(resources);
		}

		// Linked resources
		addResources(doc, divElement, concepts.get(i), ontology.getRootProperties(), "");
	    }
	}

	return divElement;
    }

    /** 
     * Create a list of links to the resources annotated to the given concepts
     * and append it to the given element.
     *
     * @return Whether any link was added.
     */
    boolean makeList(Document doc, Element resources, List<OntologyConcept> concepts) {
	boolean check = false;
	COHSEAnnotation[] annos = null;
	HashSet duplicateResources = new HashSet();
	duplicateResources.add(session.getCurrentPageURL()); // Avoid links to this page!
	Element ulMain = doc.createElement("ul");
	ulMain.setAttribute("style", "list-style-type:none;margin-top:0px;margin-bottom:0px;");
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
			    li.setAttribute("style", "list-style-type:none;margin-top:0px;margin-bottom:0px;");
			    Element a = doc.createElement("a");
			    a.setAttribute("href", getAnnotationLinkURL(annos[j]));
			    a.appendChild(doc.createTextNode(annos[j].getDescription()));
			    li.appendChild(a);
			    li.appendChild(doc.createTextNode(" (" + concepts.get(i).getLabel() + ")"));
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

    /** 
     * Create a list of resources annotated to a given concept.
     * 
     * @param doc The DOM document used to create the elements.
     * @param concept The concept whose resources we must list.
     * @param annos The annotated resources.
     * @param style The list CSS.
     * @return An unordered list featuring annotated resources.
     */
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

		if (session.getOptions().showSourceInfo()) {
		    Element span = doc.createElement("span");
		    span.appendChild(doc.createTextNode(" (" + concept.getLabel() + ")"));
		    li.appendChild(span);
		}

		ul.appendChild(li);
		duplicateResources.add(annos[i].getURL());
	    }
	}
	return ul;
    }

    /**
     * Links point at the session's page URL for the annotation, not at the annotation URL itself.
     */
    String getAnnotationLinkURL(COHSEAnnotation annotation) {
	return session.getCohsePageURL(annotation.getURL());
    }

    private Element getTitle(Document doc, OntologyConcept concept, String term) {
	Element title = doc.createElement("div");
	title.setAttribute("class", "title");
	String conceptLabel = concept.getLabel();
	// The comparison ignores case. Term "heart" with label "Heart" shows "Heart", while term
	// "cardiac" shows "cardiac (Heart)".
	if (!conceptLabel.toLowerCase().equals(term.toLowerCase())) {
	    // term may contain a synonym of a concept label
	    title.appendChild(doc.createTextNode(term + " (" + conceptLabel + ")"));
	} else {
	    title.appendChild(doc.createTextNode(conceptLabel));
	}
	return title;
    }

    private Element getDescription(Document doc, OntologyConcept concept) {
	Element desc = doc.createElement("p");
	desc.setAttribute("class", "description");
	String descTxt = concept.getDescription();
	// Entities are unescaped first because a text node holds literal text, and "&amp;" would
	// otherwise be shown as written.
	if (descTxt != null) {
	    desc.appendChild(doc.createTextNode(unescape(descTxt)));
	} else {
	    desc.appendChild(doc.createTextNode("[No description]"));
	}
	return desc;
    }

    /**
     * Returns null when there are no annotations or all were filtered out, so the caller appends
     * nothing.
     */
    private Element getResources(Document doc, OntologyConcept concept) {
	COHSEAnnotation[] annos = manager.getAnnotations(concept);
	if (annos != null && annos.length != 0) {
	    Element ul = makeSimpleList(doc, concept, annos, "list-style-type:none;list-style-image:none;margin-top:0px;margin-bottom:0px;");
	    if (ul != null) {
		Element resources = doc.createElement("div");
		resources.appendChild(ul);
		return resources;
	    } else {
		return null;
	    }
	}
	return null;
    }

    /**
     * Add the linked resources to the given DIV element.
     *
     * <p>A recursive method so that all resources linked via all properties
     * are included, as well as their sub-properties.</p>
     *
     * @param basePropertyDescription Property description of the parent
     * property of the ones passed in (blank for first method call).  The
     * property hierarchy is added here.
     */
    private void addResources(Document doc, Element divElement, OntologyConcept concept, List<OntologyProperty> properties, String basePropertyDescription) {
	// Property names chain down the hierarchy: parent "a" and child "b" give "a-->b". The
	// recursion ends only where getSubProperties returns an empty list.
	if (basePropertyDescription.length() > 0) {
	    // Adding to an existing property hierarchy
	    basePropertyDescription += "-->";
	}

	Iterator<OntologyProperty> i = properties.iterator();
	while (i.hasNext()) {
	    OntologyProperty property = i.next();

	    String propDesc = basePropertyDescription + property.getLabel();

	    // Add the property
	    Element resources = getResources(doc, concept, property, propDesc);
	    // The separator is only added before a section that has resources.
	    if (resources != null) {
		Element hr = doc.createElement("hr");
		hr.setAttribute("class", "line");
		divElement.appendChild(hr);
		divElement.appendChild(resources);
	    }

	    // Add this property's sub-properties
	    addResources(doc, divElement, concept, property.getSubProperties(), propDesc);
	}
    }

    /**
     * Create a DIV element of the resources linked via the given property.
     *
     * @param propertyDescription Description of the property whose resources
     * we add.
     * @return The DIV element, or null if no resources were added.
     */
    private Element getResources(Document doc,
            OntologyConcept concept,
            OntologyProperty property,
            String propertyDescription) {

	// The heading is built up front and thrown away when makeList adds no link.
	Element resources = doc.createElement("div");
	resources.setAttribute("class", "resources");
	Element title = doc.createElement("h1");
	title.setAttribute("class", "heading");
	title.appendChild(doc.createTextNode("Associated Resources (" + propertyDescription + ")"));
	resources.appendChild(title);

	List<OntologyConcept> linked = concept.getLinkedConcepts(property);
	boolean check = false;
	if (linked != null && linked.size() > 0) {
	    // Sorting before makeList means a URL shared by several concepts is listed under the first
	    // one in label order.
	    linked = sortConcepts(linked);
	    check = makeList(doc, resources, linked);
	}

	if (check) {
	    return resources;
	} else {
	    return null;
	}
    }

    /**
     * Sorts a copy, leaving the caller's list untouched. The returned list is fixed-size and
     * backed by the array.
     */
    private List<OntologyConcept> sortConcepts(List<OntologyConcept> concepts) {
	OntologyConcept[] array = concepts.toArray(new OntologyConcept[concepts.size()]);
	Arrays.sort(array, conceptComparator);
	return Arrays.asList(array);
    }

    /**
     * If unescaping throws, the raw description is shown instead.
     */
    private String unescape(String s) {
	try {
	    return StringEscapeUtils.unescapeHtml(s);
	} catch (Exception e) {
	    return s;
	}
    }
}
