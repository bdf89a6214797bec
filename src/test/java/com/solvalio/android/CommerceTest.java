/*
 * Exercises the SDK's commerce calls against the shared SdkService, whose commerce part records
 * each purchase it receives. A small activity implements the coupon callback interface and stores
 * every answer. Each test makes a call, awaits a change in the matching field, and then asserts on
 * that field or on the recorded purchases. setUp makes that activity the SDK's current one and
 * waits until the session start has stored an advertising id.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.sdkservice.CommerceOperations;
import stubs.sdkservice.SdkService;

@RunWith(RobolectricTestRunner.class)
public class CommerceTest {

    /**
     * Each field starts in a state that means no answer yet, and the tests await its change.
     */
    public static class ShopActivity extends Activity implements eMMaCouponsInterface {
        List<eMMaCoupon> coupons;
        boolean singleAnswered;
        eMMaCoupon single;
        /**
         * Sentinel for no answer, below any count the service can return.
         */
        int validRedeems = Integer.MIN_VALUE;
        final List<Boolean> redemptions = new ArrayList<Boolean>();
        /**
         * null until the cancel answer arrives, then whether the cancel succeeded.
         */
        Boolean cancelled;

        public void onCouponsReceived(List<eMMaCoupon> coupons) { this.coupons = coupons; }
        public void onCouponsFailure() { }
        /**
         * The flag is separate because null is a valid answer for an unknown coupon.
         */
        public void onSingleCouponReceived(eMMaCoupon coupon) { single = coupon; singleAnswered = true; }
        public void onCouponValidRedeemsReceived(int validRedeems) { this.validRedeems = validRedeems; }
        public void onCouponRedemption(boolean redeemed) { redemptions.add(redeemed); }
        public void onCouponCancelled(boolean cancelled) { this.cancelled = cancelled; }
    }

    private SdkService service;
    private CommerceOperations shop;
    private ShopActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        service = SdkService.shared();
        shop = service.area(CommerceOperations.class);
        activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Set before any call, so this activity is the SDK's current one when answers come back.
        eMMaBaseSDK.currentActivity = activity;
        // The preferences file the SDK keeps its values in; tests read the advertising id and
        // write the user id here.
        prefs = activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        // The SDK sends nothing until the session start has stored an advertising id.
        await(() -> !prefs.getString("eMMa_GoogleAID", "").isEmpty());
    }

    @Test
    public void orderArrivesWithProductsCouponAndSeenPushesOnce() throws Exception {
        eMMaBaseSDK.addPushSeen(activity, "push-1");
        eMMaBaseSDK.addPushSeen(activity, "push-2");
        // The price and the coupon "DRINK1" come back on the recorded purchase.
        eMMa.startOrder(activity, "order-1", "customer-7", 29.5f, "USD", "DRINK1");
        eMMa.addProduct("p-1", "Ticket", 2f, 10f);
        eMMa.addProduct("p-2", "Cocktail", 1f, 9.5f);
        eMMa.trackOrder(activity);
        await(() -> purchases("order-1").size() == 1);

        CommerceOperations.Purchase first = purchases("order-1").get(0);
        assertEquals("customer-7", first.customerId);
        assertEquals("29.5", first.price);
        assertEquals("USD", first.currency);
        assertEquals("DRINK1", first.coupon);
        assertEquals(2, first.products.size());
        assertEquals("p-1", first.products.get(0).getString("product_id"));
        // The numbers arrive as Java float strings: 2f becomes "2.0" and 29.5f becomes "29.5".
        assertEquals("2.0", first.products.get(0).getString("quantity"));
        assertEquals("p-2", first.products.get(1).getString("product_id"));
        assertEquals(Arrays.asList("push-1", "push-2"), first.pushIds);

        // The seen pushes went with the first purchase; a currency the service does not accept
        // is answered 299 and kept as EUR.
        eMMa.setCurrency("ZZZ");
        eMMa.trackOrder(activity);
        // Tracking the same order again sends a second purchase that still carries both products.
        await(() -> purchases("order-1").size() == 2);
        CommerceOperations.Purchase second = purchases("order-1").get(1);
        assertTrue(second.pushIds.isEmpty());
        assertEquals("EUR", second.currency);
        assertEquals(2, second.products.size());
    }

    @Test
    public void cancelOrderSendsNothingWithoutStoredCredentials() throws Exception {
        eMMa.startOrder(activity, "order-2", "customer-7", 10f);
        eMMa.trackOrder(activity);
        await(() -> purchases("order-2").size() == 1);

        eMMa.cancelOrder(activity, "order-2");
        // Requests go out one after another: once this answer is back, a cancel would have arrived.
        eMMa.getCouponValidRedeems(activity, 1);
        await(() -> activity.validRedeems != Integer.MIN_VALUE);
        // A cancel would be an UPDATEPURCHASE call; none arrived while no user id was stored.
        assertTrue(service.calls(ServerKey.UPDATEPURCHASE).isEmpty());
        assertFalse(purchases("order-2").get(0).cancelled);

        // commit writes at once, so the cancelOrder that follows reads the id.
        prefs.edit().putString("eMMa_UserID", "customer-7").commit();
        eMMa.cancelOrder(activity, "order-2");
        await(() -> purchases("order-2").get(0).cancelled);
    }

    @Test
    public void getCouponsListsOnlyTheCouponsWhoseFilterMatches() throws Exception {
        eMMa.getCoupons(activity);
        await(() -> activity.coupons != null);

        // Coupon 1 allows two redeems, and the redeem test below runs into that limit.
        assertEquals(2, activity.coupons.size());
        eMMaCoupon drink = activity.coupons.get(0);
        assertEquals(1, drink.getCouponId());
        assertEquals("Free drink", drink.getTitle());
        assertEquals("DRINK1", drink.getOfferCode());
        assertEquals(2, drink.getMaxRedeem());
        assertEquals(2, activity.coupons.get(1).getCouponId());
        assertEquals("Últimas entradas 2x1", activity.coupons.get(1).getTitle());
    }

    @Test
    public void redeemUntilTheLimitThenCancelGivesTheRedeemsBack() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // A final copy, so the lambda can capture this pass's expected count.
            final int answers = i;
            eMMa.redeemCoupon(activity, 1);
            await(() -> activity.redemptions.size() == answers);
        }
        // Coupon 1's limit of two redeems turns the third answer false.
        assertEquals(Arrays.asList(true, true, false), activity.redemptions);

        // Cancelling two redeems returns the valid count to the limit of 2.
        eMMa.cancelCoupon(activity, 1, 2);
        await(() -> activity.cancelled != null);
        assertTrue(activity.cancelled);
        eMMa.getCouponValidRedeems(activity, 1);
        await(() -> activity.validRedeems != Integer.MIN_VALUE);
        assertEquals(2, activity.validRedeems);
    }

    @Test
    public void getCouponOfAnUnknownIdGivesNull() throws Exception {
        eMMa.getCoupon(activity, 99);
        await(() -> activity.singleAnswered);
        assertNull(activity.single);
    }

    private List<CommerceOperations.Purchase> purchases(String orderId) {
        List<CommerceOperations.Purchase> found = new ArrayList<CommerceOperations.Purchase>();
        // Keeps the order in which the service recorded them, so index 0 is the first tracked
        // purchase of the order.
        for (CommerceOperations.Purchase purchase : shop.purchases()) {
            if (orderId.equals(purchase.orderId)) {
                found.add(purchase);
            }
        }
        return found;
    }
}
