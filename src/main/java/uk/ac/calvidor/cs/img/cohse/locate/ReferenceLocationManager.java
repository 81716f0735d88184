/*
 * Builds one reference locator lazily by passing itself to a shared static factory, then runs that
 * locator over documents. Failures are printed to standard error and reported as false instead of
 * being thrown. getOntology falls back to the null-ontology singleton when the locator cannot be
 * built.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.List;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.NullOntology;

public abstract class ReferenceLocationManager {
	
	private static ReferenceLocatorFactory locatorFactory = new ReferenceLocatorFactory();
	
	public static List<String> getAvailableLocatorIds() {
		return locatorFactory.getAvailableLocatorIds();
	}
	public static boolean isValidLocatorIdsString(String idsString) {
		return locatorFactory.isValidLocatorIdsString(idsString);
	}
	
	private ReferenceLocator locator = null;
	
	public boolean locateReferences(LocatorDocument document) {
		return checkLocator() && performLocation(document);
	}
	
	public CohseOntology getOntology() {
		return checkLocator() ? this.locator.getOntology() : NullOntology.singleton;
	}
	
	protected abstract String getReferenceLocatorId();
	
	protected abstract CohseOntology getExternalOntology() throws ReferenceLocationException;
	
	private boolean checkLocator() {
		try {
			// A failed creation leaves the field null, so the next call tries again.
			if (this.locator == null) this.locator = locatorFactory.create(this);
			return true;
		} catch (ReferenceLocationException e) {
			System.err.println("REFERENCE LOCATOR ERROR: "+e.getMessage());
			return false; 
		}
	}
	
	private boolean performLocation(LocatorDocument document) {
		try {
			long t = System.currentTimeMillis();
			this.locator.locateAll(document);
			// The elapsed milliseconds are printed to standard output after each successful run.
			System.out.println("REFERENCE LOCATION TIME: "+(System.currentTimeMillis()-t));
			return true;
		} catch (ReferenceLocationException e) {
			System.err.println("REFERENCE LOCATION ERROR: "+e.getMessage());
			return false; 
		}
	}
}
