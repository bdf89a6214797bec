package com.solvalio.android;

/**
 * The promo that checkForPromoFragment last handed to a fragment host (eMMaPromoFragmentInterface).
 */
public class eMMaFragmentWebView {

    /** The campaign id of that promo. */
    public static String promoId;
}
