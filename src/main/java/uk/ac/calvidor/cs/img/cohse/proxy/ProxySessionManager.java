package uk.ac.calvidor.cs.img.cohse.proxy;

import java.util.HashMap;
import java.util.Map;

/**
* Used to manage the collection of sessions created on the web service proxy.
*
*/
public class ProxySessionManager
{
	private Map<String, ProxySession> sessions = new HashMap<String, ProxySession>();

	/**
	 * Returns null for an unknown id; it never creates a session.
	 */
	public ProxySession getSession(String id)
	{
		return(sessions.get(id));
	}
	
	public ProxySession getSession(String id, ProxyRequest request)
	{
		ProxySession session = sessions.get(id);
		
		// A session whose options differ from the request is replaced, and the old one is dropped
		// for this id.
		if (session==null || !session.isRequestMatch(request))
		{
			// session has not been added or is different to that
			// required by the pending request, so create and add one

			session = new ProxySession(request);
			sessions.put(id,session);
		}
		
		// return the desired session
		
		return(session);
	}
}
