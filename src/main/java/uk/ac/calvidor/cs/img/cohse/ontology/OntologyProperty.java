package uk.ac.calvidor.cs.img.cohse.ontology;

import java.util.List;

public interface OntologyProperty {

	public String getLabel();

	/**
	 * Empty for a property with no sub-properties.
	 */
	public List<OntologyProperty> getSubProperties();
}
