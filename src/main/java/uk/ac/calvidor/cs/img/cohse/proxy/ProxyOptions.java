/*
 * Declares the identifier under which each web proxy option is requested, plus a typed getter for
 * each value. ProxyRequestOptions implements it, passing each identifier constant to
 * ProxyRequestProperties.getValue and using the same constant as the key when recording raw values
 * for comparing requests.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

/**
* Used to specified which options are required by the web service proxy.
*
*/
public interface ProxyOptions
{
	/**
	 * Changing a constant's value changes which property name the caller must supply.
	 */
	public static final String USER_ID_ID = "user-id";
	public static final String KNOWLEDGE_SERVICE_ID = "knowledge-service";
	public static final String ONTOLOGY_ID = "ontology";
	public static final String RESOURCE_SERVICE_ID = "resource-service";
	public static final String RESOURCE_COMPONENTS_ID = "resource-components";
	public static final String REFERENCE_LOCATOR_ID = "reference-locator";
	public static final String UNIQUE_TERMS_ID = "unique-terms";
	public static final String SHOW_SOURCE_INFO_ID = "show-source-info";
	public static final String LINK_EMBEL_TECH_ID = "link-embelishment-technique";
	public static final String LINK_BOX_TECH_ID = "link-box-technique";
	
	public String getUserId();
	public String getKnowledgeServiceURL();
	public String getOntologyURL();
	public String getResourceServiceURL();
	public String[] getResourceComponents();	
	public String getReferenceLocator();
	public boolean uniqueTerms();
	public boolean showSourceInfo();
	public String getLinkEmbelTech();
	public String getLinkBoxTech();
}
