package unnamed;

import com.solvalio.android.eMMaBaseSDK;

import java.util.TimerTask;

/**
 * Runs on the Timer's thread, not the UI thread.
 */
public class HeartbeatTask extends TimerTask
{
	@Override
	public void run()
	{
		if(eMMaBaseSDK.a != null)
			eMMaBaseSDK.c(eMMaBaseSDK.a);
	}
}
