/*
 * Wraps JTidy so one object can either parse an input stream into a DOM or print a DOM to an
 * output stream. Each transform call builds a fresh Tidy with the same output settings. If no DOM
 * is held, the call parses and stores the result. If a DOM is held, it is printed instead, so a
 * second call after parsing writes out what the first call read.
 */
package sun.kain;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

// Parses input into a DOM with Tidy, or prints a DOM back out.

class TidyTransformer {

	private InputStream in;
	private OutputStream out;
	private Document dom = null;
	private String inputEncoding = null;

	// GETTERS/SETTER

	void setInputStream(InputStream in) {
		this.in = in;
	}

	void setInputEncoding(String inputEncoding) {
		this.inputEncoding = inputEncoding;
	}

	void setOutputStream(OutputStream out) {
		this.out = out;
	}

	void setDom(Document dom) {
		this.dom = dom;
	}

	Document getDom() {
		return dom;
	}

	/**
	 * Gives callers a Tidy-built document they can fill and then pass to setDom for printing.
	 */
	Document createEmptyDocument() {
		Tidy tidy = new Tidy();
		return tidy.createEmptyDocument();
	}

	void transform() throws Exception {

		Tidy tidy = new Tidy();

		// One flag drives three settings: only errors are reported, quiet mode is on and warnings
		// are off.
		boolean quietMode = true;

		tidy.setOnlyErrors(quietMode);
		tidy.setQuiet(quietMode);
		tidy.setShowWarnings(!quietMode);

		tidy.setHideEndTags(false);
		tidy.setXmlTags(false);
		// XML is written even though the input is not parsed as XML.
		tidy.setXmlOut(true);
		tidy.setRawOut(true);

		tidy.setNumEntities(false);
		tidy.setIndentAttributes(false);
		tidy.setIndentContent(false);
		tidy.setSmartIndent(false);

		tidy.setWrapAttVals(false);
		tidy.setWrapScriptlets(false);

		tidy.setTidyMark(false);

		tidy.setEncloseBlockText(false);
		tidy.setEncloseText(false);
		tidy.setLogicalEmphasis(false);

		tidy.setMakeClean(false);
		tidy.setQuoteNbsp(true);

		// Parse when no DOM is set yet, otherwise print the DOM.

		if (inputEncoding != null)
			tidy.setInputEncoding(inputEncoding);

		if (dom == null)
			dom = tidy.parseDOM(in, null);
		else {
			tidy.pprint(dom, out);
			// The output stream is closed here, so it cannot be reused after printing.
			out.close();
		}
	}
}
