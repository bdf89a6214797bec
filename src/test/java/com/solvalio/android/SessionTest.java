/*
 * Robolectric tests that drive the eMMa SDK entry points and check two things: the calls recorded
 * by the shared SdkTestApp.service stub and the values stored in the SDK preferences read through
 * prefs(). Each test first calls SdkTestApp.awaitStart. The tests cover the first start and a
 * later start, the server answers that disable the SDK and a new key that re-enables it, and
 * session-time bookkeeping in onStart and onStop.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static com.solvalio.android.SdkTestApp.call;
import static com.solvalio.android.SdkTestApp.count;
import static com.solvalio.android.SdkTestApp.event;
import static com.solvalio.android.SdkTestApp.prefs;
import static com.solvalio.android.SdkTestApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.sdkservice.SdkService.Call;
import unnamed.SessionTracker;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SessionTest {

    /**
     * Gives the most recently recorded call for the operation, taken as the list's last element,
     * or null when none was recorded yet.
     */
    private static Call last(ServerKey operation) {
        List<Call> calls = service.calls(operation);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    @Test
    public void startSendsNewUserThenStartSessionAndStoresTheUserId() throws Exception {
        SdkTestApp.awaitStart();
        Application app = RuntimeEnvironment.getApplication();
        // No advertising id client on this host: the device hash stands in.
        String aid = prefs().getString("eMMa_GoogleAID", "");
        assertEquals(eMMa.getDeviceHash(app), aid);
        List<Call> calls = service.calls();
        Call newUser = service.calls(ServerKey.NEWUSER).get(0);
        assertEquals(aid, newUser.param(ServerKey.UDID));
        int start = 0;
        // Finds the index of the first startSession event; if none was recorded, calls.get runs
        // past the end and throws.
        while (!"startSession".equals(calls.get(start).param(ServerKey.EVENT_NAME))) {
            start++;
        }
        // The new-user request must come before the startSession event in the recorded order.
        assertTrue(calls.indexOf(newUser) < start);
        // The internal id stored on the device must match the id the stub assigned to the user
        // created by that NEWUSER call.
        assertEquals(service.user(newUser).id, prefs().getInt("eMMa_Internal_ID", 0));

        // A later start sends a user update asking for the info, not a new user.
        int newUsers = service.calls(ServerKey.NEWUSER).size();
        // Counted before the second start, so the await below looks for an increase rather than a
        // fixed total.
        int asked = count(ServerKey.UPDATEUSER, ServerKey.RETRIEVE_USER_INFO, "yes");
        eMMa.starteMMaSession(app, SdkTestApp.APP_KEY);
        await("second start", () -> count(ServerKey.TRACKEVENT, ServerKey.EVENT_NAME, "startSession") == 2
                && count(ServerKey.UPDATEUSER, ServerKey.RETRIEVE_USER_INFO, "yes") > asked);
        assertEquals(newUsers, service.calls(ServerKey.NEWUSER).size());
    }

    @Test
    public void answer666TurnsTheSdkOffAndANewKeyOnAgain() throws Exception {
        SdkTestApp.awaitStart();
        SdkTestApp.Host host = SdkTestApp.host();
        // From here the stub answers requests under this key with 666, which the test expects to
        // switch the SDK off.
        service.refuse(SdkTestApp.API_KEY, "666");
        eMMa.updateUser(host, null, true);
        await("disabled", () -> !prefs().getBoolean("eMMa_Is_Active", true));
        // Sent while inactive; the assertion further down checks that it never reached the
        // service.
        eMMa.trackEvent(host, "while off");

        eMMa.starteMMaSession(RuntimeEnvironment.getApplication(), "ptnapp987654321");
        // With the key ptnapp987654321, the service records the api key as 987654321, so this
        // waits for a TRACKEVENT sent under the new key.
        await("restart", () -> "987654321".equals(last(ServerKey.TRACKEVENT).apiKey()));
        assertTrue(prefs().getBoolean("eMMa_Is_Active", false));
        assertEquals("startSession", last(ServerKey.TRACKEVENT).param(ServerKey.EVENT_NAME));
        assertEquals(0, count(ServerKey.TRACKEVENT, ServerKey.EVENT_NAME, "while off"));

        // The answer {"error":"deprecated"} to a user info request turns it off as well.
        service.refuse("987654321", "{\"error\":\"deprecated\"}");
        eMMa.updateUser(host, null, true);
        await("deprecated", () -> !prefs().getBoolean("eMMa_Is_Active", true));
    }

    @Test
    public void onStartAndOnStopKeepTheAverageSessionTime() throws Exception {
        SdkTestApp.awaitStart();
        SdkTestApp.Host host = SdkTestApp.host();
        eMMa.onStart(host);
        // 5 s after the first start, SessionStartTask asks for the last push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("last push", () -> service.calls(ServerKey.LASTPUSHNOTIFICATION).size() == 1);

        // Backdates the session start by 10 000 ms, so onStop measures about 10 s; the 10 000 to
        // 12 000 range below allows for elapsed test time.
        SessionTracker.getInstance().saveInitialDate(host, new Date(System.currentTimeMillis() - 10000));
        eMMa.onStop(host);
        float first = prefs().getFloat("kAverageSessionTime_1", 0);
        assertTrue(String.valueOf(first), first >= 10000 && first < 12000);
        assertEquals(1, prefs().getInt("kNumSessions_1", 0));
        await("end event", () -> event("emma_end_session") != null);

        // A second stop of the same session replaces its time instead of counting another one.
        Thread.sleep(50);
        // Sleeping before this stop makes the measured time strictly longer, which the
        // greater-than check on the average relies on.
        eMMa.onStop(host);
        assertEquals(1, prefs().getInt("kNumSessions_1", 0));
        assertTrue(prefs().getFloat("kAverageSessionTime_1", 0) > first);

        // User updates carry the average in seconds.
        eMMa.trackExtraUserInfo(host, Collections.singletonMap("mood", "calm"));
        await("update", () -> call(ServerKey.UPDATEUSER, "mood") != null);
        // The average is stored in milliseconds but sent in seconds, so about 10 000 ms arrives as
        // about 10.
        double seconds = Double.parseDouble(call(ServerKey.UPDATEUSER, "mood").param(ServerKey.SESSION_TIME));
        assertTrue(String.valueOf(seconds), seconds >= 10 && seconds < 12);
    }
}
