/*
 * Plain holder for one coupon: it is created empty, filled field by field through its setters and
 * read back through its getters, with no checks or derived values in between.
 */
package com.solvalio.android;

import java.util.Date;

/**
 * A coupon as the web service describes it, filled by CouponParser and handed to the host
 * through eMMaCouponsInterface.
 */
public class eMMaCoupon {

    /**
     * Fields keep Java defaults until set: the ints read 0, and the dates, url and texts read
     * null. An unset field therefore can't be told apart from one set to 0 or null.
     */
    private int couponId;
    private int currentRedemms;
    private Date dateBegin;
    private Date dateEnd;
    private String imageUrl;
    private String description;
    private String title;
    private int maxRedeem;
    private String offerCode;

    public eMMaCoupon() {
    }

    public int getCouponId() {
        return couponId;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    /** How many times the coupon has been redeemed so far. */
    public int getCurrentRedemms() {
        return currentRedemms;
    }

    public void setCurrentRedemms(int currentRedemms) {
        this.currentRedemms = currentRedemms;
    }

    public Date getDateBegin() {
        return dateBegin;
    }

    /**
     * The Date is kept as given, not copied, so a caller that later changes that object also
     * changes this coupon's begin date.
     */
    public void setDateBegin(Date dateBegin) {
        this.dateBegin = dateBegin;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMaxRedeem() {
        return maxRedeem;
    }

    public void setMaxRedeem(int maxRedeem) {
        this.maxRedeem = maxRedeem;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }
}
