package com.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    public void setEnabledReachesEveryLevel() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(app);
        FrameLayout middle = new FrameLayout(app);
        TextView leaf = new TextView(app);
        middle.addView(leaf);
        root.addView(middle);

        ViewUtils.setEnabled(false, root);
        assertFalse(root.isEnabled() || middle.isEnabled() || leaf.isEnabled());
        ViewUtils.setEnabled(true, root);
        assertTrue(root.isEnabled() && middle.isEnabled() && leaf.isEnabled());
    }

    @Test
    public void generateViewIdRollsOverToOne() throws Exception {
        Field field = ViewUtils.class.getDeclaredField("sNextGeneratedId");
        field.setAccessible(true);
        ((AtomicInteger) field.get(null)).set(0x00FFFFFF);

        assertEquals(0x00FFFFFF, ViewUtils.generateViewId());
        assertEquals(1, ViewUtils.generateViewId());
        assertEquals(2, ViewUtils.generateViewId());
    }

    @Test
    public void viewIsWrittenAsPngOfItsSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View view = new View(app);
        view.setMinimumWidth(40);
        view.setMinimumHeight(25);

        Bitmap bitmap = ViewUtils.getBitmapFromView(view);
        File file = new File(app.getCacheDir(), "view.png");
        ViewUtils.bitmapToFilepath(bitmap, file.getPath());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/png", options.outMimeType);
        assertEquals(40, options.outWidth);
        assertEquals(25, options.outHeight);
    }
}
