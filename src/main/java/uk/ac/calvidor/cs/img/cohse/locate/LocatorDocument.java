package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A document represented by a {@link LocatorNode} tree and associated with a
 * series of concept-references (reference-strings and selected text-ranges)
 * identified by {@link ReferenceLocator} instances. Concrete extensions of this
 * class must provide document-appropriate instances of {@link LocatorNode} from
 * the factory methods {@link #createRootNode()},
 * {@link #createElementNode(String)}, and {@link #createTextNode(String)}.
 */
public abstract class LocatorDocument {

	// Members
	private LocatorNode rootNode = null;
	/**
	 * null when terms may repeat. Otherwise holds every term already passed to the reference
	 * sequence.
	 */
	private Set<String> blockedTerms = null;
	/**
	 * Created on first use. The text-node list it orders by is taken once, at that moment, and
	 * reused for every later comparison.
	 */
	private ConceptReferenceSequence referenceSequence;

	/**
	 * Adds a reference to a given reference-term and a text particle (at the
	 * leaf-node level) which locates the reference in the document.
	 * 
	 * @param term
	 *            Identifies the term to be added as the document-reference.
	 * @param firstLocation
	 *            Identifies the start of the text-location for the reference.
	 * @param lastLocation
	 *            Identifies the end of the text-location for the reference.
	 * @return <code>true</code> if the specified reference is added; <code>false</code>
	 *         if the reference-term is blocked for the document (which happens
	 *         after its first use when the document was created with unique
	 *         terms).
	 */
	public boolean addReference(String term, TextLocation firstLocation,
			TextLocation lastLocation) {
		// A term is blocked once it reaches the sequence, even if the sequence then drops it as an
		// overlap. In that case this still returns true.
		if (!isBlockedTerm(term)) {
			// A reversed range throws here, before the term can be blocked.
			getReferenceSequence().add(term, firstLocation, lastLocation);
			checkAddBlockedTerm(term);
			return true;
		} else
			return false;
	}

	/**
	 * Gets the document's root-node (creating it if necessary).
	 * 
	 * @return the document's root-node.
	 */
	public LocatorNode getRootNode() {
		// The root is created lazily through the subclass factory and reused afterwards.
		if (this.rootNode == null)
			this.rootNode = createRootNode();
		return this.rootNode;
	}

	/**
	 * Get the reference-term data for the present document.
	 * 
	 * @return a list of references matching the collected reference data (where
	 *         applicable).
	 */
	public List<ConceptReference> getReferences() {
		// Returns the sequence's own list, ordered by start location, not a copy.
		return getReferenceSequence().getList();
	}

	// *******************************************************************************************************************
	// SUBCLASSES SHOULD OVERRIDE //
	// *******************************************************************************************************************

	/**
	 * Factory method to create new documents's root-nodes. This method should
	 * return an appropriate {@link LocatorNode} instances for the document.
	 * 
	 * @return the root-node of the newly-created document.
	 */
	protected abstract LocatorNode createRootNode();

	/**
	 * Factory method to create an element {@link LocatorNode} instance for the
	 * present document. This method should return an appropriate
	 * {@link LocatorNode} instance without adding it to the document tree.
	 * 
	 * @param elementName
	 *            The name of the element for the created node.
	 * @return the newly-created element-node.
	 */
	public abstract LocatorNode createElementNode(String elementName);

	/**
	 * Factory method to create an text-type {@link LocatorNode} instance for
	 * the present document. This method should return an appropriate
	 * {@link LocatorNode} instance without adding it to the document tree.
	 * 
	 * @param elementName
	 *            The text-string to be stored at the created node.
	 * @return the newly-created text-node.
	 */
	public abstract LocatorNode createTextNode(String elementName);

	// *******************************************************************************************************************

	protected LocatorDocument(boolean uniqueTerms) {
		// With unique terms, each term is accepted at most once per document.
		if (uniqueTerms)
			this.blockedTerms = new HashSet<String>();
	}

	private boolean isBlockedTerm(String term) {
		return (this.blockedTerms != null) && this.blockedTerms.contains(term);
	}

	private void checkAddBlockedTerm(String term) {
		if (this.blockedTerms != null)
			this.blockedTerms.add(term);
	}

	private ConceptReferenceSequence getReferenceSequence() {
		if (this.referenceSequence == null)
			this.referenceSequence = createReferenceSequence();
		return this.referenceSequence;
	}

	private ConceptReferenceSequence createReferenceSequence() {
		// This may create the root node as a side effect.
		return new ConceptReferenceSequence(getRootNode().getTextNodeSequence());
	}

}
