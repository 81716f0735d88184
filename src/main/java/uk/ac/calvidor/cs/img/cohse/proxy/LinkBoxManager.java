/*
 * Tracks terms and concepts for link boxes within one proxy session and ontology. getLinkBoxId
 * gives each lowercased term a stable number, addLinkBoxToDocument turns that number back into the
 * term and renders its box into a new body element, and the link-box styles call back into
 * getAnnotations, which caches per-concept annotations from the session. Both caches key entries
 * by ontology URI, a dash, then the term or concept URI.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;

class LinkBoxManager {
	
	private ProxySession session;
	private CohseOntology ontology;

	/**
	 * Maps each term key to its id; ids run from 1 up to termCount.
	 */
	private Map<String, Integer> linkBoxIdCache = new Hashtable<String, Integer>();
	private Map<String, COHSEAnnotation[]> resourcesCache = new Hashtable<String, COHSEAnnotation[]>();

	private LinkBoxFactory linkBoxFactory = new LinkBoxFactory(this);
	
	/**
	 * Built on the first render and then reused, so the style chosen at that point holds for the
	 * life of this manager.
	 */
	private LinkBox box = null;
	
	private int termCount = 0;
	
	LinkBoxManager(ProxySession session, CohseOntology ontology){
		this.session = session;
		this.ontology = ontology;
	}

	int getLinkBoxId(String term) {
		Integer id = linkBoxIdCache.get(getResourcesCacheKey(term.toLowerCase()));
		int uniqueId;

		// Example: with ontology URI u, the terms Heart and heart both map to the key u-heart, so
		// the second call returns the id 1 that the first call assigned.
		if (id == null) {
			termCount++;
			uniqueId = termCount;
			linkBoxIdCache.put(getResourcesCacheKey(term.toLowerCase()), new Integer(
					termCount));
		} else {
			uniqueId = id.intValue();
		}
		
		return uniqueId;
	}

	String getLinkBoxTerm(int id) {
		Integer integerId = new Integer(id);
		// The reverse lookup scans every entry; an unknown id is logged and yields null.
		if (linkBoxIdCache.containsValue(integerId)) {
			Iterator it = linkBoxIdCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Integer testid = (Integer) entry.getValue();
				if (testid.intValue() == id) {
					return getTermOrConceptFromResourcesCacheKey((String) entry.getKey());
				}
			}
		} else {
			System.err.println("LinkBoxManager - getLinkBoxTerm method Requested id: " + id + " is not in the term cache");
		}
		return null;
	}

	void addLinkBoxToDocument(int id, Document linkBoxDoc){
		
		String term = getLinkBoxTerm(id);
		
		if (term != null) {
			
			Element html = linkBoxDoc.getDocumentElement();
	
			Element body = linkBoxDoc.createElement("body");
			
			if (box == null){
				box = linkBoxFactory.createLinkBoxStyle(getLinkBoxTech());
			}
			
			// termCount is passed as the number of terms numbered so far.
			body.appendChild(box.createLinkBox(linkBoxDoc, term.toLowerCase(), termCount));
			
			//Reset the counter.
			box.setCounter(0);
			
			html.appendChild(body);

		}	
	}
	/**
	 * @return A cached array of COHSEAnnotations
	 */
	COHSEAnnotation[] getAnnotations(OntologyConcept concept) {

		COHSEAnnotation[] annos = resourcesCache
				.get(getResourcesCacheKey(concept));

		if (annos == null) {
			annos = session.getAnnotations(concept);
			// Callers never get null: a null reply becomes an empty array, and the session is
			// asked again on the next call for this concept.
			if (annos == null) {
				annos = new COHSEAnnotation[0];
				//Will not cache results
			} else {
				resourcesCache.put(getResourcesCacheKey(concept), annos);
			}
		}

		return annos;
	}
	
	CohseOntology getOntology(){
		return ontology;
	}
	
	ProxySession getSession(){
		return session;
	}

	private String getResourcesCacheKey(OntologyConcept concept){
		return getResourcesCacheKey(concept.getURI().toString());
	}
	
	private String getResourcesCacheKey(String termOrConcept){
		return getOntologyURI() + "-" + termOrConcept;
	}
	
	/**
	 * From a Resources Cache String (ontology URI, '-', term),
	 * this strips the ontology prefix to return the term.
	 */
	private String getTermOrConceptFromResourcesCacheKey(String key){
		// Example: with URI u and key u-heart this is substring(2), which gives heart.
		return key.substring(getOntologyURI().length() + 1);
	}
	
	private String getOntologyURI(){
		return ontology.getURI().toString();
	}
	
	private String getLinkBoxTech(){
		return session.getOptions().getLinkBoxTech();
	}
	
}
