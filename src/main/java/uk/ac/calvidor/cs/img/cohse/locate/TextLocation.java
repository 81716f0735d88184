package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.List;

/**
 * A point in the text of a block : a node of the block
 * and a character offset into the text belonging to the
 * node. The offset indicates a character at which a
 * reference term appears. A text location may be moved,
 * or the node it belongs to changed, following version
 * changes of the block that the location relates to.
 *
 * @see LocatorBlock
 */
public class TextLocation {

    //The node to which this location belongs
    private LocatorNode node;

    //The character offset this text location holds
    //into its node's text
    private int offset;


    /**
     * Splits the text node associated with this location into two new nodes,
     * in such a way that the text belonging to the first node is the
     * first part of the original node's text, up until but not including the
     * character that this location points to.
     *
     * @return a list of the two new nodes formed by the split
     */
    public List<LocatorNode> splitNodeBefore() {
        return node.splitTextNodeBefore(offset);
    }

    /**
     * Splits the text node associated with this location into two new nodes,
     * in such a way that the text belonging to the first node is the
     * first part of the original node's text, up until and including the
     * character that this location points to.
     *
     * @return a list of the two new nodes formed by the split
     */
    public List<LocatorNode> splitNodeAfter() {
        return node.splitTextNodeAfter(offset);
    }


    /**
     * Returns the node that this text location belongs to
     */
    public LocatorNode getNode() {
        return node;
    }

    /**
     * Returns the character offset (starting at 0) that this text
     * location points to
     */
    public int getOffset() {
        return offset;
    }


    /**
     * The offset must be less than the node's text length, so a node with zero-length text can
     * never hold a location.
     */
    TextLocation(LocatorNode node, int offset) {
        this.node = node;
        this.offset = offset;
        checkValidIndex();
    }

    //Updates the node and offset of this text location, after a
    //split on its node. The node has been split into two halves,
    //`before` and `after`. The split occured at `postSplitOffset`,
    //where `postSplitOffset` is not part of the first (or `before`)
    //half. Locations in the second half have their offset reduced
    //by `postSplitOffset`.
    void updateForSplit(LocatorNode before, LocatorNode after,
                        int postSplitOffset) {
        // For example, with postSplitOffset 4, offsets 0 to 3 stay in `before` unchanged, and
        // offset 6 moves to `after` as offset 2.
        if (offset < postSplitOffset) {
            updateNode(before);
        }
        else {
            updateNode(after);
            offset -= postSplitOffset;
        }
    }

    //Indicates whether this text location is before `other`, given that
    //the nodes of both are textual nodes and that the nodes of both belong
    //to `textNodeSequence`
    boolean isBefore(TextLocation other, List<LocatorNode> textNodeSequence) {
        // Equal node and offset means neither isBefore nor isAfter holds. Callers must treat that
        // case separately.
        return (node == other.node
                ? offset < other.offset
                : isNodeBefore(other.node, textNodeSequence)
        );
    }

    //Indicates whether this text location is after `other`, given that
    //the nodes of both are textual nodes and that the nodes of both belong
    //to `textNodeSequence`
    boolean isAfter(TextLocation other, List<LocatorNode> textNodeSequence) {
        return (node == other.node
                ? offset > other.offset
                : other.isNodeBefore(node, textNodeSequence)
        );
    }

    //Updates this location to point to `newNode`, registering this
    //location with that node
    private void updateNode(LocatorNode newNode) {
        // The location registers with the new node before its field changes. The old node is not
        // notified here.
        newNode.addTextLocation(this);
        node = newNode;
    }

    //Indicates whether the node of this location is before `otherNode`,
    //given that `textNodeSequence` is the textual node sequence (of
    //the block to which this location belongs) that contains both
    private boolean isNodeBefore(LocatorNode otherNode,
                                 List<LocatorNode> textNodeSequence) {
        // indexOf compares with equals and scans the list linearly. A node missing from the
        // sequence gets index -1 and so counts as earliest.
        return (textNodeSequence.indexOf(node)
                < textNodeSequence.indexOf(otherNode)
        );
    }

    //Checks that the offset lies within the node's text
    private void checkValidIndex() {
        if (offset >= node.getText().length()) {
            // Throws an Error rather than an exception, so callers catching Exception do not
            // intercept it.
            throw new Error("Index beyond end of text");
        }
    }

}
