/*
 * Serializable record of one pending request that holds its data map, type and tag. The
 * constructor leaves the timestamp, reply, failure, error code and retry fields at their defaults.
 */
package unnamed;

import java.io.Serializable;
import java.util.Map;

public class Request implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Serialization also writes this map, so its implementation must be Serializable.
	 */
	public Map<String, String>	data;
	public long					timestamp;
	public int					type;
	public String				response;
	public boolean				failed				= false;
	public int					responseType;
	public int					requestId;
	public int					errorCode;
	public int					retries;

	public Request(Map<String, String> data, int responseType, int type, int requestId)
	{
		this.data = data;
		this.type = type;
		this.responseType = responseType;
		this.requestId = requestId;
	}

	public String toString() {
		return "Request (ID=" + type + ") (TAG=" + requestId + ")";
	}
}
