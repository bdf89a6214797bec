package com.solvalio.android;

import java.util.List;

/**
 * Implemented by the Activity that asks for coupons; the SDK calls it back on the UI thread with
 * the web service's answers.
 */
public interface eMMaCouponsInterface {

    /** The coupons whose filters match this device; null when the service answered an error. */
    void onCouponsReceived(List<eMMaCoupon> coupons);

    /** The coupon list could not be read. */
    void onCouponsFailure();

    /** The coupon asked for, or null when it is unknown or filtered out. */
    void onSingleCouponReceived(eMMaCoupon coupon);

    /** The redemptions still left for the coupon, -1 when unknown. */
    void onCouponValidRedeemsReceived(int validRedeems);

    /** Whether the redemption was accepted. */
    void onCouponRedemption(boolean redeemed);

    /** Whether the cancellation was accepted. */
    void onCouponCancelled(boolean cancelled);
}
