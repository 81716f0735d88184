/*
 * Keeps a growing in-memory set of concepts, keyed by lower-cased label, that ensureConcept and
 * ensureSubConcept create on demand; the ontology queries are answered from that map. The single
 * root property, typeProperty, links a concept to the type concepts recorded for it, and no other
 * property links anything. Every method that reads or changes the map or a type list locks the
 * ontology instance, and the inner Concept's getLinkedConcepts takes the same lock, so lookups and
 * growth can run on several threads.
 */
package uk.ac.calvidor.cs.img.cohse.ontology;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ontology that grows as a tool finds terms in pages. A concept found under a type (such as
 * "Protein") is linked to the concept of that type through the one root property.
 */
public class DynamicOntology implements CohseOntology {

	private static final String TYPE_PROPERTY_LABEL = "type";

	private URI uri;

	// keys are lower-cased labels, so look-ups ignore case
	private Map<String, Concept> concepts = new LinkedHashMap<String, Concept>();

	private OntologyProperty typeProperty = new OntologyProperty() {

		public String getLabel() {
			return TYPE_PROPERTY_LABEL;
		}

		public List<OntologyProperty> getSubProperties() {
			return Collections.emptyList();
		}
	};

	public DynamicOntology(String id) {
		// The id is URL-encoded so spaces or colons stay inside one URI segment: the id "my genes"
		// gives "urn:cohse:ontology:my+genes".
		uri = URI.create("urn:cohse:ontology:" + encode(id));
	}

	public URI getURI() {
		return uri;
	}

	public synchronized OntologyConcept ensureConcept(String term) {
		// The first spelling of a label is the one kept: ensureConcept("Heart") followed by
		// ensureConcept("heart") returns the same concept, still labelled "Heart".
		Concept concept = concepts.get(term.toLowerCase());
		if (concept == null) {
			concept = new Concept(term);
			concepts.put(term.toLowerCase(), concept);
		}
		return concept;
	}

	/**
	 * With a null type name the concept is added without a type.
	 */
	public synchronized OntologyConcept ensureSubConcept(String typeName, String term) {
		// ensureConcept locks the same monitor, so these nested calls are reentrant and the whole
		// step is atomic. The cast holds because every map value is a Concept.
		Concept concept = (Concept) ensureConcept(term);
		if (typeName != null) {
			OntologyConcept type = ensureConcept(typeName);
			// A term that names its own type, such as ensureSubConcept("protein", "Protein"), gets
			// no link to itself, and repeating a call adds no duplicate type.
			if (type != concept && !concept.types.contains(type))
				concept.types.add(type);
		}
		return concept;
	}

	public synchronized List<OntologyConcept> getLabelledConcepts(String term) {
		Concept concept = concepts.get(term.toLowerCase());
		return concept == null ? Collections.<OntologyConcept>emptyList() : Collections.<OntologyConcept>singletonList(concept);
	}

	public List<OntologyProperty> getRootProperties() {
		return Collections.singletonList(typeProperty);
	}

	public synchronized List<String> getTerms() {
		List<String> terms = new ArrayList<String>();
		for (Concept concept : concepts.values())
			terms.add(concept.label);
		return terms;
	}

	private String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private class Concept implements OntologyConcept {

		private String label;
		private URI conceptURI;
		private List<OntologyConcept> types = new ArrayList<OntologyConcept>();

		Concept(String label) {
			this.label = label;
			// The concept URI adds the encoded lower-cased label to the ontology URI: id "genes"
			// and label "Heart" give "urn:cohse:ontology:genes:heart".
			conceptURI = URI.create(uri + ":" + encode(label.toLowerCase()));
		}

		public URI getURI() {
			return conceptURI;
		}

		public String getLabel() {
			return label;
		}

		public String getDescription() {
			return null;
		}

		public List<OntologyConcept> getLinkedConcepts(OntologyProperty property) {
			synchronized (DynamicOntology.this) {
				// Only the ontology's own typeProperty, compared by identity, links anything. A
				// copy of the types is returned, so a caller cannot change the concept's types
				// through it.
				return property == typeProperty ? new ArrayList<OntologyConcept>(types) : Collections.<OntologyConcept>emptyList();
			}
		}

		public String toString() {
			return label;
		}
	}
}
