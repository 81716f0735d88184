package uk.ac.calvidor.cs.img.cohse.services;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;

/**
 * <b>ResourceService</b><br>
 * Wraps a resource service: the components it holds, and the resources its components annotate
 * with a concept. Replies are XML, fetched with HTTP GET from <code>url?service=...</code>.
 */
public class ResourceService {
	private static final String READY = "READY";

	// the same XML-over-GET transport as the knowledge service, without its document cache
	private KnowledgeService transport;

	public ResourceService(String url) {
		transport = new KnowledgeService(url, false);
	}

	/**
	 * Returns the names of the components whose status is READY, or null when the service cannot
	 * be reached or answers with no component list.
	 */
	public Set<String> getAllComponents() {
		Document dom = transport.getDOMResult("service=components");
		if (dom == null)
			return null;

		NodeList list = dom.getElementsByTagName("cohse:components");
		if (list.getLength() == 0)
			return null;

		Set<String> names = new HashSet<String>();
		NodeList ts = dom.getElementsByTagName("cohse:component");
		for (int i = 0; i < ts.getLength(); i++) {
			Element el = (Element) ts.item(i);
			if (READY.equalsIgnoreCase(el.getAttribute("cohse:status")))
				names.add(el.getAttribute("cohse:name"));
		}
		return names;
	}

	/**
	 * Returns the resources that the given components annotate with the concept, or null on
	 * failure. The concept is sent by URI and by label.
	 */
	public COHSEAnnotation[] getAnnotations(CohseOntology ontology, OntologyConcept concept, List<String> components) {
		try {
			Document dom = transport.getDOMResult("service=annotations"
					+ "&ontology=" + encode(ontology.getURI().toString())
					+ "&concept=" + encode(concept.getURI().toString())
					+ "&label=" + encode(concept.getLabel())
					+ "&components=" + encode(String.join(",", components)));
			if (dom == null)
				return null;

			NodeList ts = dom.getElementsByTagName("cohse:annotation");
			COHSEAnnotation[] annotations = new COHSEAnnotation[ts.getLength()];
			for (int i = 0; i < ts.getLength(); i++) {
				Element el = (Element) ts.item(i);
				COHSEAnnotation annotation = new COHSEAnnotation();
				annotation.setURL(el.getAttribute("cohse:url"));
				annotation.setDescription(el.getAttribute("cohse:description"));
				annotation.setConcept(el.getAttribute("cohse:concept"));
				annotation.setOntology(el.getAttribute("cohse:ontology"));
				annotation.setSource(el.getAttribute("cohse:source"));
				annotation.setType(el.getAttribute("cohse:type"));
				annotation.setLocation(el.getAttribute("cohse:location"));
				annotations[i] = annotation;
			}
			return annotations;
		} catch (Exception e) {
			System.err.println("ResourceService Exception - getAnnotations: "
					+ "an error occured: " + e);
			return null;
		}
	}

	private String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
