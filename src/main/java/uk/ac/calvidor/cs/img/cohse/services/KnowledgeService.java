package uk.ac.calvidor.cs.img.cohse.services;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.NullOntology;

/**
 * <b>KnowledgeService</b><br>
 * Wraps a knowledge service and is used for creating and caching
 * KnowledgeServiceOntologies. Resulting documents are optionally cached.
 */
public class KnowledgeService {
	private String knowledgeService = null;
	// Keys are ontology URL Strings
	private Map<String, CohseOntology> ontologies = new HashMap<String, CohseOntology>();

	// Keys are Strings containing args and values are the resulting Documents
	private Map<String, Document> documents = null;

	/**
	 * With docCacheOn false, documents stays null and every query is fetched again. With it true,
	 * each distinct query string is fetched once and kept for the life of this object, with no
	 * eviction.
	 */
	public KnowledgeService(String url, boolean docCacheOn) {
		knowledgeService = url;
		if (docCacheOn)
			documents = new HashMap<String, Document>();
	}

	/** Returns String array of all the knowledge sources */
	public String[] getAllKnowledgeSources() {
		// Returns null if the request fails or throws, and an empty array if the reply lists no
		// contexts.
		try {
			Document dom = getDOMResult("service=contexts");

			String[] onts = null;

			if (dom != null) {
				// get the elements by tag LIST
				NodeList ts = dom.getElementsByTagName("cohse:context");
				if (ts != null && ts.getLength() > 0) {

					onts = new String[ts.getLength()];

					for (int i = 0; ts != null && i < ts.getLength(); i++) {

						// get each cohse:context in xml file
						if (ts.item(i) != null) {
							Element el = (Element) ts.item(i);

							if (el != null & el.getAttribute("cohse:uri") != null) {

								// get the uri base
								onts[i] = el.getAttribute("cohse:uri");

							}
						}
					}
				} else {
					onts = new String[0];
				}
			}
			return onts;
		} catch (Exception e) {
			System.err.println("KnowledgeService Exception - getAllOntologies: "
					+ "an error occured: " + e);
			return null;
		}

	}

	/** Loads a new resource into the knowledge service */
	public boolean loadKnowledgeResource(String knowledgeServiceURI, String arg) {

		try {
			// Both values are appended as given, so callers must pass them already URL-encoded.
			Document dom = getDOMResult("service=load&context="
					+ knowledgeServiceURI + "&arg=" + arg);

			if (dom == null) {
				return false;
			}

			// get the elements by tag LIST
			NodeList ts = dom.getElementsByTagName("cohse:loaded");

			// Success requires at least one cohse:loaded element in the reply.
			if (ts == null || ts.getLength() <= 0) {
				return false;
			}
		} catch (Exception e) {
			System.err
					.println("KnowledgeserviceUtil Exception - loadKnowledgeResource:"
							+ " an error occured: " + e);
			return false;
		}

		return true;
	}

	/**
	 * Keeps one ontology per URL string. A URL that cannot be built maps to
	 * NullOntology.singleton, and that result is cached too, so it is not retried.
	 */
	public CohseOntology getOntology(String url) {
		CohseOntology ontology = ontologies.get(url);
		if (ontology == null) {
			ontology = getNewOntology(url);
			ontologies.put(url, ontology);
		}
		return ontology;
	}

	/** return Document result for the given call */
	Document getDOMResult(String arg) {

		// The cache key is the query string alone. The base URL is fixed per instance, so the key
		// stays unambiguous.
		if (documents != null && documents.containsKey(arg))
			return documents.get(arg);

		try {

			// Use the factory to create an instance of the parser
			DocumentBuilderFactory docfac = DocumentBuilderFactory
					.newInstance();
			// Don't resolve external entities in the service's responses
			docfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder doc = docfac.newDocumentBuilder();
			// The request is base + "?" + arg. For example, base "B" and arg "service=contexts"
			// give "B?service=contexts".
			Document result = doc.parse(knowledgeService + "?" + arg);
			// Only successful parses are cached. A failure returns null and is retried on the next
			// call.
			if (documents != null)
				documents.put(arg, result);
			return result;
		} catch (FactoryConfigurationError e) {
			System.err
					.println("FactoryConfigurationError: Cannot instantiate the DocumentBuilderFactory");
			return null;
		} catch (ParserConfigurationException e) {
			System.err
					.println("ParserConfigurationException: Cannot create a new Document Builder");
			return null;
		} catch (SAXException e) {
			System.err.println("KnowledgeService - getDOMReuslts - arg: " + arg);
			System.err
					.println("SAXException: Cannot parse the given argument");
			System.err.println("SAXException: " + e.getMessage());
			return null;
		} catch (IOException e) {
			System.err
					.println("IOException: Cannot access the given arg and parse the document");
			return null;
		}
	}

	/**
	 * Returns the shared NullOntology instead of null, so callers always get an ontology object.
	 */
	private CohseOntology getNewOntology(String url) {
		try {
			return new KnowledgeServiceOntology(this, new URL(url));
		} catch (MalformedURLException e) {
			System.err.println("ERROR: Malformed ontology URL: " + url);
			System.err.println("ERROR: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			System.err.println("ERROR: Ontology URL cannot be encoded: " + url);
			System.err.println("ERROR: " + e.getMessage());
		} catch (URISyntaxException e) {
			System.err
					.println("ERROR: Ontology URL cannot be converted to URI: "
							+ url);
			System.err.println("ERROR: " + e.getMessage());
		}
		return NullOntology.singleton;
	}
}
