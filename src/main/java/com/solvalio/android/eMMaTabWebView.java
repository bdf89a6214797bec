package com.solvalio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * The content of the PROMO tab that checkForPromoOnTabHost adds. Extras: "url" (the page),
 * "onBack" (eMMaOnBackInterface, optional), "topBar" (a layout shown above the page, optional)
 * and "promoId" (the campaign whose first click is reported, optional).
 */
public class eMMaTabWebView extends Activity {

    private WebView webView;

    private eMMaOnBackInterface onBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        onBack = (eMMaOnBackInterface) intent.getSerializableExtra("onBack");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (intent.hasExtra("topBar")) {
            getLayoutInflater().inflate(intent.getIntExtra("topBar", 0), layout);
        }
        webView = eMMaWebView.createWebView(this, intent.getStringExtra("url"), null, true, true,
                intent.getStringExtra("promoId"));
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (onBack != null) {
            onBack.onBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
