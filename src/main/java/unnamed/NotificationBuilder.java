/*
 * One contract for turning a compat builder into a platform Notification.
 */
package unnamed;

import android.app.Notification;

import com.solvalio.android.eMMaNotificationCompat;

public interface NotificationBuilder
{
	public Notification build(eMMaNotificationCompat.Builder builder);
}
