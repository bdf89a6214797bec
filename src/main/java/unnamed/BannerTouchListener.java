/*
 * Turns a finger lift on the banner's web view into the banner's action and consumes the whole
 * gesture, so the web view itself never handles the down, move, up or cancel events.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.eMMaBaseSDK;

/**
 * The behavior is the banner's. 0 opens the overlay, and any other value opens the URL with
 * an ACTION_VIEW intent.
 */
class BannerTouchListener implements View.OnTouchListener
{
	private final String campaignId;
	private final int behavior;
	private final String url;
	private final PromoBanner banner;
	
	BannerTouchListener(PromoBanner banner, int behavior, String campaignId, String url)
	{
		this.banner = banner;
		this.behavior = behavior;
		this.campaignId = campaignId;
		this.url 	= url;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch(event.getAction()) 
		{
			case MotionEvent.ACTION_UP:
			{
				// A behavior of 0 only exists alongside a container, since PromoBanner builds the
				// overlay only in that case.
				if(this.behavior == 0) 
				{
					this.banner.setContainerVisibility(View.VISIBLE);
					eMMaBaseSDK.onCommunicationClicked(5, this.campaignId);
				}
				else
				{
					// The URL opened is the banner's click-target URL, not the image URL the web
					// view shows.
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.url));
					this.banner.getContext().startActivity(browserIntent);
				}
			}
			// ACTION_UP has no break or return, so after acting it falls through here and is
			// consumed too; any other action returns false.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_MOVE:
			{
				return true;
			}
		}
		return false;
	}
	
}
