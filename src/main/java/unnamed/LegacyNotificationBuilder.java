package unnamed;

import android.app.Notification;

import com.solvalio.android.eMMaNotificationCompat;

public class LegacyNotificationBuilder implements NotificationBuilder
{
	/**
	 * Modifies and returns the builder's own Notification object. Any priority above 0 adds
	 * FLAG_HIGH_PRIORITY.
	 */
	public Notification build(eMMaNotificationCompat.Builder b)
	{
		Notification result = b.notification;
		result.setLatestEventInfo(b.context, b.contentTitle, b.contentText, b.contentIntent);
		if(b.priority > 0)
		{
			result.flags |= Notification.FLAG_HIGH_PRIORITY;
		}
		return result;
	}
}
