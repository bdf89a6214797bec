package com.solvalio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvalio.android.eMMaServerKeys.ServerKey;
import com.solvalio.android.eMMaServerKeys.ServerKeyNotFound;

import unnamed.GcmHelper;
import unnamed.PromoBanner;
import unnamed.SessionStartTask;
import unnamed.EmptyDialogClickListener;
import unnamed.AdCloseClickListener;
import unnamed.CookieSyncCallback;
import unnamed.AdDismissClickListener;
import unnamed.AdResetClickListener;
import unnamed.AdvertisingIdTask;
import unnamed.HeartbeatTask;
import unnamed.CouponParser;
import unnamed.WebServiceCallTask;
import unnamed.LocationTracker;
import unnamed.Order;
import unnamed.RequestStore;
import unnamed.Request;
import unnamed.SessionTracker;
import unnamed.UrlSchemeHandler;

/**
 * This class contains all methods related with eMMa service
 */
public class eMMaBaseSDK {

    /**
     * Shared context for views, dialogs and preferences. Most public entry points overwrite it
     * with their argument. showRichPush, closeAdBall, closeBanner, sendError and
     * isNetworkConnected all dereference whatever activity was set last, so those paths throw
     * while it is still null.
     */
    public static Activity currentActivity;

    /**
     * Coordinates of the last fix taken in startLocationTracking. addLocationParams treats both
     * coordinates being exactly 0 as having no fix and then sends neither of them.
     */
    public static double latitude;

    /**
     * Always written together with latitude from the same Location object, never on its own in
     * this class.
     */
    public static double longitude;

    /**
     * Sent by addLocationParams when non-null. processResponse and checkFilterInfo compare it by
     * exact string equality with the NAME of a CITY filter, so while it is null a CITY filter
     * never matches.
     */
    public static String city;

    /**
     * Sent when non-null and compared by exact equality with the NAME of a COUNTRY filter; a null
     * value never matches that filter.
     */
    public static String country;

    /**
     * Sent when non-null; unlike city and country, no promo filter reads it.
     */
    public static String state;

    /**
     * Added last in addLocationParams, after the debug line has printed the map, so it never shows
     * up in that log line.
     */
    public static String geolocation;

    /**
     * While true, onStart still reports the activity to SessionTracker but leaves sessionCount
     * alone. Neither the delayed SessionStartTask nor the last-push request fires in that state.
     */
    public static boolean sessionPaused = false;

    /**
     * Created on first use by getInstance and never reset; it only carries serverKeys and
     * webServiceUrl, while all other state is static.
     */
    private static eMMaBaseSDK instance;

    /**
     * Taken from the activity in the Activity variant of startPushSystem or in
     * getNotificationInfo. It receives the stored push message and tag through pushMessage and
     * pushTag.
     */
    private static eMMaNotificationInterface notificationListener;

    /**
     * Called with the new token in onGcmRegistered before that token is sent to the server as a
     * user update.
     */
    private static eMMaGCMRegistrationInterface gcmRegistrationListener;

    /**
     * Receives OnGetUserID and OnGetUserInfo. The call happens at once when the data is cached, or
     * later from processResponse when the matching pending flag was set.
     */
    private static eMMaUserInfoInterface userInfoListener;

    /**
     * Receives onAddeMMaTab with url, title, icon url and index when a tab promo answer arrives
     * for a fragment request.
     */
    private static eMMaPromoFragmentInterface promoFragmentListener;

    /**
     * Passed to the WebView built for a type 5 promo answer. Every checkForWebview call that gets
     * past the content-view check replaces it, null included.
     */
    private static eMMaWebViewInterface webViewListener;

    /**
     * Handed to the eMMaAdBall built for a type 15 answer; replaced by each checkForAdBall call
     * that reaches the request.
     */
    private static eMMaWebViewInterface adBallListener;

    /**
     * Set from the seven-argument checkForBanner. The shorter overloads pass null there, so
     * banners they request get no WebView listener.
     */
    private static eMMaWebViewInterface bannerWebViewListener;

    /**
     * Used for the WebView that showRichPush builds. checkForRichPushUrl keeps the previous value
     * when the activity does not implement eMMaWebViewInterface.
     */
    private static eMMaWebViewInterface richPushListener;

    /**
     * Maps ServerKey constants to the names used on the wire. getServerKeys creates it lazily, and
     * getKeyName replaces it with a fresh table when a key is missing.
     */
    private eMMaServerKeys serverKeys;

    private String webServiceUrl = null;

    /**
     * Gates every logDebug call; it is false by default, so nothing reaches Logcat until
     * setDebuggerOutput(true) is called.
     */
    private static boolean debuggerOutput = false;

    /**
     * True from the moment checkForRichPushUrl shows a rich push until a later checkForWebview
     * request or a rich-push check that finds no url. While true, a type 5 answer is neither
     * filtered nor shown.
     */
    private static boolean richPushShowing = false;

    /**
     * Read by startSession only. disableReportLocation stops later sessions from registering
     * listeners but leaves listeners that are already registered in place.
     */
    private static boolean trackLocation = true;

    private static boolean started = false;

    /**
     * Set by startPushSystem. While it is false, a changed GCM project id is still stored by
     * processResponse, but initPush is not run for it.
     */
    private static boolean pushEnabled = false;

    /**
     * True while a user request that asks for the stored user info is outstanding. getUserID and
     * getUserInfo do not send a second request while it is set. A successful type 1 or 4 answer
     * clears it, and so does onRequestFailed when a caller is waiting.
     */
    private static boolean userInfoFetching;

    /**
     * Set when getUserInfo had nothing to deliver. processResponse clears it and calls
     * OnGetUserInfo once the user info has arrived.
     */
    private static boolean userInfoPending;

    /**
     * Set when getUserID had no id to deliver. processResponse clears it and calls OnGetUserID
     * with the id taken from the answer.
     */
    private static boolean userIdPending;

    /**
     * Counts the onStart calls made while not paused. A count of 1 schedules the session start, 2
     * asks for the last push, and higher values trigger nothing more; nothing in this class lowers
     * it.
     */
    private static int sessionCount = 0;

    /**
     * The banner currently shown. closeBanner detaches and destroys it, and each accepted type 16
     * answer closes the old banner before building the next one.
     */
    private static PromoBanner bannerView;

    /**
     * WebView of the current promo or rich push. closeWebview destroys it and sets it back to
     * null, so a later promo starts from scratch.
     */
    private static WebView webView;

    /**
     * Container added at index 0 of the content view. It holds webView at its own index 0 and,
     * when closing is allowed, a close button aligned top-right.
     */
    private static RelativeLayout webViewContainer;

    /**
     * At most one AdBall is kept here, because each accepted type 15 answer calls closeAdBall
     * before creating the next one.
     */
    private static eMMaAdBall adBall;

    /**
     * One-shot callback: processResponse calls onBannerShow once and then sets it to null, so
     * every banner check needs a fresh listener.
     */
    private static eMMaBannerInterface bannerListener;

    /**
     * Set by each coupon call before its request is sent. An error status on a redeem or cancel
     * clears it after reporting false, while JSON coupon answers leave it set.
     */
    private static eMMaCouponsInterface couponsListener = null;

    /**
     * Holds the tasks of one restartFailedRequests pass; it is emptied when that pass ends.
     * clearSession drops the list, and getRunningRequests recreates it.
     */
    private static ArrayList<WebServiceCallTask> runningRequests;

    /**
     * Tasks waiting for the next retry pass. updateRetryTimer adds the sizes of this list and the
     * running list to decide whether the heartbeat timer runs.
     */
    private static ArrayList<WebServiceCallTask> failedRequests;

    /**
     * In-memory copy of the status requests stored in "pending.plist". getPendingRequests loads it
     * on first use; deletePendingRequests and clearSession drop it.
     */
    private static RequestStore pendingRequests;

    /**
     * Last request id handed out. It is loaded with the pending store and written to
     * "eMMa_idRequest" after every increment, so ids keep rising across restarts.
     */
    private static int requestCounter;

    /**
     * Heartbeat timer running HeartbeatTask; null whenever updateRetryTimer finds no queued task.
     */
    private static Timer retryTimer;

    /**
     * Time in ms of the last error report. It stays 0 until sendError first loads it from
     * "eMMa_LastTime_Key", which carries the one-hour limit across restarts.
     */
    private static long lastErrorTime;

    /**
     * Order being built by startOrder and addProduct. trackOrder sends it but leaves it in place,
     * so only the next startOrder replaces it.
     */
    private static Order currentOrder;

    private static boolean fetchingAdvertisingId = false;

    /**
     * Server-assigned user id cached from "eMMa_Internal_ID"; the value 0 means no id is known
     * yet, and hasInternalId then reloads it from preferences.
     */
    private static int internalId;

    /**
     * Cached JSON text of "eMMa_Internal_Data". saveInternalData rewrites the field and the
     * preference together, so the two stay equal.
     */
    private static String internalData;

    public static int getSessionCount() {
        return sessionCount;
    }

    /**
     * Returns its argument so a caller can chain; closeWebview later destroys this same reference.
     */
    public static WebView setWebView(WebView webView) {
        eMMaBaseSDK.webView = webView;
        return webView;
    }

    public static RelativeLayout setWebViewContainer(
            RelativeLayout webViewContainer) {
        eMMaBaseSDK.webViewContainer = webViewContainer;
        return webViewContainer;
    }

    /**
     * Sends only the base parameters through updateUser. With retrieveUserInfo true the server is
     * asked for the stored user info even when an internal id is already known.
     */
    public static void updateUserData(Context context, boolean retrieveUserInfo) {
        updateUserWithoutParams(context, retrieveUserInfo);
    }

    /**
     * @param sdk
     * @param context
     */
    public static void startSessionOn(eMMaBaseSDK sdk, Context context) {
        // Gives other classes a way to run the private startSession on a given instance.
        sdk.startSession(context);
    }

    public static boolean setFetchingAdvertisingId(boolean fetchingAdvertisingId) {
        eMMaBaseSDK.fetchingAdvertisingId = fetchingAdvertisingId;
        return fetchingAdvertisingId;
    }

    public static RelativeLayout getWebViewContainer() {
        return webViewContainer;
    }

    /**
     * Sends the last-push request straight away; requestLastPush performs no isSdkActive check.
     */
    public static void getLastPush(Context context) {
        requestLastPush(context);
    }

    public static WebView getWebView() {
        return webView;
    }

    /**
     * Moves every failed task into a retry pass; restartFailedRequests and retryRequest apply the
     * three-attempt limit.
     */
    public static void retryFailedRequests(Context context) {
        restartFailedRequests(context);
    }

    /**
     * The MD5 of device and build data is recomputed on every call; nothing is cached.
     */
    public static String getDeviceHash(Context context) {
        return computeDeviceHash(context);
    }

    public static boolean isFetchingAdvertisingId() {
        return fetchingAdvertisingId;
    }

    /**
     * Reads "eMMa_Already_Started", which markStartedIfNew sets after a successful request whose
     * task params contain "newUser".
     */
    public static boolean isAlreadyStarted(Context preferencesContext) {
        return readAlreadyStarted(preferencesContext);
    }

    /**
     * Sends the install as a new user and asks for its user info; see sendNewUser.
     */
    public static void newUser(Context context) {
        sendNewUser(context);
    }

    /**
     * Returns the shared instance of eMMa, creating it if needed.
     *
     * @return the instance of eMMa
     */
    public static eMMaBaseSDK getInstance() {
        // Lazily created on the first call and then reused for the rest of the process.
        if (instance == null) {
            instance = new eMMaBaseSDK();
        }
        return instance;
    }

    /**
     * @param context
     */
    private void startSession(Context context) {
        // Passing true lets a disabled SDK reactivate when the app key stored now differs from the
        // one it was disabled for. This is the only caller in this class that asks for
        // reactivation.
        if (isSdkActive(context, true)) {
            if (trackLocation) {
                // Listeners are registered only while trackLocation is still true, so
                // disableReportLocation must be called before the session starts to take effect
                // here.
                startLocationTracking(context);
            }
            // Replays stored status requests that are younger than the age limit, except webview
            // and tab checks. The store is then cleared in memory, before this session's own
            // requests are stored.
            resendPendingRequests(context, false);
            // Restarts the heartbeat from scratch even when nothing is queued; a later
            // updateRetryTimer call stops it again if the queues stay empty.
            startRetryTimer();
            try {
                // The start-session event goes through trackEvent, so it is also a type 14 status
                // request and is kept as pending until a 2xx answer.
                trackEvent(context, getInstance().getServerKeys().getKeyValue(
                        ServerKey.START_SESSION));
            } catch (ServerKeyNotFound e) {
                eMMaBaseSDK.logDebug("ERROR: Key not configured");
            }
            // Asks for the GCM project id on every session start. Case 12 of processResponse
            // reacts only when the returned id differs from the stored one.
            requestGcmProjectId(context);
        } else {
            // With the SDK still disabled, pending requests and both task lists are dropped again.
            clearSession(context);
        }
    }

    /**
     * @param application
     * @param appKey
     */
    public static void starteMMaSession(Application application, String appKey) {
        // The key table is created here, before anything in this start path calls getKeyName.
        if (eMMaBaseSDK.getInstance().serverKeys == null)
            eMMaBaseSDK.getInstance().setServerKeys(new eMMaServerKeys());
        eMMaBaseSDK.logDebug("Starting eMMa session");
        // The app key is stored before the advertising-id task starts, so requests built
        // afterwards read a non-empty api user and key from preferences.
        saveAppKey(application, appKey);
        // AdvertisingIdTask runs asynchronously. Until "eMMa_GoogleAID" is stored, sendRequest
        // parks every request in the failed list instead of running it.
        new AdvertisingIdTask().execute(application);
    }

    public void setWebServiceURL(String webServiceUrl) {
        this.webServiceUrl = webServiceUrl;
    }

    public String getWebServiceURL() {
        return webServiceUrl;
    }

    public static void disableReportLocation() {
        trackLocation = false;
    }

    /**
     * @param context
     */
    public static void enableTrackLocation(Context context) {
        // Registers location listeners right away, whether or not a session has started.
        trackLocation = true;
        startLocationTracking(context);
    }

    /**
     * @param context
     */
    private static void startLocationTracking(Context context) {
        // Fine permission covers both providers. GPS is asked for a last fix first, and the
        // network provider only when GPS gives none.
        if (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            try {
                // getLastKnownLocation can throw when the provider is missing or not allowed; the
                // catch leaves location null, so the network provider is tried next.
                location = lm
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                eMMaBaseSDK.logDebug("Not able to use gps");
            }
            // A new tracker is created on every call and registered as listener below, so repeated
            // calls add further listeners instead of replacing the first one.
            LocationTracker tracker = new LocationTracker(context, lm, 15000L);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // The last fix is stored in the tracker and sent right away, so the server gets a
                // position without waiting for the first update.
                tracker.setLastLocation(location);
                tracker.sendLocation();
            } else {
                location = lm
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    tracker.setLastLocation(location);
                    tracker.sendLocation();
                }
            }
            try {
                // Updates are requested at most hourly (3600000 ms) and only after 50 m of
                // movement. The same tracker listens to both providers, and a provider that throws
                // is only logged.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        3600000L, 50.0F, tracker);
            } catch (Exception e) {
                eMMaBaseSDK.logDebug("Not able to use gps");
            }
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        3600000L, 50.0F, tracker);
            } catch (Exception e) {
                eMMaBaseSDK.logDebug("Not able to get current location by NETWORK_PROVIDER");
            }
        } else if (hasPermission(context,
                "android.permission.ACCESS_COARSE_LOCATION")) {
            // With only coarse permission, just the network provider is used for the last fix and
            // for updates.
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            Location location = lm
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LocationTracker tracker = new LocationTracker(context, lm, 15000L);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Here the last fix is stored in the tracker but not sent at once, unlike in the
                // fine-permission branch.
                tracker.setLastLocation(location);
            }
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        3600000L, 50.0F, tracker);
            } catch (Exception e) {
                eMMaBaseSDK.logDebug("Not able to get current location by NETWORK_PROVIDER");
            }
        }
    }

    /**
     * Gets the version of eMMa SDK.
     *
     * @return String containing the version
     */
    public static String getSDKVersion() {
        return "2.5.2";
    }

    /**
     * Call this method with the argument <b>true</b> to see log information in
     * the device output it will be useful to debug your app.
     *
     * @param debuggerOutput boolean to set output enable or disable
     */
    public static void setDebuggerOutput(boolean debuggerOutput) {
        eMMaBaseSDK.debuggerOutput = debuggerOutput;
    }

    /**
     * Delivers the eMMa internal user id to the activity, which must implement
     * {@link eMMaUserInfoInterface}. If the id is not known yet it is requested.
     *
     * @param activity
     */
    public static void getUserID(Activity activity) {
        // The active check uses currentActivity, not the argument; with currentActivity still
        // null, isSdkActive treats the SDK as active.
        if (isSdkActive(currentActivity, false)) {
            if (activity instanceof eMMaUserInfoInterface) {
                userInfoListener = (eMMaUserInfoInterface) activity;
                // An id that is cached or stored in preferences is delivered synchronously,
                // without any request.
                if (hasInternalId(activity)) {
                    userInfoListener.OnGetUserID(internalId);
                } else {
                    // Marks the request so processResponse can deliver the id when the user answer
                    // arrives. If a user-info fetch is already running, no second one is started.
                    userIdPending = true;
                    if (!userInfoFetching) {
                        updateUserWithoutParams(activity, true);
                    }
                }
            } else {
                eMMaBaseSDK.logDebug("getUserId: context is not an eMMaUserInfoInterface!");
            }
        }
    }

    /**
     * @param activity
     * @return the stored UDID of the user, or null if not available
     */
    public static String getUserUDID(Activity activity) {
        // A cached internalData skips the preferences read. A missing, empty or malformed "udid"
        // ends in the catch, and null is returned.
        if (internalData != null || hasInternalData(activity)) {
            try {
                return new JSONObject(internalData).getString("udid");
            } catch (Exception e) {
                eMMaBaseSDK.logDebug("Error meanwhile recovering UDID");
            }
        }
        return null;
    }

    /**
     * Delivers the stored user info to the activity, which must implement
     * {@link eMMaUserInfoInterface}. If the info is not known yet it is requested.
     *
     * @param activity
     */
    public static void getUserInfo(Activity activity) {
        if (isSdkActive(currentActivity, false)) {
            if (activity instanceof eMMaUserInfoInterface) {
                userInfoListener = (eMMaUserInfoInterface) activity;
                // Both the id and the user data must be known; if either is missing, a user update
                // that asks for the info is sent instead.
                if (hasInternalId(activity) && hasInternalData(activity)) {
                    try {
                        // The cached text is parsed anew on each call, so every listener call gets
                        // its own JSONObject.
                        userInfoListener.OnGetUserInfo(new JSONObject(internalData));
                    } catch (JSONException e) {
                        eMMaBaseSDK.logDebug("JSON exception: " + internalData);
                    }
                } else {
                    userInfoPending = true;
                    if (!userInfoFetching) {
                        updateUserWithoutParams(activity, true);
                    }
                }
            } else {
                eMMaBaseSDK.logDebug("getUserInfo: context is not an eMMaUserInfoInterface!");
            }
        }
    }

    /**
     * @param eventName
     */
    public static void trackEvent(String eventName) {
        // Uses currentActivity as context. Before any activity is set, trackEvent gets null, and
        // the outer catch there absorbs the resulting exception.
        trackEvent(currentActivity, eventName);
    }

    /**
     * Tracks an event. Names longer than 255 characters are shortened.
     *
     * @param context
     * @param eventName
     */
    public static void trackEvent(Context context, String eventName) {
        try {
            if (isSdkActive(context, false)) {
                // Empty names are not tracked; a null name throws inside the try, and the outer
                // catch absorbs it.
                if (eventName.length() > 0) {
                    if (eventName.length() > 255) {
                        // Example: a 300-character name keeps characters 0 to 254 and loses the
                        // last 45.
                        eventName = eventName.substring(0, 255);
                        eMMaBaseSDK.logDebug("Your event is larger than 255 characters. It will be shortened:"
                                + eventName);
                    }
                    // The advertising id may still be empty here; putGoogleAid fills it into the
                    // json field just before the request runs.
                    String googleAid = getGoogleAid(context);
                    String deviceId = getDeviceId(context);
                    String device = Build.MODEL == null ? "Undefined"
                            : Build.MODEL;
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.UDID), googleAid);
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID), deviceId);
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE), device);
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.EVENT_NAME), eventName);
                    // Device-local time without a zone; only updateUser sends the timezone offset
                    // next to it.
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.TIMESTAMP), getTimestamp());
                    // The location keys go into the same map that becomes the JSON payload.
                    eMMaBaseSDK.addLocationParams(params);
                    if (params != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(params);
                            // Envelope shared by all requests: credentials and operation name as
                            // plain fields, the event data as a single JSON string under "json".
                            Map<String, String> dataZipped = new HashMap<String, String>();
                            dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
                            dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
                            dataZipped.put("operation", getKeyName(ServerKey.TRACKEVENT));
                            dataZipped.put("json", jsonObject.toString());
                            Map<String, Object> myParams = new HashMap<String, Object>();
                            // These are task params, not payload. onRequestFinished passes them to
                            // the post-success hooks, where this flag changes nothing.
                            myParams.put(getKeyName(ServerKey.TRACKEVENT), "1");
                            // Kind 1 expects a numeric status, so the event stays in the pending
                            // store until a 2xx answer arrives; type 14 identifies it in the
                            // handlers.
                            eMMaBaseSDK.sendRequest(context, dataZipped, 1, myParams, 14);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    eMMaBaseSDK.logDebug("Event Name lenght=0. Not tracking");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getKeyName(ServerKey key) {
        // Delegates with retried false, so a missing key triggers one table reset before falling
        // back to "Default_Key".
        return getKeyName(key, false);
    }

    /**
     * @param key
     * @param retried true when the server keys were already reset once
     * @return the configured value of the key, or "Default_Key"
     */
    private static String getKeyName(ServerKey key, boolean retried) {
        String keyValue;
        try {
            // A ServerKeyNotFound replaces the key table once and looks the key up again. A second
            // miss in the retried call returns "Default_Key".
            keyValue = getInstance().getServerKeys().getKeyValue(key);
        } catch (ServerKeyNotFound e) {
            if (!retried) {
                getInstance().setServerKeys(new eMMaServerKeys());
                keyValue = getKeyName(key, true);
            } else {
                keyValue = "Default_Key";
            }
        } catch (NullPointerException e) {
            eMMaBaseSDK.logDebug("SeverKeys: " + getInstance().getServerKeys());
            keyValue = "Default_Key";
        }
        return keyValue;
    }

    /**
     * Logs in a user. Without userId and email the stored credentials are used.
     *
     * @param appContext
     * @param userId
     * @param email
     * @param extras     custom user attributes, keys reserved by eMMa are not allowed
     */
    @SuppressWarnings("unchecked")
    public static void loginUserID(Context appContext, String userId,
                                   String email, Map<String, String> extras) {
        try {
            if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
                // One reserved key in extras aborts the whole login, not just that entry; the
                // debug log names the first reserved key found.
                boolean hasReservedKey = false;
                if (extras != null) {
                    for (String k : extras.keySet()) {
                        if (eMMaBaseSDK.getInstance().serverKeys
                                .isReservedKey(k)) {
                            hasReservedKey = true;
                            eMMaBaseSDK
                                    .logDebug("Tag "
                                            + k
                                            + " invalid. Use another key name not reserved by eMMa");
                            break;
                        }
                    }
                }
                if (hasReservedKey)
                    return; // exit loginUserId
                String googleAid = getGoogleAid(appContext);
                String deviceId = getDeviceId(appContext);
                String device = Build.MODEL == null ? "Undefined"
                        : Build.MODEL;
                String customer_id = null;
                String mail = null;
                boolean canLog = true;
                Map<String, Object> params = null;
                // Both userId and email are needed to log in explicitly. If either one is null,
                // the credentials stored by an earlier successful login or register are used
                // instead.
                if (userId != null && email != null) {
                    params = new HashMap<String, Object>();
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.UDID), googleAid);
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID),
                            deviceId);
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE), device);
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.CUSTOMER_ID),
                            userId);
                    params.put(eMMaBaseSDK.getKeyName(ServerKey.EMAIL), email);
                    customer_id = userId;
                    mail = email;

                } else {

                    String[] loginInfo = eMMaBaseSDK
                            .getUserCredentials(appContext);
                    // Stored credentials count as present when the user id is not "Undefined"; the
                    // stored mail may still be "Undefined" and is then sent as is.
                    if (!loginInfo[1].equals("Undefined")) {
                        mail = loginInfo[0];
                        customer_id = loginInfo[1];
                        params = new HashMap<String, Object>();
                        params.put(eMMaBaseSDK.getKeyName(ServerKey.UDID),
                                googleAid);
                        params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID),
                                deviceId);
                        params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE),
                                device);
                        params.put(
                                eMMaBaseSDK.getKeyName(ServerKey.CUSTOMER_ID),
                                customer_id);
                        params.put(eMMaBaseSDK.getKeyName(ServerKey.EMAIL),
                                mail);

                    } else {
                        // Nothing given and nothing stored: the login is skipped without a log
                        // line.
                        canLog = false;
                    }
                }
                if (canLog) {
                    addLocationParams(params);

                    if (params != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(params);
                            Map<String, String> dataZipped = new HashMap<String, String>();
                            dataZipped.put("apiUser",
                                    eMMaBaseSDK.getApiUser(appContext));
                            dataZipped.put("apiKey",
                                    eMMaBaseSDK.getApiKey(appContext));
                            dataZipped.put("operation",
                                    getKeyName(ServerKey.FIRSTLOGIN));
                            dataZipped.put("json", jsonObject.toString());
                            Map<String, Object> myParams = new HashMap<String, Object>();
                            // The user id and mail travel as task params so that
                            // saveUserCredentials can store them after a successful answer. Extras
                            // travel the same way and are then sent through updateUser.
                            myParams.put(eMMaBaseSDK.getKeyName(ServerKey.USERID),
                                    customer_id);
                            myParams.put(eMMaBaseSDK.getKeyName(ServerKey.MAIL),
                                    mail);
                            myParams.put(eMMaBaseSDK.getKeyName(ServerKey.LOGIN),
                                    "1");
                            if (extras != null)
                                myParams.put(eMMaBaseSDK.getKeyName(ServerKey.EXTRAS), extras);
                            // Type 3 with a status answer, so the login stays in the pending store
                            // until the server accepts it.
                            eMMaBaseSDK.sendRequest(appContext, dataZipped,
                                    1, myParams, 3);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions anywhere in the login, including from getUserCredentials, only produce
            // this log line.
            eMMaBaseSDK.logDebug("Error login User " + e.getMessage());
        }

    }

    public static void loginUserID(Context appContext, String userId, String email) {
        loginUserID(appContext, userId, email, null);
    }

    /**
     * @param params
     */
    private static void addLocationParams(Map<String, Object> params) {
        // Both coordinates are sent as strings when at least one is non-zero. For example, 40.4
        // and 0.0 are sent, while 0.0 and 0.0 are not.
        if (latitude != 0 || longitude != 0) {
            params.put(eMMaBaseSDK.getKeyName(ServerKey.LATITUDE), String.valueOf(latitude));
            params.put(eMMaBaseSDK.getKeyName(ServerKey.LONGITUDE), String.valueOf(longitude));
        }
        if (city != null)
            params.put(eMMaBaseSDK.getKeyName(ServerKey.CITY), city);
        if (country != null)
            params.put(eMMaBaseSDK.getKeyName(ServerKey.COUNTRY), country);
        if (state != null)
            params.put(eMMaBaseSDK.getKeyName(ServerKey.STATE), state);

        eMMaBaseSDK.logDebug("Registering User (ID=2) withParam:" + params.toString());
        // Added after the log line above, so geolocation never appears in that log output.
        if (geolocation != null)
            params.put(eMMaBaseSDK.getKeyName(ServerKey.GEOLOCATION), geolocation);
    }

    /**
     * @param appContext
     */
    @SuppressWarnings("unchecked")
    public static void loginDefault(Context appContext) {
        // Logs in again with the credentials stored by an earlier successful login or register;
        // with none stored nothing is sent.
        loginUserID(appContext, null, null, null);
    }

    /**
     * Registers a user with its customer id and email.
     *
     * @param appContext
     * @param userId     The ID of the user
     * @param email      The email of the user
     * @param extras     custom user attributes, keys reserved by eMMa are not allowed
     */
    public static void registerUserID(Context appContext, String userId,
                                      String email, Map<String, String> extras) {
        // Unlike loginUserID, the active check here uses the context argument rather than
        // currentActivity.
        if (isSdkActive(appContext, false)) {
            boolean hasReservedKey = false;
            if (extras != null) {
                for (String k : extras.keySet()) {
                    if (eMMaBaseSDK.getInstance().getServerKeys()
                            .isReservedKey(k)) {
                        hasReservedKey = true;
                        eMMaBaseSDK
                                .logDebug("Tag "
                                        + k
                                        + " invalid. Use another key name not reserved by eMMa");
                        break;
                    }
                }
            }
            if (hasReservedKey)
                return; // exit registerUserID

            String googleAid = getGoogleAid(appContext);
            String deviceId = getDeviceId(appContext);
            String device = Build.MODEL == null ? "Undefined"
                    : Build.MODEL;
            // No fallback to stored credentials here: the given userId and email are placed into
            // the payload as they are.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(eMMaBaseSDK.getKeyName(ServerKey.UDID), googleAid);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID), deviceId);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE), device);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.CUSTOMER_ID), userId);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.EMAIL), email);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.TIMESTAMP), getTimestamp());

            eMMaBaseSDK.addLocationParams(params);

            if (params != null) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    Map<String, String> dataZipped = new HashMap<String, String>();
                    dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(appContext));
                    dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(appContext));
                    dataZipped.put("operation", getKeyName(ServerKey.NEWREGISTER));
                    dataZipped.put("json", jsonObject.toString());
                    Map<String, Object> myParams = new HashMap<String, Object>();
                    // After a successful answer, saveUserCredentials stores these as the current
                    // user, so later loginDefault, order and promo calls use them.
                    myParams.put(eMMaBaseSDK.getKeyName(ServerKey.USERID), userId);
                    myParams.put(eMMaBaseSDK.getKeyName(ServerKey.MAIL), email);
                    myParams.put(eMMaBaseSDK.getKeyName(ServerKey.REGISTER), "1");
                    if (extras != null)
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.EXTRAS), extras);
                    // Type 2 with a status answer, kept as pending until the server accepts it.
                    eMMaBaseSDK.sendRequest(appContext, dataZipped, 1, myParams,
                            2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void registerUserID(Context appContext, String userId,
                                      String email) {
        registerUserID(appContext, userId, email, null);
    }

    /**
     * @param appContext
     * @param params
     */
    @SuppressWarnings("unchecked")
    public static void trackExtraUserInfo(Context appContext,
                                          Map<String, String> params) {
        try {
            if (isSdkActive(appContext, false)) {
                boolean hasReservedKey = false;
                if (params != null) {
                    for (String k : params.keySet()) {
                        if (eMMaBaseSDK.getInstance().getServerKeys()
                                .isReservedKey(k)) {
                            hasReservedKey = true;
                            eMMaBaseSDK
                                    .logDebug("Tag "
                                            + k
                                            + " invalid. Use another key name not reserved by eMMa");
                            break;
                        }
                    }
                }
                if (hasReservedKey)
                    return;
                eMMaBaseSDK.logDebug("Tracking extra info");
                if (params != null) {
                    Map<String, Object> userParams = new HashMap<String, Object>();
                    // The values are copied into an Object map because updateUser takes
                    // Map<String, Object>; they stay Strings, as updateUser requires.
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        userParams.put(e.getKey(), e.getValue());
                    }
                    // The server is asked for user info only while no internal id is stored.
                    updateUser(appContext, userParams, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param activity
     */
    public static void onStart(Activity activity) {
        // Stored before any check, so later calls made from this activity have a context even when
        // the SDK is disabled.
        eMMaBaseSDK.currentActivity = activity;
        // SessionTracker hears every start, paused or not; its session times come back through
        // updateUser as the average session time.
        SessionTracker.getInstance().onActivityStarted(activity);
        if (!sessionPaused) {
            sessionCount++;
            // The first counted start posts SessionStartTask 5000 ms later on the looper of the
            // calling thread.
            if (sessionCount == 1) {
                Handler handler = new Handler();
                handler.postDelayed(new SessionStartTask(activity), 5000L);
            } else if (sessionCount == 2 && !sessionPaused) {
                requestLastPush(activity);
            }
        }
    }

    /**
     * @param activity
     */
    public static void onStop(Activity activity) {
        // Only forwards to SessionTracker; sessionCount is not lowered.
        SessionTracker.getInstance().onActivityStopped(activity);
    }

    public static void startOrder(Activity activity, String orderId,
                                  String userId, float total, String currencyCode,
                                  String couponCode, Map<String, String> extraParams) {
        // The active check uses the previous currentActivity before it is replaced with the given
        // activity.
        if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
            eMMaBaseSDK.currentActivity = activity;
            eMMaBaseSDK.logDebug("Starting order");
            // An order that was started but not tracked is dropped without being sent.
            if (currentOrder != null) {
                eMMaBaseSDK.logDebug("Emptying previous order");
                currentOrder = null;
            }
            String customerId = null;
            // The customer id comes from the argument or from the stored credentials. With
            // neither, no order is created, currentOrder stays null, and addProduct and
            // setCurrency only log errors.
            if (userId != null) {
                customerId = userId;
            } else {
                String[] loginInfo = getUserCredentials(activity);
                if (!loginInfo[1].equals("Undefined")) {
                    customerId = loginInfo[1];
                }
            }
            if (customerId != null) {
                eMMaBaseSDK.logDebug("Creating order for customerID:" + customerId);
                currentOrder = new Order(orderId, customerId, total, currencyCode,
                        couponCode, extraParams);
            }
        }
    }

    /**
     * @param activity
     * @param orderId
     * @param userId
     * @param total
     * @param extraParams
     */
    public static void startOrder(Activity activity, String orderId,
                                  String userId, float total, Map<String, String> extraParams) {
        // The overloads below all end in the seven-argument startOrder, passing null for any
        // missing currency, coupon or extras.
        startOrder(activity, orderId, userId, total, null, null, extraParams);
    }

    /**
     * @param activity
     * @param orderId
     * @param userId
     * @param total
     * @param currencyCode
     * @param couponCode
     */
    public static void startOrder(Activity activity, String orderId,
                                  String userId, float total, String currencyCode,
                                  String couponCode) {
        startOrder(activity, orderId, userId, total, currencyCode, couponCode,
                null);
    }

    /**
     * @param activity
     * @param orderId
     * @param userId
     * @param total
     */
    public static void startOrder(Activity activity, String orderId,
                                  String userId, float total) {
        startOrder(activity, orderId, userId, total, null, null);
    }

    /**
     * @param activity
     * @param orderId
     * @param total
     */
    public static void startOrder(Activity activity, String orderId, float total) {
        // Without a userId the stored credentials decide whether any order is created at all.
        startOrder(activity, orderId, null, total, null, null);
    }

    /**
     * @param activity
     * @param orderId
     * @param total
     * @param currencyCode
     * @param couponCode
     * @param extraParams
     */
    public static void startOrder(Activity activity, String orderId,
                                  float total, String currencyCode, String couponCode,
                                  Map<String, String> extraParams) {
        startOrder(activity, orderId, null, total, currencyCode, couponCode,
                extraParams);
    }

    /**
     * @param activity
     * @param orderId
     * @param total
     * @param currencyCode
     * @param couponCode
     */
    public static void startOrder(Activity activity, String orderId,
                                  float total, String currencyCode, String couponCode) {
        startOrder(activity, orderId, null, total, currencyCode, couponCode,
                null);
    }

    /**
     * @param activity
     * @param orderId
     * @param total
     * @param extraParams
     */
    public static void startOrder(Activity activity, String orderId,
                                  float total, Map<String, String> extraParams) {
        startOrder(activity, orderId, null, total, null, null,
                extraParams);
    }

    /**
     * @param productId
     * @param productName
     * @param qtd
     * @param eur
     * @param extraParams
     */
    public static void addProduct(String productId, String productName,
                                  float qtd, float eur, Map<String, String> extraParams) {
        if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
            // Products are only added to an order that was started with a known customer id.
            if (currentOrder != null) {
                currentOrder.addProduct(productId, productName, qtd, eur, extraParams);
                eMMaBaseSDK.logDebug("Product added. CurrentOrder:"
                        + currentOrder.toMap().toString());
            } else {
                eMMaBaseSDK.logDebug("Error: Order not started");
            }
        }
    }

    /**
     * @param productId
     * @param productName
     * @param qtd
     * @param eur
     */
    public static void addProduct(String productId, String productName,
                                  float qtd, float eur) {
        addProduct(productId, productName, qtd, eur, null);
    }

    /**
     * @param code
     */
    public static void setCurrency(String code) {
        if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
            if (currentOrder != null) {
                currentOrder.setCurrency(code);
            } else {
                eMMaBaseSDK.logDebug("Error: Order not started");
            }
        }
    }

    /**
     * @param context
     */
    public static void trackOrder(Activity context) {
        if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
            eMMaBaseSDK.currentActivity = context;
            String googleAid = getGoogleAid(context);
            String deviceId = getDeviceId(context);
            String device = Build.MODEL == null ? "Undefined"
                    : Build.MODEL;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(eMMaBaseSDK.getKeyName(ServerKey.UDID), googleAid);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID), deviceId);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE), device);
            params.put(eMMaBaseSDK.getKeyName(ServerKey.TIMESTAMP), getTimestamp());
            // Without a started order the purchase is still sent, carrying only device, timestamp,
            // push and location data. currentOrder is left in place after the send.
            Map<String, Object> orderParams = getOrderParams();
            if (orderParams != null) {
                params.putAll(orderParams);
            }
            // Reading the seen-push list also deletes its file, so each seen push id is reported
            // with only one purchase.
            ArrayList<String> seenPushes = eMMaBaseSDK.getPushSeenList(context);
            // A missing or empty list adds no push key to the payload.
            if (seenPushes != null && seenPushes.size() > 0)
                params.put(eMMaBaseSDK.getKeyName(ServerKey.PUSHID), new JSONArray(seenPushes));
            eMMaBaseSDK.addLocationParams(params);

            if (params != null) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    Map<String, String> dataZipped = new HashMap<String, String>();
                    dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
                    dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
                    dataZipped.put("operation", eMMaBaseSDK
                            .getKeyName(ServerKey.ADDPURCHASE));
                    dataZipped.put("json", jsonObject.toString());
                    // Type 6 with a status answer. onRequestFinished accepts a 299 status but logs
                    // a currency warning for it.
                    eMMaBaseSDK.sendRequest(context, dataZipped, 1, null,
                            6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param context
     * @param orderId
     */
    public static void cancelOrder(Activity context, String orderId) {
        if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
            eMMaBaseSDK.currentActivity = context;
            String[] loginInfo = eMMaBaseSDK.getUserCredentials(context);
            String customerId = null;
            // Cancelling needs stored credentials; without them the call does nothing and sends
            // nothing.
            if (!loginInfo[1].equals("Undefined")) {
                customerId = loginInfo[1];
                String googleAid = getGoogleAid(context);
                String deviceId = getDeviceId(context);
                String device = Build.MODEL == null ? "Undefined"
                        : Build.MODEL;
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(eMMaBaseSDK.getKeyName(ServerKey.UDID), googleAid);
                params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID), deviceId);
                params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE), device);
                params.put(eMMaBaseSDK.getKeyName(ServerKey.ORDER_ID), orderId);
                params.put(eMMaBaseSDK.getKeyName(ServerKey.CUSTOMER_ID), customerId);
                params.put(eMMaBaseSDK.getKeyName(ServerKey.ESTADO), "1");
                params.put(eMMaBaseSDK.getKeyName(ServerKey.TIMESTAMP), getTimestamp());
                if (params != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        Map<String, String> dataZipped = new HashMap<String, String>();
                        dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
                        dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
                        dataZipped.put("operation", eMMaBaseSDK
                                .getKeyName(ServerKey.UPDATEPURCHASE));
                        dataZipped.put("json", jsonObject.toString());
                        eMMaBaseSDK.logDebug("Canceling order (ID=7) withParam:"
                                + params.toString());
                        // Type 7 with a status answer, kept as pending until accepted.
                        eMMaBaseSDK.sendRequest(context, dataZipped, 1, null,
                                7);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets the URL schemes of your App. When a url opened from an eMMa WebView
     * starts with one of these schemes it is opened with an
     * {@link Intent#ACTION_VIEW} intent instead.
     *
     * @param scheme The URL schemes to be used with the SDK WebView.
     */
    public static void setUrlSchemeForWebView(String... scheme) {
        // Replaces the whole scheme list. Schemes are given without "://", which handleUrlScheme
        // appends; calling this with no arguments leaves an empty list, and no url then matches.
        UrlSchemeHandler urlSchemeHandler = UrlSchemeHandler.getInstance();
        urlSchemeHandler.setSchemes(Arrays.asList(scheme));
    }

    /**
     * Checks if a WebView campaign is configured for this app and, if so,
     * adds it to the content view of the activity.
     *
     * @param activity
     */
    public static void checkForWebview(Activity activity) {
        // The overloads below fill the missing close button, label and query params with null and
        // end in the five-argument checkForWebview.
        eMMaBaseSDK.checkForWebview(activity, null, null, null);
    }

    public static void checkForWebview(Activity activity, Button customButton) {
        eMMaBaseSDK.checkForWebview(activity, customButton, null, null);
    }

    public static void checkForWebview(Activity activity, String referralLabel) {
        eMMaBaseSDK.checkForWebview(activity, null, referralLabel, null);
    }

    public static void checkForWebview(Activity activity,
                                       Map<String, String> params) {
        eMMaBaseSDK.checkForWebview(activity, null, null, params);
    }

    public static void checkForWebview(Activity activity, Button customButton,
                                       String referralLabel) {
        eMMaBaseSDK.checkForWebview(activity, customButton, referralLabel, null);
    }

    public static void checkForWebview(Activity activity, Button customButton,
                                       Map<String, String> params) {
        eMMaBaseSDK.checkForWebview(activity, customButton, null, params);
    }

    public static void checkForWebview(Activity activity, String referralLabel,
                                       Map<String, String> params) {
        eMMaBaseSDK.checkForWebview(activity, null, referralLabel, params);
    }

    /**
     * please use checkForWebview(Activity activity, Button customCloseButton)
     *
     * @param activity          The parent Activity where the WebView should be placed
     * @param customCloseButton
     */
    @Deprecated
    public static void checkForWebviewWithCustomCloseButton(Activity activity,
                                                            Button customCloseButton) {
        eMMaBaseSDK.checkForWebview(activity, customCloseButton, null, null);
    }

    /**
     * Uses the activity as listener if it implements {@link eMMaWebViewInterface}.
     *
     * @param activity          The parent Activity where the WebView should be placed
     * @param customCloseButton
     * @param referralLabel     Campaign's Label
     * @param params            Url Query params added to the WebView url.
     */
    public static void checkForWebview(Activity activity,
                                       Button customCloseButton, String referralLabel,
                                       Map<String, String> params) {
        // The activity becomes the listener only when it implements the interface; otherwise null
        // replaces any listener set by an earlier call.
        if (activity instanceof eMMaWebViewInterface) {
            eMMaBaseSDK.checkForWebview(activity, customCloseButton, referralLabel, params,
                    (eMMaWebViewInterface) activity);
        } else {
            eMMaBaseSDK.checkForWebview(activity, customCloseButton, referralLabel, params, null);
        }
    }

    /**
     * @param activity          The parent Activity where the WebView should be placed
     * @param customCloseButton
     * @param referralLabel     Campaign's Label
     * @param params            Url Query params added to the WebView url.
     * @param listener          eMMaWebViewInterface
     */
    @SuppressWarnings("unchecked")
    public static void checkForWebview(Activity activity,
                                       Button customCloseButton, String referralLabel,
                                       Map<String, String> params, eMMaWebViewInterface listener) {
        try {
            if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
                ViewGroup viewLayout = (ViewGroup) activity
                        .findViewById(android.R.id.content);
                eMMaBaseSDK.logDebug("Init checking for promo on WebView");

                // With no content view nothing is sent, and currentActivity and the listener keep
                // their earlier values.
                if (viewLayout == null) {
                    eMMaBaseSDK.logDebug("Null ViewGroup. Quitting");
                    return;
                }

                eMMaBaseSDK.currentActivity = activity;
                // Stored globally, so the answer that arrives uses the listener of the most recent
                // call, not necessarily of the call that sent it.
                eMMaBaseSDK.webViewListener = listener;
                String googleAid = getGoogleAid(activity);
                String deviceId = getDeviceId(activity);
                String device = Build.MODEL == null ? "Undefined"
                        : Build.MODEL;
                Map<String, Object> requestParams = new HashMap<String, Object>();
                requestParams.put(eMMaBaseSDK.getKeyName(ServerKey.UDID), googleAid);
                requestParams.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID), deviceId);
                requestParams.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE), device);
                requestParams.put(eMMaBaseSDK.getKeyName(ServerKey.TIMESTAMP), getTimestamp());
                if (referralLabel != null)
                    requestParams.put(eMMaBaseSDK.getKeyName(ServerKey.WEBVIEW_LABEL),
                            referralLabel);
                String[] loginInfo = eMMaBaseSDK.getUserCredentials(activity);
                // The customer id is sent only while credentials are stored.
                if (!loginInfo[1].equals("Undefined")) {
                    String customerId = loginInfo[1];
                    requestParams.put(eMMaBaseSDK.getKeyName(ServerKey.CUSTOMER_ID), customerId);
                }
                if (requestParams != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(requestParams);
                        Map<String, String> dataZipped = new HashMap<String, String>();
                        dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(activity));
                        dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(activity));
                        dataZipped.put("operation", eMMaBaseSDK
                                .getKeyName(ServerKey.CHECKWEBVIEW));
                        dataZipped.put("json", jsonObject.toString());
                        eMMaBaseSDK.logDebug("CheckingWebView (ID=5) withParam:"
                                + requestParams.toString());
                        Map<String, Object> myParams = new HashMap<String, Object>();
                        // Views and buttons travel only in the task params, never in the payload;
                        // case 5 of processResponse reads them back under the same key names.
                        if (customCloseButton != null)
                            myParams.put(eMMaBaseSDK.getKeyName(ServerKey.CUSTOMBUTTONWEBVIEW),
                                    customCloseButton);
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.VIEWLAYOUT), viewLayout);
                        if (params != null && !params.isEmpty()) {
                            // Joins the entries as k=v pairs with "&" and drops the leading "&".
                            // For example, {a=1, b=2} gives "a=1&b=2" in map order. An empty map
                            // adds no params.
                            String queryParams = "";
                            Iterator<Map.Entry<String, String>> it = params
                                    .entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, String> pairs = it.next();
                                queryParams += "&" + pairs.getKey() + "="
                                        + pairs.getValue();
                            }
                            queryParams = queryParams.substring(1);
                            myParams.put(eMMaBaseSDK.getKeyName(ServerKey.WEBVIEWPARAMS),
                                    queryParams);
                        }
                        // Kind 0 requests are not kept in the pending store, so a lost webview
                        // check is not replayed after a restart.
                        eMMaBaseSDK.sendRequest(activity, dataZipped, 0, myParams,
                                5);
                        // Reset once the request is handed off. A rich push shown before the
                        // answer arrives sets the flag back to true, and processResponse then
                        // drops the promo.
                        richPushShowing = false;
                    } catch (Exception e) {
                        eMMaBaseSDK.logDebug("Exception with checkforwebview parser");
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if a WebView was closed
     */
    public static boolean closeWebview() {
        boolean webViewClosed = false;
        // Closes only when both the container and the WebView exist; returns false otherwise and
        // touches nothing.
        if (isSdkActive(currentActivity, false) && webViewContainer != null && webView != null) {
            webViewContainer.setVisibility(View.GONE);
            webViewContainer.removeAllViews();
            eMMaWebView.campaignId = null;
            // The WebView is destroyed after the container has removed all its views, then both
            // references are cleared.
            webView.destroy();
            webViewContainer = null;
            webView = null;
            webViewClosed = true;
        }
        return webViewClosed;
    }

    /**
     * @param activity
     * @param tabHost
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost) {
        // Every TabHost overload sets currentActivity and delegates with checkForFragment false; a
        // null tabHost makes checkForPromo quit before sending.
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, null, false, null, null, null);
    }

    /**
     * @param activity
     * @param tabHost
     * @param params
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              Map<String, String> params) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, null, false, null, null, params);
    }

    /**
     * Callback GO BACK button
     *
     * @param activity
     * @param tabHost
     * @param onBackListener
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              eMMaOnBackInterface onBackListener) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, null, false, onBackListener, null, null);
    }

    /**
     * @param activity
     * @param tabHost
     * @param onBackListener
     * @param params
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              eMMaOnBackInterface onBackListener, Map<String, String> params) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, null, false, onBackListener, null, params);
    }

    /**
     * @param activity
     * @param tabHost
     * @param tab
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              TabHost.TabSpec tab) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, tab, false, null, null, null);
    }

    /**
     * @param activity
     * @param tabHost
     * @param tab
     * @param params
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              TabHost.TabSpec tab, Map<String, String> params) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, tab, false, null, null, params);
    }

    /**
     * @param activity
     * @param tabHost
     * @param tab
     * @param onBackListener Callback GO BACK button
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              TabHost.TabSpec tab, eMMaOnBackInterface onBackListener) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, tab, false, onBackListener, null, null);
    }

    /**
     * @param activity
     * @param tabHost
     * @param tab
     * @param onBackListener
     * @param params
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              TabHost.TabSpec tab, eMMaOnBackInterface onBackListener,
                                              Map<String, String> params) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, tab, false, onBackListener, null, params);
    }

    /**
     * @param activity
     * @param tabHost
     * @param tab
     * @param onBackListener
     * @param titlebar
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              TabHost.TabSpec tab, eMMaOnBackInterface onBackListener, int titlebar) {
        eMMaBaseSDK.currentActivity = activity;
        // The title bar value is boxed so checkForPromo can tell a missing value (null) from a
        // given one.
        checkForPromo(activity, tabHost, tab, false, onBackListener, Integer.valueOf(titlebar), null);
    }

    /**
     * @param activity
     * @param tabHost
     * @param tab
     * @param onBackListener
     * @param titlebar
     * @param params
     */
    public static void checkForPromoOnTabHost(Activity activity, TabHost tabHost,
                                              TabHost.TabSpec tab, eMMaOnBackInterface onBackListener, int titlebar,
                                              Map<String, String> params) {
        eMMaBaseSDK.currentActivity = activity;
        checkForPromo(activity, tabHost, tab, false, onBackListener, Integer.valueOf(titlebar), params);
    }

    /**
     * @param fragment
     */
    public static void checkForPromoFragment(eMMaPromoFragmentInterface fragment) {
        if (fragment instanceof Context) {
            currentActivity = (Activity) fragment;
            // The fragment interface later receives the tab through onAddeMMaTab when a valid tab
            // promo arrives.
            eMMaBaseSDK.promoFragmentListener = fragment;
            checkForPromo(currentActivity, null, null, true, null, null, null);
        } else {
            eMMaBaseSDK
                    .logDebug("checkForPromoFragment: ctx is not a Context class");
        }
    }

    /**
     * @param fragment
     * @param params
     */
    public static void checkForPromoFragment(
            eMMaPromoFragmentInterface fragment, Map<String, String> params) {
        if (fragment instanceof Activity) {
            currentActivity = (Activity) fragment;
            eMMaBaseSDK.promoFragmentListener = fragment;
            checkForPromo(currentActivity, null, null, true, null, null, params);
        } else {
            eMMaBaseSDK
                    .logDebug("checkForPromoFragment: ctx is not a Context class");
        }
    }

    /**
     * @param activity
     * @param tabHost
     * @param tab
     * @param checkForFragment
     * @param onBackListener
     * @param titlebar
     * @param params
     */
    @SuppressWarnings("unchecked")
    private static void checkForPromo(Activity activity, TabHost tabHost, TabHost.TabSpec tab,
                                      boolean checkForFragment, eMMaOnBackInterface onBackListener,
                                      Integer titlebar, Map<String, String> params) {
        if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
            eMMaBaseSDK.logDebug("Init checking for promo on TabHost");
            // Fragment requests need no TabHost; TabHost requests quit early without one.
            if (!checkForFragment && tabHost == null) {
                eMMaBaseSDK.logDebug("Null TabHost. Quitting");
                return;
            }

            eMMaBaseSDK.currentActivity = activity;
            // Uses the full base parameters (app and OS version, carrier, connection, referral),
            // unlike the smaller set that checkForWebview builds by hand.
            Map<String, Object> requestParams = eMMaBaseSDK.getInstance()
                    .buildBaseParams(activity);
            if (requestParams != null) {
                try {
                    JSONObject jsonObject = new JSONObject(requestParams);
                    Map<String, String> dataZipped = new HashMap<String, String>();
                    dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(activity));
                    dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(activity));
                    dataZipped.put("operation", eMMaBaseSDK
                            .getKeyName(ServerKey.CHECKTABBAR));
                    dataZipped.put("json", jsonObject.toString());
                    eMMaBaseSDK.logDebug("CheckingTabView (ID=9) withParam:"
                            + requestParams.toString());
                    Map<String, Object> myParams = new HashMap<String, Object>();
                    if (tabHost != null)
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.TABHOST), tabHost);
                    // Stored as a Boolean; case 9 of processResponse unboxes it to choose between
                    // the fragment callback and a new tab.
                    myParams.put(eMMaBaseSDK.getKeyName(ServerKey.FORFRAGMENT),
                            checkForFragment);
                    if (tab != null)
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.TABSPEC), tab);
                    if (onBackListener != null)
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.ONBACK), onBackListener);
                    if (titlebar != null)
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.TOPBAR), titlebar);
                    // Joined the same way as in checkForWebview, for example {a=1} gives "a=1"; an
                    // empty map adds nothing.
                    if (params != null && !params.isEmpty()) {
                        String referralParams = "";
                        Iterator<Map.Entry<String, String>> it = params.entrySet()
                                .iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> pairs = it.next();
                            referralParams += "&" + pairs.getKey() + "="
                                    + pairs.getValue();
                        }
                        referralParams = referralParams.substring(1);
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.WEBVIEWPARAMS),
                                referralParams);
                    }
                    // Type 9 with a JSON answer, handled by case 9 of processResponse; as a kind 0
                    // request it is not stored as pending.
                    eMMaBaseSDK.sendRequest(activity, dataZipped, 0, myParams,
                            9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @return the device, user, app and connection parameters sent with most requests
     */
    private Map<String, Object> buildBaseParams(Context context) {

        String googleAid = getGoogleAid(context);

        String deviceId = getDeviceId(context);

        String device = Build.MODEL == null ? "Undefined"
                : Build.MODEL;

        Map<String, Object> params = new HashMap<String, Object>();

        params.put(eMMaBaseSDK.getKeyName(ServerKey.UDID), googleAid);

        params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE_ID), deviceId);

        params.put(eMMaBaseSDK.getKeyName(ServerKey.DEVICE), device);

        params.put(eMMaBaseSDK.getKeyName(ServerKey.TIMESTAMP), getTimestamp());

        // The customer id is added only when the stored user id is not "Undefined".
        String[] loginInfo = eMMaBaseSDK.getUserCredentials(context);

        if (!loginInfo[1].equals("Undefined")) {

            String customerId = loginInfo[1];

            params.put(eMMaBaseSDK.getKeyName(ServerKey.CUSTOMER_ID), customerId);

        }

        // Stays "Undefined" when the package lookup fails.
        String versionname = "Undefined";

        try {

            versionname = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        // Sent as "Android " followed by the API level, for example "Android 19" on API 19; the
        // promo OS_VERSION filters compare against this same form.
        String sdkversion = String.valueOf(Build.VERSION.SDK_INT);

        if (sdkversion == null)
            sdkversion = "Android undefined";
        else
            sdkversion = "Android " + sdkversion;

        params.put(eMMaBaseSDK.getKeyName(ServerKey.APP_VERSION), versionname);

        params.put(eMMaBaseSDK.getKeyName(ServerKey.OS_VERSION), sdkversion);

        // Fixed build number of this SDK, always sent as the string "55".
        params.put(eMMaBaseSDK.getKeyName(ServerKey.SDKBUILD), String.valueOf(55));

        // add GPS parameters
        eMMaBaseSDK.addLocationParams(params);

        // get carrier name
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Read again on every call, so the carrier reflects the current network.
        String carrierName = tm.getNetworkOperatorName();

        params.put(eMMaBaseSDK.getKeyName(ServerKey.CARRIER), carrierName);
        // Get connectivity state
        String connectionName = "";

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wifi Network
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi wins when both are connected. Otherwise a connected mobile network is reported as
        // "3g", and anything else as "undefined".
        if (wifiInfo != null
                && wifiInfo.isAvailable()
                && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
            connectionName = "wifi";

        else {

            NetworkInfo mobNetInfo = cm
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if ((mobNetInfo != null)
                    && mobNetInfo.isAvailable()
                    && mobNetInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                connectionName = "3g";

            } else {

                connectionName = "undefined";

            }

        }

        params.put(eMMaBaseSDK.getKeyName(ServerKey.CONNECTION), connectionName);

        String referralInfo = eMMaReferralReceiver.getReferrerCampaign(context);

        // A referrer of "-1" counts as none. The UTM term and content are sent only together with
        // a real referrer, and each only when non-null.
        if (referralInfo != null && !referralInfo.equals("-1")) {

            params.put(eMMaBaseSDK.getKeyName(ServerKey.REFERER_ID), referralInfo);

            String terminfo = eMMaReferralReceiver.getUtmTerm(context);

            String contentinfo = eMMaReferralReceiver.getUtmContent(context);

            if (terminfo != null)
                params.put(eMMaBaseSDK.getKeyName(ServerKey.UTM_TERM), terminfo);

            if (contentinfo != null)
                params.put(eMMaBaseSDK.getKeyName(ServerKey.UTM_CONTENT),
                        contentinfo);

        }

        return params;

    }

    /**
     * @param activity
     */
    public static void checkForAdBall(Activity activity) {
        // The AdBall overloads pass null for whatever is missing, including the listener, which
        // then replaces any earlier AdBall listener.
        eMMaBaseSDK.checkForAdBall(activity, null, null, null);
    }

    /**
     * @param activity
     * @param referralLabel
     */
    public static void checkForAdBall(Activity activity, String referralLabel) {
        eMMaBaseSDK.checkForAdBall(activity, referralLabel, null, null);
    }

    /**
     * @param activity
     * @param params
     */
    public static void checkForAdBall(Activity activity,
                                      Map<String, String> params) {
        eMMaBaseSDK.checkForAdBall(activity, null, params, null);
    }

    /**
     * @param activity
     * @param referralLabel
     * @param params
     */
    public static void checkForAdBall(Activity activity, String referralLabel,
                                      Map<String, String> params) {
        eMMaBaseSDK.checkForAdBall(activity, referralLabel, params, null);
    }

    /**
     * @param activity
     * @param referralLabel
     * @param params
     * @param listener
     */
    @SuppressWarnings("unchecked")
    public static void checkForAdBall(Activity activity, String referralLabel,
                                      Map<String, String> params, eMMaWebViewInterface listener) {
        try {
            if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
                ViewGroup viewLayout = (ViewGroup) activity
                        .findViewById(android.R.id.content);
                eMMaBaseSDK.logDebug("Init checking for promo on AdBall");

                if (viewLayout == null) {
                    eMMaBaseSDK.logDebug("Null ViewGroup. Quitting");
                    return;
                }

                eMMaBaseSDK.currentActivity = activity;
                // Stored globally, like the webview listener, so the most recent call's listener
                // handles whichever AdBall answer arrives.
                eMMaBaseSDK.adBallListener = listener;
                Map<String, Object> requestParams = eMMaBaseSDK.getInstance()
                        .buildBaseParams(activity);
                if (referralLabel != null)
                    requestParams.put(eMMaBaseSDK.getKeyName(ServerKey.ADBALL_LABEL),
                            referralLabel);

                if (requestParams != null) {
                    try {

                        JSONObject jsonObject = new JSONObject(requestParams);
                        Map<String, String> dataZipped = new HashMap<String, String>();
                        dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(activity));
                        dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(activity));
                        dataZipped.put("operation", eMMaBaseSDK
                                .getKeyName(ServerKey.CHECKADBALL));
                        dataZipped.put("json", jsonObject.toString());
                        eMMaBaseSDK.logDebug("CheckingAdBall (ID=15) withParam:"
                                + requestParams.toString());
                        Map<String, Object> myParams = new HashMap<String, Object>();
                        // The content view travels in the task params so the AdBall can be added
                        // to it when the answer arrives.
                        myParams.put(eMMaBaseSDK.getKeyName(ServerKey.VIEWLAYOUT),
                                viewLayout);
                        if (params != null && !params.isEmpty()) {
                            String queryParams = "";
                            Iterator<Map.Entry<String, String>> it = params
                                    .entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, String> pairs = it.next();
                                queryParams += "&" + pairs.getKey() + "="
                                        + pairs.getValue();
                            }
                            queryParams = queryParams.substring(1);
                            myParams.put(eMMaBaseSDK.getKeyName(ServerKey.WEBVIEWPARAMS),
                                    queryParams);
                        }
                        // Type 15 with a JSON answer, handled by case 15 of processResponse.
                        eMMaBaseSDK.sendRequest(activity, dataZipped, 0, myParams,
                                15);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @return true if an AdBall was closed
     */
    public static boolean closeAdBall() {
        boolean adBallClosed = false;
        // Detaches the ball from currentActivity's content view, then hides and clears it; returns
        // false when no AdBall is held.
        if (adBall != null) {
            ViewGroup parentLayout = (ViewGroup) currentActivity
                    .findViewById(android.R.id.content);
            if (parentLayout != null) {
                parentLayout.removeView(adBall);
            }

            adBall.setVisibility(View.GONE);
            adBall.clearViews();
            adBall.removeAllViews();
            adBall = null;
            adBallClosed = true;
        }
        return adBallClosed;
    }

    /**
     * @param ctx
     * @param listener
     */
    public static void checkForBanner(Activity ctx, eMMaBannerInterface listener) {
        eMMa.getInstance();
        // Each overload sets bannerListener before delegating; that listener is told once whether
        // a banner was shown.
        eMMaBaseSDK.bannerListener = listener;
        // Top and bottom offsets default to 0 in every overload without explicit offsets.
        eMMaBaseSDK.checkForBanner(ctx, null, null, null, null, 0, 0);
    }

    /**
     * @param ctx
     * @param customCloseButton
     * @param listener
     */
    public static void checkForBanner(Activity ctx, Button customCloseButton,
                                      eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, customCloseButton, null, null, null, 0,
                0);
    }

    /**
     * @param ctx
     * @param referralLabel
     * @param listener
     */
    public static void checkForBanner(Activity ctx, String referralLabel,
                                      eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, null, referralLabel, null, null, 0, 0);
    }

    /**
     * @param ctx
     * @param params
     * @param listener
     */
    public static void checkForBanner(Activity ctx,
                                      Map<String, String> params, eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, null, null, params, null, 0, 0);
    }

    /**
     * @param ctx
     * @param customCloseButton
     * @param referralLabel
     * @param listener
     */
    public static void checkForBanner(Activity ctx, Button customCloseButton,
                                      String referralLabel, eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, customCloseButton, referralLabel, null,
                null, 0, 0);
    }

    /**
     * @param ctx
     * @param customCloseButton
     * @param referralLabel
     * @param topOffset
     * @param bottomOffset
     * @param listener
     */
    public static void checkForBanner(Activity ctx, Button customCloseButton,
                                      String referralLabel, int topOffset, int bottomOffset,
                                      eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, customCloseButton, referralLabel, null,
                null, topOffset, bottomOffset);
    }

    /**
     * @param ctx
     * @param customCloseButton
     * @param params
     * @param listener
     */
    public static void checkForBanner(Activity ctx, Button customCloseButton,
                                      Map<String, String> params, eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, customCloseButton, null, params, null,
                0, 0);
    }

    /**
     * @param ctx
     * @param referralLabel
     * @param params
     * @param listener
     */
    public static void checkForBanner(Activity ctx, String referralLabel,
                                      Map<String, String> params, eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, null, referralLabel, params, null, 0,
                0);
    }

    /**
     * @param ctx
     * @param customCloseButton
     * @param referralLabel
     * @param params
     * @param listener
     */
    public static void checkForBanner(Activity ctx, Button customCloseButton,
                                      String referralLabel, Map<String, String> params,
                                      eMMaBannerInterface listener) {
        eMMa.getInstance();
        eMMaBaseSDK.bannerListener = listener;
        eMMaBaseSDK.checkForBanner(ctx, customCloseButton, referralLabel,
                params, null, 0, 0);
    }

    /**
     * @param ctx
     * @param customCloseButton
     * @param referralLabel
     * @param webViewParams
     * @param listener
     * @param topOffset
     * @param bottomOffset
     */
    @SuppressWarnings("unchecked")
    public static void checkForBanner(Activity ctx, Button customCloseButton,
                                      String referralLabel, Map<String, String> webViewParams,
                                      eMMaWebViewInterface listener, int topOffset, int bottomOffset) {
        try {
            if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
                ViewGroup viewLayout = (ViewGroup) ctx
                        .findViewById(android.R.id.content);
                eMMaBaseSDK.logDebug("Init checking for promo on Banner");

                if (viewLayout == null) {
                    eMMaBaseSDK.logDebug("Null ViewGroup. Quitting");
                    return;
                } else {
                    // currentActivity and the banner WebView listener are updated only after a
                    // content view has been found.
                    eMMaBaseSDK.currentActivity = ctx;
                    eMMaBaseSDK.bannerWebViewListener = listener;
                    if (ctx != null) {
                        Map<String, Object> params = eMMaBaseSDK.getInstance()
                                .buildBaseParams(ctx);
                        if (referralLabel != null)
                            params.put(eMMaBaseSDK.getKeyName(ServerKey.BANNER_LABEL),
                                    referralLabel);

                        if (params != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(params);
                                Map<String, String> dataZipped = new HashMap<String, String>();
                                dataZipped.put("apiUser",
                                        eMMaBaseSDK.getApiUser(ctx));
                                dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(ctx));
                                dataZipped.put("operation", eMMaBaseSDK
                                        .getKeyName(ServerKey.CHECKBANNER));
                                dataZipped.put("json", jsonObject.toString());
                                eMMaBaseSDK
                                        .logDebug("Checking Banner (ID=16) withParam:"
                                                + params.toString());
                                Map<String, Object> myParams = new HashMap<String, Object>();
                                if (customCloseButton != null)
                                    myParams.put(
                                            eMMaBaseSDK.getKeyName(ServerKey.CUSTOMBUTTONBANNER),
                                            customCloseButton);
                                myParams.put(eMMaBaseSDK.getKeyName(ServerKey.VIEWLAYOUT),
                                        viewLayout);
                                // The offsets are boxed into Integer values and read back by case
                                // 16 of processResponse to position the banner.
                                myParams.put(eMMaBaseSDK.getKeyName(ServerKey.TOPMARGINY),
                                        topOffset);
                                myParams.put(
                                        eMMaBaseSDK.getKeyName(ServerKey.BOTTOMMARGINY),
                                        bottomOffset);
                                if (webViewParams != null && !webViewParams.isEmpty()) {
                                    String queryParams = "";
                                    Iterator<Map.Entry<String, String>> it = webViewParams
                                            .entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry<String, String> pairs = it
                                                .next();
                                        queryParams += "&" + pairs.getKey()
                                                + "=" + pairs.getValue();
                                    }
                                    queryParams = queryParams.substring(1);
                                    myParams.put(
                                            eMMaBaseSDK.getKeyName(ServerKey.WEBVIEWPARAMS),
                                            queryParams);
                                }
                                // Type 16 with a JSON answer; an error answer there reports
                                // onBannerShow(false).
                                eMMaBaseSDK.sendRequest(ctx, dataZipped, 0, myParams,
                                        16);
                            } catch (Exception e) {
                                eMMaBaseSDK
                                        .logDebug("error parsing response Json checkforbanner");
                                e.printStackTrace();
                            }
                        } else {
                            eMMaBaseSDK
                                    .logDebug("error parsing response Json checkforbanner");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if a banner was closed
     */
    public static boolean closeBanner() {
        boolean bannerClosed = false;
        // Detaches the banner from currentActivity's content view, then destroys it; returns false
        // when no banner is held.
        if (bannerView != null) {
            ViewGroup parentLayout = (ViewGroup) currentActivity
                    .findViewById(android.R.id.content);
            if (parentLayout != null) {
                parentLayout.removeView(bannerView);
            }

            bannerView.setVisibility(View.GONE);
            bannerView.destroyBanner();
            bannerView.removeAllViews();
            bannerView = null;
            bannerClosed = true;
        }
        return bannerClosed;
    }

    /**
     * @param activity
     */
    @Deprecated
    public static void startPushSystem(Activity activity) {
        // The deprecated overloads all end in the four-argument Activity variant, defaulting to
        // the application icon and to non-custom notifications.
        startPushSystem(activity, activity.getApplicationInfo().icon, null,
                false);
    }

    /**
     * @param activity
     * @param smallPushIcon
     */
    @Deprecated
    public static void startPushSystem(Activity activity, int smallPushIcon) {
        startPushSystem(activity, smallPushIcon, null, false);
    }

    /**
     * @param activity
     * @param smallPushIcon
     * @param enableCustomNotification
     */
    @Deprecated
    public static void startPushSystem(Activity activity, int smallPushIcon,
                                       boolean enableCustomNotification) {
        startPushSystem(activity, smallPushIcon, null,
                enableCustomNotification);
    }

    /**
     * @param activity
     * @param smallPushIcon
     * @param richPushWebViewInterface
     * @param enableCustomNotification
     */
    @SuppressWarnings("rawtypes")
    @Deprecated
    public static void startPushSystem(Activity activity, int smallPushIcon,
                                       eMMaWebViewInterface richPushWebViewInterface,
                                       boolean enableCustomNotification) {
        try {
            if (isSdkActive(activity, false)) {
                if (activity instanceof Activity) {
                    eMMaBaseSDK.richPushListener = richPushWebViewInterface;
                    eMMaBaseSDK.currentActivity = activity;
                    // The activity becomes the notification and GCM listener only when it
                    // implements those interfaces.
                    if (activity instanceof eMMaNotificationInterface)
                        notificationListener = (eMMaNotificationInterface) activity;
                    if (activity instanceof eMMaGCMRegistrationInterface)
                        gcmRegistrationListener = (eMMaGCMRegistrationInterface) activity;
                    // The activity class is serialized to "eMMaC2DMStartClass.cl";
                    // showNotification and case 10 of processResponse read it back to know which
                    // activity to open.
                    eMMaBaseSDK.writeObjectFile(activity,
                            "eMMaC2DMStartClass.cl", activity.getClass());
                    eMMaBaseSDK.logDebug("Enabling push");
                    SharedPreferences preferences = eMMaBaseSDK.currentActivity
                            .getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The icon is stored by resource entry name, not by id, and resolved again
                    // with getDrawableId whenever a notification is built.
                    editor.putString("eMMaNotificationIdIconString",
                            getResourceName(activity, smallPushIcon));
                    editor.putBoolean("eMMaShowCustomNotification",
                            enableCustomNotification);
                    editor.commit();
                    pushEnabled = true;
                    // Asks for the project id; case 12 of processResponse then registers with GCM
                    // because pushEnabled is now true.
                    requestGcmProjectId(activity);
                } else {
                    eMMaBaseSDK
                            .logDebug("Push not enabled. Context should be an instance of your main Activity");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activates the eMMa push notification service.
     *
     * @param appContext
     * @param mainActivityClass      Class the activity where you want to receive the
     *                               notification
     */
    public static void startPushSystem(Context appContext, Class mainActivityClass) {
        // Defaults to the application icon and the built-in message dialog.
        startPushSystem(appContext, mainActivityClass, appContext.getApplicationInfo().icon, false);
    }

    /**
     * @param appContext
     * @param mainActivityClass
     * @param smallPushIcon
     */
    public static void startPushSystem(Context appContext, Class mainActivityClass, int smallPushIcon) {
        startPushSystem(appContext, mainActivityClass, smallPushIcon, false);
    }

    /**
     * @param appContext
     * @param mainActivityClass
     * @param enableCustomNotification
     */
    public static void startPushSystem(Context appContext, Class mainActivityClass, boolean enableCustomNotification) {
        startPushSystem(appContext, mainActivityClass, appContext.getApplicationInfo().icon, enableCustomNotification);
    }

    /**
     * @param appContext
     * @param mainActivityClass
     * @param smallPushIcon
     * @param enableCustomNotification
     */
    public static void startPushSystem(Context appContext, Class mainActivityClass, int smallPushIcon, boolean enableCustomNotification) {
        try {
            if (isSdkActive(appContext, false)) {
                // Same storage steps as the Activity variant, but neither the listeners nor
                // currentActivity are set.
                writeObjectFile(appContext, "eMMaC2DMStartClass.cl", mainActivityClass);
                logDebug("Enabling push");
                SharedPreferences preferences = appContext.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("eMMaNotificationIdIconString", getResourceName(appContext, smallPushIcon));
                editor.putBoolean("eMMaShowCustomNotification", enableCustomNotification);
                editor.commit();
                pushEnabled = true;
                requestGcmProjectId(appContext);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the stored push message and tag to the activity if it implements
     * {@link eMMaNotificationInterface}, and shows the message in a dialog unless
     * custom notifications are enabled.
     *
     * @param activity with callback method implementation
     */
    public static void getNotificationInfo(Activity activity) {
        eMMaBaseSDK.currentActivity = activity;
        SharedPreferences preferences = eMMaBaseSDK.currentActivity.getSharedPreferences(
                "keMMaFilesName", Context.MODE_PRIVATE);
        // Both values are read before anything is removed, so the dialog below still shows the
        // message after the listener consumed it.
        String pushMessage = preferences.getString("eMMaNotificationMessage",
                "");
        String pushTag = preferences.getString("eMMaNotificationProductId", "");
        if (activity instanceof eMMaNotificationInterface) {
            SharedPreferences.Editor editor = preferences.edit();
            notificationListener = (eMMaNotificationInterface) activity;
            // Each value is delivered once and then removed; empty values are neither delivered
            // nor removed.
            if (!pushMessage.equals("")) {
                notificationListener.pushMessage(pushMessage);
                editor.remove("eMMaNotificationMessage");
            }
            if (!pushTag.equals("")) {
                notificationListener.pushTag(pushTag);
                editor.remove("eMMaNotificationProductId");
            }
            editor.commit();
        } else {
            eMMaBaseSDK
                    .logDebug("getNotificationInfo: context is not an eMMaNotificationInterface!");
        }

        // The dialog appears even when the activity does not implement the interface, unless
        // custom notifications were enabled; in that case a message not delivered stays stored.
        if (!preferences.getBoolean("eMMaShowCustomNotification", false)
                && !pushMessage.equals("")) {
            String mAppNameString = getAppName(eMMaBaseSDK.currentActivity);
            AlertDialog ad = new AlertDialog.Builder(eMMaBaseSDK.currentActivity).create();
            ad.setTitle(mAppNameString);
            ad.setMessage(pushMessage);

            ad.setButton("OK", new EmptyDialogClickListener());
            ad.show();
        }
    }

    /**
     * Shows the stored rich push url, if any, in a WebView.
     * <p>
     * <b>Note:</b> this is also called by {@link #onNewNotification(Activity, Intent, boolean)}
     * </p>
     *
     * @param activity
     */
    public static void checkForRichPushUrl(Activity activity) {
        eMMaBaseSDK.currentActivity = activity;
        SharedPreferences preferences = activity.getSharedPreferences(
                "keMMaFilesName", Context.MODE_PRIVATE);
        String richPushUrl = preferences.getString("eMMaNotificationUrl", null);

        // A missing or empty url resets richPushShowing and leaves the preferences unchanged.
        if (richPushUrl != null && !richPushUrl.equals("")) {

            if (activity instanceof eMMaWebViewInterface) {
                richPushListener = (eMMaWebViewInterface) activity;
            } else {
                eMMaBaseSDK
                        .logDebug("checkForRichPushUrl: context is not an eMMaWebviewInterface!");
            }
            // Set before the WebView opens, so a webview promo answer that arrives meanwhile is
            // not shown.
            richPushShowing = true;
            // A url matching a configured scheme is opened through an intent instead of a WebView.
            showRichPush(richPushUrl);
            SharedPreferences.Editor editor = preferences.edit();
            // Removed after showing, so the same rich push opens only once.
            editor.remove("eMMaNotificationUrl");
            editor.commit();

        } else {
            richPushShowing = false;
        }
    }

    /**
     * Registers the activity as {@link eMMaGCMRegistrationInterface} so it is
     * called when the device registers for GCM.
     *
     * @param activity activity with callback method implementation
     */
    public static void getGcmInfo(Activity activity) {
        eMMaBaseSDK.currentActivity = activity;
        if (activity instanceof eMMaGCMRegistrationInterface)
            gcmRegistrationListener = (eMMaGCMRegistrationInterface) activity;
        else
            eMMaBaseSDK
                    .logDebug("getGcmInfo: context is not an eMMaGCMRegistrationInterface!");
    }

    /**
     * Calls all the checks from delegate methods {@link #getGcmInfo(Activity)},
     * {@link #getNotificationInfo(Activity)}, {@link #getUserInfo(Activity)}
     * and {@link #getUserID(Activity)}
     *
     * @param ctx
     */
    public static void checkForDelegateMethods(Activity ctx) {

        // The two user calls act only while the SDK is active; the push and GCM checks run
        // regardless.
        getUserInfo(ctx);

        getUserID(ctx);

        getNotificationInfo(ctx);

        getGcmInfo(ctx);

    }

    /**
     * @param smallPushIcon
     * @return the entry name of the resource
     */
    private static String getResourceName(Context context, int smallPushIcon) {
        // Example: for the id of a drawable named ic_push this returns "ic_push". An unknown id
        // throws Resources.NotFoundException, which the startPushSystem catch absorbs before
        // anything is committed.
        return context.getResources().getResourceEntryName(smallPushIcon);
    }

    /**
     * @param context
     * @param name
     * @return the id of the drawable with this name
     */
    private static int getDrawableId(Context context, String name) {
        // getIdentifier returns 0 when no drawable with that name exists in the app package.
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    /**
     * @param context
     */
    private static void initPush(Context context) {
        // Registration goes through registerGcm, which also needs an active network and a stored
        // sender id.
        if (!isGcmTokenMatch(context, null)) {
            // Register Device for GCM
            registerGcm(context);

        } else {
            requestLastPush(context);
            eMMaBaseSDK.logDebug("Push already enabled");
        }
    }

    /**
     * @param context
     */
    private static void registerGcm(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "keMMaFilesName", Context.MODE_PRIVATE);
        // Does nothing offline or before case 12 of processResponse has stored a project id; the
        // call is not retried here.
        boolean hasConnection = hasActiveNetwork(context);
        if (hasConnection) {
            String keyString = preferences.getString("eMMaGCMSenderId", "");
            if (keyString.length() > 0)
                GcmHelper.register(context, keyString);
        }
    }

    /**
     * Call this method each time a notification opens the activity. If a push
     * is pending the delegate methods are checked.
     *
     * @param activity
     * @param intent         the intent that started the activity
     * @param checkRichPush  also show the rich push url, if any
     */
    public static void onNewNotification(Activity activity,
                                         Intent intent, boolean checkRichPush) {
        if (isSdkActive(eMMaBaseSDK.currentActivity, false)) {
            SharedPreferences preferences = eMMaBaseSDK.currentActivity
                    .getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
            // The start extra is removed whether or not a push is pending.
            intent.removeExtra("eMMaStartFromNotification");
            if (preferences.getBoolean("eMMaPushPending", false)) {// has a new push notification
                SharedPreferences.Editor editor = preferences.edit();
                // The flag is cleared before the delegates run, so a second call for the same push
                // does nothing.
                editor.putBoolean("eMMaPushPending", false).commit();
                checkForDelegateMethods(activity);
                if (checkRichPush) {
                    checkForRichPushUrl(activity);
                }
            }
        }
    }

    /**
     * @param context
     * @param registrationId
     * @return true if the stored GCM token equals registrationId
     */
    private static boolean isGcmTokenMatch(Context context,
                                           String registrationId) {
        String gcmToken = GcmHelper.getRegistrationId(context);
        return (gcmToken.equals(registrationId));
    }

    /**
     * @param context
     * @return true if there is an active network
     */
    private static boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Any active network counts, whether or not it is fully connected.
        return netInfo != null;
    }

    /**
     * @param token
     */
    static void onGcmRegistered(Context context, String token) {

        Map<String, Object> myParameters = new HashMap<String, Object>();

        // The app listener hears the token before it is sent to the server.
        if (gcmRegistrationListener != null)

            gcmRegistrationListener.onGCMRegister(token);

        myParameters.put(getKeyName(ServerKey.TOKEN), token);

        myParameters.put(getKeyName(ServerKey.GCMENABLED), "1");

        // Sent as a user update. With an internal id known it is a status request kept as pending
        // until accepted; without one it becomes a JSON request that also fetches the user info.
        updateUser(context, myParameters, false);

    }

    /**
     * @param context
     * @param tag
     * @param message
     * @param richPushUrl
     * @param smallIconString
     * @param contentTitle
     */
    static void showNotification(Context context, String tag, String message,
                                 String richPushUrl, String smallIconString, String contentTitle) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "keMMaFilesName", Context.MODE_PRIVATE);
            String iconName = preferences.getString(
                    "eMMaNotificationIdIconString", null);
            // Falls back to the application icon when no icon name was stored by startPushSystem.
            int notificationIconId = context.getApplicationInfo().icon;
            if (iconName != null) {
                // A stored name that no longer resolves gives the id 0 from getDrawableId.
                notificationIconId = getDrawableId(context, iconName);
            }
            // Get main activity class
            Class<?> parentActivityClass = (Class<?>) readObjectFile(context, "eMMaC2DMStartClass.cl");
            if (parentActivityClass != null) {

                // The intent action comes from eMMaBroadcast; the target class and the
                // notification payload travel as extras.
                Intent mIntent = new Intent(eMMaBroadcast.getPushAction(context));

                mIntent.putExtra("eMMa_Push_class", parentActivityClass);

                mIntent.putExtra("eMMa_new_notification",
                        new eMMaNotification(message, smallIconString, tag,
                                richPushUrl, contentTitle));

                eMMaNotificationService.create(context, tag,
                        getAppName(context), tag, contentTitle,
                        notificationIconId, mIntent, message).show();
            }
        }
    }

    /**
     * @param activity
     * @param message
     */
    public static void testNotification(Activity activity, String message) {
        Intent mIntent = new Intent(activity, (Class<?>) eMMaBaseSDK
                .readObjectFile(activity, "eMMaC2DMStartClass.cl"));
        mIntent.putExtra("eMMaStartFromNotification", true);
        // Runs the same path as a received push, with fixed tag and url values.
        showNotification(activity, "message 1", message, "51", null, null);

    }

    /**
     * @param context
     * @param permission
     * @return true if the permission is granted
     */
    private static boolean hasPermission(Context context, String permission) {
        // Covers both the calling process and this app; startLocationTracking uses it to choose
        // between GPS and network location.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param fileName
     * @return the object stored in the file, or null
     */
    private static Object readObjectFile(Context context, String fileName) {
        Object object;
        // Any failure, such as a missing file or a class that no longer deserializes, gives null,
        // which callers treat as nothing stored.
        try {
            FileInputStream fileStream = context.openFileInput(fileName);
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            object = objectStream.readObject();
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            object = null;
        }
        return object;
    }

    private static void writeObjectFile(Context context, String fileName, Object object) {
        try {
            // Overwrites the file in the app's files directory; write errors are only logged.
            FileOutputStream fileStream = new FileOutputStream(context.getFilesDir() + "/" + fileName);
            ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(object);
            objectStream.close();
            fileStream.close();
        } catch (FileNotFoundException e) {
            eMMaBaseSDK.logDebug(e.getMessage());
        } catch (IOException e) {
            eMMaBaseSDK.logDebug(e.getMessage());
        }
    }

    private static void deleteFile(Activity activity, String fileName) {
        // The boolean result is ignored, so deleting a missing file is harmless.
        new File(activity.getFilesDir(), fileName).delete();
    }

    private static String getAppName(Context context) {
        String appName = "";
        CharSequence text;
        // Returns "" when the app has no "app_name" string resource.
        try {
            Resources resources = context.getResources();
            text = resources.getText(resources.getIdentifier("app_name", "string", context.getPackageName()));
        } catch (Exception e) {
            return appName;
        }
        appName = text.toString();
        return appName;
    }

    private static Map<String, Object> getOrderParams() {
        return currentOrder == null ? null : currentOrder.toMap();
    }

    private static boolean readAlreadyStarted(Context context) {
        // False until the first new-user request has succeeded.
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getBoolean("eMMa_Already_Started", false);
    }

    @SuppressWarnings("unchecked")
    private static void sendNewUser(Context context) {
        if (isSdkActive(context, false)) {
            Map<String, Object> params = getInstance().buildBaseParams(context);
            // Set before sending, so getUserInfo and getUserID wait for this answer instead of
            // starting their own fetch.
            userInfoFetching = true;
            eMMaBaseSDK.logDebug("New user (ID=1) withParam:" + params.toString());
            if (params != null) {
                try {
                    // The base parameters are merged into the stored user data before the retrieve
                    // flag is added, so the flag is never stored.
                    saveInternalData(context, new JSONObject(params));
                    params.put(getKeyName(ServerKey.RETRIEVE_USER_INFO), "yes");
                    JSONObject jsonObject = new JSONObject(params);
                    Map<String, String> dataZipped = new HashMap<String, String>();
                    dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
                    dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
                    dataZipped.put("operation", getKeyName(ServerKey.NEWUSER));
                    dataZipped.put("json", jsonObject.toString());
                    Map<String, Object> myParams = new HashMap<String, Object>();
                    // Task param only. markStartedIfNew looks for the literal key "newUser", so
                    // the install is marked as started only while NEWUSER_INFO resolves to that
                    // name.
                    myParams.put(getKeyName(ServerKey.NEWUSER_INFO), "yes");
                    // Type 1 with a JSON answer: it is not kept as pending, and a "666" body
                    // disables the SDK in onRequestFinished.
                    eMMaBaseSDK.sendRequest(context, dataZipped, 0, myParams, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getTimestamp() {
        Date date = new Date();
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe; the result is local time with no zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * @return the raw offset of the default time zone in whole hours, e.g. "+1"
     */
    private static String getTimezoneOffset() {
        // Integer division drops minutes: an offset of 19800000 ms gives 5 and "+5", minus 3 hours
        // gives "-3", and UTC gives "0".
        int hours = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
        return hours > 0 ? "+" + hours : Integer.toString(hours);
    }

    private static void updateUserWithoutParams(Context context, boolean retrieveUserInfo) {
        updateUser(context, null, retrieveUserInfo);
    }

    /**
     * Sends the base parameters and the given user parameters to eMMa.
     *
     * @param context
     * @param userParams       extra user parameters, entries with empty values are skipped
     * @param retrieveUserInfo ask the server for the stored user info
     */
    public static void updateUser(Context context, Map<String, Object> userParams, boolean retrieveUserInfo) {
        try {
            if (isSdkActive(context, false)) {
                // A non-activity context is used for the request but leaves currentActivity
                // unchanged.
                if (context instanceof Activity) {
                    currentActivity = (Activity) context;
                }
                Map<String, Object> params = getInstance().buildBaseParams(context);
                // Whole hours from getTimezoneOffset, which pairs with the zone-less timestamp.
                params.put(getKeyName(ServerKey.TIMEZONE), getTimezoneOffset());
                // Average session time from SessionTracker in ms, converted to seconds; for
                // example 90500 ms is sent as "90.5".
                params.put(getKeyName(ServerKey.SESSION_TIME),
                        new Double(SessionTracker.getInstance().getAverageSessionTime(context).doubleValue() / 1000.0).toString());
                if (userParams != null) {
                    // User values override base values under the same key. Null or empty values
                    // are skipped with a log, and a non-String value throws ClassCastException,
                    // which the outer catch absorbs, so nothing is sent.
                    for (Map.Entry<String, Object> entry : userParams.entrySet()) {
                        String key = entry.getKey();
                        String value = (String) entry.getValue();
                        if (value != null && value.length() > 0) {
                            params.put(key, value);
                            continue;
                        }
                        eMMaBaseSDK.logDebug("Tag " + key + " has an invalid value.");
                    }
                }
                eMMaBaseSDK.logDebug("Updating user (ID=4) withParam:" + params.toString());
                if (params != null) {
                    // Everything about to be sent, base and user values, is merged into the stored
                    // user data first.
                    saveInternalData(context, new JSONObject(params));
                    int responseType;
                    // Example: with internal id 0 this becomes a JSON request asking for the user
                    // info; with a known id and retrieveUserInfo false it is a status request
                    // instead.
                    if (hasInternalId(context) && !retrieveUserInfo) {
                        responseType = 1;
                    } else {
                        userInfoFetching = true;
                        params.put(getKeyName(ServerKey.RETRIEVE_USER_INFO), "yes");
                        responseType = 0;
                    }
                    JSONObject jsonObject = new JSONObject(params);
                    Map<String, String> dataZipped = new HashMap<String, String>();
                    dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
                    dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
                    dataZipped.put("operation", getKeyName(ServerKey.UPDATEUSER));
                    dataZipped.put("json", jsonObject.toString());
                    // userParams are the task params, so saveUserCredentials and the other hooks
                    // see them after a successful answer.
                    eMMaBaseSDK.sendRequest(context, dataZipped, responseType, userParams, 4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void requestLastPush(Context context) {
        // No active check here; the JSON answer is handled by case 10 of processResponse.
        Map<String, Object> params = getInstance().buildBaseParams(context);
        if (params != null) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                Map<String, String> dataZipped = new HashMap<String, String>();
                dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
                dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
                dataZipped.put("operation", getKeyName(ServerKey.LASTPUSHNOTIFICATION));
                dataZipped.put("json", jsonObject.toString());
                eMMaBaseSDK.logDebug("Getting last push (ID=10) withParam:" + params.toString());
                eMMaBaseSDK.sendRequest(context, dataZipped, 0, null, 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setPushViewed(Context context, String pushId) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(getKeyName(ServerKey.PUSHID), pushId);
            JSONObject jsonObject = new JSONObject(params);
            Map<String, String> dataZipped = new HashMap<String, String>();
            dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
            dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
            dataZipped.put("operation", getKeyName(ServerKey.SETVIEWED));
            dataZipped.put("json", jsonObject.toString());
            eMMaBaseSDK.logDebug("Setting push viewed (ID=11) withParam:" + params.toString());
            // Type 11 with a status answer; the push id is saved locally right away, before the
            // server confirms it.
            eMMaBaseSDK.sendRequest(context, dataZipped, 1, null, 11);
            // The saved id is later set as the "push_id" cookie by syncWithSdkWeb and then
            // cleared.
            saveLastPushId(context, pushId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void requestGcmProjectId(Context context) {
        if (context != null && context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        // Only credentials and the operation are sent, with no JSON payload.
        Map<String, String> dataZipped = new HashMap<String, String>();
        dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
        dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
        dataZipped.put("operation", getKeyName(ServerKey.GCMPROJECTID));
        eMMaBaseSDK.logDebug("Getting project ID (ID=12)");
        // Type 12 with a JSON answer, where "response" holds the project id.
        eMMaBaseSDK.sendRequest(context, dataZipped, 0, null, 12);
    }

    public static void unregisterPushService(Activity activity) {
        // Only unregisters through GcmHelper; no request is sent to the server here.
        GcmHelper.unregister(activity);
    }

    static void deleteGcmToken(Context context) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(getKeyName(ServerKey.OS), "1");
        // Sends the registration id GcmHelper holds at this moment, so the call needs to happen
        // while that id is still stored.
        params.put(getKeyName(ServerKey.TOKEN), GcmHelper.getRegistrationId(context));
        JSONObject jsonObject = new JSONObject(params);
        Map<String, String> dataZipped = new HashMap<String, String>();
        dataZipped.put("apiUser", eMMaBaseSDK.getApiUser(context));
        dataZipped.put("apiKey", eMMaBaseSDK.getApiKey(context));
        dataZipped.put("operation", getKeyName(ServerKey.DELETETOKEN));
        dataZipped.put("json", jsonObject.toString());
        eMMaBaseSDK.logDebug("Deleting GCM registration id (ID=13) withParam:" + params.toString());
        // Type 13 with a status answer, kept as pending until accepted.
        eMMaBaseSDK.sendRequest(context, dataZipped, 1, null, 13);
    }

    /**
     * @param urlLink
     */
    private static void showRichPush(String urlLink) {
        eMMaBaseSDK.logDebug("Rich push url " + urlLink);
        // A scheme url leaves the app through an intent, and no WebView is built.
        if (tryOpenUrlScheme(currentActivity, urlLink)) return;
        ViewGroup parentLayout = (ViewGroup) currentActivity
                .findViewById(android.R.id.content);
        // Built like the type 5 promo: WebView at index 0, container invisible, close button
        // aligned top-right with 5 px margins.
        webViewContainer = new RelativeLayout(currentActivity);
        webViewContainer.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.FILL_PARENT));
        // No campaign id is passed for rich pushes, unlike type 5 promos.
        webView = eMMaWebView.createWebView(currentActivity, urlLink, richPushListener, true, true, null);
        webViewContainer.addView(webView, 0);
        webViewContainer.setVisibility(View.INVISIBLE);
        Button closeButton = new Button(currentActivity);
        closeButton.setText("X");
        closeButton.setOnClickListener(new AdCloseClickListener());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.setMargins(0, 5, 5, 0);
        closeButton.setLayoutParams(lp);
        webViewContainer.addView(closeButton);
        // Added at index 0 of the content view; outside a LinearLayout it is brought to the front
        // so it covers the app's own views.
        parentLayout.addView(webViewContainer, 0);
        if (!(parentLayout instanceof LinearLayout))
            webViewContainer.bringToFront();
    }

    /**
     * @param context
     * @param pushId
     */
    @SuppressWarnings("unchecked")
    static void addPushSeen(Context context, String pushId) {
        // Read-modify-write of the serialized list; an id already present is not added twice.
        ArrayList<String> pushSeen = (ArrayList<String>) readObjectFile(
                context, "eMMa_id_Push_Seen.list");
        if (pushSeen == null)
            pushSeen = new ArrayList<String>();
        if (!pushSeen.contains(pushId))
            pushSeen.add(pushId);
        writeObjectFile(context, "eMMa_id_Push_Seen.list", pushSeen);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> getPushSeenList(Activity context) {
        // The file is deleted after reading, so the list is handed out only once; within this
        // class trackOrder is the only caller.
        ArrayList<String> pushSeen = (ArrayList<String>) readObjectFile(
                context, "eMMa_id_Push_Seen.list");
        deleteFile(context, "eMMa_id_Push_Seen.list");
        return pushSeen;
    }

    /**
     * Sends a request to eMMa. Requests with a status response are stored as
     * pending until they succeed; without a Google advertising id the request
     * is queued as failed.
     */
    private static void sendRequest(Context context, Map<String, String> data, int responseType,
                                    Map<String, Object> params, int type) {
        // An id is taken even for requests that are never stored, so stored request ids can have
        // gaps.
        int requestId = nextRequestId(context);
        if (hasInternalId(context)) {
            // Once the server has assigned an internal id, every request carries it as a plain
            // field next to the credentials.
            data.put(getKeyName(ServerKey.SDKUSERID), String.valueOf(readInternalId(context)));
        }
        // Only status requests (kind 1) are persisted for replay; JSON requests rely on the
        // in-memory retry lists alone.
        if (responseType != 0) {
            storePendingRequest(context, data, responseType, requestId, type);
        }
        WebServiceCallTask task = new WebServiceCallTask(context,
                new Request(data, responseType, type, requestId), params,
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Without an advertising id the task is not run but parked in the failed list, to be
        // resent by a later restartFailedRequests pass.
        if (!getGoogleAid(context).equals("")) {
            putGoogleAid(context, data);
            task.execute(new String[0]);
        } else {
            addFailedRequest(task);
        }
    }

    /**
     * The advertising id may have been empty when the request was built, so it is written into
     * the payload before sending.
     */
    private static void putGoogleAid(Context context, Map<String, String> data) {
        if (data.containsKey(ServerKey.UDID)) {
            data.put(getKeyName(ServerKey.UDID), getGoogleAid(context));
        } else if (data.containsKey("json")) {
            String json = data.get("json");
            try {
                JSONObject jsonObject = new JSONObject(json);
                jsonObject.put(getKeyName(ServerKey.UDID), getGoogleAid(context));
                data.put("json", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void storePendingRequest(Context context, Map<String, String> data, int responseType,
                                            int requestId, int type) {
        Request request = new Request(data, responseType, type, requestId);
        // The stored copy gets a creation time, which resendPendingRequests uses to skip old
        // requests.
        request.timestamp = new Date().getTime();
        // An id already in the store is not replaced.
        if (!getPendingRequests(context).hasKey(String.valueOf(requestId))) {
            getPendingRequests(context).addRequest(String.valueOf(requestId), request);
        }
        // The store is saved even when nothing was added.
        savePendingRequests(context);
    }

    private static String getGoogleAid(Context context) {
        // Empty until the advertising id has been stored; sendRequest and retryRequest hold
        // requests back while it is empty.
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString("eMMa_GoogleAID", "");
    }

    private static String getLastPushId(Context context) {
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString("keMMaLastPushId", "");
    }

    private static void saveLastPushId(Context context, String pushId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
        editor.putString("keMMaLastPushId", pushId);
        editor.commit();
    }

    /**
     * Sets the eMMa udid and last push id cookies for the given url.
     *
     * @param context
     * @param url
     */
    public static void syncWithSdkWeb(Context context, String url) {
        CookieManager.getInstance().setAcceptCookie(true);
        String udid = getGoogleAid(context);
        String pushId = getLastPushId(context);
        // Before Lollipop the cookies are set here directly; from Lollipop on they are handed to
        // CookieSyncCallback after session cookies are removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setCookie(url, "emma_udid=" + udid);
            // The push_id cookie is only set when a push id was saved by setPushViewed.
            if (!pushId.equals("")) {
                CookieManager.getInstance().setCookie(url, "push_id=" + pushId);
            }
            eMMaBaseSDK.logDebug("eMMa cookie manager sync: " + udid + " pushId: " + pushId);
        } else {
            CookieManager.getInstance().removeSessionCookies(new CookieSyncCallback(url, udid, pushId));
        }
        // The push id is cleared right away; the callback already holds its own copy, so a push id
        // is synced only once.
        saveLastPushId(context, "");
    }

    /**
     * @return an MD5 hash built from the device id, build fields, android id and MAC address
     */
    private static String computeDeviceHash(Context context) {
        context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        String deviceId;
        try {
            // Each source that throws is replaced by null, which string concatenation below turns
            // into the text "null".
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            eMMaBaseSDK.logDebug(e.getMessage());
            deviceId = null;
        }
        String buildId;
        try {
            // Thirteen digits follow "35", each the length of a Build field mod 10; for example a
            // 7-character BOARD adds "7" and a 12-character MODEL adds "2".
            buildId = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                    + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
        } catch (Exception e) {
            eMMaBaseSDK.logDebug(e.getMessage());
            buildId = null;
        }
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            eMMaBaseSDK.logDebug(e.getMessage());
            androidId = null;
        }
        String macAddress;
        try {
            macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            eMMaBaseSDK.logDebug(e.getMessage());
            macAddress = null;
        }
        // The four parts are joined without separators before hashing.
        return md5(deviceId + buildId + androidId + macAddress);
    }

    static boolean tryOpenUrlScheme(Context context, String url) {
        // No view, listener or click tracking: only the intent is sent and any WebView closed.
        return handleUrlScheme(context, null, url, false, null, -1, null);
    }

    public static boolean openUrlScheme(Context context, WebView view, String url, boolean trackClick,
                                        String campaignId, int communicationId, eMMaWebViewInterface listener) {
        return handleUrlScheme(context, view, url, trackClick, campaignId, communicationId, listener);
    }

    /**
     * Opens the url with an ACTION_VIEW intent if it starts with one of the
     * configured url schemes.
     *
     * @return true if the url was handled
     */
    private static boolean handleUrlScheme(Context context, WebView view, String url, boolean trackClick,
                                           String campaignId, int communicationId, eMMaWebViewInterface listener) {
        // A null url or an empty or missing scheme list returns false at once.
        if (url != null && UrlSchemeHandler.getInstance().getSchemes() != null
                && !UrlSchemeHandler.getInstance().getSchemes().isEmpty()) {
            Iterator<String> iterator = UrlSchemeHandler.getInstance().getSchemes().iterator();
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
            } while (!url.startsWith(iterator.next() + "://"));
            try {
                // A missing handler is only logged; the url still counts as handled.
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                eMMaBaseSDK.logDebug("Error openning url: " + url);
                e.printStackTrace();
            }
            // A click is tracked only when requested and a campaign id is known.
            if (trackClick && campaignId != null) {
                onCommunicationClicked(communicationId, campaignId);
            }
            if (view != null && listener != null) {
                listener.oneMMaWebviewClick(url);
            }
            // Any open eMMa WebView is closed once the intent is sent, even if the url did not
            // come from it.
            closeWebview();
            return true;
        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    private static String md5(String text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(text.getBytes(), 0, text.length());
        byte[] bytes = digest.digest();
        String hex = new String();
        // Each byte becomes two hex digits, values up to 15 getting a leading zero; for example
        // 0x0A gives "0a". The 16 digest bytes give 32 digits, upper-cased at the end.
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            if (value <= 15) {
                hex = hex + "0";
            }
            hex = hex + Integer.toHexString(value);
        }
        return hex.toUpperCase();
    }

    /**
     * @return the stored device id; on first use the android id, the telephony
     * device id or the Google advertising id
     */
    private static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("eMMa_DeviceID", "Undefined");
        // Computed once and then stored, so later calls return the same value even if its sources
        // change.
        if (deviceId.equals("Undefined")) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            // A null android id, or this one listed value, falls back to the telephony device id
            // and then to the advertising id.
            if (deviceId == null || "9774d56d682e549c".equals(deviceId)) {
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceId == null) {
                    deviceId = getGoogleAid(context);
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("eMMa_DeviceID", deviceId);
            editor.commit();
        }
        return deviceId;
    }

    /**
     * @return the stored mail and user id, "Undefined" when missing
     */
    private static String[] getUserCredentials(Context context) {
        // Index 0 holds the mail and index 1 the user id; callers test index 1 against "Undefined"
        // to decide whether a user is known.
        String[] credentials = new String[2];
        SharedPreferences preferences = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        credentials[0] = preferences.getString("eMMa_User_Mail", "Undefined");
        credentials[1] = preferences.getString("eMMa_UserID", "Undefined");
        return credentials;
    }

    /**
     * Disables the SDK for the current api user and key and drops all pending requests.
     */
    private static void clearSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
        editor.putBoolean("eMMa_Is_Active", false);
        // The concatenated api user and key mark which app key was disabled; isSdkActive compares
        // the current pair against it.
        editor.putString("eMMa_Last_Disabled_API", getApiUser(context) + getApiKey(context));
        editor.commit();
        deletePendingRequests(context);
        // Dropping the lists also forgets queued tasks; the getters recreate them empty on next
        // use.
        runningRequests = null;
        failedRequests = null;
    }

    /**
     * @param checkReactivate reactivate the SDK if it was disabled for other api credentials
     * @return true if the SDK is active
     */
    private static boolean isSdkActive(Context context, boolean checkReactivate) {
        boolean active = true;
        // A null context skips all checks and counts as active.
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
            boolean storedActive = preferences.getBoolean("eMMa_Is_Active", true);
            // Reactivation happens only when asked (by startSession) and the key differs. Example:
            // disabled for key A and started with key B, the flags are reset and true is returned.
            if (!storedActive && checkReactivate) {
                String disabledApi = preferences.getString("eMMa_Last_Disabled_API", null);
                if (disabledApi == null || !disabledApi.equals(getApiUser(context) + getApiKey(context))) {
                    reactivateSdk(context);
                } else {
                    active = storedActive;
                }
            } else {
                active = storedActive;
            }
            if (!active) {
                eMMaBaseSDK.logDebug("eMMa is disabled!");
            }
        }
        return active;
    }

    public static void getCoupons(Activity activity) {
        eMMaBaseSDK.currentActivity = activity;
        // No active check: the listener is set before sending, and case 17 of processResponse
        // hands it the parsed list.
        if (activity instanceof eMMaCouponsInterface) {
            HashMap<String, String> dataZipped = new HashMap<String, String>();
            dataZipped.put("operation", getKeyName(ServerKey.CHECKCOUPONS));
            Map<String, Object> params = getInstance().buildBaseParams(activity);
            dataZipped.put("json", new JSONObject(params).toString());
            dataZipped.put("apiUser", getApiUser(eMMaBaseSDK.currentActivity));
            dataZipped.put("apiKey", getApiKey(eMMaBaseSDK.currentActivity));
            couponsListener = (eMMaCouponsInterface) activity;
            // Type 17 with a JSON answer.
            sendRequest(activity, dataZipped, 0, null, 17);
        } else {
            eMMaBaseSDK.logDebug("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    public static void redeemCoupon(Activity activity, int couponId) {
        eMMaBaseSDK.currentActivity = activity;
        if (activity instanceof eMMaCouponsInterface) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(getKeyName(ServerKey.COUPON_ID), String.valueOf(couponId));
            JSONObject jsonObject = new JSONObject(params);
            HashMap<String, String> dataZipped = new HashMap<String, String>();
            dataZipped.put("operation", getKeyName(ServerKey.REDEEMCOUPON));
            dataZipped.put("json", jsonObject.toString());
            dataZipped.put("apiUser", getApiUser(eMMaBaseSDK.currentActivity));
            dataZipped.put("apiKey", getApiKey(eMMaBaseSDK.currentActivity));
            couponsListener = (eMMaCouponsInterface) activity;
            // Type 18 with a status answer; onRequestFinished turns it into onCouponRedemption
            // with true or false.
            sendRequest(activity, dataZipped, 1, null, 18);
        } else {
            eMMaBaseSDK.logDebug("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    public static void cancelCoupon(Activity activity, int couponId) {
        // Sends a cancel count of 1.
        cancelCoupon(activity, couponId, 1);
    }

    public static void cancelCoupon(Activity activity, int couponId, int count) {
        eMMaBaseSDK.currentActivity = activity;
        if (activity instanceof eMMaCouponsInterface) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(getKeyName(ServerKey.COUPON_ID), String.valueOf(couponId));
            params.put(getKeyName(ServerKey.CANCELCOUNT), String.valueOf(count));
            JSONObject jsonObject = new JSONObject(params);
            HashMap<String, String> dataZipped = new HashMap<String, String>();
            dataZipped.put("operation", getKeyName(ServerKey.CANCELCOUPON));
            dataZipped.put("json", jsonObject.toString());
            dataZipped.put("apiUser", getApiUser(eMMaBaseSDK.currentActivity));
            dataZipped.put("apiKey", getApiKey(eMMaBaseSDK.currentActivity));
            couponsListener = (eMMaCouponsInterface) activity;
            // Type 20 with a status answer; onRequestFinished reports it through
            // onCouponCancelled.
            sendRequest(activity, dataZipped, 1, null, 20);
        } else {
            eMMaBaseSDK.logDebug("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    public static void getCoupon(Activity activity, int couponId) {
        eMMaBaseSDK.currentActivity = activity;
        if (activity instanceof eMMaCouponsInterface) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(getKeyName(ServerKey.COUPON_ID), String.valueOf(couponId));
            JSONObject jsonObject = new JSONObject(params);
            HashMap<String, String> dataZipped = new HashMap<String, String>();
            dataZipped.put("operation", getKeyName(ServerKey.GETCOUPON));
            dataZipped.put("json", jsonObject.toString());
            dataZipped.put("apiUser", getApiUser(eMMaBaseSDK.currentActivity));
            dataZipped.put("apiKey", getApiKey(eMMaBaseSDK.currentActivity));
            couponsListener = (eMMaCouponsInterface) activity;
            // Type 21 with a JSON answer; only status 214 carries a coupon, anything else delivers
            // null.
            sendRequest(activity, dataZipped, 0, null, 21);
        } else {
            eMMaBaseSDK.logDebug("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    public static void getCouponValidRedeems(Activity activity, int couponId) {
        eMMaBaseSDK.currentActivity = activity;
        if (activity instanceof eMMaCouponsInterface) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(getKeyName(ServerKey.COUPON_ID), String.valueOf(couponId));
            JSONObject jsonObject = new JSONObject(params);
            HashMap<String, String> dataZipped = new HashMap<String, String>();
            dataZipped.put("operation", getKeyName(ServerKey.GETCOUPONVALIDREDEEMS));
            dataZipped.put("json", jsonObject.toString());
            dataZipped.put("apiUser", getApiUser(eMMaBaseSDK.currentActivity));
            dataZipped.put("apiKey", getApiKey(eMMaBaseSDK.currentActivity));
            couponsListener = (eMMaCouponsInterface) activity;
            // Type 22 with a JSON answer; status 213 carries the count, anything else delivers -1.
            sendRequest(activity, dataZipped, 0, null, 22);
        } else {
            eMMaBaseSDK.logDebug("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    public static void checkForStrip(Activity activity) {
        checkForStrip(activity, null);
    }

    public static void checkForStrip(Activity activity, String label) {
        // No listener here: case 19 of processResponse passes the answer to eMMaStripManager.
        try {
            eMMaBaseSDK.currentActivity = activity;
            HashMap<String, String> dataZipped = new HashMap<String, String>();
            dataZipped.put("operation", getKeyName(ServerKey.CHECKTEXTBANNER));
            Map<String, Object> params = getInstance().buildBaseParams(activity);
            if (label != null) {
                params.put(getKeyName(ServerKey.STRIP_LABEL), label);
            }
            dataZipped.put("json", new JSONObject(params).toString());
            dataZipped.put("apiUser", getApiUser(eMMaBaseSDK.currentActivity));
            dataZipped.put("apiKey", getApiKey(eMMaBaseSDK.currentActivity));
            sendRequest(activity, dataZipped, 0, null, 19);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onCommunicationClicked(int communicationId, String campaignId) {
        try {
            HashMap<String, String> dataZipped = new HashMap<String, String>();
            // The operation name is a literal here rather than a server key.
            dataZipped.put("operation", "setcommunicationinteract");
            // Base parameters are built from currentActivity, so a click is reported only after an
            // activity has been set; otherwise the catch absorbs the failure.
            Map<String, Object> params = getInstance().buildBaseParams(currentActivity);
            params.put(getKeyName(ServerKey.COMMUNICATION_ID), Integer.toString(communicationId));
            params.put(getKeyName(ServerKey.CAMPAIGN_ID), campaignId);
            dataZipped.put("json", new JSONObject(params).toString());
            dataZipped.put("apiUser", getApiUser(currentActivity));
            dataZipped.put("apiKey", getApiKey(currentActivity));
            // Type 23 with a status answer, kept as pending until accepted.
            sendRequest(currentActivity, dataZipped, 1, null, 23);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void reactivateSdk(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
        editor.putBoolean("eMMa_Is_Active", true);
        editor.remove("eMMa_Last_Disabled_API");
        editor.commit();
    }

    public static void logDebug(String message) {
        if (debuggerOutput) {
            // The log tag itself is resolved through the server keys.
            Log.d(getKeyName(ServerKey.LOGTAG), message);
        }
    }

    /**
     * Splits the app key into api user and api key (its last 9 characters).
     */
    private static void saveAppKey(Context context, String appKey) {
        // Keys shorter than 10 characters are rejected with only a log. The last 9 characters
        // become the api key and the rest the api user, so a 12-character key splits into 3 and 9.
        if (appKey.length() < 10) {
            eMMaBaseSDK.logDebug("AppKey is not valid");
        } else {
            String apiUser = appKey.substring(0, appKey.length() - 9);
            String apiKey = appKey.substring(appKey.length() - 9);
            // commit writes synchronously, so the next getApiUser and getApiKey calls see the new
            // values.
            context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit().putString("eMMa_Api_User", apiUser)
                    .putString("eMMa_Api_Key", apiKey).commit();
        }
    }

    private static String getApiUser(Context context) {
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString("eMMa_Api_User", "");
    }

    private static String getApiKey(Context context) {
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString("eMMa_Api_Key", "");
    }

    private static void markStartedIfNew(Context context, Map<String, Object> params) {
        // The literal key "newUser" must be in the task params; sendNewUser stores its flag under
        // the NEWUSER_INFO key name.
        if (params != null && params.containsKey("newUser")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
            editor.putBoolean("eMMa_Already_Started", true);
            editor.commit();
        }
    }

    @SuppressWarnings("unchecked")
    private static void saveUserCredentials(Context context, Map<String, Object> params) {
        // Reads the literal keys "login", "register", "mail", "userId" and "extras". The
        // server-key names used by loginUserID and registerUserID must resolve to these strings
        // for credentials to be stored.
        if (params != null && (params.containsKey("login") || params.containsKey("register"))) {
            String mail = (String) params.get("mail");
            String userId = (String) params.get("userId");
            if (mail != null && userId != null) {
                SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
                editor.putString("eMMa_User_Mail", mail);
                editor.putString("eMMa_UserID", userId);
                editor.commit();
                // Extras are sent as a user update only after the credentials have been stored.
                if (params.containsKey("extras")) {
                    updateUser(context, (Map<String, Object>) params.get("extras"), false);
                }
            }
        }
    }

    private static void handleTokenResponse(Context context, Map<String, Object> params) {
        // A successful request whose task params hold "token" marks the push token as registered.
        if (params != null && params.containsKey("token")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
            editor.putBoolean("eMMa_Push_Token_Registered", true);
            editor.commit();
        }
        // If the token just sent differs from the one GcmHelper holds now, registration runs
        // again.
        if (params != null && params.containsKey("token") && !isGcmTokenMatch(context, (String) params.get("token"))) {
            registerGcm(context);
        }
    }

    private static void addFailedRequest(WebServiceCallTask task) {
        // Error reports (type 8) are never queued, so a failing error report cannot trigger
        // another.
        if (task.request.type != 8) {
            // A task already in the running list is not added a second time.
            if (!getRunningRequests().contains(task)) {
                getFailedRequests().add(task);
            }
            // Starts the heartbeat if this is the first queued task.
            updateRetryTimer();
            eMMaBaseSDK.logDebug("Request failed added id: " + task.request.type + " with count "
                    + getRunningRequests().size() + getFailedRequests().size());
        }
    }

    private static int nextRequestId(Context context) {
        // The counter is written to preferences on every call, after the pending store (and with
        // it the stored counter) is loaded.
        getPendingRequests(context);
        requestCounter++;
        SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
        editor.putInt("eMMa_idRequest", requestCounter);
        editor.commit();
        // Example: a stored counter of 41 returns 42 and writes 42.
        return requestCounter;
    }

    private static RequestStore loadPendingRequests(Context context) {
        RequestStore store;
        try {
            // If the file is missing or unreadable, the store starts empty and the counter
            // restarts at 0.
            FileInputStream fileStream = context.openFileInput("pending.plist");
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            store = (RequestStore) objectStream.readObject();
            objectStream.close();
            fileStream.close();
            // The counter is read only when the file loaded, keeping it paired with the stored
            // requests.
            requestCounter = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getInt("eMMa_idRequest", 0);
        } catch (Exception e) {
            requestCounter = 0;
            store = new RequestStore();
        }
        // A file that holds null also resets the counter and gives an empty store.
        if (store == null) {
            requestCounter = 0;
            store = new RequestStore();
        }
        return store;
    }

    private static void savePendingRequests(Context context) {
        try {
            // The whole store is rewritten each time.
            FileOutputStream fileStream = context.openFileOutput("pending.plist", Context.MODE_PRIVATE);
            ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            // getPendingRequests reloads the store if it was dropped, so a save after clearSession
            // writes an empty store.
            objectStream.writeObject(getPendingRequests(context));
            objectStream.close();
            fileStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    private static void deletePendingRequests(Context context) {
        pendingRequests = null;
        context.deleteFile("pending.plist");
    }

    private static void startRetryTimer() {
        // Cancels any running timer first, so the field holds one schedule at a time.
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        retryTimer = new Timer();
        // First run after 300000 ms (5 minutes), then every 60000 ms (1 minute).
        retryTimer.schedule(new HeartbeatTask(), 300000L, 60000L);
    }

    /**
     * Stops the retry timer when no requests are queued and starts it when there are.
     */
    private static void updateRetryTimer() {
        // Both lists count; no queued task stops the timer, and any queued task starts it if none
        // runs.
        int queued = getRunningRequests().size() + getFailedRequests().size();
        if (queued == 0 && retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
            retryTimer = null;
        } else if (queued > 0 && retryTimer == null) {
            startRetryTimer();
        }
    }

    private static void restartFailedRequests(Context context) {
        // Tasks move to the running list for the pass, and failedRequests is cleared so
        // retryRequest can queue again those that still lack an advertising id.
        getRunningRequests().addAll(getFailedRequests());
        getFailedRequests().clear();
        eMMaBaseSDK.logDebug("Restarting failed:" + getRunningRequests().toString());
        for (WebServiceCallTask task : getRunningRequests()) {
            retryRequest(context, task);
        }
        // The running list is emptied once every task has been resubmitted, not when the tasks
        // finish.
        getRunningRequests().clear();
        updateRetryTimer();
    }

    /**
     * Resends a failed request up to three times, then reports the error.
     */
    private static void retryRequest(Context context, WebServiceCallTask task) {
        int retries = task.request.retries;
        // Example: retries 0 becomes 1 on the first pass; after the third resend it is 3, and the
        // next pass reports the error instead.
        if (retries < 3) {
            retries++;
            task.request.retries = retries;
            eMMaBaseSDK.logDebug("Restarting request failed (" + task.request.retries + ")");
            if (!getGoogleAid(context).equals("")) {
                putGoogleAid(context, task.request.data);
                // A new task is built around the same request object, so retries and errorCode
                // carry over to it.
                new WebServiceCallTask(context, task.request, task.params,
                        android.os.Process.THREAD_PRIORITY_LOWEST).execute(new String[0]);
            } else {
                // Queued directly: addFailedRequest skips it while it is in the running list.
                getFailedRequests().add(task);
            }
            // The old task is cancelled whether it was resent or parked.
            task.cancel(true);
        } else if (task.request.errorCode != 0) {
            eMMaBaseSDK.logDebug("Request failed with error:" + task.request.errorCode);
            // Coded errors are reported only while a network is up.
            if (isNetworkConnected()) {
                sendError(task.request.type, task.request.errorCode);
            }
        } else {
            // Code 0 is reported without a network check.
            eMMaBaseSDK.logDebug("Request failed with unspecified error");
            sendError(task.request.type, task.request.errorCode);
        }
    }

    /**
     * @param force resend all stored requests regardless of age and type
     */
    private static void resendPendingRequests(Context context, boolean force) {
        try {
            for (Request request : getPendingRequests(context).getRequests()) {
                // Precedence makes this (recent and not type 5 and not type 9) or force. Recent
                // means under 1800000000 ms, about 20.8 days.
                if (new Date().getTime() - request.timestamp < 1800000000L && request.type != 5
                        && request.type != 9 || force) {
                    // Replayed tasks get no task params, so post-success hooks such as
                    // saveUserCredentials do nothing for them.
                    new WebServiceCallTask(context, request, null,
                            android.os.Process.THREAD_PRIORITY_LOWEST).execute(new String[0]);
                }
            }
            // Cleared in memory without saving; the file keeps the entries until the next save.
            getPendingRequests(context).clearRequests();
        } catch (Exception e) {
            Log.d("eMMa", "Error repeating pending requests");
        }
    }

    private static boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) currentActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Connecting counts too; uses currentActivity, which must be set.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Reports a failed request to eMMa, at most once per hour.
     */
    private static void sendError(int type, int errorCode) {
        if (lastErrorTime == 0L) {
            lastErrorTime = currentActivity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE)
                    .getLong("eMMa_LastTime_Key", 0L);
        }
        // Reports when none was sent before, or when the last one is over an hour (3600000 ms)
        // old.
        if ((lastErrorTime != 0L && new Date().getTime() - lastErrorTime > 3600000L || lastErrorTime == 0L)
                && type != 8) {
            // Plain "type|code|date|" text followed by api user and key, sent as a raw field
            // without JSON.
            String error = type + "|" + errorCode + "|" + new Date() + "|" + getApiUser(currentActivity)
                    + getApiKey(currentActivity);
            Map<String, String> params = new HashMap<String, String>();
            params.put("error", error);
            eMMaBaseSDK.logDebug("Sending error (ID=8) for request " + type + " with code " + errorCode);
            // Sent as type 8, which addFailedRequest never queues when it fails.
            sendRequest(currentActivity, params, 1, null, 8);
            // The time is stored at once, even if the send later fails.
            lastErrorTime = new Date().getTime();
            SharedPreferences.Editor editor = currentActivity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
            editor.putLong("eMMa_LastTime_Key", lastErrorTime);
            editor.commit();
        }
    }

    private static int readInternalId(Context context) {
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getInt("eMMa_Internal_ID", 0);
    }

    private static boolean hasInternalId(Context context) {
        boolean hasId = true;
        // A cached non-zero id is trusted without reading preferences; only 0 triggers a reload.
        if (internalId == 0) {
            internalId = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getInt("eMMa_Internal_ID", 0);
            if (internalId == 0) {
                hasId = false;
            }
        }
        return hasId;
    }

    private static void setInternalId(Context context, int id) {
        // Cache and preference are updated together.
        internalId = id;
        SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
        editor.putInt("eMMa_Internal_ID", id);
        editor.commit();
    }

    private static boolean hasInternalData(Activity activity) {
        boolean hasData = true;
        // A cached text is trusted; otherwise the preference is read once.
        if (internalData == null) {
            internalData = activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString("eMMa_Internal_Data", null);
            if (internalData == null) {
                hasData = false;
            }
        }
        return hasData;
    }

    /**
     * Merges the values of the given object into the stored user data.
     */
    private static void saveInternalData(Context context, JSONObject data) {
        if (data != null) {
            SharedPreferences preferences = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String stored = preferences.getString("eMMa_Internal_Data", null);
            try {
                JSONObject merged;
                if (stored != null) {
                    merged = new JSONObject(stored);
                } else {
                    merged = new JSONObject();
                }
                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // putOpt skips null values, so an absent value never erases a stored one. For
                    // example, stored {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
                    merged.putOpt(key, data.opt(key));
                }
                internalData = merged.toString();
                editor.putString("eMMa_Internal_Data", internalData);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the response of a finished request.
     *
     * @param context
     * @param task
     */
    public static void onRequestFinished(Context context, WebServiceCallTask task) {
        boolean skipSuccess = false;
        switch (task.request.responseType) {
            // Kind 0: the body must parse as a JSON object.
            case 0: {
                logDebug("JSON response:" + task.request.response + " forID:" + task.request.type);
                JSONObject response;
                boolean parseFailed;
                boolean disabled;
                try {
                    response = new JSONObject(task.request.response);
                    parseFailed = false;
                    disabled = false;
                } catch (JSONException e) {
                    // For other types, or other bodies, an unparsable answer counts as a failure.
                    if (task.request.type != 1 && task.request.type != 4
                            || !"666".equals(task.request.response)) {
                        response = null;
                        disabled = false;
                        parseFailed = true;
                    } else {
                        // a "666" answer to a user request disables the SDK
                        clearSession(context);
                        task.request.failed = false;
                        response = null;
                        disabled = true;
                        parseFailed = false;
                    }
                }
                // An "error_eMMa" key counts as a failure just like bad JSON, with error code 1.
                if (!parseFailed && response != null && !response.has("error_eMMa")) {
                    try {
                        // processResponse returning false marks the request failed; a
                        // JSONException there leaves the failed flag as it was.
                        task.request.failed = !processResponse(context, response, task.request.type,
                                task.params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (!disabled) {
                    task.request.failed = true;
                    task.request.errorCode = 1;
                }
                // A disabling answer skips both the failure and the success handling.
                skipSuccess = disabled;
                break;
            }
            case 1: {
                logDebug("Status response:" + task.request.response + " forID:" + task.request.type);
                // Whitespace is trimmed; anything that is not an integer counts as status 0, which
                // isErrorStatus treats as an error.
                task.request.response = task.request.response.trim();
                int status;
                try {
                    status = Integer.parseInt(task.request.response);
                } catch (Exception e) {
                    logDebug("value error " + task.request.response);
                    status = 0;
                }
                if (isErrorStatus(status)) {
                    switch (task.request.type) {
                        // The listener hears false and is cleared; with failed false the success
                        // block below still removes the pending entry but finds no listener to
                        // call.
                        case 18:
                            if (couponsListener != null) {
                                couponsListener.onCouponRedemption(false);
                            }
                            couponsListener = null;
                            task.request.failed = false;
                            break;
                        case 20:
                            if (couponsListener != null) {
                                couponsListener.onCouponCancelled(false);
                            }
                            couponsListener = null;
                            task.request.failed = false;
                            break;
                        // Other error statuses fail with the status as error code; for example 500
                        // is queued for retry with errorCode 500.
                        default:
                            task.request.failed = true;
                            task.request.errorCode = status;
                            break;
                    }
                    break;
                }
                // A 299 is still a success; only the warning is logged.
                if (task.request.type == 6 && status == 299) {
                    logDebug("WARNING: Currency Code not accepted. The Order has been tracked with EUR currency code instead.");
                }
                task.request.failed = false;
                break;
            }
            default:
                break;
        }
        // Failed requests stay in the pending store and go to the retry queue.
        if (task.request.failed) {
            addFailedRequest(task);
            logDebug("Request finished with ID:" + task.request.type + " and FAIL flag");
        } else if (!skipSuccess) {
            // Success removes the stored copy by request id and runs the post-success hooks with
            // the task params.
            getPendingRequests(context).removeRequest(String.valueOf(task.request.requestId));
            savePendingRequests(context);
            markStartedIfNew(context, task.params);
            saveUserCredentials(context, task.params);
            handleTokenResponse(context, task.params);
            logDebug("Request finished with ID:" + task.request.type);
            switch (task.request.type) {
                case 18:
                    if (couponsListener != null) {
                        couponsListener.onCouponRedemption(true);
                    }
                    break;
                case 20:
                    if (couponsListener != null) {
                        couponsListener.onCouponCancelled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks a request as failed and queues it for retry.
     *
     * @param task
     */
    public static void onRequestFailed(WebServiceCallTask task) {
        // Transport failures always use error code 2 and are always queued.
        task.request.failed = true;
        task.request.errorCode = 2;
        if (task.request.failed) {
            addFailedRequest(task);
        }
        logDebug("Request failed with ID:" + task.request.type);
        // Clearing the fetch flag lets the next getUserInfo or getUserID start a new fetch; the
        // pending flags stay set.
        if ((task.request.type == 1 || task.request.type == 4) && (userInfoPending || userIdPending)) {
            userInfoFetching = false;
            logDebug("No data was available for this user. Next Start Session will retry to get it");
        }
    }

    private static boolean isErrorStatus(int status) {
        // Only 200 to 299 count as success; for example 204 passes, while 199 and 300 fail.
        return (status == 0 || status < 200 || status >= 300);
    }

    /**
     * @param response
     * @param type
     * @param params
     * @return false if the request must be treated as failed
     * @throws JSONException
     */
    private static boolean processResponse(Context appContext,
                                           JSONObject response, int type, Map<String, Object> params)
            throws JSONException {
        boolean result = true;
        switch (type) {
            case 1:
            case 4: {
                // An answer carrying a "status" field is accepted without changes.
                if (!response.has("status")) {
                    // A missing "error" field throws JSONException, which onRequestFinished
                    // catches.
                    String error = response.getString("error");
                    if (error != null && error.equals("0")) {
                        JSONObject responseObject = response
                                .getJSONObject("response");

                        JSONObject userInfo = responseObject.getJSONObject("info");

                        // The internal id's key name comes from the server keys, while "response"
                        // and "info" are literal.
                        int sdkUserId = responseObject
                                .getInt(getKeyName(ServerKey.SDKUSERID));

                        setInternalId(appContext, sdkUserId);

                        saveInternalData(appContext, userInfo);

                        userInfoFetching = false;

                        if (userInfoListener != null) {

                            // Pending deliveries happen here once each; without a listener nothing
                            // is delivered and the flags stay set.
                            if (userInfoPending) {

                                userInfoPending = false;

                                userInfoListener.OnGetUserInfo(new JSONObject(internalData));

                            }

                            if (userIdPending) {

                                userIdPending = false;

                                userInfoListener.OnGetUserID(sdkUserId);

                            }
                        }
                        result = true;
                        break;
                    }
                    // A "deprecated" answer disables the SDK but counts as success.
                    if (error != null && error.equals("deprecated")) {

                        clearSession(appContext);
                        result = true;
                        break;

                    }
                    // Any other error value fails the request so it is retried.
                    result = false;
                }
                break;
            }
            case 5: {
                // The parent view comes from the task params; everything else from the JSON
                // answer.
                ViewGroup parentLayout = (ViewGroup) params
                        .get(getKeyName(ServerKey.VIEWLAYOUT));
                String error = response.getString("error");
                if (error != null && error.equals("0")) {
                    JSONObject responseObject = response
                            .getJSONObject("response");
                    String webViewUrl = responseObject.getString("URL");
                    // Extra params are appended with "&" or "?" depending on whether the url
                    // already has a query; for example "p?x=1" plus "a=1" gives "p?x=1&a=1".
                    if (params.containsKey(getKeyName(ServerKey.WEBVIEWPARAMS))) {
                        String queryParams = (String) params.get(getKeyName(ServerKey.WEBVIEWPARAMS));
                        if (webViewUrl.contains("?")) {
                            webViewUrl = webViewUrl + "&" + queryParams;
                        } else {
                            webViewUrl = webViewUrl + "?" + queryParams;
                        }
                    }
                    // A value of 1 adds a close button.
                    int canClose = responseObject.getInt("canClose");
                    String campaignId = "0";
                    if (responseObject.has("id")) {
                        campaignId = responseObject.getString("id");
                    }
                    // A missing "times" means 0, which disables the view limit.
                    int times = Integer.valueOf(responseObject.has("times") ? responseObject
                            .getString("times") : "0");

                    boolean validPromo = true;
                    boolean matched = true;
                    JSONObject filterInfo = response.optJSONObject("FILTER_INFO");
                    // Same rules as checkFilterInfo, but the app version comes from appContext.
                    // Filters are skipped while a rich push shows, and the promo is then dropped
                    // below anyway.
                    if (!richPushShowing && filterInfo != null) {
                        // With AND true a filter passes when it matches; with false it passes when
                        // it does not. For example OS_VERSION ["Android 19"] on API 19 fails with
                        // AND false.
                        boolean operatorAND = filterInfo.optBoolean("AND", true);
                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersions != null) {
                            matched = false;
                            String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                            osVersion = osVersion == null ? "Android undefined" : "Android " + osVersion;
                            for (int i = 0; i < osVersions.length() && !matched; i++) {
                                if (osVersions.optString(i).equals(osVersion)) {
                                    matched = true;
                                }
                            }
                            validPromo = operatorAND && matched || !operatorAND && !matched;
                        } else {
                            matched = true;
                            validPromo = true;
                        }
                        // Later filters run only while the result is still valid.
                        if (validPromo) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                matched = false;
                                String appVersion = "Undefined";
                                try {
                                    appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }
                                for (int i = 0; i < appVersions.length() && !matched; i++) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        matched = true;
                                    }
                                }
                                validPromo = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validPromo) {
                            JSONObject countryFilter = filterInfo.optJSONObject("COUNTRY");
                            if (countryFilter != null) {
                                String countryName = countryFilter.optString("NAME");
                                matched = false;
                                // A null country never matches, so under AND a COUNTRY filter
                                // hides the promo until the country is known.
                                if (countryName.equals(country)) {
                                    matched = true;
                                }
                                validPromo = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validPromo) {
                            JSONObject cityFilter = filterInfo.optJSONObject("CITY");
                            if (cityFilter != null) {
                                String cityName = cityFilter.optString("NAME");
                                matched = false;
                                if (cityName.equals(city)) {
                                    matched = true;
                                }
                                validPromo = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                    }
                    if (validPromo && !richPushShowing) {
                        boolean shouldShow = false;
                        // Example with times 3: views one to three store 1, 2 and 3 and show; the
                        // fourth finds 3, not below 3, and shows nothing.
                        if (times != 0) {
                            SharedPreferences preferences = appContext
                                    .getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
                            // Counted per campaign id; promos without an id share the key for "0".
                            String eMMaTimesKey = "eMMa_promoview_" + campaignId;
                            int timesSeen;
                            if (preferences.contains(eMMaTimesKey)) {
                                timesSeen = preferences.getInt(eMMaTimesKey, 0);
                                if (timesSeen < times) {
                                    timesSeen++;
                                    shouldShow = true;
                                }
                            } else {
                                timesSeen = 1;
                                shouldShow = true;
                            }
                            if (shouldShow) {
                                SharedPreferences.Editor preferenceEditor = preferences.edit();
                                preferenceEditor.putInt(eMMaTimesKey, timesSeen);
                                preferenceEditor.commit();
                            }
                        } else {
                            shouldShow = true;
                        }
                        if (shouldShow) {
                            logDebug("Showing webView with url:" + webViewUrl);
                            webViewContainer = new RelativeLayout(appContext);
                            webViewContainer.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.FILL_PARENT,
                                    TableRow.LayoutParams.FILL_PARENT));
                            // The campaign id from the answer is passed with the WebView.
                            webView = eMMaWebView.createWebView(appContext, webViewUrl, webViewListener,
                                    true, true, campaignId);
                            webViewContainer.addView(webView, 0);
                            webViewContainer.setVisibility(View.INVISIBLE);
                            if (canClose == 1) {
                                Button closeButton;
                                // The caller's custom button is reused when given; otherwise a
                                // plain "X" button.
                                if (params.containsKey(getKeyName(ServerKey.CUSTOMBUTTONWEBVIEW))) {
                                    closeButton = (Button) params.get(getKeyName(ServerKey.CUSTOMBUTTONWEBVIEW));
                                } else {
                                    closeButton = new Button(appContext);
                                    closeButton.setText("X");
                                }
                                // Unlimited promos (times 0) get AdDismissClickListener, limited
                                // ones AdResetClickListener.
                                if (times == 0) {
                                    closeButton.setOnClickListener(new AdDismissClickListener());
                                } else {
                                    closeButton.setOnClickListener(new AdResetClickListener());
                                }
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                lp.setMargins(0, 5, 5, 0);
                                closeButton.setLayoutParams(lp);
                                webViewContainer.addView(closeButton);
                            }
                            // Added at index 0 of the content view captured when the request was
                            // made.
                            parentLayout.addView(webViewContainer, 0);
                            if (!(parentLayout instanceof LinearLayout))
                                webViewContainer.bringToFront();
                        }
                    }
                }
                break;
            }
            case 9: {
                TabHost promoTabHost = null;
                // These params are read by literal names ("forFragment", "tabHost" and others), so
                // they match only while the server-key names equal these strings.
                boolean promoForFragment = (Boolean) params.get("forFragment");
                if (params.containsKey("tabHost")) {
                    promoTabHost = (TabHost) params.get("tabHost");
                    // setup runs before the error check, so it happens even when no tab is added.
                    promoTabHost.setup();
                }

                String errorString = response.getString("error");
                if (errorString != null && errorString.equals("0")) {
                    JSONObject responseObject = response
                            .getJSONObject("response");
                    String promoUrl = responseObject.getString("URL");
                    Integer promoIndex = null;
                    // A negative or missing tab_index leaves the index null.
                    if (responseObject.has("tab_index")
                            && responseObject.getInt("tab_index") >= 0) {
                        promoIndex = responseObject.getInt("tab_index");
                    }
                    if (params.containsKey("webviewParams")) {
                        String queryParams = (String) params.get("webviewParams");
                        if (promoUrl.contains("?")) {
                            promoUrl = promoUrl + "&" + queryParams;
                        } else {
                            promoUrl = promoUrl + "?" + queryParams;
                        }
                    }
                    String promoTabName = null;
                    if (responseObject.has("tab_name")) {
                        promoTabName = responseObject.getString("tab_name");
                    }
                    // Empty tab names and images count as absent.
                    if (promoTabName != null && promoTabName.length() <= 0) {
                        promoTabName = null;
                    }
                    String promoTabImage = null;
                    if (responseObject.has("tab_image")) {
                        promoTabImage = responseObject.getString("tab_image");
                    }
                    if (promoTabImage != null && promoTabImage.length() <= 0) {
                        promoTabImage = null;
                    }
                    String campaignId = "0";
                    if (responseObject.has("id")) {
                        campaignId = responseObject.getString("id");
                    }

                    int times = Integer
                            .valueOf(responseObject.has("times") ? responseObject
                                    .getString("times") : "0");
                    boolean validPromo = true;
                    boolean matched = true;
                    JSONObject filterInfo = response.optJSONObject("FILTER_INFO");
                    if (filterInfo != null) {
                        boolean operatorAND = filterInfo.optBoolean("AND", true);
                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersions != null) {
                            matched = false;
                            String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                            osVersion = osVersion == null ? "Android undefined" : "Android " + osVersion;
                            for (int i = 0; i < osVersions.length() && !matched; i++) {
                                if (osVersions.optString(i).equals(osVersion)) {
                                    matched = true;
                                }
                            }
                            validPromo = operatorAND && matched || !operatorAND && !matched;
                        } else {
                            matched = true;
                            validPromo = true;
                        }
                        if (validPromo) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                matched = false;
                                String appVersion = "Undefined";
                                try {
                                    appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }
                                for (int i = 0; i < appVersions.length() && !matched; i++) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        matched = true;
                                    }
                                }
                                validPromo = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validPromo) {
                            JSONObject countryFilter = filterInfo.optJSONObject("COUNTRY");
                            if (countryFilter != null) {
                                String countryName = countryFilter.optString("NAME");
                                matched = false;
                                if (countryName.equals(country)) {
                                    matched = true;
                                }
                                validPromo = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validPromo) {
                            JSONObject cityFilter = filterInfo.optJSONObject("CITY");
                            if (cityFilter != null) {
                                String cityName = cityFilter.optString("NAME");
                                matched = false;
                                if (cityName.equals(city)) {
                                    matched = true;
                                }
                                validPromo = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                    }
                    if (validPromo) {
                        boolean shouldShow = false;
                        if (times != 0) {
                            SharedPreferences preferences = appContext
                                    .getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
                            // Tab promos count views under their own key prefix, separate from
                            // WebView promos.
                            String eMMaTimesKey = "eMMa_promoTabview_" + campaignId;
                            int timesSeen;
                            if (preferences.contains(eMMaTimesKey)) {
                                timesSeen = preferences.getInt(eMMaTimesKey, 1);
                                if (timesSeen < times) {
                                    timesSeen++;
                                    shouldShow = true;
                                }
                            } else {
                                timesSeen = 1;
                                shouldShow = true;
                            }
                            if (shouldShow) {
                                SharedPreferences.Editor preferenceEditor = preferences.edit();
                                preferenceEditor.putInt(eMMaTimesKey, timesSeen);
                                preferenceEditor.commit();
                            }
                        } else {
                            shouldShow = true;
                        }

                        if (shouldShow) {
                            // Fragments get url, title (default "PROMO"), icon url (default "")
                            // and index through the listener.
                            if (promoForFragment) {
                                logDebug("Sending webview for fragment with url:"
                                        + promoUrl);
                                eMMaFragmentWebView.promoId = campaignId;
                                String tabTitle = promoTabName == null ? "PROMO" : promoTabName;
                                String iconUrl = promoTabImage == null ? "" : promoTabImage;
                                promoFragmentListener.onAddeMMaTab(promoUrl, tabTitle, iconUrl, promoIndex);
                            } else {
                                logDebug("Showing TabHostWebView with url:"
                                        + promoUrl);
                                Intent promoIntent = new Intent(appContext, eMMaTabWebView.class);
                                promoIntent.putExtra("url", promoUrl);
                                if (params.containsKey("onBack")) {
                                    promoIntent.putExtra("onBack",
                                            (Serializable) params.get("onBack"));
                                }
                                if (params.containsKey("topBar")) {
                                    promoIntent.putExtra("topBar",
                                            (Serializable) params.get("topBar"));
                                }
                                // The promo id is passed only for unlimited promos.
                                if (times == 0) {
                                    promoIntent.putExtra("promoId", campaignId);
                                }
                                TabHost.TabSpec promoTab = null;
                                if (params.containsKey("tabSpec")) {
                                    promoTab = (TabHost.TabSpec) params.get("tabSpec");
                                }
                                // A caller's tab spec keeps its own indicator when the answer has
                                // neither name nor image; otherwise the indicator is replaced.
                                if (promoTabName == null && promoTabImage == null) {
                                    if (promoTab == null) {
                                        promoTab = promoTabHost
                                                .newTabSpec("TAG_PROMO_EMMA");
                                        promoTab.setIndicator("PROMO", null);
                                    }
                                } else {
                                    if (promoTab == null) {
                                        promoTab = promoTabHost
                                                .newTabSpec("TAG_PROMO_EMMA");
                                    }
                                    // downloadDrawable fetches the image synchronously. A failed
                                    // download gives an indicator without an icon.
                                    promoTab.setIndicator(promoTabName,
                                            promoTabImage != null ? downloadDrawable(promoTabImage) : null);
                                }
                                // The tab content is the eMMaTabWebView intent built above.
                                promoTab.setContent(promoIntent);
                                promoTabHost.addTab(promoTab);
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                String responseError = response.getString("error");
                if (responseError != null && responseError.equals("0")) {
                    JSONObject responseJson = response.getJSONObject("response");
                    eMMaBaseSDK.logDebug("getLastPushResponse: " + responseJson.toString());
                    // productId, id and text are required; a missing one throws, and nothing is
                    // stored.
                    String productId = responseJson.getString("productId");
                    String pushId = responseJson.getString("id");
                    String pushMessage = responseJson.getString("text");
                    String pushUrl = responseJson.has("url") ? responseJson.optString("url", null) : null;
                    String richPushImageUrl = responseJson.has("richPicture")
                            ? responseJson.optString("richPicture", null) : null;
                    SharedPreferences.Editor editor = appContext.getSharedPreferences(
                            "keMMaFilesName", Context.MODE_PRIVATE).edit();
                    // Stored values feed getNotificationInfo and checkForRichPushUrl later.
                    editor.putString("eMMaNotificationMessage", pushMessage);
                    editor.putString("eMMaNotificationId", pushId);
                    editor.putString("eMMaNotificationProductId", productId);
                    editor.putString("eMMaNotificationUrl", pushUrl);
                    editor.putString("eMMaNotificationRichPictureUrl", richPushImageUrl);
                    editor.commit();
                    @SuppressWarnings("unchecked")
                    ArrayList<String> pushSeen = (ArrayList<String>) readObjectFile(
                            appContext, "eMMa_id_Push_Seen.list");
                    // A push id already in the seen list is stored but does not reopen the
                    // activity.
                    if (pushSeen != null && pushSeen.contains(pushId)) {
                        break;
                    }
                    // Without a stored activity class nothing is opened.
                    Class<?> parentActivityClass = (Class<?>) readObjectFile(
                            appContext, "eMMaC2DMStartClass.cl");
                    if (parentActivityClass != null) {
                        Intent mIntent = new Intent(appContext,
                                parentActivityClass);
                        // The extra marks the launch as coming from a notification;
                        // onNewNotification removes it again.
                        mIntent.putExtra("eMMaStartFromNotification", true);
                        appContext.startActivity(mIntent);
                    }
                }
                break;
            }
            case 12: {
                String projectErrorString = response.getString("error");
                if (projectErrorString != null
                        && projectErrorString.equals("0")) {
                    // Here "response" is the project id itself, as a string.
                    String projectId = response.getString("response");
                    SharedPreferences preferences = appContext
                            .getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
                    String oldProjectId = preferences.getString("eMMaGCMSenderId", "");
                    // An unchanged id does nothing, so registration is not repeated every session.
                    if (!oldProjectId.equals(projectId)) {
                        if (oldProjectId.length() > 0) {
                            // Unregister device from GCM Server
                            logDebug("Unregistering previous id");
                            GcmHelper.unregister(appContext);
                        }
                        logDebug("Registering new project ID: " + projectId);
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        // The token flag is reset, so the next successful token update marks it
                        // again.
                        preferencesEditor.putBoolean(
                                "eMMa_Push_Token_Registered", false);
                        preferencesEditor.putString("eMMaGCMSenderId",
                                projectId);
                        preferencesEditor.commit();
                        // Without pushEnabled the new id is only stored.
                        if (pushEnabled) {
                            initPush(appContext);
                        }
                    }
                } else if (projectErrorString != null
                        && projectErrorString.equals("1")) {
                    logDebug("You need to provide to eMMa your Project ID for the GCM servers.");
                }
                break;
            }
            case 15: {
                ViewGroup adBallParentLayout = (ViewGroup) params
                        .get(getKeyName(ServerKey.VIEWLAYOUT));
                String adBallError = response.getString("error");
                if (adBallError != null && adBallError.equals("0")) {
                    JSONObject responseObject = response
                            .getJSONObject("response");
                    String ballUrl = responseObject.getString("URL");
                    // IMAGE_URL is required; a missing one throws, and no AdBall appears.
                    String imageUrl = responseObject.getString("IMAGE_URL");
                    if (params.containsKey(getKeyName(ServerKey.WEBVIEWPARAMS))) {
                        String queryParams = (String) params.get(getKeyName(ServerKey.WEBVIEWPARAMS));
                        if (ballUrl.contains("?")) {
                            ballUrl = ballUrl + "&" + queryParams;
                        } else {
                            ballUrl = ballUrl + "?" + queryParams;
                        }
                    }
                    String campaignId = "0";
                    if (responseObject.has("id")) {
                        campaignId = responseObject.getString("id");
                    }
                    // Missing "times" means no view limit, as in the other promo cases.
                    int times = Integer
                            .valueOf(responseObject.has("times") ? responseObject
                                    .getString("times") : "0");
                    boolean validAdBall = true;
                    boolean matched = true;

                    JSONObject filterInfo = response.optJSONObject("FILTER_INFO");

                    if (filterInfo != null) {
                        boolean operatorAND = filterInfo.optBoolean("AND", true);
                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");

                        if (osVersions != null) {
                            matched = false;
                            String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                            osVersion = osVersion == null ? "Android undefined" : "Android " + osVersion;
                            for (int i = 0; i < osVersions.length() && !matched; i++) {
                                if (osVersions.optString(i).equals(osVersion)) {
                                    matched = true;
                                }
                            }
                            validAdBall = operatorAND && matched || !operatorAND && !matched;
                        } else {
                            matched = true;
                            validAdBall = true;
                        }
                        if (validAdBall) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                matched = false;
                                String appVersion = "Undefined";
                                try {
                                    appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }
                                for (int i = 0; i < appVersions.length() && !matched; i++) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        matched = true;
                                    }
                                }
                                validAdBall = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validAdBall) {
                            JSONObject countryFilter = filterInfo.optJSONObject("COUNTRY");
                            if (countryFilter != null) {
                                String countryName = countryFilter.optString("NAME");
                                matched = false;
                                if (countryName.equals(country)) {
                                    matched = true;
                                }
                                validAdBall = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validAdBall) {
                            JSONObject cityFilter = filterInfo.optJSONObject("CITY");
                            if (cityFilter != null) {
                                String cityName = cityFilter.optString("NAME");
                                matched = false;
                                if (cityName.equals(city)) {
                                    matched = true;
                                }
                                validAdBall = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                    }
                    if (validAdBall) {
                        boolean shouldShow = false;

                        if (times != 0) {
                            SharedPreferences preferences = appContext.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
                            // Counted per campaign under the "eMMa_adball_" prefix.
                            String eMMaTimesKey = "eMMa_adball_" + campaignId;
                            int timesSeen;
                            if (preferences.contains(eMMaTimesKey)) {
                                timesSeen = preferences.getInt(eMMaTimesKey, 0);
                                if (timesSeen < times) {
                                    timesSeen++;
                                    shouldShow = true;
                                }
                            } else {
                                timesSeen = 1;
                                shouldShow = true;
                            }
                            if (shouldShow) {
                                SharedPreferences.Editor preferenceEditor = preferences.edit();
                                preferenceEditor.putInt(eMMaTimesKey, timesSeen);
                                preferenceEditor.commit();
                            }
                        } else {
                            shouldShow = true;
                        }
                        if (shouldShow) {
                            logDebug("Showing adBall with url:" + ballUrl);
                            // Any AdBall already shown is closed first.
                            closeAdBall();
                            adBall = new eMMaAdBall(appContext, campaignId, ballUrl, imageUrl, adBallListener);
                            // Added at index 0, filling the parent, then brought to the front
                            // unless the parent is a LinearLayout.
                            adBallParentLayout.addView(adBall, 0, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT));
                            if (!(adBallParentLayout instanceof LinearLayout)) {
                                adBall.bringToFront();
                            }
                        }
                    }
                }
                break;
            }
            case 16: {
                ViewGroup bannerParentLayout = (ViewGroup) params
                        .get(getKeyName(ServerKey.VIEWLAYOUT));
                String bannerError = response.getString("error");
                if (bannerError != null && bannerError.equals("0")) {
                    JSONObject responseObject = response
                            .getJSONObject("response");
                    String bannerUrl = responseObject.getString("URL");

                    // Optional banner settings default to null strings or 0 when missing.
                    String spUrl = responseObject.optString(
                            "emma_url_banner_sp", null);

                    String tbUrl = responseObject.optString("emma_url_banner_tb",
                            null);

                    int bannerMax = responseObject.optInt("emma_banner_max");

                    int bannerTimeMS = responseObject.optInt("emma_banner_time");

                    int bannerPollTimeMS = responseObject
                            .optInt("emma_banner_poll");

                    int position = responseObject.optInt("emma_position");

                    int showOnLaunch = responseObject.optInt("emma_show_on");

                    // Literal key names again; see the tab promo case.
                    if (params.containsKey("webviewParams")) {
                        String queryParams = (String) params.get("webviewParams");
                        if (bannerUrl.contains("?")) {
                            bannerUrl = bannerUrl + "&" + queryParams;
                        } else {
                            bannerUrl = bannerUrl + "?" + queryParams;
                        }
                    }

                    String campaignId = responseObject.has("id") ? responseObject.getString("id") : "0";

                    // Banners have no view limit; the filters alone decide.
                    boolean validBanner = true;
                    boolean matched = true;
                    JSONObject filterInfo = response.optJSONObject("FILTER_INFO");

                    if (filterInfo != null) {
                        boolean operatorAND = filterInfo.optBoolean("AND", true);
                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");

                        if (osVersions != null) {
                            matched = false;
                            String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                            osVersion = osVersion == null ? "Android undefined" : "Android " + osVersion;
                            for (int i = 0; i < osVersions.length() && !matched; i++) {
                                if (osVersions.optString(i).equals(osVersion)) {
                                    matched = true;
                                }
                            }
                            validBanner = operatorAND && matched || !operatorAND && !matched;
                        } else {
                            matched = true;
                            validBanner = true;
                        }
                        if (validBanner) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                matched = false;
                                String appVersion = "Undefined";
                                try {
                                    appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }
                                for (int i = 0; i < appVersions.length() && !matched; i++) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        matched = true;
                                    }
                                }
                                validBanner = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validBanner) {
                            JSONObject countryFilter = filterInfo.optJSONObject("COUNTRY");
                            if (countryFilter != null) {
                                String countryName = countryFilter.optString("NAME");
                                matched = false;
                                if (countryName.equals(country)) {
                                    matched = true;
                                }
                                validBanner = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                        if (validBanner) {
                            JSONObject cityFilter = filterInfo.optJSONObject("CITY");
                            if (cityFilter != null) {
                                String cityName = cityFilter.optString("NAME");
                                matched = false;
                                if (cityName.equals(city)) {
                                    matched = true;
                                }
                                validBanner = operatorAND && matched || !operatorAND && !matched;
                            }
                        }
                    }
                    if (validBanner) {
                        logDebug("Showing Banner with url:" + bannerUrl);
                        // The previous banner is closed before the new one is built.
                        closeBanner();
                        // Close button and offsets are read back by literal key names.
                        Button closeButton = params.containsKey("customButtonBanner")
                                ? (Button) params.get("customButtonBanner") : null;
                        int topOffset = params.containsKey("topMarginY")
                                ? ((Integer) params.get("topMarginY")).intValue() : 0;
                        int bottomOffset = params.containsKey("bottomMarginY")
                                ? ((Integer) params.get("bottomMarginY")).intValue() : 0;
                        bannerView = new PromoBanner(appContext, bannerUrl, spUrl, tbUrl, closeButton,
                                bannerWebViewListener, bannerTimeMS, bannerPollTimeMS, bannerMax, position,
                                showOnLaunch, bottomOffset, topOffset, campaignId);
                        // The listener hears true only if the new banner reports itself enabled; a
                        // disabled banner is neither added nor reported, and the listener stays
                        // set.
                        if (bannerView.enabled) {
                            if (bannerListener != null) {
                                bannerListener.onBannerShow(true);
                                bannerListener = null;
                            }
                            bannerParentLayout.addView(bannerView, 0, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                            if (!(bannerParentLayout instanceof LinearLayout)) {
                                bannerView.bringToFront();
                            }
                        }
                    }
                } else {
                    // An error answer reports false and clears the listener.
                    if (bannerListener != null) {
                        bannerListener.onBannerShow(false);
                        bannerListener = null;
                    }
                }
                break;
            }
            case 17:
                // The parsed list goes to the listener, which stays set.
                if (couponsListener != null) {
                    if (response != null) {
                        couponsListener.onCouponsReceived(CouponParser.parseCoupons(appContext, response));
                    } else {
                        result = false;
                        couponsListener.onCouponsFailure();
                    }
                }
                break;
            case 19:
                // Strip answers are passed on unchanged.
                eMMaStripManager.handleResponse(appContext, response);
                break;
            case 21:
                // Only status 214 carries a coupon body; any other status delivers null.
                if (couponsListener != null) {
                    if (response != null
                            && response.getInt("status") == 214) {
                        couponsListener.onSingleCouponReceived(
                                CouponParser.parseCoupon(appContext, response.getJSONObject("response")));
                    } else {
                        couponsListener.onSingleCouponReceived(null);
                    }
                }
                break;
            case 22:
                // Only status 213 carries the count; otherwise -1 is delivered.
                if (couponsListener != null) {
                    if (response != null
                            && response.getInt("status") == 213) {
                        couponsListener.onCouponValidRedeemsReceived(
                                response.optInt("response", -1));
                    } else {
                        couponsListener.onCouponValidRedeemsReceived(-1);
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    private static Drawable downloadDrawable(final String url) {

        // A one-element array lets the worker thread hand its result back to this method.
        final Drawable[] retDrawable = new Drawable[1];

        // The main thread may open no connection, so the download runs on its own thread and the
        // caller waits for it.
        Thread download = new Thread() {
            public void run() {
                try {

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

                    conn.setDoInput(true);

                    conn.connect();

                    InputStream in = conn.getInputStream();
                    // decodeStream returns null for a body that is not an image, giving no icon.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();

                    // The drawable uses currentActivity's resources for density.
                    retDrawable[0] = bitmap == null ? null : new BitmapDrawable(currentActivity.getResources(), bitmap);

                } catch (Exception e) {

                }
            }
        };
        download.start();
        try {
            // Blocks the caller until the download ends; an interrupt returns whatever was set so
            // far.
            download.join();
        } catch (InterruptedException e) {
        }

        return retDrawable[0];

    }

    /**
     * Every filter, the city included, applies the AND inversion and feeds validPromo, and the
     * first failing filter ends the check. A null filterInfo gives true.
     */
    public static boolean checkFilterInfo(JSONObject filterInfo) {
        boolean validPromo = true;
        if (filterInfo != null) {
            boolean operatorAND = filterInfo.optBoolean("AND", true);
            boolean validAux;
            JSONArray osVersions = filterInfo
                    .optJSONArray("OS_VERSION");
            if (osVersions != null) {
                String osVersion = String.valueOf(Build.VERSION.SDK_INT);

                if (osVersion == null)
                    osVersion = "Android undefined";
                else
                    osVersion = "Android " + osVersion;

                validAux = false;
                for (int i = 0; i < osVersions.length() && !validAux; i++) {
                    String osVersionPerm = osVersions.optString(i);
                    if (osVersionPerm.equals(osVersion)) {
                        validAux = true;
                    }
                }
                if (operatorAND && validAux || !operatorAND && !validAux) {
                    validAux = true;
                } else {
                    validAux = false;
                }
                validPromo = validAux;
            }
            if (validPromo) {
                JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                if (appVersions != null) {
                    String appVersion = "Undefined";

                    try {

                        // If currentActivity is null the version stays "Undefined" through the
                        // catch.
                        appVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
                    } catch (Exception e) {
                    }

                    validAux = false;
                    for (int i = 0; i < appVersions.length() && !validAux; i++) {
                        String appPerm = appVersions.optString(i);
                        if (appPerm.equals(appVersion)) {
                            validAux = true;
                        }
                    }

                    if (operatorAND && validAux || !operatorAND && !validAux) {
                        validAux = true;
                    } else {
                        validAux = false;
                    }
                    validPromo = validAux;
                }
            }
            if (validPromo) {
                JSONObject countryFilter = filterInfo.optJSONObject("COUNTRY");
                if (countryFilter != null) {
                    String countryName = countryFilter.optString("NAME");
                    // A null country never matches here either.
                    validAux = countryName.equals(country);
                    if (operatorAND && validAux || !operatorAND && !validAux) {
                        validAux = true;
                    } else {
                        validAux = false;
                    }
                    validPromo = validAux;
                }
            }
            if (validPromo) {
                JSONObject cityFilter = filterInfo.optJSONObject("CITY");
                if (cityFilter != null) {
                    String cityName = cityFilter.optString("NAME");
                    validAux = cityName.equals(city);
                    if (operatorAND && validAux || !operatorAND && !validAux) {
                        validAux = true;
                    } else {
                        validAux = false;
                    }
                    validPromo = validAux;
                }
            }
        }
        return validPromo;
    }

    public eMMaServerKeys getServerKeys() {
        // Created lazily, so callers never see a null table.
        if (serverKeys == null) {
            setServerKeys(new eMMaServerKeys());
        }
        return serverKeys;
    }

    public void setServerKeys(eMMaServerKeys serverKeys) {
        this.serverKeys = serverKeys;
    }

    // ---------- DELIVERY-FAILURE RETRYING ------------>>
    private static List<WebServiceCallTask> getRunningRequests() {
        // Created lazily and recreated after clearSession drops it.
        if (runningRequests == null) {
            runningRequests = new ArrayList<WebServiceCallTask>();
        }
        return runningRequests;
    }

    private static List<WebServiceCallTask> getFailedRequests() {
        if (failedRequests == null) {
            failedRequests = new ArrayList<WebServiceCallTask>();
        }
        return failedRequests;
    }

    private static RequestStore getPendingRequests(Context context) {
        // Loaded from "pending.plist" on first use, which also restores the request counter.
        if (pendingRequests == null) {
            pendingRequests = loadPendingRequests(context);
        }
        return pendingRequests;
    }

}
