/*
 * Combines several reference locators into one. The constructor folds each component's ontology
 * into a single compound ontology, in list order. locateAll runs every component over the same
 * document in that order and stops at the first exception. The given list is stored as is, not
 * copied.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.CompoundOntology;

class CompoundReferenceLocator extends ReferenceLocator {
	private CompoundOntology ontology = new CompoundOntology();
	private List<ReferenceLocator> components = new ArrayList<ReferenceLocator>();
	
	protected CohseOntology getOntology() {
		return this.ontology;
	}
	
	protected void locateAll(LocatorDocument document) throws ReferenceLocationException {
		for (Iterator<ReferenceLocator> i = this.components.iterator() ; i.hasNext() ; )
			i.next().locateAll(document);
	}

	CompoundReferenceLocator(List<ReferenceLocator> components) {
		this.components = components;
		for(int i=0 ; i<components.size() ; i++) this.ontology.includeComponent(components.get(i).getOntology());
	}
}
