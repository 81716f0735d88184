/*
 * Answers every query with an empty list and a fixed URI, and keeps no state. Its private
 * constructor leaves the shared singleton as the only instance, for use where an ontology object
 * is needed but nothing should be found.
 */
package uk.ac.calvidor.cs.img.cohse.ontology;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The empty ontology: no concepts, properties or terms.
 */
public class NullOntology implements CohseOntology {

	public static final NullOntology singleton = new NullOntology();

	private static final URI NULL_URI = URI.create("urn:cohse:ontology:null");

	private NullOntology() {
	}

	public URI getURI() {
		return NULL_URI;
	}

	public List<OntologyConcept> getLabelledConcepts(String term) {
		return Collections.emptyList();
	}

	public List<OntologyProperty> getRootProperties() {
		return Collections.emptyList();
	}

	public List<String> getTerms() {
		return Collections.emptyList();
	}
}
