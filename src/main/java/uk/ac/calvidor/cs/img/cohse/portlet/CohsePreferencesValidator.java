/*
 * Checks portlet preferences before they are stored: the reference-locator value, or the default
 * locator when it is unset, must pass ReferenceLocationManager's id-string check, else a
 * ValidatorException carries the failing key and an HTML error message.
 */
package uk.ac.calvidor.cs.img.cohse.portlet;

import java.util.HashSet;
import java.util.Set;

import javax.portlet.PortletPreferences;
import javax.portlet.PreferencesValidator;
import javax.portlet.ValidatorException;

import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocationManager;

public class CohsePreferencesValidator implements PreferencesValidator {
	
	private static final String REFERENCE_LOCATOR_ID = "reference-locator";
	
	private DefaultOptions defaultOptions = new DefaultOptions();

	public void validate(PortletPreferences prefs) throws ValidatorException {
		
		String referenceLocator = prefs.getValue(REFERENCE_LOCATOR_ID, defaultOptions.getReferenceLocator());
		// Failing keys and messages accumulate, and the exception is raised only when the set is
		// non-empty.
		Set<String> set= new HashSet<String>();
		String errorMsg = "";
		
		if (!ReferenceLocationManager.isValidLocatorIdsString(referenceLocator)){
			set.add("referenceLocator");
			errorMsg += "Invalid reference-locator specification! <br/>";
		}
		if (set.size() > 0){
			throw new ValidatorException(errorMsg, set);
		}

	}


}
