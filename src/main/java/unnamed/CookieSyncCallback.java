/*
 * Once a cookie sync reports back, sets the udid cookie and, when the push id is not empty, a
 * push_id cookie for the domain, then flushes them and logs the result.
 */
package unnamed;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.solvalio.android.eMMaBaseSDK;

public final class CookieSyncCallback implements ValueCallback<Boolean> 
{
	final String udid;
	final String pushId;
	final String cookieDomain;
	
	public CookieSyncCallback(String cookieDomain, String udid, String pushId) 
	{
		this.cookieDomain = cookieDomain;
		this.udid = udid;
		this.pushId = pushId;
	}

	@Override
	public void onReceiveValue(Boolean syncOK) 
	{
		this.syncCookies(syncOK);
	}
	
	public void syncCookies(Boolean syncOk)
	{
		CookieManager.getInstance().setCookie(this.cookieDomain, "emma_udid=" + this.udid);
		
		if(!this.pushId.equals("")) 
		{
			CookieManager.getInstance().setCookie(this.cookieDomain, "push_id=" + this.pushId);
		}
		
		// flush writes the cookies to persistent storage now instead of at the next automatic
		// sync.
		CookieManager.getInstance().flush();
		eMMaBaseSDK.logDebug("eMMa cookie sync: " + syncOk + " - " + this.udid + " - " + this.pushId);
	}
}
