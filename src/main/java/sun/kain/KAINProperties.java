/*
 * Looks up a named configuration value, first among the string attributes of the HTTP session and
 * then in a resource bundle. getValue tries the two sources in that order and throws when neither
 * gives a non-empty value, so callers never receive null or "". Each value found is printed to
 * standard output along with its description and source.
 */
package sun.kain;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import uk.ac.calvidor.cs.img.cohse.proxy.ProxyRequestProperties;

/*
 * Property values are taken from the user preferences held in the
 * session, falling back on the server defaults.
 */
class KAINProperties extends ProxyRequestProperties {

	private HttpSession session;	
	private ResourceBundle defaults;

	protected String getValue(String property, String propertyDescription) 
				throws Exception {

		String value = getFromPreferences(property, propertyDescription);

		if (value == null) {
			value = getFromDefaults(property, propertyDescription);

			if (value == null)
				throw new Exception("Value required for property \"" + property + "\"");
		}

		return value;
	}

	KAINProperties(HttpSession session, ResourceBundle defaults) throws Exception {
		this.session = session;
		this.defaults = defaults;
	}

	private String getFromPreferences(String property, String propertyDescription) 
				throws Exception {

		// The attribute must be a String or absent, because any other type fails this cast and the
		// exception propagates out of getValue.
		String value = (String) session.getAttribute(property);
		return processValue(property, propertyDescription, value, "user-preferences");
	}

	private String getFromDefaults(String property, String propertyDescription) {
		try {
			// A missing key makes getString throw; the catch turns that into null so getValue can
			// report the property by name instead.
			String value = defaults.getString(property);
			return processValue(property, propertyDescription, value, "server-defaults");
		} catch (Exception ex) {
			return null;
		}
	}

	private String processValue(String property, String propertyDescription, 
								String value, String source) {

		// An empty string counts as unset, so a blank preference falls through to the server
		// default.
		if ((value == null) || (value.equals("")))
			return null;

		System.out.println(propertyDescription + " from " + source + ": " + value);
		return value;
	}
}
