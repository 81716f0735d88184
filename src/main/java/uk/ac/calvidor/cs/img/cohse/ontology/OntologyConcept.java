package uk.ac.calvidor.cs.img.cohse.ontology;

import java.net.URI;
import java.util.List;

public interface OntologyConcept {

	public URI getURI();

	public String getLabel();

	/**
	 * null when the concept has no description.
	 */
	public String getDescription();

	/**
	 * The concepts this one is linked to through the given property.
	 */
	public List<OntologyConcept> getLinkedConcepts(OntologyProperty property);
}
