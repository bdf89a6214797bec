/*
 * A FrameLayout that shows a promotional web view banner at the top or bottom and limits how often
 * it appears with a per-campaign counter in shared preferences; for behavior 0 it also adds a
 * full-size overlay web view with a close button. When enabled, the constructor posts
 * showRunnable, and ShowBannerTask and HideBannerTask then reschedule each other on the handler
 * using showDelay and hideDelay. onDetachedFromWindow cancels both, and destroyBanner tears down
 * the views. The touch, close and timer helpers read the package-visible fields directly.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.eMMaBaseSDK;
import com.solvalio.android.eMMaWebView;
import com.solvalio.android.eMMaWebViewInterface;

public class PromoBanner extends FrameLayout 
{
	private final int slot;
	private String bannerTag;
	private WebView overlayWebView;
	/**
	 * Show limit; 0 means no limit in shouldShow.
	 */
	private int maxTimes;
	
	WebView webView;
	RelativeLayout container;
	/**
	 * When false after construction, no views or handler are created, so webView, container and
	 * handler stay null.
	 */
	public boolean enabled;
	/**
	 * Both delays are in seconds; the timer tasks convert them to milliseconds.
	 */
	float showDelay;
	float hideDelay;
	
	Handler handler;
	
	/**
	 * Created with the instance before the constructor body runs, so both exist even for a
	 * disabled banner.
	 */
	Runnable showRunnable = new ShowBannerTask(this);
	Runnable hideRunnable = new HideBannerTask(this);
	
	public PromoBanner(Context context, String banerUrl, String phoneBannerUrl, String tabletBannerUrl, Button closeButton,
            		   eMMaWebViewInterface webViewInterface, float showing, float hiding, int maxTimesToShow, 
            		   int location, int behavior, int bottomMargin, int topMargin, String campaignId)
	{
		super(context);
		this.slot = 5;
		this.enabled = false;
		// bannerTag must be set before shouldShow, which builds its preference key from it.
		this.bannerTag = campaignId;
		this.maxTimes = maxTimesToShow;
		// Checks the limit without counting; the count only grows when ShowBannerTask actually
		// shows the banner.
		this.enabled = this.shouldShow(false);
		
		if (this.enabled)
		{
			this.bannerTag = campaignId;
			this.hideDelay = hiding;
			this.showDelay = showing;
			
			// location above 0 docks the banner at the bottom, zero or below at the top, always
			// centred horizontally.
			int gravity = (location > 0 ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
			
			// The tablet banner is used on large screens, or when there is no phone banner at all
			boolean useTabletBanner = phoneBannerUrl == null || (tabletBannerUrl != null && isXLargeScreen(context));
			String bannerUrlToUse = useTabletBanner ? tabletBannerUrl : phoneBannerUrl;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int densityDpi 	  = metrics.densityDpi;
			// Sizes are dp scaled by densityDpi/160, so a 320x50 phone banner on a 480 dpi screen
			// becomes 960x150 pixels.
			int widthInPixels = (int) ((useTabletBanner ? 768 : 320) * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
			int heightInPixels = (int) ((useTabletBanner ? 90 : 50) * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
			
			LayoutParams bannerParams = new LayoutParams(widthInPixels, heightInPixels, gravity);
			bannerParams.bottomMargin = bottomMargin;
			bannerParams.topMargin = topMargin;
			this.webView = eMMaWebView.createWebView(context, bannerUrlToUse, null, true, false, null);
			this.webView.setOnTouchListener(new BannerTouchListener(this, behavior, campaignId, banerUrl));
			
			this.webView.setBackgroundColor(Color.TRANSPARENT);
			// Starts hidden; ShowBannerTask reveals it.
			this.webView.setVisibility(View.GONE);
			this.addView(this.webView, bannerParams);
			
			if (behavior == 0)
			{
				this.container = new RelativeLayout(context);
				this.overlayWebView = eMMaWebView.createWebView(context, banerUrl, webViewInterface, true, true, null);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				if (closeButton == null)
				{
					closeButton = new Button(context);
					closeButton.setText("X");
				}
				
				closeButton.setOnClickListener(new BannerCloseListener(this));
				RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				btnParams.setMargins(0, 5, 5, 0);
				closeButton.setLayoutParams(btnParams);
				this.container.addView(this.overlayWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				this.container.addView(closeButton);
				this.addView(this.container, params);
				// The overlay and each of its children start hidden; BannerTouchListener shows
				// them on tap.
				this.setContainerVisibility(View.GONE);
			}
			
			this.handler = new Handler();
			// The no-argument Handler binds to the constructing thread's looper, and the first
			// show runs as soon as it is processed.
			this.handler.post(this.showRunnable);
		}
	}
	
	/**
	 * Each step checks for null, so calling it on a disabled banner or a second time does nothing.
	 */
	public void destroyBanner()
	{
		if (this.webView != null)
		{
			this.removeView(this.webView);
			this.webView.destroy();
		}
		
		if (this.container != null)
		{
			this.container.removeAllViews();
			if (this.overlayWebView != null)
				this.overlayWebView.destroy();
			this.removeView(this.container);
		}
		
		this.webView      = null;
		this.overlayWebView = null;
		this.container    = null;
	}
	
	// Checks the stored show count against the limit; the count is only saved when increase is set
	boolean shouldShow(boolean increase)
	{
		int timesShown = 1;
		boolean toReturn = true;
		SharedPreferences settings = this.getContext().getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
		String shownCountKey = "eMMa_promoBanner_" + this.bannerTag;
		// With maxTimes 3: no stored key gives count 1; stored 2 becomes 3 and shows; stored 3
		// returns false. A maxTimes of 0 never blocks.
		if (settings.contains(shownCountKey))
		{
			timesShown = settings.getInt(shownCountKey, 1);
			if (this.maxTimes != 0 && timesShown >= this.maxTimes)
				toReturn = false;
			else
				++timesShown;
		}
		
		if (increase && toReturn)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(shownCountKey, timesShown);
			editor.commit();
			eMMaBaseSDK.logDebug("Banner " + this.bannerTag + " shown " + timesShown + " times.");
		}
		
		if (!toReturn)
			eMMaBaseSDK.logDebug("Banner " + this.bannerTag + " reached max times to be shown: " + timesShown);
		
		return toReturn;
	}
	
	/**
	 * On an xlarge screen the context must be an Activity, or the cast throws ClassCastException;
	 * smaller screens return false without casting.
	 */
	private static boolean isXLargeScreen(Context context) 
	{
		boolean toReturn = false;
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean xLarge = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		
		if (xLarge) 
		{
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM   ||
				  metrics.densityDpi == DisplayMetrics.DENSITY_HIGH     ||
				  metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM   ||
				  metrics.densityDpi == DisplayMetrics.DENSITY_TV       ||
				  metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH    ||
				  metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
			{
				toReturn = true;
			}
		}
		return toReturn;
	}
	
	/**
	 * Cancels pending show and hide runs so they stop touching the banner after it leaves the
	 * window; handler is null for a disabled banner.
	 */
	@Override
	protected void onDetachedFromWindow() 
	{
		if (this.handler != null)
		{
			if (this.webView != null)
				this.webView.setVisibility(View.GONE);
			this.handler.removeCallbacks(this.hideRunnable);
			this.handler.removeCallbacks(this.showRunnable);
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Requires a non-null container, which exists only for behavior 0.
	 */
	void setContainerVisibility(int visibility)
	{
		this.container.setVisibility(visibility);
		for (int j = 0; j < this.container.getChildCount(); j++)
			this.container.getChildAt(j).setVisibility(visibility);
	}
}
