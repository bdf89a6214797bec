package unnamed;

import android.app.Notification;

import com.solvalio.android.eMMaNotificationCompat;

public class LegacyNotificationBuilder implements NotificationBuilder
{
	/**
	 * Modifies and returns the builder's own Notification object. Any priority above the default
	 * adds FLAG_HIGH_PRIORITY.
	 */
	public Notification build(eMMaNotificationCompat.Builder builder)
	{
		Notification result = builder.notification;
		result.setLatestEventInfo(builder.context, builder.contentTitle, builder.contentText, builder.contentIntent);
		if(builder.priority > Notification.PRIORITY_DEFAULT)
		{
			result.flags |= Notification.FLAG_HIGH_PRIORITY;
		}
		return result;
	}
}
