/*
 * Maps each ServerKey constant to its wire name. The enum holds the names, and the constructor
 * copies every constant into a map that getKeyValue reads and isReservedKey searches. Because the
 * map is filled from ServerKey.values(), adding a constant with its name is enough to make it both
 * retrievable and reserved.
 */
package com.solvalio.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The names that the SDK and its web service use on the wire, one per ServerKey.
 */
public class eMMaServerKeys {

    /**
     * Each constant's wire name is the string passed to it. Names are compared exactly and are
     * case-sensitive; for example, DEVICE_ID is sent as "deviceId".
     */
    public enum ServerKey {
        ADBALL_LABEL("adballLabel"),
        ADDPURCHASE("addPurchase"),
        APP_VERSION("appVersion"),
        BANNER_LABEL("bannerLabel"),
        BOTTOMMARGINY("bottomMarginY"),
        CAMPAIGN_ID("campaignId"),
        CANCELCOUNT("cancelCount"),
        CANCELCOUPON("cancelCoupon"),
        CARRIER("carrier"),
        CHECKADBALL("checkAdBall"),
        CHECKBANNER("checkBanner"),
        CHECKCOUPONS("checkCoupons"),
        CHECKTABBAR("checkTabBar"),
        CHECKTEXTBANNER("checkTextBanner"),
        CHECKWEBVIEW("checkWebview"),
        CITY("city"),
        COMMUNICATION_ID("communicationId"),
        CONNECTION("connection"),
        COUNTRY("country"),
        COUPON_ID("couponId"),
        CUSTOMBUTTONBANNER("customButtonBanner"),
        CUSTOMBUTTONWEBVIEW("customButtonWebview"),
        CUSTOMER_ID("customerId"),
        DELETETOKEN("deleteToken"),
        DEVICE("device"),
        DEVICE_ID("deviceId"),
        EMAIL("email"),
        ESTADO("estado"),
        EVENT_NAME("eventName"),
        EXTRAS("extras"),
        FIRSTLOGIN("firstLogin"),
        FORFRAGMENT("forFragment"),
        GCMENABLED("gcmEnabled"),
        GCMPROJECTID("gcmProjectId"),
        GEOLOCATION("geolocation"),
        GETCOUPON("getCoupon"),
        GETCOUPONVALIDREDEEMS("getCouponValidRedeems"),
        LASTPUSHNOTIFICATION("lastPushNotification"),
        LATITUDE("latitude"),
        LOGIN("login"),
        LOGTAG("logTag"),
        LONGITUDE("longitude"),
        MAIL("mail"),
        NEWREGISTER("newRegister"),
        NEWUSER("newUserOperation"),
        NEWUSER_INFO("newUser"),
        ONBACK("onBack"),
        ORDER_ID("orderId"),
        OS("os"),
        OS_VERSION("osVersion"),
        PUSHID("pushId"),
        REDEEMCOUPON("redeemCoupon"),
        REFERER_ID("refererId"),
        REGISTER("register"),
        RETRIEVE_USER_INFO("retrieveUserInfo"),
        SDKBUILD("sdkBuild"),
        SDKUSERID("sdkUserId"),
        SESSION_TIME("sessionTime"),
        SETVIEWED("setViewed"),
        START_SESSION("startSession"),
        STATE("state"),
        STRIP_LABEL("stripLabel"),
        TABHOST("tabHost"),
        TABSPEC("tabSpec"),
        TIMESTAMP("timestamp"),
        TIMEZONE("timezone"),
        TOKEN("token"),
        TOPBAR("topBar"),
        TOPMARGINY("topMarginY"),
        TRACKEVENT("trackEvent"),
        UDID("udid"),
        UPDATEPURCHASE("updatePurchase"),
        UPDATEUSER("updateUser"),
        USERID("userId"),
        UTM_CONTENT("utmContent"),
        UTM_TERM("utmTerm"),
        VIEWLAYOUT("viewLayout"),
        WEBVIEWPARAMS("webviewParams"),
        WEBVIEW_LABEL("webviewLabel");

        /**
         * Private, yet the outer class's constructor can read it, because nested members share
         * access with their enclosing class.
         */
        private final String value;

        ServerKey(String value) {
            this.value = value;
        }
    }

    public static class ServerKeyNotFound extends Exception {
        public ServerKeyNotFound(String message) {
            super(message);
        }
    }

    private final Map<ServerKey, String> keys = new HashMap<ServerKey, String>();

    public eMMaServerKeys() {
        // Every constant is put, so the map holds one entry per constant and getKeyValue fails for
        // no non-null key.
        for (ServerKey key : ServerKey.values()) {
            keys.put(key, key.value);
        }
    }

    public String getKeyValue(ServerKey key) throws ServerKeyNotFound {
        String value = keys.get(key);
        // Only a null key reaches this branch, since HashMap.get(null) finds no entry here; the
        // message then shows the key as "null".
        if (value == null) {
            throw new ServerKeyNotFound("Key not configured: " + key);
        }
        return value;
    }

    /**
     * A user tag may not take the name of one of the SDK's own parameters.
     */
    public boolean isReservedKey(String name) {
        // Searches the wire names, not the enum names: "deviceId" is reserved, while "DEVICE_ID"
        // and "DeviceId" are not. Each call scans the whole map.
        return keys.containsValue(name);
    }
}
