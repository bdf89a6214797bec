package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.eMMaBaseSDK;

/**
 * The action is the banner's behavior. 0 opens the overlay, and any other value opens the URL with
 * an ACTION_VIEW intent.
 */
class BannerTouchListener implements View.OnTouchListener
{
	private final String tag;
	private final int action;
	private final String url;
	private final PromoBanner banner;
	
	BannerTouchListener(PromoBanner b, int a, String t, String u)
	{
		this.banner = b;
		this.action = a;
		this.tag 	= t;
		this.url 	= u;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch(event.getAction()) 
		{
			case MotionEvent.ACTION_UP:
			{
				if(this.action == 0) 
				{
					this.banner.setContainerVisibility(View.VISIBLE);
					eMMaBaseSDK.onCommunicationClicked(5, this.tag);
				}
				else
				{
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.url));
					this.banner.getContext().startActivity(browserIntent);
				}
			}
			// ACTION_UP falls through to here, so it also consumes the event and returns true.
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
