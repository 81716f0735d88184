/*
 * Holds two fixed sets of lower-case tag names, matched exactly against node names. The first set
 * names elements whose subtrees are skipped when block text is gathered. The second names inline
 * style tags that do not break continuous text.
 */
package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.HashSet;
import java.util.Set;

class HTMLTags {
	// Static members
	static final Set<String> ANNOTATION_STOP_TAGS = new HashSet<String>();
	static final Set<String> TEXT_STYLE_TAGS = new HashSet<String>();
	static {
		ANNOTATION_STOP_TAGS.add("code");
		ANNOTATION_STOP_TAGS.add("head");
		ANNOTATION_STOP_TAGS.add("script");
		ANNOTATION_STOP_TAGS.add("link");
		TEXT_STYLE_TAGS.add("i");
		TEXT_STYLE_TAGS.add("em");
		TEXT_STYLE_TAGS.add("b");
		TEXT_STYLE_TAGS.add("strong");
		TEXT_STYLE_TAGS.add("big");
		TEXT_STYLE_TAGS.add("small");
		TEXT_STYLE_TAGS.add("tt");
	}
}
