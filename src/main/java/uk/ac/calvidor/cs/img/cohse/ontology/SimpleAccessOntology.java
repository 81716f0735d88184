/*
 * Turns the abstract find methods that a subclass supplies into CohseOntology objects and caches
 * each answer on first use. Terms and root properties are fetched once, and concepts by label once
 * per exact term string. Each concept or property URI maps to one wrapper object, which fetches
 * its own label, description, links and sub-properties lazily. The caches are guarded by the
 * ontology instance's monitor, which the inner Concept and Property methods also take, so every
 * find method runs while that lock is held.
 */
package uk.ac.calvidor.cs.img.cohse.ontology;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ontology built from simple questions that a subclass answers with URIs, labels and
 * descriptions. Each question is asked once: answers are kept, with one concept object and one
 * property object per URI.
 */
public abstract class SimpleAccessOntology implements CohseOntology {

	private URI uri;

	private List<String> terms = null;
	private List<OntologyProperty> rootProperties = null;
	/**
	 * Keyed by the exact term string, so "Heart" and "heart" are asked for and cached separately.
	 */
	private Map<String, List<OntologyConcept>> labelledConcepts = new HashMap<String, List<OntologyConcept>>();
	/**
	 * Keeping one wrapper per URI makes object identity meaningful: getLinkedConcepts compares a
	 * property with the object held in the properties map.
	 */
	private Map<URI, Concept> concepts = new HashMap<URI, Concept>();
	private Map<URI, Property> properties = new HashMap<URI, Property>();

	protected SimpleAccessOntology(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}

	public synchronized List<String> getTerms() {
		if (terms == null)
			terms = findAllTerms();
		return terms;
	}

	public synchronized List<OntologyProperty> getRootProperties() {
		if (rootProperties == null)
			rootProperties = toProperties(findRootPropertyURIs());
		return rootProperties;
	}

	public synchronized List<OntologyConcept> getLabelledConcepts(String term) {
		List<OntologyConcept> found = labelledConcepts.get(term);
		if (found == null) {
			found = toConcepts(findLabelledConceptURIs(term));
			labelledConcepts.put(term, found);
		}
		return found;
	}

	protected abstract List<String> findKeywords();

	protected abstract List<URI> findRootPropertyURIs();

	protected abstract String findPropertyLabel(URI propertyURI);

	protected abstract List<URI> findSubPropertyURIs(URI propertyURI);

	protected abstract List<String> findAllTerms();

	protected abstract List<URI> findLabelledConceptURIs(String term);

	protected abstract String findConceptLabel(URI conceptURI);

	protected abstract String findConceptDescription(URI conceptURI);

	protected abstract List<URI> findSuperConceptURIs(URI conceptURI);

	protected abstract List<URI> findLinkedConceptURIs(URI conceptURI, URI propertyURI);

	private List<OntologyConcept> toConcepts(List<URI> uris) {
		List<OntologyConcept> list = new ArrayList<OntologyConcept>();
		for (URI conceptURI : uris)
			list.add(concepts.computeIfAbsent(conceptURI, Concept::new));
		return list;
	}

	private List<OntologyProperty> toProperties(List<URI> uris) {
		List<OntologyProperty> list = new ArrayList<OntologyProperty>();
		for (URI propertyURI : uris)
			list.add(properties.computeIfAbsent(propertyURI, Property::new));
		return list;
	}

	/**
	 * A missing label falls back to the URI, so every concept and property has one.
	 */
	private static String labelOrURI(String label, URI uri) {
		return label != null ? label : uri.toString();
	}

	private class Concept implements OntologyConcept {

		private URI conceptURI;
		private String label = null;
		private String description = null;
		/**
		 * A separate flag is needed because null is a valid description, so a null description
		 * alone cannot mean "not fetched yet".
		 */
		private boolean described = false;
		private Map<OntologyProperty, List<OntologyConcept>> linkedConcepts = new HashMap<OntologyProperty, List<OntologyConcept>>();

		Concept(URI conceptURI) {
			this.conceptURI = conceptURI;
		}

		public URI getURI() {
			return conceptURI;
		}

		public String getLabel() {
			synchronized (SimpleAccessOntology.this) {
				// labelOrURI never returns null, so the label is fetched at most once.
				if (label == null)
					label = labelOrURI(findConceptLabel(conceptURI), conceptURI);
				return label;
			}
		}

		public String getDescription() {
			synchronized (SimpleAccessOntology.this) {
				if (!described) {
					description = findConceptDescription(conceptURI);
					described = true;
				}
				return description;
			}
		}

		public List<OntologyConcept> getLinkedConcepts(OntologyProperty property) {
			synchronized (SimpleAccessOntology.this) {
				List<OntologyConcept> linked = linkedConcepts.get(property);
				// instanceof alone would also accept a Property of another SimpleAccessOntology,
				// because the inner class is shared; the identity check against this ontology's
				// map rejects it.
				if (linked == null) {
					// a property of another ontology links nothing here
					linked = property instanceof Property && properties.get(((Property) property).propertyURI) == property
							? toConcepts(findLinkedConceptURIs(conceptURI, ((Property) property).propertyURI))
							: new ArrayList<OntologyConcept>();
					// The empty list for a foreign property is cached too, so the check runs once
					// per concept and property.
					linkedConcepts.put(property, linked);
				}
				return linked;
			}
		}

		public String toString() {
			return getLabel();
		}
	}

	private class Property implements OntologyProperty {

		private URI propertyURI;
		private String label = null;
		private List<OntologyProperty> subProperties = null;

		Property(URI propertyURI) {
			this.propertyURI = propertyURI;
		}

		public String getLabel() {
			synchronized (SimpleAccessOntology.this) {
				if (label == null)
					label = labelOrURI(findPropertyLabel(propertyURI), propertyURI);
				return label;
			}
		}

		public List<OntologyProperty> getSubProperties() {
			synchronized (SimpleAccessOntology.this) {
				if (subProperties == null)
					subProperties = toProperties(findSubPropertyURIs(propertyURI));
				return subProperties;
			}
		}
	}
}
