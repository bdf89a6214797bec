/*
 * Runnable that fetches the last push for the activity, only during the first session and while
 * sessions are not paused.
 */
package unnamed;

import android.app.Activity;

import com.solvalio.android.eMMaBaseSDK;

public final class SessionStartTask implements Runnable 
{
	final Activity activity;
	
	public SessionStartTask(Activity activity)
	{
		this.activity = activity;
	}
	public void run()
	{
		if( eMMaBaseSDK.getSessionCount() == 1 && !eMMaBaseSDK.sessionPaused )
		{
			eMMaBaseSDK.getLastPush( activity );
		}
	}
}
