package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static com.solvalio.android.SdkTestApp.call;
import static com.solvalio.android.SdkTestApp.event;
import static com.solvalio.android.SdkTestApp.prefs;
import static com.solvalio.android.SdkTestApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stubs.sdkservice.CoreOperations;
import stubs.sdkservice.SdkService;
import stubs.sdkservice.SdkService.Call;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class UserTest {

    @Test
    public void trackEventStoresTheEventCutTo255AndSkipsEmptyNames() throws Exception {
        SdkTestApp.awaitStart();
        SdkTestApp.Host host = SdkTestApp.host();
        eMMa.trackEvent(host, "");
        String name = "x".repeat(300);
        eMMa.trackEvent(host, name);
        await("event", () -> event(name.substring(0, 255)) != null);
        assertEquals(SdkTestApp.user().id, event(name.substring(0, 255)).userId);
        // Requests go out one after the other, so an empty name would have arrived first.
        for (Call call : service.calls(ServerKey.TRACKEVENT)) {
            assertFalse(call.param(ServerKey.EVENT_NAME).isEmpty());
        }
    }

    @Test
    public void registerThenLoginDefaultUsesTheStoredCredentials() throws Exception {
        SdkTestApp.awaitStart();
        SdkTestApp.Host host = SdkTestApp.host();
        eMMa.registerUserID(host, "cust-1", "ana@example.com",
                Collections.singletonMap("favourite", "jazz"));
        await("credentials", () -> "cust-1".equals(prefs().getString("eMMa_UserID", null)));
        // The extras follow as a user update.
        await("extras", () -> "jazz".equals(SdkTestApp.user().info.optString("favourite")));

        eMMa.loginDefault(host);
        CoreOperations core = service.area(CoreOperations.class);
        await("login", () -> core.customer(SdkTestApp.API_USER, "cust-1").logins == 1);
        assertEquals("ana@example.com", service.calls(ServerKey.FIRSTLOGIN).get(0).param(ServerKey.EMAIL));

        // A reserved key as a tag stops the registration: nothing is sent.
        eMMa.registerUserID(host, "cust-2", "bo@example.com", Collections.singletonMap("udid", "x"));
        eMMa.trackEvent(host, "after reserved");
        await("later event", () -> event("after reserved") != null);
        assertEquals(1, service.calls(ServerKey.NEWREGISTER).size());
        assertNull(core.customer(SdkTestApp.API_USER, "cust-2"));
    }

    @Test
    public void extraInfoBuiltBeforeTheAdvertisingIdIsStoredGoesOutWithIt() throws Exception {
        SdkTestApp.awaitStart();
        String aid = prefs().getString("eMMa_GoogleAID", "");
        SdkTestApp.Host host = unknownUser();
        prefs().edit().remove("eMMa_GoogleAID").commit();
        // As at a first start, AdvertisingIdTask stores the id while the update is being built.
        SharedPreferences.OnSharedPreferenceChangeListener idArrives = (preferences, key) -> {
            if ("eMMa_Internal_Data".equals(key)) {
                preferences.edit().putString("eMMa_GoogleAID", aid).commit();
            }
        };
        prefs().registerOnSharedPreferenceChangeListener(idArrives);
        eMMa.trackExtraUserInfo(host, Collections.singletonMap("mood", "calm"));
        await("update", () -> call(ServerKey.UPDATEUSER, "mood") != null);
        assertEquals(aid, call(ServerKey.UPDATEUSER, "mood").param(ServerKey.UDID));
    }

    @Test
    public void getUserIdIsAnsweredByTheNewUserAnswer() throws Exception {
        SdkTestApp.awaitStart();
        // The start's user updates are answered before the requests that follow them, so once
        // this event is in, only the new user below can answer.
        await("start updates", () -> call(ServerKey.UPDATEUSER, "token") != null
                && call(ServerKey.UPDATEUSER, "device_model") != null);
        eMMa.trackEvent(SdkTestApp.host(), "settled");
        await("settled", () -> event("settled") != null);
        shadowOf(Looper.getMainLooper()).idle();
        SdkTestApp.Host host = unknownUser();
        eMMa.newUser(host);
        // The new user is being fetched, so this waits for its answer.
        eMMa.getUserID(host);
        await("id", () -> host.userId != 0);
        assertEquals(SdkTestApp.user().id, host.userId);
    }

    /** A device that knows neither its id nor its data yet, as on a first run. */
    private static SdkTestApp.Host unknownUser() throws Exception {
        prefs().edit().remove("eMMa_Internal_ID").remove("eMMa_Internal_Data").commit();
        SdkTestApp.setStatic("internalId", 0);
        SdkTestApp.setStatic("internalData", null);
        SdkTestApp.setStatic("userInfoFetching", false);
        return SdkTestApp.host();
    }

    @Test
    public void getUserInfoAsksTheServerThenAnswersFromCache() throws Exception {
        SdkTestApp.awaitStart();
        SdkService.User user = SdkTestApp.user();
        synchronized (service) {
            user.info.put("level", "gold");
        }
        SdkTestApp.Host host = unknownUser();

        eMMa.getUserInfo(host);
        assertNull(host.info);
        await("info", () -> host.info != null);
        assertEquals("gold", host.info.getString("level"));
        assertEquals(prefs().getString("eMMa_GoogleAID", ""), host.info.getString("udid"));

        // Now both come at once from what the device stored.
        host.info = null;
        eMMa.getUserInfo(host);
        eMMa.getUserID(host);
        assertEquals("gold", host.info.getString("level"));
        assertEquals(user.id, host.userId);
    }
}
