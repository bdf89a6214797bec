/*
 * Replacement for the orders and coupons part of the marketing SDK's web service: keeps the
 * purchases the SDK tracks (trackOrder / cancelOrder) and each app's coupons, read from
 * stubs/data/coupons.json, with their redemption counts (getCoupons, getCoupon, redeemCoupon,
 * cancelCoupon, getCouponValidRedeems).
 *
 * Answers in the form eMMaBaseSDK reads them: purchases and coupon redemptions are status
 * requests (a bare number, 200-299 is success), the coupon reads are JSON with "status" and
 * "response" (list 200, single coupon 214, valid redeems 213).
 */
package stubs.sdkservice;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommerceOperations {

    /** Each app's coupons: {"apiUser": [{"ID":1, "TITLE":..., "MAX_REDEEM":2, ...}]}. */
    public static final String COUPONS_FILE = "stubs/data/coupons.json";

    /** What an order without an accepted currency is tracked with. */
    public static final String DEFAULT_CURRENCY = "EUR";

    static final String UNKNOWN = "404";
    static final String REFUSED = "409";

    /** One tracked purchase. */
    public static class Purchase {
        public final String apiUser;
        public final int userId;
        public final String orderId;
        public final String customerId;
        public final String price;
        /** The currency recorded: the one sent, or DEFAULT_CURRENCY when it was not accepted. */
        public final String currency;
        public final String coupon;
        public final JSONObject extras;
        public final List<JSONObject> products = new ArrayList<JSONObject>();
        public final List<String> pushIds = new ArrayList<String>();
        public boolean cancelled;

        Purchase(String apiUser, int userId, JSONObject json, String currency) {
            this.apiUser = apiUser;
            this.userId = userId;
            this.orderId = json.optString("orderid", null);
            this.customerId = json.optString("customerid", null);
            this.price = json.optString("price", null);
            this.currency = currency;
            this.coupon = json.optString("cupon", null);
            this.extras = json.optJSONObject("extras");
            JSONArray items = json.optJSONArray("products");
            for (int i = 0; items != null && i < items.length(); i++) {
                products.add(items.optJSONObject(i));
            }
            JSONArray pushes = json.optJSONArray(SdkService.name(ServerKey.PUSHID));
            for (int i = 0; pushes != null && i < pushes.length(); i++) {
                pushIds.add(pushes.optString(i));
            }
        }
    }

    /** One coupon of an app: its description from the data file and how often it was redeemed. */
    public static class Coupon {
        public final int id;
        public final JSONObject data;
        public int redeemed;

        Coupon(JSONObject data) {
            this.id = data.optInt("ID");
            this.data = data;
        }

        public int redeemsLeft() {
            return data.optInt("MAX_REDEEM") - redeemed;
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject(data.toString());
            json.put("CURRENT_REDEEMS", redeemed);
            return json;
        }
    }

    private final List<Purchase> purchases = new ArrayList<Purchase>();
    private final Map<String, Map<Integer, Coupon>> coupons = new LinkedHashMap<String, Map<Integer, Coupon>>();

    CommerceOperations(JSONObject couponData) {
        Iterator<String> apps = couponData.keys();
        while (apps.hasNext()) {
            String apiUser = apps.next();
            Map<Integer, Coupon> appCoupons = new LinkedHashMap<Integer, Coupon>();
            JSONArray list = couponData.optJSONArray(apiUser);
            for (int i = 0; list != null && i < list.length(); i++) {
                Coupon coupon = new Coupon(list.optJSONObject(i));
                appCoupons.put(coupon.id, coupon);
            }
            coupons.put(apiUser, appCoupons);
        }
    }

    static void register(SdkService service) {
        JSONObject couponData;
        try {
            couponData = new JSONObject(new String(Files.readAllBytes(new File(COUPONS_FILE).toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + COUPONS_FILE, e);
        }
        CommerceOperations area = new CommerceOperations(couponData);
        service.putArea(area);
        service.register(ServerKey.ADDPURCHASE, area::addPurchase);
        service.register(ServerKey.UPDATEPURCHASE, area::updatePurchase);
        service.register(ServerKey.CHECKCOUPONS, area::checkCoupons);
        service.register(ServerKey.GETCOUPON, area::getCoupon);
        service.register(ServerKey.REDEEMCOUPON, area::redeemCoupon);
        service.register(ServerKey.CANCELCOUPON, area::cancelCoupon);
        service.register(ServerKey.GETCOUPONVALIDREDEEMS, area::getCouponValidRedeems);
    }

    public synchronized List<Purchase> purchases() {
        return new ArrayList<Purchase>(purchases);
    }

    /** An app's coupon by id, null when unknown. */
    public synchronized Coupon coupon(String apiUser, int id) {
        Map<Integer, Coupon> appCoupons = coupons.get(apiUser);
        return appCoupons == null ? null : appCoupons.get(id);
    }

    /** trackOrder: 200, or 299 when the currency is not an ISO 4217 code (then kept as EUR). */
    synchronized String addPurchase(SdkService service, SdkService.Call call) {
        String currency = call.json.optString("emma_currency_code", null);
        boolean accepted;
        try {
            Currency.getInstance(currency);
            accepted = true;
        } catch (RuntimeException e) {
            accepted = false;
        }
        purchases.add(new Purchase(call.apiUser(), service.user(call).id, call.json,
                accepted ? currency : DEFAULT_CURRENCY));
        return accepted ? "200" : "299";
    }

    /** cancelOrder: estado "1" cancels the customer's purchases with that order id. */
    synchronized String updatePurchase(SdkService service, SdkService.Call call) {
        if (!"1".equals(call.param(ServerKey.ESTADO))) {
            return "400";
        }
        boolean found = false;
        for (Purchase purchase : purchases) {
            if (purchase.apiUser.equals(call.apiUser())
                    && call.param(ServerKey.ORDER_ID).equals(purchase.orderId)
                    && call.param(ServerKey.CUSTOMER_ID).equals(purchase.customerId)) {
                purchase.cancelled = true;
                found = true;
            }
        }
        return found ? "200" : UNKNOWN;
    }

    synchronized String checkCoupons(SdkService service, SdkService.Call call) throws Exception {
        JSONArray list = new JSONArray();
        Map<Integer, Coupon> appCoupons = coupons.get(call.apiUser());
        if (appCoupons != null) {
            for (Coupon coupon : appCoupons.values()) {
                list.put(coupon.toJson());
            }
        }
        return new JSONObject().put("status", 200).put("response", list).toString();
    }

    synchronized String getCoupon(SdkService service, SdkService.Call call) throws Exception {
        Coupon coupon = coupon(call);
        if (coupon == null) {
            return new JSONObject().put("status", 404).toString();
        }
        return new JSONObject().put("status", 214).put("response", coupon.toJson()).toString();
    }

    synchronized String getCouponValidRedeems(SdkService service, SdkService.Call call) throws Exception {
        Coupon coupon = coupon(call);
        if (coupon == null) {
            return new JSONObject().put("status", 404).toString();
        }
        return new JSONObject().put("status", 213).put("response", coupon.redeemsLeft()).toString();
    }

    /** 200 while redeems are left, 409 when none are. */
    synchronized String redeemCoupon(SdkService service, SdkService.Call call) {
        Coupon coupon = coupon(call);
        if (coupon == null) {
            return UNKNOWN;
        }
        if (coupon.redeemsLeft() <= 0) {
            return REFUSED;
        }
        coupon.redeemed++;
        return "200";
    }

    /** Gives back cancelCount redemptions; 409 when fewer than that were made. */
    synchronized String cancelCoupon(SdkService service, SdkService.Call call) {
        Coupon coupon = coupon(call);
        if (coupon == null) {
            return UNKNOWN;
        }
        int count;
        try {
            count = Integer.parseInt(call.param(ServerKey.CANCELCOUNT));
        } catch (NumberFormatException e) {
            return "400";
        }
        if (count < 1 || count > coupon.redeemed) {
            return REFUSED;
        }
        coupon.redeemed -= count;
        return "200";
    }

    private Coupon coupon(SdkService.Call call) {
        try {
            return coupon(call.apiUser(), Integer.parseInt(call.param(ServerKey.COUPON_ID)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
