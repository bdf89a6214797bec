package com.base.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Holds the app's Google Analytics client.
 */
public class GAManager {

    private static GoogleAnalytics googleAnalytics;

    /**
     * Creates the client on first call and returns the same one after that.
     */
    public static GoogleAnalytics getGoogleAnalytics(Context context) {
        if (googleAnalytics == null) {
            googleAnalytics = GoogleAnalytics.getInstance(context);
        }
        return googleAnalytics;
    }
}
