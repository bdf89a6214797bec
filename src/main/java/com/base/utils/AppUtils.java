package com.base.utils;

import android.content.Context;
import android.content.Intent;

public class AppUtils {

    /**
     * The app's launcher activity class (from the package's launch intent), or null if the app has
     * none or it can't be loaded. Push notifications open this activity.
     */
    public static Class<?> getPushActivity(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            MyLog.d("launcher activity not found " + e);
            return null;
        }
    }
}
