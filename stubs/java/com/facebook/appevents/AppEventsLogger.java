// Stand-in for the Facebook SDK 4.x app events (AppEventsLogger): the real one reports app
// activation to Facebook's servers, which no run may reach. It only counts the calls.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static int activations;
    public static int deactivations;

    public static void activateApp(Context context) {
        activations++;
    }

    public static void deactivateApp(Context context) {
        deactivations++;
    }
}
