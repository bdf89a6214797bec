package com.solvalio.android;

/**
 * Told of the links the user opens in a web view the SDK shows (campaigns, ad ball, banner
 * overlay, rich push).
 */
public interface eMMaWebViewInterface {

    void oneMMaWebviewClick(String url);
}
