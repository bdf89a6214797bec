package com.solvalio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.BitmapNotificationTask;

/**
 * Posts one push as a notification. Opening it broadcasts the push intent (action
 * eMMaBroadcast.getPushAction) to eMMaBroadcast. A push with a rich picture is posted by
 * BitmapNotificationTask once the picture is loaded.
 */
public class eMMaNotificationService {

    private final Context context;
    private final String notificationTag;
    private final String appName;
    private final String pushTag;
    private final String contentTitle;
    private final int iconId;
    private final Intent intent;
    private final String message;

    private eMMaNotificationService(Context context, String notificationTag, String appName,
                                    String pushTag, String contentTitle, int iconId, Intent intent,
                                    String message) {
        this.context = context;
        this.notificationTag = notificationTag;
        this.appName = appName;
        this.pushTag = pushTag;
        this.contentTitle = contentTitle;
        this.iconId = iconId;
        this.intent = intent;
        this.message = message;
    }

    /**
     * @param notificationTag tells notifications apart: a push with the same tag replaces the
     *                        earlier one
     * @param appName         the title when the push has none
     * @param intent          broadcast when the notification is opened; carries the push as
     *                        "eMMa_new_notification"
     */
    public static eMMaNotificationService create(Context context, String notificationTag,
                                                 String appName, String tag, String contentTitle,
                                                 int iconId, Intent intent, String message) {
        return new eMMaNotificationService(context, notificationTag, appName, tag, contentTitle,
                iconId, intent, message);
    }

    @SuppressWarnings("unchecked")
    public void show() {
        eMMaNotification push = intent.getParcelableExtra("eMMa_new_notification");
        String pictureUrl = push != null ? push.richPictureUrl : null;
        eMMaBaseSDK.logDebug("Showing push " + pushTag + " picture " + pictureUrl);
        if (pictureUrl != null && pictureUrl.length() > 0) {
            // A String[] goes in as the task's params array, which doInBackground casts back.
            new BitmapNotificationTask(this).execute((Object[]) new String[] {pictureUrl});
        } else {
            postNotification(eMMaNotificationCompat.IMPL.build(new eMMaNotificationCompat.Builder(context)
                    .setContentTitle(getTitle(this)).setContentText(message).setSmallIcon(iconId)));
        }
    }

    /**
     * Loads a picture; runs on a background thread.
     *
     * @return the picture, or null if it can't be had
     */
    public static Bitmap loadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            eMMaBaseSDK.logDebug("Push picture not loaded: " + e);
            return null;
        }
    }

    public static Context getContext(eMMaNotificationService service) {
        return service.context;
    }

    public static String getTitle(eMMaNotificationService service) {
        return service.contentTitle != null && service.contentTitle.length() > 0
                ? service.contentTitle : service.appName;
    }

    public static String getMessage(eMMaNotificationService service) {
        return service.message;
    }

    public static int getSmallIcon(eMMaNotificationService service) {
        return service.iconId;
    }

    /**
     * Posts the notification; opening it broadcasts the push intent to this app, and removes it.
     */
    public void postNotification(Notification notification) {
        int id = notificationTag != null ? notificationTag.hashCode() : 0;
        intent.setPackage(context.getPackageName());
        // Each push gets its own request code, so its intent extras are not replaced by a later
        // push's.
        notification.contentIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
