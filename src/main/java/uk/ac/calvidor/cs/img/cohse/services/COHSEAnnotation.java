/*
 * Holds the seven text fields of one annotation, each set and read through its own plain setter
 * and getter with no checks. The has methods report whether a field is neither null nor the empty
 * string, so a blank value reads as absent. Only the description is changed on the way out, being
 * HTML-unescaped. toString prints the raw stored values, so a null field appears as 'null' and the
 * description still shows its entities.
 */
package uk.ac.calvidor.cs.img.cohse.services;

import org.apache.commons.lang.StringEscapeUtils;

public class COHSEAnnotation {
	private String mConcept;
	private String mDescription;
	private String mLocation;
	private String mOntology;
	private String mSource;
	private String mType;
	private String mURL;

	public COHSEAnnotation() {
	}

	public String getConcept() {
		return mConcept;
	}

	/**
	 * Returns the description with HTML entities unescaped, so "&amp;" reads as "&". If unescaping
	 * throws, the stored text is returned unchanged.
	 */
	public String getDescription() {
		try {
			return unescape(mDescription);
		} catch (Exception e) {
			return mDescription;
		}
	}

	public String getLocation() {
		return mLocation;
	}

	public String getOntology() {
		return mOntology;
	}

	public String getSource() {
		return mSource;
	}

	public String getType() {
		return mType;
	}

	public String getURL() {
		return mURL;
	}

	public boolean hasConcept() {
		return nonBlank(mConcept);
	}

	public boolean hasDescription() {
		return nonBlank(mDescription);
	}

	public boolean hasLocation() {
		return nonBlank(mLocation);
	}

	public boolean hasOntology() {
		return nonBlank(mOntology);
	}

	public boolean hasSource() {
		return nonBlank(mSource);
	}

	public boolean hasType() {
		return nonBlank(mType);
	}

	public boolean hasURL() {
		return nonBlank(mURL);
	}

	public void setConcept(String concept) {
		mConcept = concept;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public void setOntology(String ontology) {
		mOntology = ontology;
	}

	public void setSource(String source) {
		mSource = source;
	}

	public void setType(String type) {
		mType = type;
	}

	public void setURL(String url) {
		mURL = url;
	}

	public String toString() {
		return "{COHSEAnnotation: URL='" + mURL + "', concept='" + mConcept + "', description='" + mDescription
				+ "', location='" + mLocation + "', ontology='" + mOntology + "', source='" + mSource + "', type='"
				+ mType + "'}";
	}

	/**
	 * Whitespace counts as content: " " gives true, and only null and "" give false, so every has
	 * method treats a space-only field as present.
	 */
	private boolean nonBlank(String s) {
		return s != null && !s.equals("");
	}

	/**
	 * Any failure from the library call falls back to the input unchanged, so getDescription's own
	 * catch is a second layer around the same fallback.
	 */
	private String unescape(String s) {
		try {
			return StringEscapeUtils.unescapeHtml(s);
		} catch (Exception e) {
			return s;
		}
	}
}
