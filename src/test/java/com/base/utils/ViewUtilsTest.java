/*
 * Robolectric tests of ViewUtils. setEnabled is checked on a three-level view tree in both
 * directions. generateViewId's wrap after 0x00FFFFFF is checked by setting its private counter
 * through reflection. A view drawn to a bitmap and written to a file is checked by reading the
 * width and height in the PNG header.
 */
package com.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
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
        // Three levels show that setEnabled reaches below the direct children.
        root.addView(middle);

        ViewUtils.setEnabled(false, root);
        // The single disjunction fails if any one of the three is still enabled.
        assertFalse(root.isEnabled() || middle.isEnabled() || leaf.isEnabled());
        ViewUtils.setEnabled(true, root);
        assertTrue(root.isEnabled() && middle.isEnabled() && leaf.isEnabled());
    }

    @Test
    public void generateViewIdRollsOverToOne() throws Exception {
        // The counter is private, so reflection sets it to the top value rather than calling
        // generateViewId about 16.7 million times.
        Field field = ViewUtils.class.getDeclaredField("sNextGeneratedId");
        field.setAccessible(true);
        ((AtomicInteger) field.get(null)).set(0x00FFFFFF);

        // The top value 0x00FFFFFF is still returned once; the next call wraps to 1, skipping 0.
        assertEquals(0x00FFFFFF, ViewUtils.generateViewId());
        assertEquals(1, ViewUtils.generateViewId());
        assertEquals(2, ViewUtils.generateViewId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewIsWrittenAsPngOfItsSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View view = new View(app);
        // The view is never laid out, so the 40 by 25 asserted below must come from these minimum
        // sizes through getBitmapFromView's own sizing.
        view.setMinimumWidth(40);
        view.setMinimumHeight(25);

        Bitmap bitmap = ViewUtils.getBitmapFromView(view);
        File file = new File(app.getCacheDir(), "view.png");
        ViewUtils.bitmapToFilepath(bitmap, file.getPath());

        // PNG signature, then the IHDR chunk (length, type) with width and height.
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // The 8-byte signature plus the 4-byte chunk length and 4-byte type fill these 16 bytes,
        // so width and height are the next two big-endian ints that readInt returns.
        byte[] head = new byte[16];
        in.readFully(head);
        int width = in.readInt();
        int height = in.readInt();
        in.close();
        assertEquals("\u0089PNG", new String(head, 0, 4, "ISO-8859-1"));
        assertEquals("IHDR", new String(head, 12, 4, "ISO-8859-1"));
        assertEquals(40, width);
        assertEquals(25, height);
    }
}
