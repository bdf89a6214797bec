package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static com.solvalio.android.SdkTestApp.event;
import static com.solvalio.android.SdkTestApp.prefs;
import static com.solvalio.android.SdkTestApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
    public void getUserInfoAsksTheServerThenAnswersFromCache() throws Exception {
        SdkTestApp.awaitStart();
        SdkService.User user = SdkTestApp.user();
        synchronized (service) {
            user.info.put("level", "gold");
        }
        // A device that knows neither its id nor its data yet.
        prefs().edit().remove("eMMa_Internal_ID").remove("eMMa_Internal_Data").commit();
        SdkTestApp.setStatic("internalId", 0);
        SdkTestApp.setStatic("internalData", null);
        SdkTestApp.setStatic("userInfoFetching", false);
        SdkTestApp.Host host = SdkTestApp.host();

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
