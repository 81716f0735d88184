package uk.ac.calvidor.cs.img.cohse.proxy;

/**
* Encapsulates the information required on each request to the web service proxy.
* An instance is created for each request and matched against the attributes of
* the current session to identify the required behaviour.
*
*/
public class ProxyRequest
{
	private String serviceURL;
	private String proxyURL;
	private ProxyRequestOptions options;

	/**
	 * Throws if any required option is absent, so a half-configured request is never built.
	 */
	public ProxyRequest(String serviceURL, String proxyURL, ProxyRequestProperties properties) throws Exception
	{
		this.serviceURL = serviceURL;
		this.proxyURL = proxyURL;
		
		// process all the proxy options in the properties
		
		options = new ProxyRequestOptions(properties);
	}

	// return the end-point for the web service
	// that is to be adapted
	
	String getServiceURL()
	{
		return(serviceURL);
	}

	String getProxyURL()
	{
		return(proxyURL);
	}

	ProxyRequestOptions getOptions()
	{
		return(options);
	}

	/**
	 * Only the options are compared; service and proxy URLs play no part in a match.
	 */
	boolean isOptionMatch(ProxyRequest other)
	{
		return(options.isMatch(other.options));
	}
}
