/*
 * Abstract tree node over an underlying document structure, with children built lazily by the
 * subclass. Child edits update both this node list and, through subclass hooks, the underlying
 * tree. Text nodes record the locations placed on them, so a split into two replacement siblings
 * can move each location to the right piece. Continuity checks take the document's depth-first
 * text-node sequence and fail if any node has a non-style ancestor below the run's common
 * ancestor.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class LocatorNode {

	// Members
	private LocatorDocument document;
	private LocatorNode parent;
	private List<LocatorNode> children = null;
	/**
	 * Locations placed on this text node, kept so that a split can redirect them to the new nodes.
	 */
	private List<TextLocation> textLocations = new ArrayList<TextLocation>();

	public void remove() {
		if (this.parent != null)
			this.parent.removeChild(this);
	}

	public void replaceWith(LocatorNode replacement) {
		replaceWith(Collections.singletonList(replacement));
	}

	public void replaceWith(List<LocatorNode> replacements) {
		if (this.parent != null) {
			// The replacements go in after this node before it is removed, so its index can still
			// be found.
			this.parent.insertChildrenAfter(this, replacements);
			remove();
		}
	}

	public void addChildren(List<? extends LocatorNode> children) {
		for (Iterator<? extends LocatorNode> i = children.iterator(); i
				.hasNext();)
			addChild(i.next());
	}

	public TextLocation addTextLocation(int offset) {
		TextLocation location = new TextLocation(this, offset);
		return addTextLocation(location);
	}

	public void addChild(LocatorNode child) {
		insertChild(child, getChildren().size());
	}

	public void insertChild(LocatorNode child, int index) {
		getChildren().add(index, child);
		child.parent = this;
		// The node list and the parent link change first. The subclass then mirrors the insert at
		// the same index in the underlying structure.
		insertChildIntoUnderlyingStructure(child, index);
	}

	public void removeChild(LocatorNode child) {
		getChildren().remove(child);
		child.parent = null;
		removeChildFromUnderlyingStructure(child);
	}

	public void clearChildren() {
		while (this.getChildren().size() > 0)
			this.removeChild(this.getChildren().get(0));
	}

	public String getText() {
		checkTextNode();
		return getTextOrNull();
	}

	public boolean isRootNode() {
		return this.parent == null;
	}

	public LocatorNode getParent() {
		if (this.parent == null)
			throw new Error("Cannot get parent for root-node");
		return this.parent;
	}

	/**
	 * Children are built once, on first access, by the subclass.
	 */
	public List<LocatorNode> getChildren() {
		if (this.children == null)
			this.children = createInitialChildren();
		return this.children;
	}

	// Returns text-nodes lying below node in depth-first, left-to-right order
	public List<LocatorNode> getTextNodeSequence() {
		List<LocatorNode> sequence = new ArrayList<LocatorNode>();
		findTextNodes(sequence);
		return sequence;
	}

	public boolean hasSibling(LocatorNode testNode) {
		return testNode.parent == this.parent;
	}

	public LocatorNode findCommonAncestorWith(LocatorNode other) {
		// Starts at the parent, so the result is a strict ancestor of this node. getParent throws
		// an Error when this node is a root.
		return getParent().findCommonRootWith(other);
	}

	public abstract boolean isTextNode();

	public abstract String getName();

	public abstract LocatorNode copy();

	public abstract String getXML();

	// *******************************************************************************************************************
	// SUBCLASSES MUST IMPLEMENT //
	// *******************************************************************************************************************

	/*
	 * Implementations should return non-null text for text-nodes.
	 */
	protected abstract String getTextOrNull();

	protected abstract List<LocatorNode> createInitialChildren();

	protected abstract void insertChildIntoUnderlyingStructure(LocatorNode child,
			int index);

	protected abstract void removeChildFromUnderlyingStructure(LocatorNode child);

	// *******************************************************************************************************************

	protected LocatorNode(LocatorDocument document) {
		this(document, null);
	}

	protected LocatorNode(LocatorNode parent) {
		this(parent.document, parent);
	}

	TextLocation addTextLocation(TextLocation location) {
		checkTextNode();
		this.textLocations.add(location);
		return location;
	}

	/**
	 * Replaces this text node with two new text nodes split at postSplitOffset. For example,
	 * "concept" at offset 3 gives "con" and "cept". Existing locations are then updated against
	 * both pieces, and the pair is returned in order.
	 */
	List<LocatorNode> splitTextNodeBefore(int postSplitOffset) {
		String text = getText();
		LocatorNode before = createTextNode(text.substring(0, postSplitOffset));
		LocatorNode remainder = createTextNode(text.substring(postSplitOffset));
		List<LocatorNode> replacements = new ArrayList<LocatorNode>();
		replacements.add(before);
		replacements.add(remainder);
		replaceWith(replacements);
		updateTextLocationsForSplit(before, remainder, postSplitOffset);
		return replacements;
	}

	List<LocatorNode> splitTextNodeAfter(int preSplitOffset) {
		// Splitting after offset 2 is splitting before offset 3, so the character at
		// preSplitOffset stays in the first piece.
		return splitTextNodeBefore(preSplitOffset + 1);
	}

	boolean isContinuingTextNode() {
		if (isTextNode()) {
			// Tests this node together with the text node just before it in document order. The
			// first text node has no predecessor and so is not continuing.
			List<LocatorNode> sequence = getTwoTextNodeSequenceToThis();
			return (sequence != null) && isContinuousText(sequence);
		} else
			return false;
	}

	boolean isContinuousTextSince(LocatorNode start) {
		checkTextNode();
		start.checkTextNode();
		// The run goes from start to this node in document order, with both ends included.
		return isContinuousText(getTextNodeSequenceToThis(start));
	}

	private LocatorNode(LocatorDocument document, LocatorNode parent) {
		this.document = document;
		this.parent = parent;
	}

	private void insertChildrenAfter(LocatorNode previous,
			List<LocatorNode> insertions) {
		int start = getChildren().indexOf(previous) + 1;
		for (int i = 0; i < insertions.size(); i++)
			insertChild(insertions.get(i), start + i);
	}

	private void updateTextLocationsForSplit(LocatorNode before,
			LocatorNode after, int postSplitOffset) {
		for (Iterator<TextLocation> i = this.textLocations.iterator(); i
				.hasNext();)
			i.next().updateForSplit(before, after, postSplitOffset);
	}

	private LocatorNode findCommonRootWith(LocatorNode other) {
		// Climbs one parent at a time until a node is, or contains, other. Each test walks that
		// node's whole subtree.
		return equalsOrHasDescendent(other) ? this : getParent()
				.findCommonRootWith(other);
	}

	private List<LocatorNode> getTwoTextNodeSequenceToThis() {
		List<LocatorNode> sequence = getTextNodeSequenceToThis(0);
		int size = sequence.size();
		return (size > 1) ? sequence.subList(size - 2, size) : null;
	}

	private List<LocatorNode> getTextNodeSequenceToThis(LocatorNode start) {
		List<LocatorNode> sequence = getFullTextNodeSequence();
		return getTextNodeSequenceToThis(sequence.indexOf(start));
	}

	private List<LocatorNode> getTextNodeSequenceToThis(int start) {
		List<LocatorNode> sequence = getFullTextNodeSequence();
		int end = sequence.indexOf(this) + 1;
		return sequence.subList(start, end);
	}

	private List<LocatorNode> getFullTextNodeSequence() {
		// Rebuilt from the root on every call, so it reflects any splits made since.
		return this.document.getRootNode().getTextNodeSequence();
	}

	private boolean isContinuousText(List<LocatorNode> textNodes) {
		LocatorNode first = textNodes.get(0);
		LocatorNode last = textNodes.get(textNodes.size() - 1);
		// Breaks are looked for only below the common ancestor of the first and last nodes.
		LocatorNode root = first.findCommonAncestorWith(last);
		for (Iterator<LocatorNode> i = textNodes.iterator(); i.hasNext();)
			if (i.next().isIntermediateTextBreak(root))
				return false;
		return true;
	}

	private boolean isIntermediateTextBreak(LocatorNode stop) {
		// A text node breaks the run if any ancestor between it and stop is not a style tag. For
		// example, text inside b inside p, with stop p, is continuous. Text inside div inside p is
		// not.
		return this.parent.isTextBreakBefore(stop);
	}

	private boolean isTextBreakBefore(LocatorNode stop) {
		if (this == stop)
			return false;
		else
			return !hasStyledTextTag() || isIntermediateTextBreak(stop);
	}

	private boolean hasStyledTextTag() {
		return HTMLTags.TEXT_STYLE_TAGS.contains(getName());
	}

	private boolean equalsOrHasDescendent(LocatorNode test) {
		return (this == test) || hasDescendent(test);
	}

	private boolean hasDescendent(LocatorNode test) {
		for (Iterator<LocatorNode> i = getChildren().iterator(); i.hasNext();)
			if (i.next().equalsOrHasDescendent(test))
				return true;
		return false;
	}

	// Called on each node on the route to a found text-node
	private void findTextNodes(List<LocatorNode> found) {
		if (isTextNode())
			found.add(this);
		else
			findDescendentTextNodes(found);
	}

	private void findDescendentTextNodes(List<LocatorNode> found) {
		for (Iterator<LocatorNode> i = getChildren().iterator(); i.hasNext();)
			i.next().findTextNodes(found);
	}

	private LocatorNode createTextNode(String text) {
		return this.document.createTextNode(text);
	}

	private void checkTextNode() {
		if (!isTextNode())
			throw new Error("Not a text node");
	}

}
