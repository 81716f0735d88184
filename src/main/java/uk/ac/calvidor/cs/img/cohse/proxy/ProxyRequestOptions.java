/*
 * Reads every web proxy option once, in the constructor, from a caller-supplied
 * ProxyRequestProperties, storing a typed field for each and recording its raw string under its
 * identifier. Lookups for user-id and ontology may fail and leave the field null; a failed lookup
 * for any other option aborts construction with an exception naming that option. Two requests are
 * later judged equivalent by comparing their recorded raw strings, not the typed fields.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.HashMap;
import java.util.Map;

class ProxyRequestOptions implements ProxyOptions
{
	/**
	 * Holds the raw string for every identifier read, including null for an absent optional value,
	 * so two requests that both lack an ontology still match.
	 */
	private Map<String, String> allValues = new HashMap<String, String>();
	
	private String userId;
	private String knowledgeServiceURL;
	private String ontologyURL;
	private String resourceServiceURL;
	private String[] resourceComponents;
	private String referenceLocator;
	private boolean uniqueTerms;
	private boolean showSourceInfo;
	private String linkEmbelTech;
	private String linkBoxTech;

	public String getUserId()
	{
		return(userId);
	}
	
	public String getKnowledgeServiceURL()
	{
		return(knowledgeServiceURL);
	}
	
	public String getOntologyURL()
	{
		return(ontologyURL);
	}
	
	public String getResourceServiceURL()
	{
		return(resourceServiceURL);
	}

	public String[] getResourceComponents()
	{
		return(resourceComponents);
	}
	
	public String getReferenceLocator()
	{
		return(referenceLocator);
	}
	
	public boolean uniqueTerms()
	{
		return(uniqueTerms);
	}
	
	public boolean showSourceInfo()
	{
		return(showSourceInfo);
	}
	
	public String getLinkEmbelTech()
	{
		return(linkEmbelTech);
	}
	
	public String getLinkBoxTech()
	{
		return(linkBoxTech);
	}
	
	ProxyRequestOptions(ProxyRequestProperties properties) throws Exception
	{
		// process and store each of the required properties
		
		userId = getValueOrNull(properties,USER_ID_ID,"User-ID");
		knowledgeServiceURL = getValue(properties,KNOWLEDGE_SERVICE_ID,"Knowledge Service");
		ontologyURL = getValueOrNull(properties,ONTOLOGY_ID,"Ontology");
		resourceServiceURL = getValue(properties,RESOURCE_SERVICE_ID,"Resource Service");
		// Splits on commas with no trimming, so "a, b" gives "a" and " b"; trailing empty entries
		// are dropped, so "a,b," gives two components.
		resourceComponents = getList(properties,RESOURCE_COMPONENTS_ID,"Resource Components");
		referenceLocator = getValue(properties,REFERENCE_LOCATOR_ID,"Reference Locator");
		// Only "true", in any letter case, parses as true; "yes" or "1" gives false.
		uniqueTerms = getBoolean(properties,UNIQUE_TERMS_ID,"Unique Terms");		
		showSourceInfo = getBoolean(properties,SHOW_SOURCE_INFO_ID,"Show Source Info");		
		linkEmbelTech = getValue(properties,LINK_EMBEL_TECH_ID,"Link Embelishment Technique");
		linkBoxTech = getValue(properties,LINK_BOX_TECH_ID,"Link Box Presentation Technique");
	}

	/**
	 * Compares raw strings, so "TRUE" and "true" for unique terms count as different requests even
	 * though both parse to true.
	 */
	boolean isMatch(ProxyRequestOptions other)
	{
		return(allValues.equals(other.allValues));
	}

	private boolean getBoolean(ProxyRequestProperties properties, String identifier, String description) throws Exception
	{
		return(Boolean.parseBoolean(getValue(properties,identifier,description)));
	}

	private String[] getList(ProxyRequestProperties properties, String identifier, String description) throws Exception
	{
		return(getValue(properties,identifier,description).split(","));
	}

	private String getValue(ProxyRequestProperties properties, String identifier, String description) throws Exception
	{
		return(getValue(properties,identifier,description,false));
	}
		
	private String getValueOrNull(ProxyRequestProperties properties, String identifier, String description) throws Exception
	{
		return(getValue(properties,identifier,description,true));
	}

	private String getValue(ProxyRequestProperties properties, String identifier, String description, boolean allowNull) throws Exception
	{
		String value = null;

		// Only an exception from the lookup counts as absent; for a required value the cause is
		// discarded and replaced by a message naming the description, while an optional value
		// stays null and is still registered.
		try
		{
			// try to find the required value
			
			value = properties.getValue(identifier, description);
		}
		catch (Exception exception)
		{
			// value not present
			
			// if it is required, say so
			
			if (!allowNull) throw new Exception("Value not found for "+description);
		}
		
		// otherwise return the required value

		return(registerValue(identifier,value));
	}

	private String registerValue(String identifier, String value)
	{
		// register all underlying value - for later comparison of requests

		allValues.put(identifier,value);
		
		return(value);
	}
}
