package com.solvalio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AdBallImageLoader;
import unnamed.AdBallTouchListener;

/**
 * The ad ball: a full-screen layer over the content holding the ball image, which the user drags
 * (AdBallTouchListener), the close target shown at the bottom while the ball is held, a shade
 * behind it, and the campaign page, which opens under the ball when it is tapped. The layer stays
 * GONE until AdBallImageLoader has the image. The statics below are the state the two listeners
 * read and write.
 */
public class eMMaAdBall extends FrameLayout {

    private static final int BALL_DP = 60;

    private static final int MARGIN_DP = 20;

    private static final int CLOSE_COLOR = 0x80FFFFFF;

    private static final int CLOSE_ACTIVE_COLOR = 0xCCFF0000;

    private ImageView ballView;

    private View closeView;

    private View shadeView;

    private WebView webView;

    private final GradientDrawable closeShape = new GradientDrawable();

    private final int screenWidth;

    private final int screenHeight;

    private final int ballSize;

    private final int marginUnit;

    private boolean open;

    private boolean dragged;

    private int savedTopMargin;

    private boolean overCloseZone;

    private boolean left;

    public eMMaAdBall(Context context, String campaignId, String url, String imageUrl,
                      eMMaWebViewInterface listener) {
        super(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        ballSize = (int) (BALL_DP * metrics.density);
        marginUnit = (int) (MARGIN_DP * metrics.density);
        setVisibility(View.GONE);

        webView = eMMaWebView.createWebView(context, url, listener, true, true, null);
        LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        webParams.topMargin = marginUnit / 3 + ballSize;
        webView.setVisibility(View.GONE);
        addView(webView, webParams);

        shadeView = new View(context);
        shadeView.setBackgroundColor(0x80000000);
        shadeView.setVisibility(View.GONE);
        addView(shadeView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        closeShape.setColor(CLOSE_COLOR);
        closeShape.setCornerRadius(ballSize / 2);
        closeView = new View(context);
        closeView.setBackgroundDrawable(closeShape);
        closeView.setVisibility(View.GONE);
        LayoutParams smallParams = new LayoutParams(ballSize, ballSize,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        smallParams.bottomMargin = marginUnit * 2;
        addView(closeView, smallParams);

        ballView = new ImageView(context);
        ballView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams ballParams = new LayoutParams(ballSize, ballSize, Gravity.RIGHT | Gravity.TOP);
        ballParams.topMargin = screenHeight / 3;
        addView(ballView, ballParams);
        ballView.setOnTouchListener(new AdBallTouchListener(this, ballParams, campaignId,
                smallParams));

        new AdBallImageLoader(this).execute((Object[]) new String[]{imageUrl});
    }

    /** Drops the views, so a late image load or touch finds nothing to show. */
    public void clearViews() {
        if (webView != null) {
            removeView(webView);
            webView.destroy();
        }
        webView = null;
        ballView = null;
        closeView = null;
        shadeView = null;
    }

    /** Downloads the ball image; runs off the UI thread. Null when it cannot be had. */
    public static Drawable downloadImage(eMMaAdBall ball, String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : new BitmapDrawable(ball.getResources(), bitmap);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            eMMaBaseSDK.logDebug("AdBall image not loaded: " + url);
            return null;
        }
    }

    /** The close target. */
    public static View getCloseView(eMMaAdBall ball) {
        return ball.closeView;
    }

    /** The shade shown with the close target. */
    public static View getShadeView(eMMaAdBall ball) {
        return ball.shadeView;
    }

    /** Whether the campaign page is open. */
    public static boolean isOpen(eMMaAdBall ball) {
        return ball.open;
    }

    /** Whether the current touch has moved the ball. */
    public static boolean isDragged(eMMaAdBall ball) {
        return ball.dragged;
    }

    /** The ball's top margin from before the page opened. */
    public static int getSavedTopMargin(eMMaAdBall ball) {
        return ball.savedTopMargin;
    }

    public static ImageView getBallView(eMMaAdBall ball) {
        return ball.ballView;
    }

    public static int getScreenWidth(eMMaAdBall ball) {
        return ball.screenWidth;
    }

    /** The ball's size in pixels. */
    public static int getBallSize(eMMaAdBall ball) {
        return ball.ballSize;
    }

    /** The margin unit in pixels. */
    public static int getMarginUnit(eMMaAdBall ball) {
        return ball.marginUnit;
    }

    /** Whether the ball is held over the close target. */
    public static boolean isOverCloseZone(eMMaAdBall ball) {
        return ball.overCloseZone;
    }

    /** Whether the ball sits at the left edge (else at the right). */
    public static boolean isLeft(eMMaAdBall ball) {
        return ball.left;
    }

    public static int getScreenHeight(eMMaAdBall ball) {
        return ball.screenHeight;
    }

    /** Shows or hides the campaign page. */
    public static void setWebViewVisibility(eMMaAdBall ball, int visibility) {
        if (ball.webView != null) {
            ball.webView.setVisibility(visibility);
        }
    }

    public static void setDragged(eMMaAdBall ball, boolean dragged) {
        ball.dragged = dragged;
    }

    /** Marks the close target as hit or not; radius keeps it round at its current size. */
    public static void setCloseActive(eMMaAdBall ball, boolean active, int radius) {
        ball.closeShape.setColor(active ? CLOSE_ACTIVE_COLOR : CLOSE_COLOR);
        ball.closeShape.setCornerRadius(radius);
    }

    public static void setOpen(eMMaAdBall ball, boolean open) {
        ball.open = open;
    }

    public static void setSavedTopMargin(eMMaAdBall ball, int topMargin) {
        ball.savedTopMargin = topMargin;
    }

    public static void setLeft(eMMaAdBall ball, boolean left) {
        ball.left = left;
    }

    public static void setOverCloseZone(eMMaAdBall ball, boolean overCloseZone) {
        ball.overCloseZone = overCloseZone;
    }
}
