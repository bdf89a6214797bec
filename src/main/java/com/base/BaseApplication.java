/*
 * Starts the analytics and tracking SDKs once per process, then listens on the default EventBus
 * for user info to pass on to eMMa and Firebase.
 */
package com.base;

import android.app.Application;

import com.base.analytics.EmmaHelper;
import com.base.analytics.FirebaseManager;
import com.base.analytics.GAManager;
import com.base.analytics.GetExtraUserInfoTask;
import com.base.events.UserInfoEvent;
import com.base.utils.MyLog;
import com.facebook.FacebookSdk;

import de.greenrobot.event.EventBus;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        new GetExtraUserInfoTask(this).execute();

        // GA
        GAManager.getGoogleAnalytics(this);

        // Obtain the FirebaseAnalytics instance.
        FirebaseManager.get(this);

        // FB
        FacebookSdk.sdkInitialize(getApplicationContext());

        // eMMa
        EmmaHelper.start(this);

        // This is registered last, so FirebaseManager.get has already created the analytics
        // instance that onEvent writes to. registerSticky also delivers a UserInfoEvent that was
        // posted as sticky before this point.
        EventBus.getDefault().registerSticky(this);
    }

    public void onEvent(UserInfoEvent event) {
        MyLog.d("onEvent UserInfoEvent");
        EmmaHelper.setExtraUserInfo(this, event.extraUserInfo);
        FirebaseManager.setExtraUserInfo(event.extraUserInfo);
    }
}
