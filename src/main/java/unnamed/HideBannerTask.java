/*
 * Hides the banner's web view, then queues its show task after hideDelay seconds, so it alternates
 * with ShowBannerTask; 2.5 becomes 2500 ms.
 */
package unnamed;

import android.view.View;

import com.solvalio.android.eMMaBaseSDK;

class HideBannerTask implements Runnable 
{
	private final PromoBanner banner;
	
	HideBannerTask(PromoBanner banner)
	{
		this.banner = banner;
	}
	
	public void run() 
	{
		eMMaBaseSDK.logDebug("Hiding banner");
		this.banner.webView.setVisibility(View.GONE);
		this.banner.handler.postDelayed(
				this.banner.showRunnable, (long) (this.banner.hideDelay * 1000.0F));
	}
}
