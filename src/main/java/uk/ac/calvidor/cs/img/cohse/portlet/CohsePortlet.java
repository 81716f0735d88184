/*
 * Serves a portlet in three modes. View mode has a URL box that opens pages under the web
 * application's "/kain/" path and lists the current settings. Help mode shows fixed text, and edit
 * mode shows a tabbed settings form. The portal's single instance passes every action and render
 * request, through getUserPortlet, to a per-user CohsePortlet kept in the portlet session, and it
 * holds that object's lock while it does, so all mutable fields belong to one user. Settings move
 * from portlet preferences (falling back to DefaultOptions) into the fields through
 * setPreferences. processAction writes them back to preferences on a save, and
 * setSessionAttributes copies them to application-scope session attributes. check_save, message
 * and tab_conf carry state from an action to the edit render that follows it.
 */
package uk.ac.calvidor.cs.img.cohse.portlet;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ValidatorException;

import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocationManager;
import uk.ac.calvidor.cs.img.cohse.services.KnowledgeService;
import uk.ac.calvidor.cs.img.cohse.services.ResourceService;

/**
 * A GenericPortlet whose instance fields hold one user's editing state. Only instances built by
 * getUserPortlet have usersOwn set to true, and only those run the rendering and action code. The
 * portal's own instance only forwards requests to them.
 */
public class CohsePortlet extends GenericPortlet {

	/**
	 * Key under which the remote user name is published in application scope by
	 * setSessionAttributes. No preference or form field uses it.
	 */
	private static final String USER_ID_ID = "user-id";

	/**
	 * This key and the eight below it each serve three roles at once: portlet preference name,
	 * HTML form field name read in processAction, and application-scope session attribute name.
	 * doEdit writes the field names as string literals, so renaming a key also means changing the
	 * matching literal in the form markup.
	 */
	private static final String KNOWLEDGE_SERVICE_ID = "knowledge-service";

	private static final String ONTOLOGY_ID = "ontology";

	private static final String RESOURCE_SERVICE_ID = "resource-service";

	private static final String RESOURCE_COMPONENTS_ID = "resource-components";

	private static final String REFERENCE_LOCATOR_ID = "reference-locator";

	private static final String UNIQUE_TERMS_ID = "unique-terms";

	private static final String SHOW_SOURCE_INFO_ID = "show-source-info";

	private static final String LINK_EMBEL_TECH_ID = "link-embelishment-technique";

	private static final String LINK_BOX_TECH_ID = "link-box-technique";

	/**
	 * Key of the portlet-scope session attribute that holds the per-user instance. The
	 * two-argument setAttribute uses portlet scope, so each portlet window in a session gets its
	 * own instance.
	 */
	private static final String USER_PORTLET_ID = "cohse-user-portlet";

	/**
	 * Current knowledge service URL. setPreferences loads it from preferences, and processAction
	 * overwrites it with the submitted form value before it knows whether the submit is a save.
	 */
	String knowlegeService;

	String ontology;

	String resourceService;

	/**
	 * Selected resource component names. processAction turns a missing parameter into an empty
	 * array, and getResourceComponentsString joins the names with commas for display and for the
	 * session.
	 */
	String[] resourceComponents;

	String referenceLocator;

	/**
	 * Held as the strings "true" or "false" rather than booleans, because they go straight into
	 * preferences and session attributes. The edit form checks the box only when the value equals
	 * "true".
	 */
	String uniqueTerms;

	String showSourceInfo;

	/**
	 * Chosen link embellishment value. doEdit checks the radio button that matches it, and any
	 * value other than icon, overlay, greybox or redunderline checks the last button.
	 */
	String linkEmbelTech;

	String linkBoxTech;

	/**
	 * Set to true by processAction when the submit came from get-resources, get-components or
	 * load-resource rather than save-settings. doEdit then skips reloading from preferences, so
	 * the unsaved values just submitted stay in the form. doView and a full save reset it to
	 * false.
	 */
	boolean check_save = false;

	/**
	 * One-shot feedback text from a load-resource action. doEdit prints it once and then sets it
	 * back to null, so a later render does not repeat it.
	 */
	String message = null;

	/**
	 * Base URL for this application's scripts, stylesheet and images. setResourceURL recomputes it
	 * at the start of each view and edit render.
	 */
	String resourceURL = null;

	/**
	 * Id of the tab that the next edit render shows as selected. Only "knowledgeTab" and
	 * "visualisationTab" are matched by name; any other value shows the resources tab.
	 */
	String tab_conf = "resourcesTab";

	/**
	 * Supplies the fallback values used when a preference is unset, and when processAction finds
	 * some form fields missing.
	 */
	private DefaultOptions defaultOptions = new DefaultOptions();

	// true for a user's own portlet, false for the portal's one instance
	private boolean usersOwn = false;

	/**
	 * Renders the view page. It reloads every setting from preferences first, so unsaved values
	 * left in the fields by a partial edit action are discarded here. The whole page goes into one
	 * buffer, and the buffer is written to the response only at the end, so an exception thrown
	 * midway writes no partial HTML.
	 */
	protected void doView(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {

		try {

			response.setContentType("text/html");
			StringBuffer sb = new StringBuffer();

			// Logs the authenticated user name to standard output; getRemoteUser returns null when
			// no user is logged in.
			if (request.getRemoteUser() != null)
				System.out.println("COHSE: getRemoteUser: "
						+ request.getRemoteUser());
			else
				System.out.println("COHSE: getRemoteUser: " + null);

			// Must run before any field is read below. It overwrites whatever processAction left
			// in the fields with the stored preferences or their defaults.
			setPreferences(request);

			// resourceURL has to be set before it is used to build the combo.js script address on
			// the next line.
			setResourceURL(request);
			sb.append("<script type=\"text/javascript\" src=\"" + resourceURL
					+ "/resources/combo.js\"");
			sb.append(" language=\"javascript1.2\"> </script>");

			// Clearing the flag here means the next edit render reloads from preferences again, so
			// leaving edit mode through view abandons any unsaved form input.
			check_save = false;

			sb.append("<div style=\"font-size:medium;margin-left:5%;margin-right:5%;text-align:left;font-family:tahoma, arial, helvetica, sans-serif;\">");

			// proxy servlet that opens the given URL
			String kainProxy = request.getContextPath() + "/kain/";

			sb.append("<form method=\"get\" name=\"getform\"");
			sb
					.append("onsubmit=\"window.open('"
							+ kainProxy
							+ "'+window.document.getform.theurl.value);\">");

			// URL option
			sb.append("<div style=\"padding:10px;border-bottom: solid 1px #ddd;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("URL: ");
			sb.append("</span>");

			// The select and the text input are placed absolutely on top of each other, and the
			// input has the higher z-index, so together they act as one editable combo box.
			// Choosing an option copies its text into the theurl input.
			sb
					.append("<SELECT name=\"myCombo\" onChange=\"this.form.theurl.value = this.options[this.selectedIndex].text;\"");
			sb
					.append(" style=\"position:absolute;margin-top:3px;margin-left:5px;z-index:- 1;width:62%;clip:rect(0px,62%, 22px, 60%);\">");

			// list of URLs

			sb
					.append("<OPTION value=\"http://www.sun.com/servers/midrange/v490/index.jsp\">http://www.sun.com/servers/midrange/v490/index.jsp");
			sb.append("</OPTION>");

			sb.append("<OPTION value=\"http://sunsolve.sun.com/\">http://sunsolve.sun.com/");
			sb.append("</OPTION>");

			sb.append("<OPTION value=\"http://java.sun.com/\">http://java.sun.com/");
			sb.append("</OPTION>");

			sb
					.append("<OPTION value=\"http://developers.sun.com/\">http://developers.sun.com/");
			sb.append("</OPTION>");

			sb.append("<OPTION value=\"http://www.sun.com/\">http://www.sun.com/");
			sb.append("</OPTION>");

			sb.append("</SELECT>");

			// The text box starts out holding the first option's address. Its onChange calls
			// addOption from combo.js.
			sb.append("<INPUT type=\"text\" name=\"theurl\"");
			sb
					.append(" style=\"position:absolute;margin-top:3px;margin-left:5px;z-index:1000;width:60%;\"");
			sb.append(" onChange=\"addOption()\"");
			sb
					.append(" value=\"http://www.sun.com/servers/midrange/v490/index.jsp\">");
			// The Go button opens the same proxied window as the form's onsubmit handler, so it
			// behaves the same as pressing Enter in the box.
			sb
					.append("<input style=\"position:relative;margin-left:75%\" type=\"button\" value=\"Go\" onclick=\"window.open('"
							+ kainProxy
							+ "'+window.document.getform.theurl.value);\">");

			sb.append("</div>");

			sb.append("</form>");

			// Read-only summary of the settings now held in the fields. Each value is
			// HTML-escaped; a null value is appended by StringBuffer as the text "null".
			sb.append("<div style=\"padding:10px;font-size:12px;\">");

			sb
					.append("<span style=\"font-weight:bold;font-size:14px;padding-bottom:10px;\">");
			sb.append("Your Preferences:");

			sb.append("</span><br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Knowledge Service: ");
			sb.append("</span>");
			sb.append(escapeHtml(knowlegeService));
			sb.append("<br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Knowledge Resource URL: ");
			sb.append("</span>");
			sb.append(escapeHtml(ontology));
			sb.append("<br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Resource Service: ");
			sb.append("</span>");
			sb.append(escapeHtml(resourceService));
			sb.append("<br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Resource Service Components: ");
			sb.append("</span>");

			// The component names are joined with commas. The result is empty only when the array
			// has no entries, and then a placeholder sentence is shown instead.
			String resourceComponentsSession = getResourceComponentsString();
			if (resourceComponentsSession.equals("")) {
				sb.append("No component is selected...");
			} else {
				sb.append(escapeHtml(resourceComponentsSession));
			}

			sb.append("<br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Reference Locators (in priority order): ");
			sb.append("</span>");
			// The reference locator string is shown exactly as it was stored, "+"-separated in
			// priority order, as entered on the edit form.
			sb.append(escapeHtml(referenceLocator));
			sb.append("<br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Unique Terms: ");
			sb.append("</span>");
			sb.append(escapeHtml(uniqueTerms));
			sb.append("<br/>");
			
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Show information about the source of the resource: ");
			sb.append("</span>");
			sb.append(escapeHtml(showSourceInfo));
			sb.append("<br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Link Embellishment technique: ");
			sb.append("</span>");
			sb.append(escapeHtml(linkEmbelTech));
			sb.append("<br/>");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Link Box Presentation technique: ");
			sb.append("</span>");
			sb.append(escapeHtml(linkBoxTech));
			sb.append("<br/>");

			sb.append("</div>");

			// Publishes the values just displayed to application scope, after the page is built,
			// so that other parts of the web application reading the session see the same settings
			// as the user.
			setSessionAttributes(request);

			// The only write to the response. Nothing reaches the client if an earlier step threw.
			response.getWriter().print(sb.toString());

		} catch (Exception e) {

			// Any failure, including one raised while building the page, is wrapped in a
			// PortletException and reported to the portal.
			throw new PortletException(e);

		}
	}

	/**
	 * Renders static help text. It reads no fields and no preferences and writes no session state.
	 */
	protected void doHelp(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {

		try {

			response.setContentType("text/html");
			StringBuffer sb = new StringBuffer();

			sb
					.append("<div style=\"font-size:11pt;text-align:left;margin-left:5%;margin-right:5%;font-family:tahoma,arial,helvetica,sans-serif;\">");
			sb.append("<p style=\"padding-left:5px;\">");

			sb
					.append("This portlet can be used to browse pages that are decorated by the extra <a href=\"http://linking-project.example/\">COHSE</a> links. ");
			sb
					.append("These extra links are added by using the services that are specified in the preferences. ");
			sb
					.append("Therefore before you use this portlet make sure that you set the preferences appropriately.");
			sb.append("The following preferences will be used:");
			// The list mirrors the nine settings held in the fields, with one entry for each.
			sb.append("<ul style=\"list-style-type:none;\">");

			sb
					.append("<li><span style=\"font-weight:bold;\">Knowledge service</span>: specify the knowledge service URL.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Ontology</span>: specify the knowledge resource URL.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Resource service</span>: specify the resource service URL.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Resource components</span>: specify the resource components.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Reference locator</span>: specify which reference-locator to use.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Unique terms</span>: specify if terms will be identified only once.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Show source info</span>: specify whether information should be displayed concerning source of resources.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Link presentation technique</span>: specify how cohse links will be visualised.</li>");
			sb
					.append("<li><span style=\"font-weight:bold;\">Link embelishment technique</span>: specify how added cohse links will be visualised.</li>");
			sb.append("</ul>");

			sb.append("</p>");
			sb.append("</div>");

			response.getWriter().print(sb.toString());

		} catch (Exception e) {
			throw new PortletException(e);
		}
	}

	/**
	 * Renders the three-tab settings form. On every call it contacts the resource service and the
	 * knowledge service named in the fields, to list components and knowledge resources, so a slow
	 * or unreachable service delays this render.
	 */
	protected void doEdit(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {
		try {
			
			response.setContentType("text/html");

			// The error parameter is set by processAction only when prefs.store throws a
			// ValidatorException; it is null otherwise.
			String errorMsg = request.getParameter("error");

			// Reloads from preferences only after a save or a fresh visit. Example: the user types
			// a new resource service URL and presses get-components. processAction puts that URL
			// in the field and sets check_save, so this render lists the new service's components
			// without storing anything.
			if (!check_save)
				setPreferences(request);

			setResourceURL(request);

			// Form posts go to this action URL, which lands in processAction.
			PortletURL url = response.createActionURL();

			StringBuffer sb = new StringBuffer();
			
			String cssFileLocation = "";

			// Same host/port rule as setResourceURL: the port is left out when getServerPort
			// returns a negative number.
			if (request.getServerPort() > -1)
				cssFileLocation = "http://" + request.getServerName() + ":"
						+ request.getServerPort() + request.getContextPath()
						+ "/resources/cohse.css";
			else
				cssFileLocation = "http://" + request.getServerName()
						+ request.getContextPath() + "/resources/cohse.css";

			// Client-side script that loads the stylesheet. Browsers that have createStyleSheet
			// use it directly; others get a link element whose data: URL holds an @import of the
			// stylesheet, appended to the document head.
			sb.append("<script type=\"text/javascript\">");
			sb.append("if(document.createStyleSheet) {");
			sb.append("document.createStyleSheet('" + cssFileLocation + "');");
			sb.append("}");
			sb.append("else {");
			sb.append("var styles = \"@import url('" + cssFileLocation
					+ "');\";");
			sb.append("var newSS=document.createElement('link');");
			sb.append("newSS.rel='stylesheet';");
			sb.append("newSS.href='data:text/css,'+escape(styles);");
			sb
					.append("document.getElementsByTagName(\"head\")[0].appendChild(newSS);");
			sb.append("}");
			sb.append("</script>");

			sb.append("<script type=\"text/javascript\" src=\"" + resourceURL
					+ "/resources/combo.js\"");
			sb.append(" language=\"javascript1.2\"> </script>");

			// tab section

			sb.append("<div id=\"tabContainer\">");
			// Each tab header calls showTab on click; the script loaded above handles the
			// switching in the browser.
			sb
					.append("<div id=\"resourcesTab\" class=\"tabUnselected\" onclick=\"javascript:showTab(this);\">Resource</div>");
			sb
					.append("<div id=\"knowledgeTab\" class=\"tabUnselected\" onclick=\"javascript:showTab(this);\">Knowledge</div>");
			sb
					.append("<div id=\"visualisationTab\" class=\"tabUnselected\" onclick=\"javascript:showTab(this);\">Visualisation</div>");
			sb.append("</div>");

			// Marks the header named by tab_conf as selected when the page loads. Any unmatched
			// value falls through to the resources tab, the same default the body blocks below
			// use.
			sb.append("<script type=\"text/javascript\">");
			if (tab_conf.equals("knowledgeTab"))
				sb
						.append("currentTab = document.getElementById('knowledgeTab');");
			else if (tab_conf.equals("visualisationTab"))
				sb
						.append("currentTab = document.getElementById('visualisationTab');");
			else
				sb
						.append("currentTab = document.getElementById('resourcesTab');");
			sb.append("currentTab.className = \"tabSelected\"");
			sb.append("</script>");

			sb
					.append("<div id=\"tabBody\" style=\"font-size:14px;margin-left:5%;margin-right:5%;text-align:left;font-family:tahoma,arial,helvetica, sans-serif;\">");

			// The form name is prefixed with the portlet namespace so that two portlets on one
			// page do not clash. onSubmit hands the post to submitForm and returns false, which
			// cancels the browser's own submission.
			sb.append("<form action=\"" + url + "\" ");
			sb.append("method=\"post\" name=\"" + response.getNamespace()
					+ "fm");
			sb
					.append("\" onSubmit=\"submitForm(this); return false;\">");
			// the previously selected tab is stored in order to select this tab
			// when the page is loaded
			sb.append("<input type=HIDDEN id=\"tab\" name=\"tab\" value=\"\">");

			// Shows the store failure passed back by processAction, escaped because it comes from
			// the request.
			if (errorMsg != null) {
				sb
						.append("<div style=\"padding-top:5px;padding-bottom:5px;color: #FF0000;\">");
				sb.append("ERROR: " + escapeHtml(errorMsg));
				sb.append("</div>");
			}

			// Each tab body is hidden with display:none unless its id matches tab_conf, so the
			// body shown matches the header selected above.
			if (tab_conf.equals("resourcesTab")) {
				sb.append("<div id=\"resourcesTabBody\">");
			} else {
				sb.append("<div id=\"resourcesTabBody\" style=\"display:none\">");
			}

			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Resource Service");
			sb.append("</span><br/>");
			sb
					.append("<input style=\"margin-top:3px;margin-right:5px;width:70%\"");
			// This literal must stay equal to RESOURCE_SERVICE_ID, because processAction reads the
			// value by that key.
			sb.append("name=\"resource-service\"");
			sb.append("type=\"text\" value=\"");
			sb.append(escapeHtml(resourceService) + "\">");

			// hidden flag set by the submit button so that the action only
			// refreshes the component list
			sb.append("<input type=HIDDEN name=\"get_comps\" value=\"\">");
			sb
					.append("<input type=SUBMIT name=\"get-components\" value=\"get-components\" onClick=\"get_comps.value='true';\" >");

			sb.append("</div>");

			// Built from the current field value, which after get-components may be an unsaved
			// URL. A null result from getAllComponents is treated as "cannot be accessed", and an
			// empty set as "no READY components".
			ResourceService rs = new ResourceService(resourceService);
			Set allComponents = rs.getAllComponents();
			sb.append("<div style=\"padding:10px;\">");

			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Resource Service Components");
			sb.append("</span><br/>");

			if (allComponents == null) {
				sb
						.append("<span style=\"padding-top:5px;color: #FF0000;\"> Resource Service cannot be accessed!</span>");

			} else if (allComponents.isEmpty()) {
				sb
						.append("<span style=\"padding-top:5px;color: #FF0000;\"> Resource Service does not have READY components!</span>");

			} else {
				// Copying into a TreeSet lists the checkboxes in sorted order, whatever order the
				// service returned them in, and merges any duplicate names.
				Set<String> components = new TreeSet<String>();
				components.addAll(allComponents);

				// hash set to ease the check whether a component is selected
				HashSet selectedComponentNames = new HashSet();
				// Relies on resourceComponents being non-null; processAction replaces a missing
				// parameter with an empty array for this reason.
				for (int i = 0; i < resourceComponents.length; i++) {
					selectedComponentNames.add(resourceComponents[i]);
				}

				Iterator<String> it = components.iterator();
				while (it.hasNext()) {
					String element = it.next();
					// A box is checked when its name was selected before. A stored name that the
					// service no longer offers gets no box at all, so it is not submitted and a
					// later save drops it.
					if (selectedComponentNames.contains(element)) {
						sb
								.append("<input type=\"checkbox\" checked name=\"resource-components\" value=\""
										+ escapeHtml(element)
										+ "\">"
										+ escapeHtml(element)
										+ " service</br>");
					} else {
						sb
								.append("<input type=\"checkbox\" name=\"resource-components\" value=\""
										+ escapeHtml(element)
										+ "\">"
										+ escapeHtml(element)
										+ " service</br>");
					}
				}
			}

			sb.append("</div>");
			sb.append("</div>");

			// Same show-or-hide rule as the resources tab, keyed on "knowledgeTab".
			if (tab_conf.equals("knowledgeTab")) {
				sb.append("<div id=\"knowledgeTabBody\">");
			} else {
				sb.append("<div id=\"knowledgeTabBody\" style=\"display:none\">");
			}

			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Knowledge Service");
			sb.append("</span><br/>");
			sb
					.append("<input style=\"margin-top:3px;margin-right:5px;width:70%\"");
			sb.append("name=\"knowledge-service\"");
			sb.append("type=\"text\" value=\"");
			sb.append(escapeHtml(knowlegeService) + "\">");

			// The get-resources button sets this hidden flag to "true", and processAction then
			// treats the post as a partial update rather than a save.
			sb.append("<input type=HIDDEN name=\"add_onts\" value=\"\">");
			sb
					.append("<input type=SUBMIT name=\"get-resources\" value=\"get-resources\" onClick=\"add_onts.value='true';\" >");

			sb.append("</div>");

			// Built from the current field value, possibly an unsaved one. A null array from
			// getAllKnowledgeSources means the service cannot be reached; a zero-length array
			// means it serves nothing.
			KnowledgeService ks = new KnowledgeService(knowlegeService, true);
			String[] ontologies = ks.getAllKnowledgeSources();
			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Knowledge Resource List");
			sb.append("</span><br/>");

			if (ontologies == null) {
				sb
						.append("<span style=\"padding-top:5px;color: #FF0000;\"> Knowledge service cannot be accessed!</span>");

			} else if (ontologies.length < 1) {
				sb
						.append("<span style=\"padding-top:5px;color: #FF0000;\"> Knowledge service does not serve any knowledge resource!</span>");
			} else {
				sb
						.append("<select style=\"margin-top:3px;margin-right:5px;\" name=\"ontology\">");
				for (int i = 0; i < ontologies.length; i++) {
					// Marks the stored ontology as selected. If it is missing from the list, the
					// browser selects the first option instead, and a save would then store that
					// first option.
					if (ontology.equals(ontologies[i])) {
						sb.append("<option selected value=\"" + escapeHtml(ontologies[i])
								+ "\">" + escapeHtml(ontologies[i]) + "</option>");
					} else {
						sb.append("<option value=\"" + escapeHtml(ontologies[i]) + "\">"
								+ escapeHtml(ontologies[i]) + "</option>");
					}
				}
				sb.append("</select>");
			}

			sb.append("</div>");

			// Section for loading a new knowledge resource: the URL box, the type select and the
			// load_ont flag are all posted together to processAction.
			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Load Knowledge Resource");
			sb.append("</span><br/>");
			sb
					.append("<span style=\"font-size:10px;\"> (Enter the knowledge resource URL below, ");
			sb
					.append("select knowledge resource type (e.g., OWL, SKOS) and press load-resource)");
			sb.append("</span>");
			sb.append("<br/>");
			sb
					.append("<input style=\"margin-top:3px;margin-right:5px;width:53%\"");
			sb.append("name=\"load_resource\"");
			sb.append("type=\"text\" value=\"\">");

			sb
					.append("<select style=\"margin-top:3px;margin-right:5px;\" name=\"ks-type\">");
			// The option value is passed unchanged to loadKnowledgeResource as its type argument.
			sb.append("<option value=\"owl\" selected>owl</option>");
			sb.append("<option value=\"skos\">skos</option>");
			sb.append("<option value=\"skos.ntriples\">skos.ntriples</option>");
			sb.append("</select>");
			sb.append("<input type=HIDDEN name=\"load_ont\" value=\"\">");

			sb
					.append("<input type=SUBMIT name=\"load_resource_submit\" value=\"load-resource\" onClick=\"load_ont.value='true';\" >");

			// Shown once and then cleared, so refreshing the page or switching tabs does not show
			// the message again.
			if (message != null) {
				sb.append("<span style=\"font-size:12px;color:red;\">"
						+ message + "</span>");
				message = null;
			}

			sb.append("</div>");

			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Reference Locators");
			sb.append("</span><br/>");
			sb.append("<span style=\"font-size:10px;\">");
			// The hint lists the locator ids that ReferenceLocationManager reports. The input
			// itself is free text and is stored as typed.
			sb.append("(Enter a \"+\" separated list in priority order - "
					+ "available options: "
					+ ReferenceLocationManager.getAvailableLocatorIds() + ")");
			sb.append("</span><br/>");
			sb
					.append("<input style=\"margin-top:3px;margin-right:5px;width:70%\"");
			sb.append("name=\"reference-locator\"");
			sb.append("type=\"text\" value=\"");
			sb.append(escapeHtml(referenceLocator) + "\">");
			sb.append("</div>");

			sb.append("</div>");

			// Same show-or-hide rule, keyed on "visualisationTab".
			if (tab_conf.equals("visualisationTab")) {
				sb.append("<div id=\"visualisationTabBody\">");
			} else {
				sb
						.append("<div id=\"visualisationTabBody\" style=\"display:none\">");
			}

			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Unique terms");
			sb.append("</span><br/>");
			// The checkbox submits "true" only when ticked. An unticked box sends nothing, so
			// processAction gets null for it and uses the value from defaultOptions.uniqueTerms.
			if (uniqueTerms.equals("true")) {
				sb
						.append("<input type=\"checkbox\" checked name=\"unique-terms\" value=\"true\"\">Make linking unique per term</br>");
			} else {
				sb
						.append("<input type=\"checkbox\" name=\"unique-terms\" value=\"true\"\">Make linking unique per term</br>");
			}

			sb.append("</select>");
			sb.append("</div>");
			
			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Source Information");
			sb.append("</span><br/>");
			// Works like the unique-terms box: nothing is submitted when unticked, and
			// processAction then falls back to defaultOptions.showSourceInfo.
			if (showSourceInfo.equals("true")) {
				sb.append("<input type=\"checkbox\" checked name=\"show-source-info\" value=\"true\"\">Display information about the source of the suggested resources</br>");
			}
			else {
				sb.append("<input type=\"checkbox\" name=\"show-source-info\" value=\"true\"\">Display information about the source of the suggested resources</br>");
			}
			
			sb.append("</select>");
			sb.append("</div>");

			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Link Embelishment Technique");
			sb.append("</span><br/>");
			// All branches emit the same five radio buttons and differ only in which one is
			// checked. The final else checks blueunderline for any value not matched above. Each
			// label shows a sample styled with the matching CSS class.
			if (linkEmbelTech.equals("icon")) {
				sb
						.append("<input type=\"radio\" checked name=\"link-embelishment-technique\" value=\"icon\"> Icon (cohse-link<img src=\""
								+ resourceURL
								+ "/resources/info.gif\"/>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"overlay\"> Overlay (<span class=\"overlay\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"greybox\"> Grey box (<span class=\"greybox-portlet\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"redunderline\"> Red underline (<span class=\"redunderline\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"blueunderline\"> Blue underline (<span class=\"blueunderline\">cohse-link</span>)</br>");
			} else if (linkEmbelTech.equals("overlay")) {
				// Same five buttons, with overlay checked.
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"icon\"> Icon (cohse-link<img src=\""
								+ resourceURL
								+ "/resources/info.gif\"/>)</br>");
				sb
						.append("<input type=\"radio\" checked name=\"link-embelishment-technique\" value=\"overlay\"> Overlay (<span class=\"overlay\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"greybox\"> Grey box (<span class=\"greybox-portlet\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"redunderline\"> Red underline (<span class=\"redunderline\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"blueunderline\"> Blue underline (<span class=\"blueunderline\">cohse-link</span>)</br>");
			} else if (linkEmbelTech.equals("greybox")) {
				// Same five buttons, with greybox checked.
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"icon\"> Icon (cohse-link<img src=\""
								+ resourceURL
								+ "/resources/info.gif\"/>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"overlay\"> Overlay (<span class=\"overlay\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" checked name=\"link-embelishment-technique\" value=\"greybox\"> Grey box (<span class=\"greybox-portlet\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"redunderline\"> Red underline (<span class=\"redunderline\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"blueunderline\"> Blue underline (<span class=\"blueunderline\">cohse-link</span>)</br>");
			} else if (linkEmbelTech.equals("redunderline")) {
				// Same five buttons, with redunderline checked.
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"icon\"> Icon (cohse-link<img src=\""
								+ resourceURL
								+ "/resources/info.gif\"/>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"overlay\"> Overlay (<span class=\"overlay\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"greybox\"> Grey box (<span class=\"greybox-portlet\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" checked name=\"link-embelishment-technique\" value=\"redunderline\"> Red underline (<span class=\"redunderline\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"blueunderline\"> Blue underline (<span class=\"blueunderline\">cohse-link</span>)</br>");
			} else {
				// Fallback branch: blueunderline is checked for any value not matched earlier.
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"icon\"> Icon (cohse-link<img src=\""
								+ resourceURL
								+ "/resources/info.gif\"/>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"overlay\"> Overlay (<span class=\"overlay\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"greybox\"> Grey box (<span class=\"greybox-portlet\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" name=\"link-embelishment-technique\" value=\"redunderline\"> Red underline (<span class=\"redunderline\">cohse-link</span>)</br>");
				sb
						.append("<input type=\"radio\" checked name=\"link-embelishment-technique\" value=\"blueunderline\"> Blue underline (<span class=\"blueunderline\">cohse-link</span>)</br>");
			}

			sb.append("</div>");

			// link box presentation section
			sb
					.append("<script type=\"text/javascript\" src=\"" + resourceURL
							+ "/resources/overlib.js\"");
			sb.append(" language=\"javascript1.2\"> </script>");

			// Section for the link box technique. The overlib script loaded just above supplies
			// the hover previews used by the labels.
			sb.append("<div style=\"padding:10px;\">");
			sb.append("<span style=\"font-weight:bold;\">");
			sb.append("Link Box Presentation Technique");
			sb.append("</span>");
			sb.append("<span style=\"font-size:10px;\">"
					+ " (Move your mouse over the following labels to see a demo link box)"
					+ "</span>");

			sb.append("<br/>");
			// Each branch emits the same six radio buttons, and only the checked one differs. The
			// final else checks nested_spotlight for any value not matched. The label text and
			// preview images are the same in every branch.
			if (linkBoxTech.equals("plain")) {

				sb
						.append("<input type=\"radio\" checked name=\"link-box-technique\" value=\"plain\" >");
				// On hover, overlib shows an empty popup whose background is the preview image,
				// with width and height given in pixels to match that image and placed above the
				// pointer. nd hides the popup when the mouse leaves.
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain.gif"
								+ "', WIDTH, 369, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links (plain)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-accordion.gif"
								+ "', WIDTH, 369, HEIGHT, 176, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - expand/contract (plain accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_keywords\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-keywords.gif"
								+ "', WIDTH, 369, HEIGHT, 246, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - summaries (plain keywords)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested.gif"
								+ "', WIDTH, 314, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts (nested)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-accordion.gif"
								+ "', WIDTH, 283, HEIGHT, 175, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - expand/contract (nested accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_spotlight\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-spotlight.gif"
								+ "', WIDTH, 283, HEIGHT, 260, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - spotlight (nested spotlight)"
								+ "</span></br>");
			} else if (linkBoxTech.equals("plain_accordion")) {

				// Same six buttons, with plain_accordion checked.
				sb
						.append("<input type=\"radio\"  name=\"link-box-technique\" value=\"plain\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain.gif"
								+ "', WIDTH, 369, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links (plain)" + "</span></br>");

				sb
						.append("<input type=\"radio\" checked name=\"link-box-technique\" value=\"plain_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-accordion.gif"
								+ "', WIDTH, 369, HEIGHT, 176, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - expand/contract (plain accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_keywords\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-keywords.gif"
								+ "', WIDTH, 369, HEIGHT, 246, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - summaries (plain keywords)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested.gif"
								+ "', WIDTH, 314, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts (nested)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-accordion.gif"
								+ "', WIDTH, 283, HEIGHT, 175, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - expand/contract (nested accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_spotlight\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-spotlight.gif"
								+ "', WIDTH, 283, HEIGHT, 260, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - spotlight (nested spotlight)"
								+ "</span></br>");
			} else if (linkBoxTech.equals("plain_keywords")) {

				// Same six buttons, with plain_keywords checked.
				sb
						.append("<input type=\"radio\"  name=\"link-box-technique\" value=\"plain\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain.gif"
								+ "', WIDTH, 369, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links (plain)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-accordion.gif"
								+ "', WIDTH, 369, HEIGHT, 176, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - expand/contract (plain accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" checked name=\"link-box-technique\" value=\"plain_keywords\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-keywords.gif"
								+ "', WIDTH, 369, HEIGHT, 246, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - summaries (plain keywords)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested.gif"
								+ "', WIDTH, 314, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts (nested)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-accordion.gif"
								+ "', WIDTH, 283, HEIGHT, 175, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - expand/contract (nested accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_spotlight\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-spotlight.gif"
								+ "', WIDTH, 283, HEIGHT, 260, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - spotlight (nested spotlight)"
								+ "</span></br>");
			} else if (linkBoxTech.equals("nested")) {

				// Same six buttons, with nested checked.
				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain.gif"
								+ "', WIDTH, 369, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links (plain)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-accordion.gif"
								+ "', WIDTH, 369, HEIGHT, 176, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - expand/contract (plain accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_keywords\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-keywords.gif"
								+ "', WIDTH, 369, HEIGHT, 246, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - summaries (plain keywords)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" checked name=\"link-box-technique\" value=\"nested\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested.gif"
								+ "', WIDTH, 314, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts (nested)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-accordion.gif"
								+ "', WIDTH, 283, HEIGHT, 175, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - expand/contract (nested accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_spotlight\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-spotlight.gif"
								+ "', WIDTH, 283, HEIGHT, 260, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - spotlight (nested spotlight)"
								+ "</span></br>");
			} else if (linkBoxTech.equals("nested_accordion")) {

				// Same six buttons, with nested_accordion checked.
				sb
						.append("<input type=\"radio\"  name=\"link-box-technique\" value=\"plain\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain.gif"
								+ "', WIDTH, 369, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links (plain)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-accordion.gif"
								+ "', WIDTH, 369, HEIGHT, 176, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - expand/contract (plain accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_keywords\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-keywords.gif"
								+ "', WIDTH, 369, HEIGHT, 246, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - summaries (plain keywords)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested.gif"
								+ "', WIDTH, 314, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts (nested)" + "</span></br>");

				sb
						.append("<input type=\"radio\" checked name=\"link-box-technique\" value=\"nested_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-accordion.gif"
								+ "', WIDTH, 283, HEIGHT, 175, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - expand/contract (nested accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_spotlight\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-spotlight.gif"
								+ "', WIDTH, 283, HEIGHT, 260, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - spotlight (nested spotlight)"
								+ "</span></br>");
			} else {
				// Fallback branch: nested_spotlight is checked for any value not matched above.
				sb
						.append("<input type=\"radio\"  name=\"link-box-technique\" value=\"plain\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain.gif"
								+ "', WIDTH, 369, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links (plain)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-accordion.gif"
								+ "', WIDTH, 369, HEIGHT, 176, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - expand/contract (plain accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"plain_keywords\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/plain-keywords.gif"
								+ "', WIDTH, 369, HEIGHT, 246, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by links - summaries (plain keywords)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested.gif"
								+ "', WIDTH, 314, HEIGHT, 240, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts (nested)" + "</span></br>");

				sb
						.append("<input type=\"radio\" name=\"link-box-technique\" value=\"nested_accordion\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-accordion.gif"
								+ "', WIDTH, 283, HEIGHT, 175, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - expand/contract (nested accordion)"
								+ "</span></br>");

				sb
						.append("<input type=\"radio\" checked name=\"link-box-technique\" value=\"nested_spotlight\" >");
				sb.append("<span onmouseover=\"return overlib('',"
								+ "FGBACKGROUND"
								+ ", '"
								+ resourceURL
								+ "/resources/nested-spotlight.gif"
								+ "', WIDTH, 283, HEIGHT, 260, ABOVE);\" onmouseout=\"return nd();\">"
								+ "Group by concepts - spotlight (nested spotlight)"
								+ "</span></br>");
			}

			sb.append("</div>");
			sb.append("</div>");

			sb.append("<div style=\"padding:10px;\">");

			// The save button sets none of the hidden flags, so processAction reaches its last
			// branch and stores the preferences.
			sb
					.append("<input style=\"margin-left:20px;\" type=\"submit\" name=\"save\" value=\"save-settings\">");
			sb.append("</div>");

			sb.append("</form>");
			sb.append("</div>");

			// The only write to the response. An exception thrown while querying the services or
			// building the HTML leaves the response empty.
			response.getWriter().print(sb.toString());
		} catch (Exception e) {
			throw new PortletException(e);
		}
	}

	/**
	 * Handles form posts. The portal's instance forwards the post to the user's own instance. In
	 * edit mode the user's instance copies the form values into its fields, chooses between a
	 * partial update and a save from the hidden flags, and on a save persists preferences and
	 * republishes the session attributes.
	 */
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {

		// Holding the user instance's lock while it runs stops concurrent requests from one
		// session from interleaving their field updates. The user's instance gets itself back from
		// getUserPortlet, so the forwarding happens only once.
		CohsePortlet userPortlet = getUserPortlet(request);
		if (userPortlet != this) {
			synchronized (userPortlet) {
				userPortlet.processAction(request, response);
			}
			return;
		}
		
		// Only edit-mode posts change anything; an action in any other mode is ignored.
		if (request.getPortletMode().equals(PortletMode.EDIT)) {

			PortletPreferences prefs = request.getPreferences();

			// The fields are overwritten before the kind of submit is known, so even a partial
			// update changes what the next edit render shows. check_save then stops doEdit from
			// reloading over these values.
			knowlegeService = request.getParameter(KNOWLEDGE_SERVICE_ID);
			ontology = request.getParameter(ONTOLOGY_ID);

			resourceService = request.getParameter(RESOURCE_SERVICE_ID);
			resourceComponents = request.getParameterValues(RESOURCE_COMPONENTS_ID);
			referenceLocator = request.getParameter(REFERENCE_LOCATOR_ID);

			uniqueTerms = request.getParameter(UNIQUE_TERMS_ID);
			showSourceInfo = request.getParameter(SHOW_SOURCE_INFO_ID);
			linkEmbelTech = request.getParameter(LINK_EMBEL_TECH_ID);
			linkBoxTech = request.getParameter(LINK_BOX_TECH_ID);

			// Fields that the form may leave out are filled in here. An ontology is absent when
			// the knowledge list was not rendered, no components are submitted when every box is
			// unticked, and unticked checkboxes send nothing.
			if ( ontology == null )
				ontology = "";
			if ( resourceComponents == null )
				resourceComponents = new String[0];
			if ( referenceLocator == null )
				referenceLocator = defaultOptions.getReferenceLocator();
			if ( uniqueTerms == null )
				uniqueTerms = Boolean.toString(defaultOptions.uniqueTerms());
			if ( showSourceInfo == null )
				showSourceInfo = Boolean.toString(defaultOptions.showSourceInfo());
			
			// Hidden flags set by the three partial-update buttons. The tab parameter read next is
			// kept only when it is longer than two characters. A missing tab parameter resets the
			// selection to the resources tab, and an empty or very short value keeps the previous
			// tab.
			String ontologies_update = request.getParameter("add_onts");
			String components_update = request.getParameter("get_comps");
			String load_resource = request.getParameter("load_ont");

			// getting tab configuration
			if (request.getParameter("tab") == null)
				tab_conf = "resourcesTab";
			else if (request.getParameter("tab").length() > 2)
				tab_conf = request.getParameter("tab");

			// The flags are checked in order, so if more than one is "true" only the first counts:
			// add_onts, then get_comps, then load_ont. The first two need no server work here,
			// because doEdit re-queries the services using the fields just set.
			if (ontologies_update != null && ontologies_update.equals("true")) {
				check_save = true;
			}

			else if (components_update != null
					&& components_update.equals("true")) {
				check_save = true;
			}

			else if (load_resource != null && load_resource.equals("true")) {
				// The knowledge service is built from the submitted URL, which may not be saved
				// yet. An empty or missing resource URL gives an error message without calling the
				// service. Otherwise the boolean result of loadKnowledgeResource chooses the
				// message that doEdit shows next.
				check_save = true;
				KnowledgeService ks = new KnowledgeService(knowlegeService,
						true);
				if (request.getParameter("load_resource") == null
						|| request.getParameter("load_resource").equals("")) {
					message = "<br/>Error: you need to enter a knowledge resource URL!";

				} else {
					boolean success = ks.loadKnowledgeResource(request
							.getParameter("load_resource"), request
							.getParameter("ks-type"));

					if (success) {
						message = "<br/>Your knowledge resource is loaded successfully,"
								+ " please check the knowledge resource list above.";
					} else {
						message = "<br/>Error:"
								+ " Your knowledge resource could not be loaded!";
					}
				}
			} else {
				// Full save: clearing the flag lets the next edit render reload what was just
				// stored.
				check_save = false;

				System.out.println("COHSE portlet now storing the given preferences...");

				// setValue and setValues only stage the changes; nothing is persisted until store
				// is called below.
				prefs.setValue(KNOWLEDGE_SERVICE_ID, knowlegeService);
				prefs.setValue(ONTOLOGY_ID, ontology);
				prefs.setValue(RESOURCE_SERVICE_ID, resourceService);
				prefs.setValues(RESOURCE_COMPONENTS_ID, resourceComponents);
				prefs.setValue(REFERENCE_LOCATOR_ID, referenceLocator);
				prefs.setValue(UNIQUE_TERMS_ID, uniqueTerms);
				prefs.setValue(SHOW_SOURCE_INFO_ID, showSourceInfo);
				prefs.setValue(LINK_EMBEL_TECH_ID, linkEmbelTech);
				prefs.setValue(LINK_BOX_TECH_ID, linkBoxTech);

				try {
					// If a validator rejects the values, its message goes back as the "error"
					// render parameter for doEdit to display. The fields keep the submitted values
					// even though nothing was stored.
					prefs.store();
				} catch (ValidatorException ex) {
					String errorMsg = ex.getMessage();
					response.setRenderParameter("error", errorMsg);
				}

				// Republishes the settings to application scope right after storing, so other
				// readers of the session see the saved values without waiting for a view render.
				setSessionAttributes(request);
			}
		}
	}

	/**
	 * Applies the same per-user forwarding to render requests, so doView, doEdit and doHelp all
	 * run on the user's instance and read its fields. super.doDispatch chooses among them by
	 * portlet mode.
	 */
	protected void doDispatch(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {
		CohsePortlet userPortlet = getUserPortlet(request);
		if (userPortlet != this) {
			synchronized (userPortlet) {
				userPortlet.doDispatch(request, response);
			}
			return;
		}
		super.doDispatch(request, response);
	}

	// The settings, save flag, message and tab of the fields above are each user's own: the
	// portal's one instance hands every request on to a portlet of the user's, kept in the
	// user's portlet session, which handles it with its own fields.
	private CohsePortlet getUserPortlet(PortletRequest request) {
		// A per-user instance returns itself, which ends the forwarding done by processAction and
		// doDispatch.
		if (usersOwn)
			return this;
		// Creates the portlet session if there is none yet, so every user always gets an instance.
		PortletSession session = request.getPortletSession(true);
		CohsePortlet userPortlet = (CohsePortlet) session.getAttribute(USER_PORTLET_ID);
		if (userPortlet == null) {
			// Created lazily on the first request of the session. Its fields start at their
			// declared values until setPreferences or processAction fills them.
			userPortlet = new CohsePortlet();
			userPortlet.usersOwn = true;
			session.setAttribute(USER_PORTLET_ID, userPortlet);
		}
		return userPortlet;
	}

	// the URL of this web application, where its scripts and images are
	private void setResourceURL(PortletRequest request) {
		if (request.getServerPort() > -1)
			resourceURL = "http://" + request.getServerName() + ":"
					+ request.getServerPort() + request.getContextPath();
		else
			resourceURL = "http://" + request.getServerName()
					+ request.getContextPath();
	}

	/**
	 * Loads every setting from preferences, using the matching DefaultOptions value for any
	 * preference that is unset. The two flags default to the string form of the default booleans.
	 */
	private void setPreferences(PortletRequest request) {
		PortletPreferences prefs = request.getPreferences();
		knowlegeService = prefs.getValue(
				KNOWLEDGE_SERVICE_ID, defaultOptions.getKnowledgeServiceURL());
		ontology = prefs.getValue(
				ONTOLOGY_ID, defaultOptions.getOntologyURL());
		resourceService = prefs.getValue(
				RESOURCE_SERVICE_ID, defaultOptions.getResourceServiceURL());
		resourceComponents = prefs.getValues(
				RESOURCE_COMPONENTS_ID, defaultOptions.getResourceComponents());
		referenceLocator = prefs.getValue(
				REFERENCE_LOCATOR_ID, defaultOptions.getReferenceLocator());
		uniqueTerms = prefs.getValue(
				UNIQUE_TERMS_ID, Boolean.toString(defaultOptions.uniqueTerms()));
		
		showSourceInfo = prefs.getValue(
				SHOW_SOURCE_INFO_ID, Boolean.toString(defaultOptions.showSourceInfo()));
		
		linkEmbelTech = prefs.getValue(LINK_EMBEL_TECH_ID,
				defaultOptions.getLinkEmbelTech());
		linkBoxTech = prefs.getValue(LINK_BOX_TECH_ID,
				defaultOptions.getLinkBoxTech());
	}

	/**
	 * Publishes the user name and all nine settings in APPLICATION_SCOPE, so servlets of the same
	 * web application that share the HTTP session can read them. The components are stored as a
	 * single comma-joined string rather than an array.
	 */
	private void setSessionAttributes(PortletRequest request) {

		PortletSession session = request.getPortletSession(true);

		session.setAttribute(USER_ID_ID, request.getRemoteUser(),
				PortletSession.APPLICATION_SCOPE);

		session.setAttribute(KNOWLEDGE_SERVICE_ID, knowlegeService,
				PortletSession.APPLICATION_SCOPE);
		session.setAttribute(ONTOLOGY_ID, ontology,
				PortletSession.APPLICATION_SCOPE);
		session.setAttribute(RESOURCE_SERVICE_ID, resourceService,
				PortletSession.APPLICATION_SCOPE);
		session.setAttribute(REFERENCE_LOCATOR_ID, referenceLocator,
				PortletSession.APPLICATION_SCOPE);

		session.setAttribute(UNIQUE_TERMS_ID, uniqueTerms,
				PortletSession.APPLICATION_SCOPE);
		session.setAttribute(SHOW_SOURCE_INFO_ID, showSourceInfo,
				PortletSession.APPLICATION_SCOPE);
		session.setAttribute(LINK_EMBEL_TECH_ID, linkEmbelTech,
				PortletSession.APPLICATION_SCOPE);
		session.setAttribute(LINK_BOX_TECH_ID, linkBoxTech,
				PortletSession.APPLICATION_SCOPE);

		session.setAttribute(RESOURCE_COMPONENTS_ID,
				getResourceComponentsString(), PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Joins the component names with commas and no trailing separator. For example, ["a","b","c"]
	 * gives "a,b,c", ["a"] gives "a", and an empty array gives "". doView relies on that empty
	 * string to show its placeholder.
	 */
	private String getResourceComponentsString() {

		String s = "";

		for (int i = 0; i < resourceComponents.length; i++) {
			if (i == resourceComponents.length - 1)
				s = s + resourceComponents[i];
			else
				s = s + resourceComponents[i] + ",";
		}
		return s;
	}

	// escapes text taken from the request before it is written into the page
	private static String escapeHtml(String s) {
		// Passes null through unchanged, so callers appending the result to a StringBuffer get the
		// text "null".
		if (s == null)
			return null;
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time. For example, the input a<"b"& becomes a&lt;&quot;b&quot;&amp;
		// in the page.
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

}
