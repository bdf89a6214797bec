/*
 * Checks that WebviewActivity loads its content_url and keeps its loading dialog up across a
 * redirect, closing it only when the final page finishes. Robolectric's WebView fetches nothing,
 * so the test calls the client's callbacks itself in the order a redirect produces and idles the
 * main looper after each one.
 */
package com.cfw.contentactivityfactory.componentes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void loadsTheUrlAndDismissesTheDialogOnlyAfterTheRedirectedPageFinishes() {
        // No server runs here; the shadow WebView only records these URLs.
        String url = "http://localhost:8091/files/page.html";
        String redirected = "http://localhost:8091/files/other.html";
        Intent intent = new Intent().putExtra("content_url", url);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = WebviewActivity.getWebView(activity);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Robolectric's WebView loads nothing, so the page callbacks are driven here.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The page redirects before it finishes: the dialog stays.
        assertTrue(client.shouldOverrideUrlLoading(webView, redirected));
        assertEquals(redirected, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, url);
        client.onPageStarted(webView, redirected, null);
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        // The second onPageStarted opened no further dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // Only the finish of the redirect target closes the dialog.
        client.onPageFinished(webView, redirected);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
