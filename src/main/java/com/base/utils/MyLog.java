package com.base.utils;

import android.util.Log;

/**
 * Debug logging for the app's base classes, under one tag.
 */
public class MyLog {

    private static final String TAG = "com.base";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
