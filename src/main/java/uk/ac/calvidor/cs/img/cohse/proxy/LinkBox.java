/*
 * Contract for a link-box style: a name, a settable counter, and a method that builds a term's box
 * as a DOM element.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class LinkBox {
	
	abstract void setCounter(int counter);
	
	abstract String getLinkBoxName();
	
	abstract Element createLinkBox(Document linkBoxDoc, String term, int termCount);
}
