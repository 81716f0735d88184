/*
 * Base for locators that need an ontology supplied by the manager. The package-level initialise
 * fetches that ontology and throws if it is absent. It then stores it for getOntology and hands it
 * to the subclass's initialise.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;

public abstract class GenericReferenceLocator extends ReferenceLocator {

	private CohseOntology ontology = null;
	
	protected CohseOntology getOntology() {
		return this.ontology;
	}
	
	protected abstract void initialise(CohseOntology externalOntology) throws ReferenceLocationException;
	
	void initialise(ReferenceLocationManager manager) throws ReferenceLocationException {
		this.ontology = manager.getExternalOntology();
		if (this.ontology == null)
			throw new ReferenceLocationException("Reference Locator requires externally-specified ontology");
		initialise(this.ontology);
	}
}
