/*
 * Counts and shows the banner if its limit allows, then queues HideBannerTask after showDelay
 * seconds; if either delay is zero or below, the banner stays visible without cycling.
 */
package unnamed;

import android.view.View;

import com.solvalio.android.eMMaBaseSDK;

class ShowBannerTask implements Runnable 
{
	private final PromoBanner banner;
	
	ShowBannerTask(PromoBanner banner)
	{
		this.banner = banner;
	}
	
	public void run() 
	{
		if(this.banner.shouldShow(true))
		{
			eMMaBaseSDK.logDebug("Showing banner");
			this.banner.webView.setVisibility(View.VISIBLE);
			if ((this.banner.showDelay > 0) && (this.banner.hideDelay > 0)) 
			{
				this.banner.handler.postDelayed(
						this.banner.hideRunnable, (long) (this.banner.showDelay * 1000.0F));
			}
		}
	}
}
