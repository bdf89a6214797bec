/*
 * Serializable store of requests, each under a string key, kept as two parallel lists. Every
 * method changes both lists together, so index i of keys matches index i of requests.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestStore implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private ArrayList<String>	keys				= new ArrayList<String>();
	private ArrayList<Request>	requests			= new ArrayList<Request>();

	public boolean hasKey(String key)
	{
		return keys.contains(key);
	}

	public void addRequest(String key, Request request)
	{
		// Duplicate keys are accepted, and removeRequest then drops only the first match.
		keys.add(key);
		requests.add(request);
	}

	public void removeRequest(String key)
	{
		int pos = keys.indexOf(key);
		if (pos >= 0)
		{
			keys.remove(pos);
			requests.remove(pos);
		}
	}

	public ArrayList<Request> getRequests()
	{
		return requests;
	}

	public void clearRequests()
	{
		keys.clear();
		requests.clear();
	}
}
