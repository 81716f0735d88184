/*
 * Wraps a run of text nodes, from a start node to an end node, in one annotation node placed under
 * their nearest common ancestor. The constructor marks every node from text inside the range up to
 * that ancestor as "extract", and every node from text outside it as "keep". A node with both
 * marks is shared: its copy joins the annotation, but the original stays because it still holds
 * outside text. insertAnnotation works out the insertion index before the copy step removes any
 * children.
 */
package uk.ac.calvidor.cs.img.cohse.annotate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.ac.calvidor.cs.img.cohse.locate.LocatorNode;

class ComplexAnnotationInserter {

	private AnnotatorDocument document;
	private LocatorNode root;
	private List<LocatorNode> textNodes;

	private Set<LocatorNode> extractNodes = new HashSet<LocatorNode>();
	private Set<LocatorNode> keepNodes = new HashSet<LocatorNode>();

	ComplexAnnotationInserter(AnnotatorDocument document,
							LocatorNode startText, LocatorNode endText) {

		this.document = document;
		root = startText.findCommonAncestorWith(endText);
		textNodes = root.getTextNodeSequence();

		int startIndex = textNodes.indexOf(startText);
		// The end index is exclusive, so it is one past the end text node.
		int afterIndex = textNodes.indexOf(endText) + 1;

		// Text before and after the range marks its ancestors as keep, and text inside marks them
		// as extract.
		findKeepNodes(0, startIndex);
		findExtractNodes(startIndex, afterIndex);
		findKeepNodes(afterIndex, textNodes.size());
	}

	void insertAnnotation(String term) {

		// This must run before createAnnotation, which removes extracted children from root and
		// would shift the indices.
		int index = findAnnotationIndex();
		root.insertChild(createAnnotation(term), index);
	}

	private void findExtractNodes(int start, int after) {

		findNodes(start, after, extractNodes);
	}

	private void findKeepNodes(int start, int after) {

		findNodes(start, after, keepNodes);
	}

	private void findNodes(int start, int after, Set<LocatorNode> found) {

		for (int i = start; i < after; i++)
			findNodes(textNodes.get(i), found);
	}

	private void findNodes(LocatorNode current, Set<LocatorNode> found) {

		// Climbing stops at a node already in the set, since its ancestors up to root were added
		// when it was. It also stops at root itself.
		if (!found.contains(current)) {
			found.add(current);

			if (current != root)
				findNodes(current.getParent(), found);
		}
	}

	private int findAnnotationIndex() {

		List<LocatorNode> subRoots = root.getChildren();

		for (int i = 0; i < subRoots.size(); i++) {

			LocatorNode subRoot = subRoots.get(i);

			// If the first extracted child of root is also kept, its original stays and the
			// annotation goes after it. For example, a shared child at index 1 gives 2.
			if (extractNodes.contains(subRoot))
				return keepNodes.contains(subRoot) ? i + 1 : i;
		}

		// This is reached only if no child of root was marked for extraction.
		throw new Error("Shouldn't happen");
	}

	private LocatorNode createAnnotation(String term) {

		// The root copy is only a holder: its copied children become the annotation's children and
		// the copy itself is dropped.
		LocatorNode parent = extract(root);		// ensures relevant children are copied
		List<LocatorNode> children = new ArrayList<LocatorNode>(parent.getChildren());

		parent.clearChildren();

		return document.createAnnotationNode(term, children);
	}

	private LocatorNode extract(LocatorNode source) {

		if (extractNodes.contains(source)) {
			LocatorNode copy = source.copy();
			extractChildren(source, copy);
			return copy;
		}

		return null;
	}

	private void extractChildren(LocatorNode source, LocatorNode copy) {

		List<LocatorNode> children = source.getChildren();

		for (int i = 0; i < children.size(); i++) {

			LocatorNode childSource = children.get(i);
			LocatorNode childCopy = extract(childSource);

			if (childCopy != null) {
				copy.addChild(childCopy);

				// Kept nodes stay in the tree, so only nodes wholly inside the range are moved
				// out.
				if (!keepNodes.contains(childSource)) {
					childSource.remove();
					i--;		// compensate for removed child
				}
			}
		}
	}
}
