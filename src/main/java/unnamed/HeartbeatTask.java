/*
 * Timer job retrying failed requests via the current activity; skipped while no activity is set.
 */
package unnamed;

import com.solvalio.android.eMMaBaseSDK;

import java.util.TimerTask;

public class HeartbeatTask extends TimerTask
{
	@Override
	public void run()
	{
		if(eMMaBaseSDK.currentActivity != null)
			eMMaBaseSDK.retryFailedRequests(eMMaBaseSDK.currentActivity);
	}
}
