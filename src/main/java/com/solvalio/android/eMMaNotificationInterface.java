package com.solvalio.android;

/**
 * Implemented by the app's activity to receive the message and tag of an opened push
 * (getNotificationInfo).
 */
public interface eMMaNotificationInterface {
    void pushMessage(String message);

    void pushTag(String tag);
}
