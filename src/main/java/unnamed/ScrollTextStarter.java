/*
 * Runnable that starts the given view's scroll when it runs.
 */
package unnamed;

import com.solvalio.android.eMMaStripManager;

public final class ScrollTextStarter implements Runnable
{
	final eMMaStripManager.ScrollTextView view;
	
	public ScrollTextStarter(eMMaStripManager.ScrollTextView view)
	{
		this.view = view;
	}
	
	public void run()
	{
		view.startScroll();
	}
}
