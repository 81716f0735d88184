package uk.ac.calvidor.cs.img.cohse.locate;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link LocatorBlock} instance provides a text concatenation, via the
 * {@link LocatorBlock#getText()} method, of a contiguous sub-tree of a
 * {@link LocatorDocument}. A {@link LocatorBlock} instance is initialised with
 * a {@link LocatorDocument} and a sub-root node for the selected sub-tree.
 */
public class LocatorBlock {

	// Inner class
	private class IndexLocator {

		/**
		 * Maps one text node to the inclusive range first..last of indices in the block text.
		 * Locators form a chain in document order, headed by a sentinel whose range is -1..-1.
		 */
		private LocatorNode node = null;
		private int first = -1;
		private int last = -1;
		private IndexLocator next = null;
		private List<Integer> deletedCharIndices = new ArrayList<Integer>();

		IndexLocator() {
			// Do nothing - used by container to create initial instance
		}

		IndexLocator(LocatorNode node) {
			this.node = node;
			// processNodeText may append a separator space to the block text before first is
			// taken, so the separator belongs to no node. Empty node text gives last = first - 1,
			// an empty range.
			String nodeText = processNodeText(node.getText());
			first = text.length();
			last = first + nodeText.length() - 1;
			text.append(nodeText);
		}

		IndexLocator createNext(LocatorNode node) {
			this.next = new IndexLocator(node);
			return this.next;
		}

		int getFirstIndex() {
			return first;
		}

		int getLastIndex() {
			return last;
		}

		TextLocation addLocation(int index) {
			return getNode().addTextLocation(resolveIndex(index - first));
		}

		/**
		 * Non-ASCII characters and line breaks become single spaces, a one-for-one swap. Only
		 * purgeWhitespace changes the length. Leading whitespace is kept once only when the block
		 * text so far ends in non-whitespace.
		 */
		private String processNodeText(String input) {
			input = nonAsciiToWhitespace(input);
			input = newLinesToWhitespace(input);
			return allowInitialWhitespace() ? checkDiscontinuity(purgeWhitespace(
					input, false))
					: purgeWhitespace(input, true);
		}

		private boolean allowInitialWhitespace() {
			int len = text.length();
			return (len > 0) && !isWhitespace(text, len - 1);
		}

		/**
		 * Drops each whitespace character that follows another whitespace character, or any
		 * leading whitespace when alert starts true. The input index of each dropped character is
		 * recorded. For example, "a  b" gives "a b" and records index 2.
		 */
		private String purgeWhitespace(String input, boolean alert) {
			StringBuilder output = new StringBuilder();
			for (int i = 0; i < input.length(); i++) {
				char c = input.charAt(i);
				boolean isWhite = Character.isWhitespace(c);
				if (!alert || !isWhite)
					output.append(c);
				else
					deletedCharIndices.add(Integer.valueOf(i));
				alert = isWhite;
			}
			return output.toString();
		}

		/**
		 * Output starting with non-whitespace right after non-whitespace block text gets one
		 * separator space, unless only style elements lie between the two nodes. For example,
		 * "foo" then "bar" in another paragraph gives "foo bar", but "foo" then bold "bar" gives
		 * "foobar".
		 */
		private String checkDiscontinuity(String output) {
			if ((output.length() > 0) && !isWhitespace(output, 0)
					&& !node.isContinuingTextNode())
				text.append(DISCONTINUOS_TEXT_SEPARATOR);
			return output;
		}

		/**
		 * Maps an offset in the processed text back to the raw node text by stepping past each
		 * dropped character. This relies on indices being recorded in ascending order. For
		 * example, with "a  b" and dropped index 2, offset 2 maps to 3, the raw position of "b".
		 */
		private int resolveIndex(int index) {
			for (Iterator<Integer> i = deletedCharIndices.iterator(); i
					.hasNext();) {
				if (index >= i.next().intValue()) {
					index++;
				}
			}
			return index;
		}

		private LocatorNode getNode() {
			if (this.node == null)
				throw new Error(
						"Method should not be invoked on first index-locator");
			return this.node;
		}

		private IndexLocator getNext() {
			if (this.next == null)
				throw new Error(
						"Method should not be invoked on last index-locator");
			return this.next;
		}
	}

	// Static members
	private static final String DISCONTINUOS_TEXT_SEPARATOR = " ";
	private static final CharsetDecoder ASCII_DECODER = Charset.forName(
			"US-ASCII").newDecoder();

	// Members
	private LocatorDocument document;
	private StringBuilder text = new StringBuilder();
	/**
	 * Sentinel head of the locator chain.
	 */
	private IndexLocator firstIndexLocator = new IndexLocator();

	/**
	 * Initialises the block with the root-node of a given {@link LocatorDocument}.
	 * 
	 * @param document The document for which text will be provided. 
	 */
	public LocatorBlock(LocatorDocument document) {
		this(document, document.getRootNode());
	}

	/**
	 * Initialises the block with a node at the root of a given sub-tree in a
	 * given {@link LocatorDocument}.
	 * 
	 * @param document
	 *            The document for which text will be provided.
	 * @param subRootNode
	 *            The sub-tree root-node.
	 */
	public LocatorBlock(LocatorDocument document, LocatorNode subRootNode) {
		this.document = document;
		// The block text and index chain are built once here and do not follow later changes to
		// the tree.
		initialise(subRootNode, firstIndexLocator);
	}

	/**
	 * Identifies a sub-string as a reference to a given term. The sub-string is
	 * given by first- and last-string indices whose values are identified with
	 * reference to the string returned by the {@link #getText()} method.
	 * 
	 * @param term
	 *            A "reference term" to which the identified sub-string is to be
	 *            added as a reference.
	 * @param firstIndex
	 *            The index of the first character included in the sub-string.
	 * @param lastIndex
	 *            The index of the last character included in the sub-string.
	 * 
	 * @return <code>true</code> if the reference was passed to the document;
	 *         <code>false</code> if the first or last index does not fall
	 *         within the text of a text-node.
	 */
	public boolean addReference(String term, int firstIndex, int lastIndex) {
		TextLocation firstLoc = getLocation(firstIndex);
		if (firstLoc != null) {
			TextLocation lastLoc = getLocation(lastIndex);
			if (lastLoc != null) {
				// true means the reference was passed on, not that it was kept. The document may
				// still drop it as a blocked term or as an overlap.
				this.document.addReference(term, firstLoc, lastLoc);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the text generated from the sub-tree allocated to the block. See
	 * class documentation for details.
	 * 
	 * @return the generated string.
	 */
	public String getText() {
		return text.toString();
	}

	/**
	 * Returns the last locator created so that the following siblings chain after it.
	 */
	private IndexLocator initialise(LocatorNode node, IndexLocator indexLocator) {
		if (node.isTextNode())
			return indexLocator.createNext(node);
		else
			return initialiseDescendents(node, indexLocator);
	}

	private IndexLocator initialiseDescendents(LocatorNode node,
			IndexLocator indexLocator) {
		for (Iterator<LocatorNode> i = node.getChildren().iterator(); i
				.hasNext();) {
			LocatorNode next = i.next();
			// A stop element is skipped with its whole subtree. Only children are tested, so the
			// sub-root itself is never treated as a stop node.
			if (!isStopNode(next))
				indexLocator = initialise(next, indexLocator);
		}
		return indexLocator;
	}

	private boolean isStopNode(LocatorNode node) {
		return HTMLTags.ANNOTATION_STOP_TAGS.contains(node.getName());
	}

	/**
	 * Walks the chain from the sentinel. An index on a separator space returns null. An index of
	 * -1, or one past the end of the text, ends in an Error from the sentinel or the last locator.
	 */
	private TextLocation getLocation(int index) {
		IndexLocator locator = firstIndexLocator;
		while (index >= locator.getFirstIndex()) {
			if (index <= locator.getLastIndex())
				return locator.addLocation(index);
			locator = locator.getNext();
		}
		return null;
	}

	private String newLinesToWhitespace(String in) {
		return in.replaceAll("\\n|\\r", " ");
	}

	private String nonAsciiToWhitespace(String in) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < in.length(); i++)
			out.append(nonAsciiToWhitespace(in.charAt(i)));
		return out.toString();
	}

	private char nonAsciiToWhitespace(char c) {
		// getBytes uses the platform default charset. A character encoding to several bytes, or to
		// one byte outside ASCII that the decoder rejects, becomes a space.
		byte[] bytes = Character.toString(c).getBytes();
		if (bytes.length == 1) {
			try {
				return ASCII_DECODER.decode(ByteBuffer.wrap(bytes)).get();
			} catch (CharacterCodingException e) {
				return ' ';
			}
		} else
			return ' ';
	}

	private boolean isWhitespace(CharSequence test, int index) {
		return Character.isWhitespace(test.charAt(index));
	}
}
