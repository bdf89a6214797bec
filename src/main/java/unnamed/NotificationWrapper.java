/*
 * Adapts a pre-builder Notification plus separate content values into one platform
 * Notification.Builder held in a field. Callers construct the wrapper, add actions and at most one
 * style, and call build last. Each apply method attaches a new style to the same builder, so a
 * later call replaces the earlier style.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationWrapper
{
	private Notification.Builder builder;
	
	public NotificationWrapper(
		Context context, Notification notification, CharSequence contentTitle,
		CharSequence contentText, CharSequence contentInfo, RemoteViews tickerView,
		int number, PendingIntent contentIntent, PendingIntent fullScreenIntent,
		Bitmap largeIcon, 	int progressMax, int progress, boolean progressIndeterminate, 
		boolean useChronometer, int priority, CharSequence subText)
	{	
		// Flag bits of the source notification become booleans here; for example, flags with
		// FLAG_AUTO_CANCEL set give setAutoCancel(true). FLAG_HIGH_PRIORITY decides whether the
		// full-screen intent is marked high priority.
		builder = new Notification.Builder(context)
			.setWhen(notification.when)
			.setSmallIcon(notification.icon, notification.iconLevel)
			.setContent(notification.contentView)
			.setTicker(notification.tickerText, tickerView)
			.setSound(notification.sound, notification.audioStreamType)
			.setVibrate(notification.vibrate)
			.setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
			.setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
			.setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
			.setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
			.setDefaults(notification.defaults)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setSubText(subText)
			.setContentInfo(contentInfo)
			.setContentIntent(contentIntent)
			.setDeleteIntent(notification.deleteIntent)
			.setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
			.setLargeIcon(largeIcon)
			.setNumber(number)
			.setUsesChronometer(useChronometer)
			.setPriority(priority)
			.setProgress(progressMax, progress, progressIndeterminate);
	}
	
	public void addAction(int icon, CharSequence title, PendingIntent intent)
	{
		// Actions accumulate on the builder in call order.
		builder.addAction(icon, title, intent);
	}
	
	/**
	 * A style made with the builder attaches itself to it, so the local variable need not be kept.
	 * Summary text is set only when summaryTextSet is true.
	 */
	public void applyBigTextStyle(CharSequence bigContentTitle, boolean summaryTextSet, CharSequence summary, CharSequence bigText)
	{
		Notification.BigTextStyle style = new Notification.BigTextStyle(builder)
				.setBigContentTitle(bigContentTitle)
				.bigText(bigText);
		if(summaryTextSet) {
			style.setSummaryText(summary);
		}
	}
	
	public void applyBigPictureStyle(CharSequence bigContentTitle, boolean summaryTextSet, CharSequence summary, Bitmap image)
	{
		Notification.BigPictureStyle style = new Notification.BigPictureStyle(builder)
				.setBigContentTitle(bigContentTitle)
				.bigPicture(image);
		// Without the flag, summary is ignored even when it is non-null.
		if(summaryTextSet) {
			style.setSummaryText(summary);
		}
	}
	
	public void applyInboxStyle(CharSequence bigContentTitle, boolean summaryTextSet, CharSequence summary, ArrayList<CharSequence> inbox)
	{	
		// Lines are added in list order, and inbox must not be null.
		Notification.InboxStyle style = new Notification.InboxStyle(builder)
				.setBigContentTitle(bigContentTitle);
		if(summaryTextSet) {
			style.setSummaryText(summary);
		}
		for(CharSequence inboxString : inbox) {
			style.addLine(inboxString);
		}
	}
	
	public Notification build()
	{
		// This reads the builder's current state, so actions or styles added afterwards are not in
		// the returned Notification.
		return builder.build();
	}
}
