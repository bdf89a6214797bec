package unnamed;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable queued request. Changing its fields changes the serialized form tied to
 * serialVersionUID 1. Fields the constructor does not set stay 0, null or false.
 */
public class Request implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	public Map<String, String>	extras;
	public long					timestamp;
	public int					id;
	public String				label;
	public boolean				cancelled			= false;
	public int					type;
	public int					tag;
	public int					maxRetries;
	public int					retryCount;

	public Request(Map<String, String> extras, int type, int id, int tag)
	{
		this.extras = extras;
		this.id = id;
		this.type = type;
		this.tag = tag;
	}

	public String toString() {
		return "Request (ID=" + id + ") (TAG=" + tag + ")";
	}
}
