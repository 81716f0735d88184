/*
 * Supplies fixed fallback values for the proxy options: service endpoints, the reference locator,
 * flags that turn off unique terms and source info, and the link embellishment and link-box
 * styles. Each getter returns a static constant, so all instances answer alike; the preferences
 * validator takes its locator default from here.
 */
package uk.ac.calvidor.cs.img.cohse.portlet;

import uk.ac.calvidor.cs.img.cohse.proxy.ProxyOptions;

class DefaultOptions implements ProxyOptions {

	private static final String USER_ID = "";

	private static final String KNOWLEDGE_SERVICE_URL = "http://localhost:8080/ks/KnowledgeService";

	private static final String ONTOLOGY_URL =	""; 

	private static final String RESOURCE_SERVICE_URL = "http://localhost:8080/rs/ResourceService";

	/**
	 * The same empty array instance is returned on every call, giving zero resource components by
	 * default.
	 */
	private static final String[] RESOURCE_COMPONENTS = new String[0];
	
	private static final String REFERENCE_LOCATOR = "Quick";
	
	private static final boolean UNIQUE_TERMS = false;	
	
	private static final boolean SHOW_SOURCE_INFO = false;	
	
	private static final String LINK_EMBEL_TECH = "icon";
	
	/**
	 * createLinkBoxStyle matches none of its style names against this value, so it falls back to a
	 * plain link box.
	 */
	private static final String LINK_BOX_TECH="nested_list";
	
	public String getUserId() {
	   return USER_ID;
	}

	public String getKnowledgeServiceURL() {
	   return KNOWLEDGE_SERVICE_URL;
	}

	public String getOntologyURL() {
	   return ONTOLOGY_URL;
	}

	public String getResourceServiceURL() {
	   return RESOURCE_SERVICE_URL;
	}

	public String[] getResourceComponents() {
	   return RESOURCE_COMPONENTS;
	}
	
	public String getReferenceLocator() {
		return REFERENCE_LOCATOR;
	}
	
	public boolean uniqueTerms(){
		return UNIQUE_TERMS;
	}
	
	public boolean showSourceInfo(){
		return SHOW_SOURCE_INFO;
	}
	
	public String getLinkEmbelTech(){
		return LINK_EMBEL_TECH;
	}
	
	public String getLinkBoxTech(){
		return LINK_BOX_TECH;
	}
}
