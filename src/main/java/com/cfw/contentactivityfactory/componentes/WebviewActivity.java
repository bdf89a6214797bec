/*
 * Opens the content_url extra in a WebView with a WebviewPageClient built on this activity.
 * loadingFinished and redirect are public, and the DownloaderInstaller is reached only through
 * static accessors, so code outside the class, such as that client, can read and change this
 * state.
 */
package com.cfw.contentactivityfactory.componentes;

import android.os.Bundle;
import android.webkit.WebView;

import com.base.BaseActivity;
import com.cfw.utils.DownloaderInstaller;
import com.partytonight.R;

import unnamed.WebviewNavigator;
import unnamed.WebviewPageClient;

/**
 * Shows the content url in a WebView; links stay inside and each page load shows a progress
 * dialog (WebviewPageClient).
 */
public class WebviewActivity extends BaseActivity {

    // No load is pending until the first page starts.
    public boolean loadingFinished = true;
    public boolean redirect = false;

    private WebView webView;
    private DownloaderInstaller downloaderInstaller;
    private WebviewNavigator navigator;

    public static WebView getWebView(WebviewActivity activity) {
        return activity.webView;
    }

    /**
     * No installer is created in this class, so this returns null until setDownloaderInstaller has
     * run.
     */
    public static DownloaderInstaller getDownloaderInstaller(WebviewActivity activity) {
        return activity.downloaderInstaller;
    }

    public static void setDownloaderInstaller(WebviewActivity activity, DownloaderInstaller downloaderInstaller) {
        activity.downloaderInstaller = downloaderInstaller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        navigator = new WebviewNavigator(this, this);
        navigator.setTarget(this);

        webView = (WebView) findViewById(R.id.webview);
        // The client is set before loadUrl, so the first page already goes through
        // WebviewPageClient.
        webView.setWebViewClient(new WebviewPageClient(this));
        webView.loadUrl(getIntent().getStringExtra("content_url"));
    }
}
