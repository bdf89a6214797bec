/*
 * Holds one process-wide FirebaseAnalytics instance and logs events and user properties through
 * it. get creates the instance lazily and must run before any send or set method, because those
 * methods use the static field directly; BaseApplication.onCreate calls get at startup. Each get
 * call also logs the instance ID token when a FirebaseApp is initialised.
 */
package com.base.analytics;

import android.content.Context;
import android.os.Bundle;

import com.base.utils.MyLog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Map;

public class FirebaseManager {
    /**
     * Null until the first get call, and shared by every static method.
     */
    private static FirebaseAnalytics analytics;

    public static FirebaseAnalytics get(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }

        List<FirebaseApp> apps = FirebaseApp.getApps(context);
        // Skipped when no FirebaseApp is initialised, so the token is requested only once Firebase
        // is set up.
        if (!apps.isEmpty()) {
            String token = FirebaseInstanceId.getInstance().getToken();
            MyLog.d("FirebaseInstanceId " + token);
        }

        return analytics;
    }

    public static void sendSelectContentEvent(String id, String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void sendShareEvent(String id, String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    public static void sendClickBannerEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        // A custom event name, unlike the standard SELECT_CONTENT and SHARE events above, with
        // only the item name attached.
        analytics.logEvent("click_banner", bundle);
    }

    public static void sendClickInterstitalEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        analytics.logEvent("click_interstitial", bundle);
    }

    public static void setExtraUserInfo(Map<String, String> extraUserInfo) {
        // Each map entry becomes one user property, with the key as the property name; an empty
        // map sets nothing.
        for(Map.Entry<String, String> entry : extraUserInfo.entrySet()) {
            MyLog.d("setExtraUserInfo " + entry.getKey() + " / " + entry.getValue());
            analytics.setUserProperty(entry.getKey(), entry.getValue());
        }
    }
}
