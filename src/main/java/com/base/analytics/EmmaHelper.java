/*
 * Wraps the eMMa SDK so that every call is skipped unless the emma_session_key string resource is
 * non-empty. start sets the web service URL, opens the session, starts push with the app's push
 * activity and notification icon, and starts AppsFlyer tracking.
 */
package com.base.analytics;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.base.R;
import com.base.utils.AppUtils;
import com.base.utils.MyLog;
import com.solvalio.android.eMMa;

import java.util.Map;

public class EmmaHelper {

    public static boolean isEmmaEnabled(Context context) {
        return !context.getString(R.string.emma_session_key).isEmpty();
    }

    public static void start(Application app) {
        // eMMa
        if (!EmmaHelper.isEmmaEnabled(app)) {
            MyLog.d("eMMa not enabled");
            return;
        }

        eMMa.getInstance().setWebServiceURL(app.getString(R.string.emma_web_service_url));
        eMMa.starteMMaSession(app, app.getString(R.string.emma_session_key));
        eMMa.startPushSystem(app, AppUtils.getPushActivity(app), R.drawable.ic_notif);

        // AF
        AppsFlyerLib af = AppsFlyerLib.getInstance();
        // AppsFlyer is started only here, so it does not track when eMMa is disabled. Its key
        // comes from the emma_social_key resource.
        af.startTracking(app, app.getString(R.string.emma_social_key));
    }

    public static void setExtraUserInfo(Context context, Map<String, String> extraUserInfo) {
        if (isEmmaEnabled(context)) {
            eMMa.trackExtraUserInfo(context, extraUserInfo);
        }
    }

    public static void sendEvent(Context context, String eventName) {
        if (isEmmaEnabled(context)) {
            MyLog.d("sendEvent " + eventName);
            eMMa.trackEvent(context, eventName);
        }
    }


}
