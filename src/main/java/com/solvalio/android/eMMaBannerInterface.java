package com.solvalio.android;

/**
 * Told once per checkForBanner whether a banner is shown (true) or the answer had none (false).
 */
public interface eMMaBannerInterface {

    void onBannerShow(boolean shown);
}
