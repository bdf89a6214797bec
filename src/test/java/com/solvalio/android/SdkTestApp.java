package com.solvalio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.base.BaseApplication;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Callable;

import stubs.sdkservice.CoreOperations;
import stubs.sdkservice.SdkService;
import unnamed.RequestStore;
import unnamed.SessionTracker;

/**
 * The manifest's application, started after the SDK's static state (which outlives each
 * Robolectric test) is emptied and the web service replacement is reset, so its eMMa session
 * start is each test's own.
 */
public class SdkTestApp extends BaseApplication {

    static final String APP_KEY = "ptnapp123456789";
    static final String API_USER = "ptnapp";
    static final String API_KEY = "123456789";

    static SdkService service;

    /** A host activity that takes the user info answers. */
    public static class Host extends Activity implements eMMaUserInfoInterface {
        JSONObject info;
        int userId;

        public void OnGetUserID(int userId) {
            this.userId = userId;
        }

        public void OnGetUserInfo(JSONObject userInfo) {
            info = userInfo;
        }
    }

    @Override
    public void onCreate() {
        try {
            service = SdkService.shared();
            System.setProperty("emma.errors.url", service.getErrorsUrl());
            for (Field field : eMMaBaseSDK.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Timer) {
                        ((Timer) field.get(null)).cancel();
                    }
                    field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
                }
            }
            setStatic("trackLocation", true);
            // This start's files hold no pending requests; a task of an earlier test that ends
            // during this one must not load that test's pending.plist instead.
            setStatic("pendingRequests", new RequestStore());
            Field count = SessionTracker.class.getDeclaredField("activityCount");
            count.setAccessible(true);
            count.set(SessionTracker.getInstance(), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    static void setStatic(String name, Object value) throws Exception {
        Field field = eMMaBaseSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(String name) throws Exception {
        Field field = eMMaBaseSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
    }

    static Host host() {
        return Robolectric.buildActivity(Host.class).create().get();
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        await("condition", 5000, condition);
    }

    /** Idles the main looper until the condition holds, for at most 8 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, 8000, condition);
    }

    private static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                StringBuilder calls = new StringBuilder();
                // service is set once a test runs with this application; the other tests use the same shared one.
                for (SdkService.Call call : service != null ? service.calls() : new ArrayList<SdkService.Call>()) {
                    calls.append("\n").append(call.operation).append(' ').append(call.json);
                }
                throw new AssertionError("timed out waiting for " + what + calls);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The app's session start is done: the start-session event arrived and the id is stored. */
    static void awaitStart() throws Exception {
        await("session start", () -> event("startSession") != null
                && prefs().getInt("eMMa_Internal_ID", 0) != 0);
    }

    /** The last stored event with this name, or null. */
    static CoreOperations.Event event(String name) {
        CoreOperations.Event found = null;
        for (CoreOperations.Event event : service.area(CoreOperations.class).events()) {
            if (event.name.equals(name)) {
                found = event;
            }
        }
        return found;
    }

    /** How many calls of the operation had this value for the key. */
    static int count(eMMaServerKeys.ServerKey operation, eMMaServerKeys.ServerKey key, String value) {
        int count = 0;
        for (SdkService.Call call : service.calls(operation)) {
            count += call.param(key).equals(value) ? 1 : 0;
        }
        return count;
    }

    /** The last call of the operation whose json has this key, or null. */
    static SdkService.Call call(eMMaServerKeys.ServerKey operation, String key) {
        SdkService.Call found = null;
        for (SdkService.Call call : service.calls(operation)) {
            if (call.json.has(key)) {
                found = call;
            }
        }
        return found;
    }

    /** The server's user with the id this device stored. */
    static SdkService.User user() {
        for (SdkService.User user : service.users()) {
            if (user.id == prefs().getInt("eMMa_Internal_ID", 0)) {
                return user;
            }
        }
        return null;
    }
}
