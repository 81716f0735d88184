/*
 * Maps a style name from the options to a link-box implementation, handing each one the shared
 * manager.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

class LinkBoxFactory {

	private LinkBoxManager manager;
	
	LinkBoxFactory(LinkBoxManager manager){
		this.manager = manager;
	}
	
	/**
	 * Unknown style names fall back to the plain link box.
	 */
	LinkBox createLinkBoxStyle(String style) {
		// Matching is exact and case-sensitive; a null style throws NullPointerException because
		// equals is called on it.
		if (style.equals("plain")) {
			return new PlainLinkBox(manager);
		} else if (style.equals("nested")) {
			return new NestedLinkBox(manager);
		} else if (style.equals("plain_accordion")) {
			return new PlainLinkBoxAccordion(manager);
		} else if (style.equals("nested_accordion")) {
			return new NestedLinkBoxAccordion(manager);
		} else if (style.equals("nested_spotlight")) {
			return new NestedLinkBoxSpotlight(manager);
		} else if (style.equals("plain_keywords")) {
			return new PlainLinkBoxKeywords(manager);
		} else {
			return new PlainLinkBox(manager);
		}
	}
}
