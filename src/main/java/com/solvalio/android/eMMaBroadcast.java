/*
 * Dispatches three kinds of broadcast by action. GCM registration results update the stored token
 * and tell eMMaBaseSDK. GCM messages that carry a text become notifications through
 * eMMaBaseSDK.showNotification. The app-specific open action from getPushAction ends in openPush,
 * which marks the push seen, saves its fields under fixed keys in the "keMMaFilesName" preferences
 * with eMMaPushPending set, and then starts the host's main class. Intents with any other action
 * are ignored.
 */
package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.GcmHelper;

/**
 * The push receiver (manifest): GCM's registration and message broadcasts, and the broadcast of
 * an opened push notification (getPushAction).
 */
public class eMMaBroadcast extends BroadcastReceiver {

    /**
     * Legacy GCM (C2DM) action names; onReceive calls equals on the constant, so a null action
     * matches none of them.
     */
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    // The data of a push message
    static final String EXTRA_MESSAGE = "message";
    /**
     * Unlike EXTRA_MESSAGE, these are optional: onReceive passes them on even when they are
     * absent, as null.
     */
    static final String EXTRA_ID = "id";
    static final String EXTRA_URL = "url";
    static final String EXTRA_RICH_PICTURE = "richPicture";
    static final String EXTRA_TITLE = "title";

    /**
     * @return the action broadcast when a push notification is opened
     */
    public static String getPushAction(Context context) {
        // Built from the package name, so each app using the SDK gets its own action; package
        // "com.example.app" gives "com.example.app.eMMaPushOpened".
        return context.getPackageName() + ".eMMaPushOpened";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            // A registration answer is checked for registration_id, then unregistered, then error,
            // in that order, so an id wins if more than one is present.
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                // The id is stored before the SDK is told, so the stored value is already current
                // when onGcmRegistered runs.
                GcmHelper.storeRegistrationId(context, registrationId);
                eMMaBaseSDK.onGcmRegistered(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                // The token is sent with the delete before it is forgotten.
                eMMaBaseSDK.deleteGcmToken(context);
                GcmHelper.storeRegistrationId(context, "");
            } else {
                eMMaBaseSDK.logDebug("GCM registration error: " + intent.getStringExtra("error"));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            // A push without a message extra is dropped and no notification is posted.
            if (message != null) {
                eMMaBaseSDK.showNotification(context, intent.getStringExtra(EXTRA_ID), message,
                        intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_RICH_PICTURE),
                        intent.getStringExtra(EXTRA_TITLE));
            }
        } else if (getPushAction(context).equals(action)) {
            openPush(context, intent);
        }
    }

    private void openPush(Context context, Intent intent) {
        eMMaNotification push = intent.getParcelableExtra("eMMa_new_notification");
        Class<?> mainClass = (Class<?>) intent.getSerializableExtra("eMMa_Push_class");
        // Both extras come from the notification's intent; if either is missing, nothing is
        // recorded and no activity is started.
        if (push == null || mainClass == null) {
            return;
        }
        eMMaBaseSDK.setPushViewed(context, push.tag);
        eMMaBaseSDK.addPushSeen(context, push.tag);
        // Stored where getNotificationInfo and checkForRichPushUrl read them; onNewNotification
        // delivers them while eMMaPushPending is set.
        SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
        editor.putString("eMMaNotificationMessage", push.message);
        editor.putString("eMMaNotificationId", push.tag);
        // ProductId is given the same push id as NotificationId.
        editor.putString("eMMaNotificationProductId", push.tag);
        editor.putString("eMMaNotificationUrl", push.richPushUrl);
        editor.putString("eMMaNotificationRichPictureUrl", push.richPictureUrl);
        editor.putBoolean("eMMaPushPending", true);
        // commit writes synchronously, so the values and the pending flag are in place before the
        // activity below is started.
        editor.commit();
        // A running main activity gets the intent in onNewIntent.
        Intent start = new Intent(context, mainClass);
        start.putExtra("eMMaStartFromNotification", true);
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
        // SINGLE_TOP removes the activities above an existing instance of the main class and
        // reuses that instance instead of creating a second one.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(start);
    }
}
