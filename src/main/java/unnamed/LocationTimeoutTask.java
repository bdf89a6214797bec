/*
 * Timer job that stops its LocationTracker once the timeout expires, ending location updates and
 * its timer.
 */
package unnamed;

import com.solvalio.android.eMMaBaseSDK;

import java.util.TimerTask;

class LocationTimeoutTask extends TimerTask 
{
	final LocationTracker tracker;
	
	LocationTimeoutTask(LocationTracker tracker) 
	{
		super();
		this.tracker = tracker;
	}
	
	@Override
	public void run() 
	{
		eMMaBaseSDK.logDebug("Location timeout!");
		this.tracker.stop();
	}
}
