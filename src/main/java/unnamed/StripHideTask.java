/*
 * Runnable that hides a strip view. In full-screen mode it first leaves full screen and restores
 * the content view's original top padding while keeping the other three paddings, then hides the
 * view and removes it from the strip container. It changes views, so it must run on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.solvalio.android.eMMaStripManager;

public final class StripHideTask implements Runnable
{
	final Activity activity;
	final eMMaStripManager.ScrollTextView view;
	
	public StripHideTask(Activity activityIn, eMMaStripManager.ScrollTextView viewIn)
	{
		activity = activityIn;
		view = viewIn;
	}
	
	public void run()
	{
		if(eMMaStripManager.isFullScreen())
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			eMMaStripManager.getContentView().setPadding(eMMaStripManager.getContentView().getPaddingLeft(), eMMaStripManager.getOriginalPaddingTop(), eMMaStripManager.getContentView().getPaddingRight(), eMMaStripManager.getContentView().getPaddingBottom());
		}
		view.setVisibility(View.GONE);
		eMMaStripManager.getStripContainer().removeView(view);
	}
}
