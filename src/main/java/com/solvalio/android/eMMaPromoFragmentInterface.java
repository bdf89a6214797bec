package com.solvalio.android;

/**
 * Implemented by an Activity that hosts its tabs as fragments: checkForPromoFragment hands it the
 * promo so it adds the tab itself.
 */
public interface eMMaPromoFragmentInterface {

    /**
     * @param url      the promo page
     * @param tabTitle the tab's title, "PROMO" when the campaign has none
     * @param iconUrl  the tab icon's url, "" when the campaign has none
     * @param tabIndex where the tab goes, null when the campaign does not say
     */
    void onAddeMMaTab(String url, String tabTitle, String iconUrl, Integer tabIndex);
}
