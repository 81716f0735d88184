/*
 * Keeps concept references sorted by start location, measured against a fixed list of text nodes,
 * and rejects any reference that overlaps an existing neighbour. add first checks that the end
 * does not come before the start. It then finds the insertion point and inserts only if neither
 * the preceding entry nor the following entry overlaps.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.ArrayList;
import java.util.List;

class ConceptReferenceSequence {
	private List<LocatorNode> textNodeSequence = null;
	private List<ConceptReference> referenceSequence = new ArrayList<ConceptReference>();

	ConceptReferenceSequence(List<LocatorNode> textNodeSequence) {
		this.textNodeSequence = textNodeSequence;
	}

	void add(String term, TextLocation firstLocation, TextLocation lastLocation) {
		checkLocationOrder(firstLocation, lastLocation);
		insert(new ConceptReference(term, firstLocation, lastLocation));
	}

	List<ConceptReference> getList() {
		return this.referenceSequence;
	}

	private void insert(ConceptReference reference) {
		int i = findInsertIndex(reference);
		// A reference that overlaps is dropped silently, and the caller gets no signal.
		if (!overlapsAdjacent(reference, i))
			this.referenceSequence.add(i, reference);
	}

	private void checkLocationOrder(TextLocation firstLocation,
			TextLocation lastLocation) {
		// Throws an Error, which callers need not declare, when the end location lies before the
		// start.
		if (lastLocation.isBefore(firstLocation, this.textNodeSequence))
			throw new Error("Reference end-node comes before start-node");
	}

	private int findInsertIndex(ConceptReference reference) {
		int i = 0;
		for (; i < this.referenceSequence.size(); i++) {
			ConceptReference next = this.referenceSequence.get(i);
			// Stops at the first entry the new reference starts before. If there is no such entry,
			// the index equals the list size and the reference is appended.
			if (isStartOrder(reference, next))
				break;
		}
		return i;
	}

	private boolean isStartOrder(ConceptReference r1, ConceptReference r2) {
		return r1.getFirstLocation().isBefore(r2.getFirstLocation(),
				this.textNodeSequence);
	}

	private boolean overlapsAdjacent(ConceptReference reference, int index) {
		return overlapsPrevious(reference, index)
				|| overlapsNext(reference, index);
	}

	private boolean overlapsPrevious(ConceptReference reference, int index) {
		return (index > 0)
				&& overlapingNeighbours(
						this.referenceSequence.get(index - 1), reference);
	}

	private boolean overlapsNext(ConceptReference reference, int index) {
		return (index < this.referenceSequence.size())
				&& overlapingNeighbours(reference,
						this.referenceSequence.get(index));
	}

	private boolean overlapingNeighbours(ConceptReference r1, ConceptReference r2) {
		return !r2.getFirstLocation().isAfter(r1.getLastLocation(),
				this.textNodeSequence);
	}

}
