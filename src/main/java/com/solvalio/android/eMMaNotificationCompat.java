/*
 * Collects notification content in a mutable Builder and turns it into a Notification through
 * IMPL. IMPL is picked once per process by the running API level. A Style constructed with a
 * Builder registers itself as that builder's style, so building from the style passes the same
 * builder, with the style attached, to IMPL.build.
 */
package com.solvalio.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

import unnamed.CompatNotificationBuilder;
import unnamed.LegacyNotificationBuilder;
import unnamed.NotificationBuilder;

/**
 * The SDK's own notification compat: a Builder filled by the push code and styles that build it
 * through the builder for this Android version.
 */
public class eMMaNotificationCompat {

    // Notification.Builder with styles exists from API 16; older versions fill the Notification.
    static final NotificationBuilder IMPL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
            ? new CompatNotificationBuilder() : new LegacyNotificationBuilder();

    /**
     * Fluent holder: each setter stores its value and returns this, so calls chain as in
     * eMMaNotificationService.show. Fields without setters are written directly.
     */
    public static class Builder {
        public Context context;
        /**
         * Created together with the builder, so setSmallIcon can write the icon straight into it
         * instead of into a field of its own.
         */
        public Notification notification = new Notification();
        public CharSequence contentTitle;
        public CharSequence contentText;
        public CharSequence contentInfo;
        public CharSequence subText;
        public RemoteViews tickerView;
        public int number;
        public PendingIntent contentIntent;
        public PendingIntent fullScreenIntent;
        public Bitmap largeIcon;
        public int progressMax;
        public int progress;
        public boolean progressIndeterminate;
        public boolean useChronometer;
        public int priority;
        /**
         * Starts empty and non-null, so code iterating over the actions needs no null check.
         */
        public ArrayList<Action> actions = new ArrayList<Action>();
        public Style style;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentTitle(CharSequence title) {
            contentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            contentText = text;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            notification.icon = icon;
            return this;
        }
    }

    public static abstract class Style {
        Builder builder;
        public CharSequence bigContentTitle;
        public CharSequence summaryText;
        public boolean summaryTextSet;

        Style() {
        }

        /**
         * Linking back makes the last style constructed for a builder the one that builder uses;
         * an earlier style for the same builder is replaced.
         */
        Style(Builder builder) {
            this.builder = builder;
            builder.style = this;
        }

        /** Builds the builder's notification with this style applied. */
        public Notification build() {
            // Passes the builder, not the style, to the API-specific implementation; the style
            // reaches IMPL only through builder.style.
            return IMPL.build(builder);
        }
    }

    public static class BigTextStyle extends Style {
        public CharSequence bigText;

        public BigTextStyle(Builder builder) {
            super(builder);
        }

        public BigTextStyle bigText(CharSequence text) {
            bigText = text;
            return this;
        }
    }

    public static class InboxStyle extends Style {
        public ArrayList<CharSequence> texts = new ArrayList<CharSequence>();
    }

    public static class BigPictureStyle extends Style {
        public Bitmap picture;

        public BigPictureStyle(Builder builder) {
            super(builder);
        }

        public BigPictureStyle bigPicture(Bitmap bitmap) {
            picture = bitmap;
            return this;
        }

        public BigPictureStyle setBigContentTitle(CharSequence title) {
            bigContentTitle = title;
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence text) {
            summaryText = text;
            // The flag tells a summary that was set explicitly, even to null, apart from one that
            // was never set.
            summaryTextSet = true;
            return this;
        }
    }

    public static class Action {
        public int icon;
        public CharSequence title;
        public PendingIntent actionIntent;
    }
}
