/*
 * Tests that device data reaches the SDK and the server: a location fix is reverse-geocoded
 * through a local GeocoderServer, an install referrer broadcast is stored and sent with the next
 * user update, and syncWithSdkWeb sets the web cookies. They run under SdkTestApp, so each test
 * starts from a fresh session and waits for it with awaitStart.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static com.solvalio.android.SdkTestApp.call;
import static com.solvalio.android.SdkTestApp.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stubs.geocoder.GeocoderServer;
import stubs.sdkservice.SdkService.Call;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class DeviceDataTest {

    @Test
    public void aLocationFixGivesCityCountryStateAndAUserUpdate() throws Exception {
        GeocoderServer geocoder = new GeocoderServer();
        // Port 0 lets the server pick any free port; getUrl then gives the address the SDK is
        // pointed to through the geocoder.url system property.
        geocoder.start(0);
        // setProperty returns the previous value, which the finally block restores or clears so
        // later tests see the setting unchanged.
        String setting = System.setProperty("geocoder.url", geocoder.getUrl());
        try {
            SdkTestApp.awaitStart();
            SdkTestApp.Host host = SdkTestApp.host();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // A GPS fix for Madrid, dated now, set as the last known location once fine location
            // is granted.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.43);
            fix.setLongitude(-3.69);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

            eMMa.enableTrackLocation(host);
            // The geocoder's answer sets city, country and state. A user update carrying the city
            // follows, and the server's copy of the user gets the country and the latitude as the
            // string "40.43".
            await("geocoded", () -> "Madrid".equals(eMMaBaseSDK.city));
            assertEquals("Spain", eMMaBaseSDK.country);
            assertEquals("Community of Madrid", eMMaBaseSDK.state);
            await("user update", () -> call(ServerKey.UPDATEUSER, "city") != null);
            assertEquals("Madrid", call(ServerKey.UPDATEUSER, "city").param(ServerKey.CITY));
            assertEquals("Spain", SdkTestApp.user().info.getString("country"));
            assertEquals("40.43", SdkTestApp.user().info.getString("latitude"));
        } finally {
            if (setting != null) {
                System.setProperty("geocoder.url", setting);
            } else {
                System.clearProperty("geocoder.url");
            }
            geocoder.stop();
        }
    }

    @Test
    public void theReferrerCampaignIsSentWithTheBaseParameters() throws Exception {
        SdkTestApp.awaitStart();
        Application app = RuntimeEnvironment.getApplication();
        // "-1" is what the SDK returns while no referrer is stored.
        assertEquals("-1", eMMaReferralReceiver.getReferrerCampaign(app));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                "utm_source=store&utm_campaign=spring&utm_term=radio&utm_content=banner"));
        // Idling delivers the broadcast to the referral receiver, which stores the campaign, term
        // and content parameters.
        shadowOf(Looper.getMainLooper()).idle();

        // The "plan" key only marks the update this call sends, so call() can find it. That update
        // carries utm_campaign as REFERER_ID, along with the term and content.
        eMMa.trackExtraUserInfo(app, Collections.singletonMap("plan", "free"));
        await("user update", () -> call(ServerKey.UPDATEUSER, "plan") != null);
        Call update = call(ServerKey.UPDATEUSER, "plan");
        assertEquals("spring", update.param(ServerKey.REFERER_ID));
        assertEquals("radio", update.param(ServerKey.UTM_TERM));
        assertEquals("banner", update.param(ServerKey.UTM_CONTENT));
    }

    @Test
    public void syncWithSdkWebSetsTheTwoCookies() throws Exception {
        SdkTestApp.awaitStart();
        // The stored advertising id is what the emma_udid cookie must hold.
        String aid = prefs().getString("eMMa_GoogleAID", "");
        prefs().edit().putString("keMMaLastPushId", "77").commit();
        eMMa.syncWithSdkWeb(RuntimeEnvironment.getApplication(), "http://localhost/page");
        String cookies = CookieManager.getInstance().getCookie("http://localhost/page");
        assertTrue(cookies, cookies.contains("emma_udid=" + aid));
        // CookieManager returns every cookie for the URL in one string, so each one is checked
        // with contains.
        assertTrue(cookies, cookies.contains("push_id=77"));
        // The push id goes once.
        assertEquals("", prefs().getString("keMMaLastPushId", null));
    }
}
