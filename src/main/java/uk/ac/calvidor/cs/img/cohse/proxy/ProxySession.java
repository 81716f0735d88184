/*
 * Holds the services and state of one web proxy session, all derived from the options of the
 * request that created it. The constructor builds the knowledge service, ontology, resource
 * service, component list, link box manager and user log, then logs the session start.
 * annotateDocument records the current page and runs the inherited annotate over a
 * ProxyAnnotatorDocument wrapper; addLinkBoxToDocument logs and inserts a link box by id;
 * getAnnotations queries the resource service for a concept.
 */
package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;

import uk.ac.calvidor.cs.img.cohse.annotate.AnnotationManager;
import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.OntologyConcept;
import uk.ac.calvidor.cs.img.cohse.services.COHSEAnnotation;
import uk.ac.calvidor.cs.img.cohse.services.KnowledgeService;
import uk.ac.calvidor.cs.img.cohse.services.ResourceService;

/**
* Used to encapsulate all the required information about each unique
* COHSE web proxy session.
*
* <P>
*
* Extends <code>AnnotationManager</code> to provide a specific
* implementation for the COHSE web proxy.
*
*/
public class ProxySession extends AnnotationManager
{
	private ProxyRequest request;
	private ProxyRequestOptions options;
	private KnowledgeService knowledgeService;
	private CohseOntology ontology;
	private ResourceService resourceService;
	private List<String> resourceComponents;
	private LinkBoxManager linkBoxManager;
	private UserLog userLog;
	private String currentPageURL = null;
	
	public ProxySession(ProxyRequest request)
	{
		this.request = request;
		this.options = request.getOptions();
		
		// getExternalOntology dereferences knowledgeService, so this assignment must stay ahead of
		// any step that may call it.
		knowledgeService = getKnowledgeService();
		ontology = getOntology();
		resourceService = getResourceService();
		resourceComponents = getResourceComponents();
		
		// Created after the ontology is assigned, since it receives it.
		linkBoxManager = new LinkBoxManager(this,ontology);
		
		userLog = new UserLog(options.getUserId());
		
		// Runs last: it reads ontology.getURI() and the component list, so both must already be
		// set.
		logSessionStart();
	}

	public void annotateDocument(Document document, String pageURL) throws Exception
	{
		currentPageURL = pageURL;
		
		userLog.logAction("Selected Page");
		userLog.logActionAttribute("URL",pageURL);
		
		try
		{
			// Annotation failures are printed and swallowed, so the caller gets no exception and
			// the page visit is already logged.
			annotate(new ProxyAnnotatorDocument(this,linkBoxManager,document));
		}
		catch (Exception exception)
		{
			System.err.println("ERROR: Cannot annotate page \""+pageURL+"\": "+exception.getMessage());
		}
	}
	
	public void addLinkBoxToDocument(Document document, int linkBoxId)
	{
		String term = linkBoxManager.getLinkBoxTerm(linkBoxId);
		
		userLog.logAction("Selected Term");
		userLog.logActionAttribute("Term",term);
		
		linkBoxManager.addLinkBoxToDocument(linkBoxId,document);
	}
	
	protected String getReferenceLocatorId()
	{
		return(options.getReferenceLocator());
	}
	
	protected CohseOntology getExternalOntology()
	{
		String url = options.getOntologyURL();
		
		// With no ontology option the knowledge service is not queried and null is returned.
		return(url!=null?knowledgeService.getOntology(url):null);
	}

	ProxyOptions getOptions()
	{
		return(options);
	}

	String getServiceURL()
	{
		return(request.getServiceURL());
	}
	
	String getCohsePageURL(String rawURL)
	{
		return(request.getProxyURL()+rawURL);
	}
	
	String getCurrentPageURL()
	{
		return(currentPageURL);
	}
	
	COHSEAnnotation[] getAnnotations(OntologyConcept concept)
	{
		return(resourceService.getAnnotations(ontology,concept,resourceComponents));
	}

	/**
	 * Only options are compared; a request for a different service or proxy URL with identical
	 * options still counts as a match.
	 */
	boolean isRequestMatch(ProxyRequest request)
	{
		return(this.request.isOptionMatch(request));
	}
	
	private void logSessionStart()
	{
		userLog.writeSectionDivider();
		
		userLog.logAction("Started Session");
		userLog.logActionAttribute("Knowledge Service",options.getKnowledgeServiceURL());
		userLog.logActionAttribute("Knowledge Resource",ontology.getURI().toString());
		userLog.logActionAttribute("Reference Locator",options.getReferenceLocator());
		userLog.logActionAttribute("Resource Service",options.getResourceServiceURL());
		userLog.logActionAttribute("Resource Components",resourceComponents);
	}
	
	private KnowledgeService getKnowledgeService()
	{
		return(new KnowledgeService(options.getKnowledgeServiceURL(),true));
	}
	
	private ResourceService getResourceService()
	{
		return(new ResourceService(options.getResourceServiceURL()));
	}
	
	private List<String> getResourceComponents()
	{
		return(Arrays.asList(options.getResourceComponents()));
	}
}
