// Stand-in for the AppsFlyer SDK 4.x (AppsFlyerLib): keeps the dev key it was started with for
// tests to read; nothing is sent anywhere.
package com.appsflyer;

import android.app.Application;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** The dev key given to startTracking, null until then. */
    public static String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
    }
}
