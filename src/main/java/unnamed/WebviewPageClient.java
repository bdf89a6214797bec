/*
 * Tracks the WebView's loading through the activity's loadingFinished and redirect flags. The
 * DownloaderInstaller progress dialog is shown when a page starts. It is dismissed only when a
 * page finishes that was not part of a redirect, so a chain of redirects keeps the dialog up until
 * the final page.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cfw.contentactivityfactory.componentes.WebviewActivity;
import com.cfw.utils.DownloaderInstaller;

public class WebviewPageClient extends WebViewClient {
    final WebviewActivity activity;
    private final String tag;

    public WebviewPageClient(WebviewActivity activity) {
        tag = WebViewClient.class.getSimpleName();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.e(tag, "should");
        // A URL override arriving before the previous page finished is marked as a redirect.
        if (!activity.loadingFinished)
            activity.redirect = true;
        activity.loadingFinished = false;
        WebviewActivity.getWebView(activity).loadUrl(url);

        // Returning true tells the WebView that the URL was handled, because it was loaded into
        // the activity's web view above.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.e(tag, "start");
        activity.loadingFinished = false;
        // The installer is created lazily on the first page start. onPageFinished relies on this
        // having run before it dismisses.
        if (WebviewActivity.getDownloaderInstaller(activity) == null)
            WebviewActivity.setDownloaderInstaller(activity, new DownloaderInstaller(view.getContext()));
        WebviewActivity.getDownloaderInstaller(activity).loadProgressDialog();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.e(tag, "finish");
        if (!activity.redirect)
            activity.loadingFinished = true;
        if (activity.loadingFinished && !activity.redirect) {
            WebviewActivity.getDownloaderInstaller(activity).dismissProgressDialog();
        } else
            activity.redirect = false;
    }
}
