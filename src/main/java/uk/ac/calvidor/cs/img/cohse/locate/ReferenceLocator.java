/*
 * Contract for locators: locateAll finds references in a document, getOntology returns its
 * ontology, and initialise is a setup hook that is empty by default.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;

public abstract class ReferenceLocator {
	
	protected abstract void locateAll(LocatorDocument document) throws ReferenceLocationException;
	
	protected abstract CohseOntology getOntology();
	
	void initialise(ReferenceLocationManager manager) throws ReferenceLocationException {
		// Default is to do nothing
	}
}
