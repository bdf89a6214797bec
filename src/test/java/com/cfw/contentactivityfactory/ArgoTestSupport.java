package com.cfw.contentactivityfactory;

import android.content.Context;

import com.partytonight.R;
import com.torvoza.ArgoApiService;
import com.torvoza.data.SessionResponse;
import com.torvoza.utils.ArgoPrefUtils;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.argo.ArgoServer;

/**
 * Starts the Argo replacement on a free port, points the app at it and stores a session it issued.
 */
public class ArgoTestSupport {

    public static ArgoServer startServer(Context context, File dataDir) throws Exception {
        ArgoServer server = ArgoServer.start(0, dataDir);
        ArgoApiService.endpoint = server.getUrl();
        final AtomicReference<String> sessionId = new AtomicReference<String>();
        ArgoApiService.getArgoApi().session(context.getString(R.string.app_websiteid),
                context.getString(R.string.session_login), context.getString(R.string.session_password),
                new Callback<SessionResponse>() {
                    public void success(SessionResponse answer, Response response) {
                        sessionId.set(answer.sessionId);
                    }

                    public void failure(RetrofitError error) {
                    }
                });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sessionId.get() != null;
            }
        });
        ArgoPrefUtils.saveArgoSessionId(context, sessionId.get());
        return server;
    }

    /**
     * Runs the main looper until the condition holds (requests and tasks run on real threads).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Counted, not timed: the clock the test sees is Robolectric's, which stands still.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
