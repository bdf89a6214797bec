package com.base.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    /**
     * Enables or disables the view and, recursively, all of its children.
     */
    public static void setEnabled(boolean enabled, View view) {
        view.setEnabled(enabled);

        // Recurses once per nesting level, so it disables the whole subtree.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setEnabled(enabled, viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Starts at 1, so a generated id is never 0.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: it retries when another thread moves the counter between get and
        // set.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Ids run from 1 to 0x00FFFFFF (16,777,215) and then wrap, so ids repeat after that
            // many calls.
            if (newValue > 0x00FFffFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Renders the view at its unconstrained size into a new bitmap.
     */
    public static Bitmap getBitmapFromView(View v) {
        v.setDrawingCacheEnabled(true);
        // UNSPECIFIED in both axes lets the view take its own preferred size.
        v.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache(true);
        // Copies the bitmap because the drawing cache is released when it is disabled on the next
        // line.
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Writes the bitmap as PNG to the given file path.
     */
    public static void bitmapToFilepath(Bitmap bitmap, String filepath) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(filepath);

            // use the compress method on the Bitmap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
