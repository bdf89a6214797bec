package com.solvalio.android;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.NotificationCreator;

/**
 * One push as the notification's intent carries it to eMMaBroadcast when the notification is
 * opened.
 */
public class eMMaNotification implements Parcelable {

    public static final Parcelable.Creator CREATOR = new NotificationCreator();

    final String message;
    // showNotification fills this slot (its smallIconString) with the push's rich picture url;
    // the icon itself is read from the stored icon name.
    final String richPictureUrl;
    // The push id
    final String tag;
    final String richPushUrl;
    final String contentTitle;

    public eMMaNotification(String message, String smallIconString, String tag, String richPushUrl,
                            String contentTitle) {
        this.message = message;
        this.richPictureUrl = smallIconString;
        this.tag = tag;
        this.richPushUrl = richPushUrl;
        this.contentTitle = contentTitle;
    }

    public eMMaNotification(Parcel in) {
        message = in.readString();
        richPictureUrl = in.readString();
        tag = in.readString();
        richPushUrl = in.readString();
        contentTitle = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(richPictureUrl);
        dest.writeString(tag);
        dest.writeString(richPushUrl);
        dest.writeString(contentTitle);
    }
}
