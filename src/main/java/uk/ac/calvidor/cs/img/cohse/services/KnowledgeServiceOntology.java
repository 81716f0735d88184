/*
 * Answers ontology queries for one ontology by sending requests to a remote knowledge service and
 * reading the XML it returns. Each find method builds a query string of the form
 * service=name&context=encoded ontology URL, adding &arg= with URL-encoded inputs where needed. It
 * passes that string to the shared KnowledgeService, which parses the reply and may cache it under
 * that exact string. The method then collects one attribute from elements of a fixed tag. Failures
 * are logged to standard error and returned as empty lists or null rather than thrown, and the
 * protected find methods fill in hooks of SimpleAccessOntology, which is given the ontology's URI.
 */
package uk.ac.calvidor.cs.img.cohse.services;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.ac.calvidor.cs.img.cohse.ontology.SimpleAccessOntology;

/**
 * Wraps a knowledge service so that it provides the same interface as an
 * ontology.
 */
class KnowledgeServiceOntology extends SimpleAccessOntology {
	/**
	 * Shared with the other ontologies the same service creates. When its document cache is on, it
	 * is keyed by the full query string, so a repeated query with identical arguments reuses one
	 * parsed reply.
	 */
	private KnowledgeService knowledgeService;

	private URL ontologyURL;

	private String encodedOntologyURL;

	@Override
	protected List<String> findKeywords() {
		// Reads only the first cohse:keywords element and splits its cohse:keys attribute on
		// commas, so "a,b" gives [a, b] with no trimming of spaces. getAttribute returns "" for a
		// missing attribute, so an element without it yields a one-element list holding "". The
		// list from Arrays.asList is fixed-size.
		Document doc = getDOMResult("service=keywords&context="
				+ encodedOntologyURL);
		String keywords = null;
		if (doc != null) {
			NodeList ts = doc.getElementsByTagName("cohse:keywords");
			if (ts != null && ts.getLength() > 0 && ts.item(0) != null) {
				Element el = (Element) ts.item(0);
				if (el != null & el.getAttribute("cohse:keys") != null) {
					keywords = el.getAttribute("cohse:keys");
				}
			}
		}
		if (keywords != null) {
			return Arrays.asList(keywords.split(","));
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	protected List<URI> findRootPropertyURIs() {
		try {
			List<URI> roots = new ArrayList<URI>();

			// Each cohse:property element adds its cohse:property attribute as a URI, in document
			// order. A value that is not a valid URI throws, and the catch below then drops the
			// whole list, not just that entry.
			Document dom = getDOMResult("service=rootProperties&context="
					+ encodedOntologyURL);

			if (dom != null) {
				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:property");
				for (int i = 0; ts != null && i < ts.getLength(); i++) {
					// get each uri
					if (ts.item(i) != null) {
						Element el = (Element) ts.item(i);
						if (el != null & el.getAttribute("cohse:property") != null) {
							// get the uri base
							roots.add(new URI(el
									.getAttribute("cohse:property")));
						}
					}
				}
				// An empty result is only logged; the empty, modifiable list is still returned.
				if (roots.size() == 0)
					System.err
							.println("No root-properties found for ontology: "
									+ ontologyURL);
			} else {
				// A failed fetch or parse gives an immutable empty list, unlike the mutable one
				// built above.
				return Collections.emptyList();
			}
			// returns the roots for that ontology
			return roots;
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - "
					+ "findRootPropertyURIs : an error occured: " + e);
			return Collections.emptyList();
		}
	}

	@Override
	protected String findPropertyLabel(URI propertyURI) {
		try {
			// Encode the uri
			String property = URLEncoder.encode(propertyURI.toString(), "UTF-8");
			Document dom = getDOMResult("service=preferredPropertyLabel&context="
					+ encodedOntologyURL + "&arg=" + property);
			String render = null;

			if (dom != null) {
				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:term");

				// Only the first cohse:term is used. If that element exists but lacks the
				// attribute, getAttribute gives "" and that empty label is returned, while a
				// missing element or a failed reply gives null.
				if (ts != null && ts.getLength() > 0 && ts.item(0) != null) {
					Element el = (Element) ts.item(0);
					// get the uri base
					if (el != null & el.getAttribute("cohse:term") != null) {
						render = el.getAttribute("cohse:term");
					}
				}
			}
			// returns the label to render
			return render;

		} catch (UnsupportedEncodingException e) {
			System.err
					.println("UnSupportedEncodingException: Cannot encode the given property and the knowledge resource URL!");
			return null;
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - getConceptRender:"
					+ " an error occured: " + e);
			return null;
		}
	}

	@Override
	protected List<URI> findSubPropertyURIs(URI propertyURI) {
		try {
			// Encode the uri
			String property = URLEncoder.encode(propertyURI.toString(), "UTF-8");

			List<URI> subs = new ArrayList<URI>();
			// Parses the reply the same way as findRootPropertyURIs, but sends the encoded
			// property as arg and does not log an empty result.
			Document dom = getDOMResult("service=subProperties&context="
					+ encodedOntologyURL + "&arg=" + property);
			if (dom != null) {
				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:property");

				for (int i = 0; ts != null && i < ts.getLength(); i++) {
					// get each uri
					if (ts.item(i) != null) {
						Element el = (Element) ts.item(i);
						if (el != null & el.getAttribute("cohse:property") != null) {
							// creates a new uri by the return value
							subs.add(new URI(el.getAttribute("cohse:property")));
						}
					}
				}
			} else {
				return Collections.emptyList();
			}
			// returns subs for the given property
			return subs;
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - "
					+ "findSubPropertyURIs : an error occured: " + e);
			return Collections.emptyList();
		}
	}

	@Override
	protected List<String> findAllTerms() {
		try {
			List<String> terms = new ArrayList<String>();
			// Terms are returned as raw attribute strings in document order, and duplicates are
			// kept.
			Document dom = getDOMResult("service=allTerms&context="
					+ encodedOntologyURL);

			if (dom != null) {
				NodeList ts = dom.getElementsByTagName("cohse:term");

				for (int i = 0; ts != null && i < ts.getLength(); i++) {
					if (ts.item(i) != null) {
						Element el = (Element) ts.item(i);
						if (el != null & el.getAttribute("cohse:term") != null) {
							terms.add(el.getAttribute("cohse:term"));
						}
					}
				}
				if (terms.size() == 0) {
					System.err.println("No terms found for ontology: "
							+ ontologyURL);
				}
			} else {
				return Collections.emptyList();
			}

			return terms;

		} catch (FactoryConfigurationError e) {
			System.err
					.println("FactoryConfigurationError: Could not create factory for parsing the document. ");
			return Collections.emptyList();
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - getAllTemrs : "
					+ "an error occured: " + e);
			return Collections.emptyList();
		}
	}

	@Override
	protected List<URI> findLabelledConceptURIs(String term) {
		try {
			// The parameter is replaced by its encoded form, so a space becomes '+' and "heart
			// attack" is sent as heart+attack.
			term = URLEncoder.encode(term, "UTF-8");

			List<URI> concepts = new ArrayList<URI>();
			Document dom = getDOMResult("service=labelledConcepts&context="
					+ encodedOntologyURL + "&arg=" + term);
			// Unlike the other list lookups, a failed reply falls through to return the empty
			// mutable list rather than an immutable one.
			if (dom != null) {
				NodeList ts = dom.getElementsByTagName("cohse:concept");
				if (ts != null && ts.getLength() > 0) {
					for (int i = 0; i < ts.getLength(); i++) {
						if (ts.item(i) != null) {
							Element el = (Element) ts.item(i);
							if (el != null
									& el.getAttribute("cohse:concept") != null) {
								concepts.add(new URI(el
										.getAttribute("cohse:concept")));
							}
						}
					}
				}
			}
			return concepts;
		} catch (UnsupportedEncodingException e) {
			System.err
					.println("UnsupportedEncodingException: cannot encode the given concept and the knowledge resource URL");
			return Collections.emptyList();
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception -"
					+ " getLabelledConcepts: an error occured: " + e);
			return Collections.emptyList();
		}
	}

	@Override
	protected String findConceptLabel(URI conceptURI) {
		try {
			// Encode the uri
			String concept = URLEncoder.encode(conceptURI.toString(), "UTF-8");

			// Follows the same first-element rule as findPropertyLabel: null when there is no
			// reply or no cohse:term element, and "" when the element lacks the attribute.
			Document dom = getDOMResult("service=preferredConceptLabel&context="
					+ encodedOntologyURL + "&arg=" + concept);
			String render = null;

			if (dom != null) {
				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:term");

				if (ts != null && ts.getLength() > 0 && ts.item(0) != null) {
					Element el = (Element) ts.item(0);
					// get the uri base
					if (el != null & el.getAttribute("cohse:term") != null) {
						render = el.getAttribute("cohse:term");
					}
				}
			}
			// returns the label to render
			return render;
		} catch (UnsupportedEncodingException e) {
			System.err
					.println("UnSupportedEncodingException: Cannot encode the given concept and the knowledge resource URL!");
			return null;
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - getConceptRender:"
					+ " an error occured: " + e);
			return null;
		}
	}

	@Override
	protected String findConceptDescription(URI conceptURI) {
		try {
			// Encode the uri
			String concept = URLEncoder.encode(conceptURI.toString(), "UTF-8");

			Document dom = getDOMResult("service=conceptDocumentation&context="
					+ encodedOntologyURL + "&arg=" + concept);

			// Starts as "" so that a missing reply, a missing element and an empty cohse:content
			// attribute all end as null below. Callers never receive an empty description.
			String desc = "";

			if (dom != null) {
				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:documentation");

				if (ts != null && ts.getLength() > 0 && ts.item(0) != null) {
					Element el = (Element) ts.item(0);
					// get the documentation content
					if (el != null & el.getAttribute("cohse:content") != null) {
						desc = el.getAttribute("cohse:content");
					}
				}
			}

			// returns the description if one was found
			if (!desc.equals("")) {
				return desc;
			} else {
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			System.err
					.println("UnSupportedEncodingException: Cannot encode the given concept and the knowledge resource URL!");
			return null;
		} catch (Exception e) {
			System.err
					.println("KnowledgeService Exception - findConceptDescription:"
							+ " an error occured: " + e);
			return null;
		}
	}

	@Override
	protected List<URI> findSuperConceptURIs(URI conceptURI) {
		try {
			// Encode the uri
			String concept = URLEncoder.encode(conceptURI.toString(), "UTF-8");
			// Each cohse:concept attribute in the reply becomes a URI in document order, and one
			// invalid value drops the whole result through the catch.
			Document dom = getDOMResult("service=superConcepts&context="
					+ encodedOntologyURL + "&arg=" + concept);

			List<URI> results = new ArrayList<URI>();

			if (dom != null) {

				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:concept");

				if (ts != null && ts.getLength() > 0) {
					for (int i = 0; ts != null && i < ts.getLength(); i++) {

						// get each uri in the list
						if (ts.item(i) != null) {
							Element el = (Element) ts.item(i);
							if (el != null & el.getAttribute("cohse:concept") != null) {
								results.add(new URI(el
										.getAttribute("cohse:concept")));

							}
						}
					}
				}
			}
			return results;
		} catch (UnsupportedEncodingException e) {
			System.err
					.println("UnSupportedEncodingException: Cannot encode the given concept and the knowledge resource URL!");
			return Collections.emptyList();
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - "
					+ "getLinkedConcepts: an error occured: " + e);
			return Collections.emptyList();
		}
	}

	@Override
	protected List<URI> findLinkedConceptURIs(URI conceptURI, URI propertyURI) {
		try {
			// Encode the uri's
			String concept = URLEncoder.encode(conceptURI.toString(), "UTF-8");
			String property = URLEncoder.encode(propertyURI.toString(), "UTF-8");

			// The comma is added after both URIs are encoded, so any comma inside either URI
			// arrives as %2C and cannot be mistaken for this separator.
			String arg = concept + "," + property;
			Document dom = getDOMResult("service=linkedConcepts&context="
					+ encodedOntologyURL + "&arg=" + arg);

			List<URI> results = new ArrayList<URI>();

			if (dom != null) {
				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:concept");

				if (ts != null && ts.getLength() > 0) {
					for (int i = 0; ts != null && i < ts.getLength(); i++) {
						// get each uri in the list
						if (ts.item(i) != null) {
							Element el = (Element) ts.item(i);
							if (el != null & el.getAttribute("cohse:concept") != null) {
								results.add(new URI(el
										.getAttribute("cohse:concept")));
							}
						}
					}
				}
			}
			return results;
		} catch (UnsupportedEncodingException e) {
			System.err
					.println("UnSupportedEncodingException: Cannot encode the given concept and the knowledge resource URL!");
			return Collections.emptyList();
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - "
					+ "getLinkedConcepts: an error occured: " + e);
			return Collections.emptyList();
		}
	}

	KnowledgeServiceOntology(KnowledgeService knowledgeService,
			URL ontologyURL) throws URISyntaxException,
			UnsupportedEncodingException {
		// toURI can throw URISyntaxException before any field is set. KnowledgeService catches it
		// and substitutes NullOntology, so a half-built instance is never cached.
		super(ontologyURL.toURI());
		this.knowledgeService = knowledgeService;
		this.ontologyURL = ontologyURL;
		encodedOntologyURL = URLEncoder.encode(ontologyURL.toString(), "UTF-8");
	}

	/**
	 * Every query goes through here, so caching and parse-error handling are those of
	 * KnowledgeService.getDOMResult, which returns null on any failure.
	 */
	private Document getDOMResult(String arg) {
		return knowledgeService.getDOMResult(arg);
	}
}
