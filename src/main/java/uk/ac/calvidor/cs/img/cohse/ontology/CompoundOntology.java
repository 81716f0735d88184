/*
 * Combines any number of component ontologies into one by asking each component in turn and
 * joining the answers. Every query returns the first component's results, then the second's, and
 * so on. Components can only be added, and a concept or term returned by two components, or by a
 * component included twice, appears twice.
 */
package uk.ac.calvidor.cs.img.cohse.ontology;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the answers of its component ontologies, in the order the components were included.
 */
public class CompoundOntology implements CohseOntology {

	private List<CohseOntology> components = new ArrayList<CohseOntology>();

	public void includeComponent(CohseOntology component) {
		components.add(component);
	}

	/**
	 * Built from the component URIs, so compounds of the same components share a URI.
	 */
	public URI getURI() {
		// The URI is rebuilt from the components on every call, so it changes as components are
		// included, and a compound with no components gets just the prefix. Each component URI is
		// URL-encoded so its own colons cannot be taken for separators: components "urn:a" and
		// "urn:b" give "urn:cohse:ontology:compound:urn%3Aa:urn%3Ab".
		StringBuilder uri = new StringBuilder("urn:cohse:ontology:compound");
		for (CohseOntology component : components)
			uri.append(':').append(URLEncoder.encode(component.getURI().toString(), StandardCharsets.UTF_8));
		return URI.create(uri.toString());
	}

	public List<OntologyConcept> getLabelledConcepts(String term) {
		List<OntologyConcept> concepts = new ArrayList<OntologyConcept>();
		for (CohseOntology component : components)
			concepts.addAll(component.getLabelledConcepts(term));
		return concepts;
	}

	public List<OntologyProperty> getRootProperties() {
		List<OntologyProperty> properties = new ArrayList<OntologyProperty>();
		for (CohseOntology component : components)
			properties.addAll(component.getRootProperties());
		return properties;
	}

	public List<String> getTerms() {
		List<String> terms = new ArrayList<String>();
		for (CohseOntology component : components)
			terms.addAll(component.getTerms());
		return terms;
	}
}
