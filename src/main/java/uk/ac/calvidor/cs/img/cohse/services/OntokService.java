/*
 * Looks up keywords for a web page from a remote REST service and caches the joined result for
 * each page URL. The constructor reads the key and an optional replacement service URL from the
 * COHSEPortlet resource bundle, then creates the parser factory and the cache. getKeywords builds
 * the request URL from these values and parses the XML reply with a builder from
 * getDocumentBuilder. It then flattens the Keyword elements into one string. Without a key,
 * getKeywords returns null unless the page is already cached.
 */
package uk.ac.calvidor.cs.img.cohse.services;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OntokService {
    public String ontok_url = "http://en.ontok.com/rest";
    /**
     * Stays null when the bundle is missing, because it is assigned after the bundle lookup inside
     * the constructor's try.
     */
    DocumentBuilderFactory dbf = null;
    String ontok_key = null;
	/**
	 * Maps page URL strings to their joined keyword strings. Hashtable refuses null values, so
	 * only finished results are stored. It stays null if the bundle cannot be loaded.
	 */
	Hashtable keywordsCache = null;

    public OntokService() {
        ResourceBundle properties = null;

        try {
	        // Gets the keys from the properties file 
            properties = ResourceBundle.getBundle("COHSEPortlet", Locale.getDefault());

	        // getProperty turns a missing entry into null, so a null ontok_key later means no key
	        // was configured, and getKeywords then stops before any request.
	        ontok_key = getProperty(properties, "ontok_key");

	        // The service URL may be pointed elsewhere; the one above stays the default.
	        if (getProperty(properties, "ontok_url") != null)
	            ontok_url = getProperty(properties, "ontok_url");

            dbf = DocumentBuilderFactory.newInstance();
			
			keywordsCache = new Hashtable();
            
        } catch (MissingResourceException mre) {
            System.err.println("COHSEPortlet.properties file cannot be found!");
            properties = null;
        }
    }

    /**
     * @param page_url the page to look up
     * @return keywords
     */
    public String getKeywords(String page_url) {

        String keywordsString = "";
        Element keywords = null;

		// A cached "" is returned too, since only a null lookup falls through. This check runs
		// before the key test, so cached pages are still answered without a key.
		if (keywordsCache != null && keywordsCache.get(page_url) != null) {
			return (String) keywordsCache.get(page_url);
		}

        if (ontok_key == null) {
            return null;
        }

        StringBuffer queryBuffer = new StringBuffer();

        queryBuffer.append(ontok_url);
        queryBuffer.append("?svc=UrlInfo&key=");
        queryBuffer.append(ontok_key);
        queryBuffer.append("&url=");
        // page_url is appended as given, without URL encoding.
        queryBuffer.append(page_url);

        String searchURI = queryBuffer.toString();

        Document doc;
        try {
            // Any parse or network failure returns null and leaves the cache untouched, so a later
            // call for the same page tries the service again.
            doc = getDocumentBuilder().parse(searchURI);
        } catch (IOException ioe) {
            return null;
        } catch (SAXException saxe) {
           return null;
        } catch (Exception e) {
            return null;
        }

        // get the root
        Element URLInfo = doc.getDocumentElement();

        // Only the first Keywords element is read. The kw attributes of its Keyword children are
        // joined with ", ", so "a" and "b" give "a, b"; a Keyword without one is skipped. An empty
        // Keywords element yields "", which is cached.
        NodeList keywordsList = URLInfo.getElementsByTagName("Keywords");

        if (keywordsList != null) {
            keywords = (Element) keywordsList.item(0);

            if (keywords != null) {    
                NodeList keywordList = keywords.getElementsByTagName("Keyword");

                if (keywordsList != null) {
                    for (int i = 0; i < keywordList.getLength(); i++) {
                        Element keyword = (Element) keywordList.item(i);

                        if (keyword.hasAttribute("kw")) {
                            if (keywordsString.equals("")) {
                               keywordsString = keyword.getAttribute("kw");
                            } else {
                                keywordsString = keywordsString + ", " + keyword.getAttribute("kw");
                            }
                        }
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

		keywordsCache.put(page_url, keywordsString);

        return keywordsString;
    }

    /**
     * Sets the two entity features on the shared factory on every call, then creates a fresh
     * builder. setFeature and newDocumentBuilder can both raise ParserConfigurationException, and
     * in that case the message is printed and null is returned.
     */
    public DocumentBuilder getDocumentBuilder() {
        try {
            // Don't resolve external entities in the service's responses
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return dbf.newDocumentBuilder();
        } catch (FactoryConfigurationError fce) {
            System.err.println(fce.getMessage());
        } catch (ParserConfigurationException pce) {
            System.err.println(pce.getMessage());
        }
        // Exception occured
        return null;
    }

	/**
	 * Turns each lookup failure into a printed message and null. A null bundle or label gives
	 * NullPointerException, an absent key gives MissingResourceException, and a non-string value
	 * gives ClassCastException.
	 */
	public String getProperty(ResourceBundle properties, String propertyLabel) {
    	String property = null;

    	try {
    	   	property = properties.getString(propertyLabel);
    	} catch (NullPointerException ex) {
            System.err.println(ex.getMessage());
            return null;
        } catch (MissingResourceException ex) {
            System.err.println(ex.getMessage());
            return null;
        } catch (ClassCastException ex) {
            System.err.println(ex.getMessage());
            return null;
        }
        return property;
	}
}
