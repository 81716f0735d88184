package uk.ac.calvidor.cs.img.cohse.proxy;

/**
* Connects the properties specified for the current proxy request to
* the proxy. An instance of a sub-class should be supplied by the caller,
* allowing the required properties to be obtained.
*
*/
public abstract class ProxyRequestProperties
{
	/**
	 * Throw when the named value is absent; callers read any exception as absence.
	 */
	protected abstract String getValue(String name, String description) throws Exception;
}
