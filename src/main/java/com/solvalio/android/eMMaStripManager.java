package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ScrollTextStarter;
import unnamed.StripHideTask;

/**
 * Shows the text strip of checkForStrip. The answer is {"error":"0","response":{"text":...,
 * "time":seconds}}. The strip takes the status bar's place at the top of the window: the window
 * goes full screen while it shows and the content view moves down by the strip's height.
 * StripHideTask undoes both after "time" seconds.
 */
public class eMMaStripManager {

    private static final int STRIP_DP = 25;

    private static boolean fullScreen;

    private static View contentView;

    private static int originalPaddingTop;

    private static ViewGroup stripContainer;

    /** A one-line TextView whose text runs across it from right to left, over and over. */
    public static class ScrollTextView extends TextView {

        private Scroller scroller;

        public ScrollTextView(Context context) {
            super(context);
            setSingleLine();
            setEllipsize(null);
            setHorizontallyScrolling(true);
        }

        /** Starts the text at the right edge; it scrolls at 100 px a second. */
        public void startScroll() {
            scroller = new Scroller(getContext(), new LinearInterpolator());
            setScroller(scroller);
            int distance = getWidth() + (int) getPaint().measureText(getText().toString());
            scroller.startScroll(-getWidth(), 0, distance, 0, distance * 10);
            invalidate();
        }

        @Override
        public void computeScroll() {
            super.computeScroll();
            if (scroller != null && scroller.isFinished()) {
                startScroll();
            }
        }
    }

    public static void handleResponse(Context context, JSONObject response) throws JSONException {
        if (!"0".equals(response.optString("error"))) {
            return;
        }
        JSONObject strip = response.getJSONObject("response");
        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        contentView = activity.findViewById(android.R.id.content);
        stripContainer = (ViewGroup) window.getDecorView();
        originalPaddingTop = contentView.getPaddingTop();

        ScrollTextView view = new ScrollTextView(activity);
        view.setText(strip.getString("text"));
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int height = (int) (STRIP_DP * activity.getResources().getDisplayMetrics().density);
        stripContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));

        // A window that is already full screen has no status bar to replace; the strip then lies
        // over the top of the content.
        fullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            contentView.setPadding(contentView.getPaddingLeft(), originalPaddingTop + height,
                    contentView.getPaddingRight(), contentView.getPaddingBottom());
        }
        view.post(new ScrollTextStarter(view));
        new Handler().postDelayed(new StripHideTask(activity, view),
                strip.optInt("time") * 1000L);
    }

    /** Whether showing the strip put the window in full screen. */
    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static View getContentView() {
        return contentView;
    }

    /** The content view's top padding from before the strip. */
    public static int getOriginalPaddingTop() {
        return originalPaddingTop;
    }

    public static ViewGroup getStripContainer() {
        return stripContainer;
    }
}
