/*
 * Robolectric tests of the analytics helpers. One calls the FirebaseManager senders and checks the
 * recording FirebaseAnalytics class: event names in call order, the share and interstitial
 * parameters, and a user property. The other waits for the advertising id, sends an event through
 * EmmaHelper and polls the SdkService until a TRACKEVENT call with that name appears.
 */
package com.base.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.sdkservice.SdkService;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelpersTest {

    @Test
    public void firebaseEventsAndUserPropertiesAreRecorded() {
        // The manager is obtained before the lists are cleared, so afterwards they hold only the
        // sends below.
        FirebaseManager.get(RuntimeEnvironment.getApplication());
        FirebaseAnalytics.eventNames.clear();
        FirebaseAnalytics.eventParams.clear();

        FirebaseManager.sendSelectContentEvent("7", "Concierto", "VIDEO");
        FirebaseManager.sendShareEvent("8", "Fiesta", "WEBVIEW");
        FirebaseManager.sendClickBannerEvent("banner1");
        FirebaseManager.sendClickInterstitalEvent("inter1");
        FirebaseManager.setExtraUserInfo(Collections.singletonMap("favourite_genre", "house"));

        assertEquals(Arrays.asList("select_content", "share", "click_banner", "click_interstitial"),
                FirebaseAnalytics.eventNames);
        // Index 1 is the second send, the share event; index 3 below is the interstitial one.
        Bundle share = FirebaseAnalytics.eventParams.get(1);
        assertEquals("8", share.getString("item_id"));
        assertEquals("Fiesta", share.getString("item_name"));
        assertEquals("WEBVIEW", share.getString("content_type"));
        assertEquals("inter1", FirebaseAnalytics.eventParams.get(3).getString("item_name"));
        assertEquals("house", FirebaseAnalytics.userProperties.get("favourite_genre"));
    }

    @Test
    public void sendEventReachesTheSdkService() throws Exception {
        SdkService service = SdkService.shared();
        Application app = RuntimeEnvironment.getApplication();
        // Requests wait until the start's AdvertisingIdTask has stored an id.
        long deadline = System.currentTimeMillis() + 5000;
        // An empty eMMa_GoogleAID means no id yet; the loop ends once one is stored or after 5 s.
        while (app.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString("eMMa_GoogleAID", "").isEmpty()
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        EmmaHelper.sendEvent(app, "party_found");

        List<SdkService.Call> calls = service.calls(ServerKey.TRACKEVENT);
        deadline = System.currentTimeMillis() + 5000;
        while (!hasEvent(calls, "party_found") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // The list is fetched again each round, so calls recorded after the last fetch are
            // seen.
            calls = service.calls(ServerKey.TRACKEVENT);
        }
        assertEquals(true, hasEvent(calls, "party_found"));
        // The last TRACKEVENT call should carry the api user the start stored, ptnapp.
        assertEquals("ptnapp", calls.get(calls.size() - 1).apiUser());
    }

    private static boolean hasEvent(List<SdkService.Call> calls, String name) {
        // The name may match any recorded call, not only the last one.
        for (SdkService.Call call : calls) {
            if (call.param(ServerKey.EVENT_NAME).equals(name)) {
                return true;
            }
        }
        return false;
    }
}
