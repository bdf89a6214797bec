/*
 * Runs the app once for a person to look at; it asserts nothing. @BeforeClass brings up all three
 * servers and publishes two of their URLs as system properties before the activity exists. start
 * then pumps the main looper so that answers from the servers' threads can arrive, and only after
 * that reads the screen. printTexts walks the view tree for the console output, and the decor view
 * is drawn into a PNG file.
 */
package com.partytonight;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cfw.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.argo.ArgoServer;
import stubs.geocoder.GeocoderServer;
import stubs.sdkservice.SdkService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test suite): starts the replacements from stubs/
 * on loopback, lets Robolectric create BaseApplication from the manifest and launch MainActivity,
 * prints the texts the main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startReplacements() throws Exception {
        // The fixed port 8091 gives the Argo URL the same value on every run.
        ArgoServer argo = ArgoServer.start(8091, new File("stubs/data/argo"));
        SdkService sdk = SdkService.shared();
        GeocoderServer geocoder = new GeocoderServer();
        geocoder.start(GeocoderServer.DEFAULT_PORT);
        // Set here so that the values exist before the activity is built in start().
        System.setProperty("geocoder.url", geocoder.getUrl());
        System.setProperty("emma.errors.url", sdk.getErrorsUrl());
        System.out.println("Argo API replacement: " + argo.getUrl());
        System.out.println("SDK web service replacement: " + sdk.getUrl());
        System.out.println("Geocoder replacement: " + geocoder.getUrl());
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Forty passes of idling and 100 ms sleeps give the servers' answers about four seconds to
        // arrive.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Main screen shows:");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Real pixels depend on the class's native graphics mode; the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // mkdirs leaves an existing target folder as it is; quality 100 has no effect on PNG,
        // which is lossless.
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/main-screen.png");
    }

    private static void printTexts(View view) {
        // Buttons and other TextView subclasses are printed too; hidden and empty views are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Depth-first, so texts print in the order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
