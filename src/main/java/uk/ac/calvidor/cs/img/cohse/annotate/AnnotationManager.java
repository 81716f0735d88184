/*
 * Annotates a document only when reference location reports references found.
 */
package uk.ac.calvidor.cs.img.cohse.annotate;

import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocationManager;

public abstract class AnnotationManager extends ReferenceLocationManager {

	public void annotate(AnnotatorDocument annotatorDoc) {

		if (locateReferences(annotatorDoc))
			annotatorDoc.annotate();
	}
}
