package uk.ac.calvidor.cs.img.cohse.ontology;

import java.net.URI;
import java.util.List;

/**
 * The type of every ontology: concepts are found by label, properties from the roots down.
 */
public interface CohseOntology {

	/**
	 * Never null, so the URI can key caches for any ontology.
	 */
	public URI getURI();

	/**
	 * Concepts with the given label, matched without regard to case.
	 */
	public List<OntologyConcept> getLabelledConcepts(String term);

	public List<OntologyProperty> getRootProperties();

	/**
	 * Every label that a reference locator may look for in a page.
	 */
	public List<String> getTerms();
}
