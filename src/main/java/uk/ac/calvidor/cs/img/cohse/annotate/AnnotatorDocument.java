/*
 * Adds annotations to a document whose concept references have already been located. annotate
 * walks every reference and wraps the nodes it covers in an annotation node built by the subclass.
 * A reference held in one node is swapped in place for its wrapped form. One that spans several
 * nodes is handed to ComplexAnnotationInserter.
 */
package uk.ac.calvidor.cs.img.cohse.annotate;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import uk.ac.calvidor.cs.img.cohse.locate.ConceptReference;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorDocument;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorNode;

public abstract class AnnotatorDocument extends LocatorDocument {

	public abstract LocatorNode createAnnotationNode(String term);

	protected AnnotatorDocument(boolean removeDuplicateRefs) {
		super(removeDuplicateRefs);
	}

	protected void annotate() {

		Iterator<ConceptReference> i = getReferences().iterator();

		while (i.hasNext())
			insertAnnotation(i.next());
	}

	/**
	 * The given nodes become the children of a new subclass-made annotation node.
	 */
	LocatorNode createAnnotationNode(String term, List<LocatorNode> referenceNodes) {

		LocatorNode node = createAnnotationNode(term);
		node.addChildren(referenceNodes);
		return node;
	}

	private void insertAnnotation(ConceptReference reference) {

		// An empty result skips the reference. One node means a single-node wrap. Otherwise only
		// the first two entries are used, as the start and end nodes.
		List<LocatorNode> limitNodes = reference.isolate();

		if (limitNodes.size() == 0)
			return;

		String term = reference.getTerm();

		if (limitNodes.size() == 1)
			insertSingleNodeAnnotation(limitNodes.get(0), term);
		else
			insertMultiNodeAnnotation(limitNodes.get(0), limitNodes.get(1), term);
	}

	private void insertSingleNodeAnnotation(LocatorNode refNode, String term) {

		// If root node is reference then no point in wrapping it as the
		// annotation would insert itself as the parent of the root
		if (refNode.isRootNode()) {
			toAnnotationNode(refNode, term);
			return;
		}

		LocatorNode parent = refNode.getParent();
		// The position is read before removal so the wrapper takes the same slot. For example, a
		// reference at index 2 is removed and its annotation is inserted at index 2.
		int index = parent.getChildren().indexOf(refNode);
		parent.removeChild(refNode);
		parent.insertChild(toAnnotationNode(refNode, term), index);
	}

	private void insertMultiNodeAnnotation(LocatorNode refStart, LocatorNode refEnd, String term) {

		new ComplexAnnotationInserter(this, refStart, refEnd).insertAnnotation(term);
	}

	private LocatorNode toAnnotationNode(LocatorNode node, String term) {

		return createAnnotationNode(term, Collections.singletonList(node));
	}
}
