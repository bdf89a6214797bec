package com.solvalio.android;

import java.io.Serializable;

/**
 * Back callback of the promo tab (eMMaTabWebView). It travels in the tab's Intent, so it is
 * Serializable.
 */
public interface eMMaOnBackInterface extends Serializable {

    /** Called when back is pressed in the promo tab and its page has no history to go back to. */
    void onBack();
}
