/*
 * Checked exception carrying a message when a locator cannot be set up or a location run fails.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

public class ReferenceLocationException extends Exception {

	public ReferenceLocationException(String message) {
		super(message);
	}
}
