package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a sub-string of text which can be interpreted as a
 * concept-reference.
 * 
 * {@link LocatorDocument} instances maintain a collection of
 * {@link ConceptReference} instances corresponding to references that have been
 * added by {@link ReferenceLocator} instances. The concept reference data is
 * available via the {@link LocatorDocument#getReferences()} method.
 * 
 * {@link ReferenceLocator} instances provide text through the
 * {@link LocatorBlock#addReference(String, int, int)} method. The text is
 * identified by start/end string indices for resulting document text. Each
 * starting and ending string-index is resolved into {@link LocatorNode} and
 * {@link TextLocation} references corresponding to the leaf-nodes containing
 * the respective starting and ending indices.
 * 
 * @see LocatorDocument
 */
public class ConceptReference {

	private String term;
	private TextLocation firstLocation;
	private TextLocation lastLocation;

	/**
	 * Gets the term string that this reference represents; i.e. the reference
	 * data that would be added to a document's semantic-annotations.
	 * 
	 * @return the reference term string
	 */
	public String getTerm() {
		return term;
	}

	/**
	 * Gets a reference-location specifying the start of the annotation in a
	 * document.
	 * 
	 * @return the reference-location for the start of the annotation.
	 */
	public TextLocation getFirstLocation() {
		return firstLocation;
	}

	/**
	 * Gets a reference-location specifying the end of the annotation in a
	 * document.
	 * 
	 * @return the reference-location for the end of the annotation.
	 */
	public TextLocation getLastLocation() {
		return lastLocation;
	}

	/**
	 * Isolates (via splitting if necessary) nodes of the present
	 * concept-reference. The first and last nodes may both need to be split.
	 * Nothing is isolated if the text between the first and last nodes is not
	 * continuous.
	 * 
	 * @return the isolated nodes for the present concept-reference.
	 */
	public List<LocatorNode> isolate() {
		// Continuity is checked before any split, so a reference spanning a text break leaves the
		// tree unchanged and yields an empty list.
		LocatorNode firstNode = firstLocation.getNode();
		LocatorNode lastNode = lastLocation.getNode();
		List<LocatorNode> limitSlices = new ArrayList<LocatorNode>();
		if (lastNode.isContinuousTextSince(firstNode)) {
			// The first node is split before the last. When both locations share one node, the
			// first split replaces that node and passes the split to every location registered on
			// it.
			List<LocatorNode> split1 = firstLocation.splitNodeBefore();
			List<LocatorNode> split2 = lastLocation.splitNodeAfter();
			// With both ends in one node, split2.get(0) already holds exactly the reference text.
			// Otherwise only the two end slices are returned, not the text nodes between them.
			if (firstNode != lastNode)
				limitSlices.add(split1.get(1));
			limitSlices.add(split2.get(0));
		}
		return limitSlices;
	}

	ConceptReference(String term, TextLocation firstLocation,
			TextLocation lastLocation) {
		this.term = term;
		this.firstLocation = firstLocation;
		this.lastLocation = lastLocation;
	}
}
