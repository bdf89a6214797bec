package com.solvalio.android;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.WebViewTouchListener;

/**
 * Builds the web views the SDK shows: web campaigns, the promo tab, the ad ball, the banner and
 * rich pushes.
 */
public class eMMaWebView {

    /** Communication id under which clicks in a campaign's web view are reported. */
    static final int WEBVIEW_COMMUNICATION_ID = 1;

    /**
     * The campaign shown whose click is not reported yet. Cleared by its first click and when its
     * web view is closed.
     */
    public static String campaignId;

    private static boolean touched;

    /**
     * @param javaScript  whether the page may run JavaScript
     * @param handleLinks whether the view reacts to the user's links: touches are tracked
     *                    (WebViewTouchListener), scheme links open by intent, and clicks reach the
     *                    listener and are reported. Off when the caller handles touches itself.
     * @param campaign    the campaign whose first click is reported, or null
     */
    public static WebView createWebView(final Context context, String url,
                                        final eMMaWebViewInterface listener, boolean javaScript,
                                        final boolean handleLinks, final String campaign) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(javaScript);
        touched = false;
        if (campaign != null) {
            campaignId = campaign;
        }
        if (handleLinks) {
            webView.setOnTouchListener(new WebViewTouchListener());
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (!handleLinks) {
                    return false;
                }
                boolean firstClick = touched && campaign != null && campaign.equals(campaignId);
                if (firstClick) {
                    campaignId = null;
                }
                if (eMMaBaseSDK.openUrlScheme(context, view, link, firstClick, campaign,
                        WEBVIEW_COMMUNICATION_ID, listener)) {
                    return true;
                }
                // Loads that the user did not start (redirects) are not clicks.
                if (touched && listener != null) {
                    listener.oneMMaWebviewClick(link);
                }
                if (firstClick) {
                    eMMaBaseSDK.onCommunicationClicked(WEBVIEW_COMMUNICATION_ID, campaign);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                // Callers add the view to a container they keep INVISIBLE until the page is in.
                ViewParent parent = view.getParent();
                if (parent instanceof View && ((View) parent).getVisibility() == View.INVISIBLE) {
                    ((View) parent).setVisibility(View.VISIBLE);
                }
            }
        });
        webView.loadUrl(url);
        return webView;
    }

    public static void setTouched(boolean touched) {
        eMMaWebView.touched = touched;
    }
}
