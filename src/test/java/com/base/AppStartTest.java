/*
 * Robolectric tests of the app's start. One waits for the start's work to publish Firebase user
 * properties, then checks the eMMa credentials kept in preferences, the AppsFlyer key and the push
 * activity. The other starts EmmaHelper with an empty session key and checks that neither the eMMa
 * web service URL nor the AppsFlyer key gets set.
 */
package com.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.base.analytics.EmmaHelper;
import com.base.utils.AppUtils;
import com.cfw.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvalio.android.eMMa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import stubs.sdkservice.SdkService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Idles the main looper until the condition holds, for at most 5 s. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The 5 s bound stops a condition that never holds from hanging the test; await returns
        // quietly on timeout, so the assertions after it report the failure.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // Idling runs what was posted to the main looper, and the sleep gives background
            // threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startSendsUserInfoAndStartsTheSdks() throws Exception {
        SdkService.shared();
        // Robolectric created com.base.BaseApplication from the manifest and ran its onCreate.
        final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

        // Drops what earlier tests' starts left; this start's task posts once the looper runs.
        FirebaseAnalytics.userProperties.clear();
        // device_model is the signal; the language and app_version checks below expect to be
        // readable once it appears.
        await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return FirebaseAnalytics.userProperties.containsKey("device_model");
            }
        });
        assertEquals(Build.MODEL, FirebaseAnalytics.userProperties.get("device_model"));
        assertEquals(Locale.getDefault().getLanguage(), FirebaseAnalytics.userProperties.get("language"));
        assertEquals("1.0", FirebaseAnalytics.userProperties.get("app_version"));

        // emma_session_key "ptnapp123456789": the last 9 characters are the api key.
        SharedPreferences prefs = app.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        assertEquals("ptnapp", prefs.getString("eMMa_Api_User", null));
        assertEquals("123456789", prefs.getString("eMMa_Api_Key", null));
        assertEquals("ptn-social-key", AppsFlyerLib.devKey);
        // Pushes open the launcher activity.
        assertEquals(MainActivity.class, AppUtils.getPushActivity(app));
    }

    @Test
    public void anEmptySessionKeyLeavesTheSdkAndAppsFlyerOff() {
        final Resources resources = RuntimeEnvironment.getApplication().getResources();
        // This Application returns the real app's resources except emma_session_key, which comes
        // back empty, so start sees an empty key while every other value stays real.
        Application app = new Application() {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.emma_session_key ? "" : resources.getString(id);
                    }
                };
            }
        };
        // Both are cleared first, so the null checks below pass only if this start left them
        // unset, not because of an earlier test.
        AppsFlyerLib.devKey = null;
        eMMa.getInstance().setWebServiceURL(null);

        // Runs on the wrapping Application rather than BaseApplication, so only this call's
        // effects are checked.
        EmmaHelper.start(app);

        assertNull(AppsFlyerLib.devKey);
        assertNull(eMMa.getInstance().getWebServiceURL());
    }
}
