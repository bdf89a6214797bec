/*
 * Turns a compat notification builder into a platform Notification by copying its fields into a
 * NotificationWrapper, adding its actions, applying at most one expanded style and then building.
 * Actions and style must reach the wrapper before its build call, because build reads the
 * wrapper's state at that moment.
 */
package unnamed;

import android.app.Notification;

import com.solvalio.android.eMMaNotificationCompat;

import java.util.Iterator;

public class CompatNotificationBuilder implements NotificationBuilder
{
    public CompatNotificationBuilder() {}
    
    public Notification build(eMMaNotificationCompat.Builder builder)
    {
        NotificationWrapper wrapper = new NotificationWrapper(
        		builder.context, builder.notification, builder.contentTitle, builder.contentText, builder.contentInfo,
        		builder.tickerView, builder.number, builder.contentIntent, builder.fullScreenIntent,
        		builder.largeIcon, builder.progressMax, builder.progress, builder.progressIndeterminate,
        		builder.useChronometer, builder.priority, builder.subText);
        
        // Actions are added in list order, which is the order they take on the notification, and
        // the list must not be null.
        Iterator actionIterator = builder.actions.iterator();
        while(actionIterator.hasNext()) {
            eMMaNotificationCompat.Action action = (eMMaNotificationCompat.Action)actionIterator.next();
            wrapper.addAction(action.icon, action.title, action.actionIntent);
        }
        
        // A null style gives a plain notification, and a style of any class other than these three
        // is skipped without error.
        if(builder.style != null) {
            if(builder.style instanceof eMMaNotificationCompat.BigTextStyle)
            {
            	eMMaNotificationCompat.BigTextStyle style = (eMMaNotificationCompat.BigTextStyle)builder.style;
            	// The summaryTextSet flag is passed along so that summary text is set only when
            	// the style had one.
            	wrapper.applyBigTextStyle(style.bigContentTitle, style.summaryTextSet, style.summaryText, style.bigText);
            }
            else if(builder.style instanceof eMMaNotificationCompat.InboxStyle)
            {
            	eMMaNotificationCompat.InboxStyle style = (eMMaNotificationCompat.InboxStyle)builder.style;
            	wrapper.applyInboxStyle(style.bigContentTitle, style.summaryTextSet, style.summaryText, style.texts);
            }
            else if(builder.style instanceof eMMaNotificationCompat.BigPictureStyle)
            {
            	eMMaNotificationCompat.BigPictureStyle style = (eMMaNotificationCompat.BigPictureStyle)builder.style;
            	wrapper.applyBigPictureStyle(style.bigContentTitle, style.summaryTextSet, style.summaryText, style.picture);
            }
        }
        
        return wrapper.build();
    }
}
