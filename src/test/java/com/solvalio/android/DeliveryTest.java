/*
 * Tests of request delivery: a request sent before the advertising id is known, a pending request
 * kept across a process restart, and a request that keeps failing. SdkTestApp empties the SDK's
 * statics and resets the stub service before each session start, so each test sees only its own
 * requests. failed() reads the SDK's private failedRequests list through reflection, and the tests
 * judge queuing by the change in its size.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static com.solvalio.android.SdkTestApp.count;
import static com.solvalio.android.SdkTestApp.event;
import static com.solvalio.android.SdkTestApp.prefs;
import static com.solvalio.android.SdkTestApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import stubs.sdkservice.CoreOperations;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class DeliveryTest {

    /**
     * Removing the stored advertising id makes trackEvent queue the event as failed. A retry while
     * the id is still empty leaves it queued; once an id is stored, a retry sends it with that id
     * as udid, and only once.
     */
    @Test
    public void aRequestWithoutAdvertisingIdIsQueuedAndRetriedWithIt() throws Exception {
        SdkTestApp.awaitStart();
        SdkTestApp.Host host = SdkTestApp.host();
        prefs().edit().remove("eMMa_GoogleAID").commit();
        // Measured after awaitStart, so requests from the session start are already in the
        // baseline.
        int failed = failed();
        eMMa.trackEvent(host, "queued");
        assertEquals(failed + 1, failed());
        // A retry while the id is still empty keeps the request queued.
        eMMa.retryFailedRequests(host);
        assertEquals(failed + 1, failed());

        prefs().edit().putString("eMMa_GoogleAID", "aid-42").commit();
        eMMa.retryFailedRequests(host);
        await("retried event", () -> event("queued") != null);
        assertEquals("aid-42", event("queued").json.getString("udid"));
        // A count of exactly one shows the retry did not also send an earlier copy.
        assertEquals(1, count(ServerKey.TRACKEVENT, ServerKey.EVENT_NAME, "queued"));
    }

    @Test
    public void aPendingStatusRequestSurvivesARestart() throws Exception {
        SdkTestApp.awaitStart();
        SdkTestApp.Host host = SdkTestApp.host();
        // The stub answers this API key with "503" while the event is sent. The SDK then keeps the
        // request as failed and writes pending.plist in the files directory.
        service.refuse(SdkTestApp.API_KEY, "503");
        int failed = failed();
        eMMa.trackEvent(host, "kept");
        await("refused", () -> failed() > failed);
        assertTrue(new File(host.getFilesDir(), "pending.plist").exists());
        assertNull(event("kept"));

        // A new process finds the service back and only the files of the last one.
        service.reset();
        // Nulling the in-memory lists and the request counter leaves only the files on disk, as a
        // new process would see them.
        SdkTestApp.setStatic("pendingRequests", null);
        SdkTestApp.setStatic("failedRequests", null);
        SdkTestApp.setStatic("requestCounter", 0);
        // The app starts the SDK from its Application, before any activity is set.
        eMMaBaseSDK.currentActivity = null;
        // Starting the session again from the Application context reloads the pending file and
        // resends the event once.
        eMMa.starteMMaSession(RuntimeEnvironment.getApplication(), SdkTestApp.APP_KEY);
        await("resent event", () -> event("kept") != null);
        assertEquals(1, count(ServerKey.TRACKEVENT, ServerKey.EVENT_NAME, "kept"));
    }

    @Test
    public void aRequestStillFailingAfterThreeRetriesIsReportedOnce() throws Exception {
        SdkTestApp.awaitStart();
        SdkTestApp.Host host = SdkTestApp.host();
        // An error JSON answer makes every request from this point fail.
        service.refuse(SdkTestApp.API_KEY, "{\"error\":\"1\"}");
        eMMa.updateUser(host, null, true);
        CoreOperations core = service.area(CoreOperations.class);
        // The retry timer's work, run until every failed request has used its three retries.
        await("retries used up", () -> {
            // Each loop pass stands in for one tick of the retry timer. The loop ends when the
            // failed list is empty and an error report has arrived.
            eMMa.retryFailedRequests(host);
            return failed() == 0 && !core.errors().isEmpty();
        });
        assertEquals(1, core.errors().size());
        // One report only. Its pattern fixes the first two fields as 4 and 0 and the app key as
        // the last field; the assertion message shows the actual text.
        assertTrue(core.errors().get(0), core.errors().get(0).matches("4\\|0\\|.*\\|ptnapp123456789"));
    }

    private static int failed() throws Exception {
        List<?> failed = (List<?>) SdkTestApp.getStatic("failedRequests");
        // Null counts as zero, because SdkTestApp's reset can leave the list null until a request
        // fails.
        return failed == null ? 0 : failed.size();
    }
}
