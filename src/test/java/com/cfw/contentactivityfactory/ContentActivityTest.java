/*
 * Checks the share button of ContentActivity against an ArgoServer that startServer launches with
 * a stored session. Sharing downloads the file named by content_url. The test pumps the main
 * looper until a chooser is started, then compares its SEND intent and the downloaded bytes with
 * the server's file. A URL the server does not have must close the progress dialog and start
 * nothing.
 */
package com.cfw.contentactivityfactory;

import static com.cfw.contentactivityfactory.ArgoTestSupport.startServer;
import static com.cfw.contentactivityfactory.ArgoTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.partytonight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.argo.ArgoServer;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    private ArgoServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer(RuntimeEnvironment.getApplication(), new File("stubs/data/argo"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shareOpensAChooserWithTheDownloadedFileItsTypeAndTheText() throws Exception {
        Intent intent = new Intent()
                .putExtra("content_url", server.getUrl() + "/files/cartel.png")
                .putExtra("shared_text", "Nos vemos esta noche")
                .putExtra("title", "Cartel");
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        activity.findViewById(R.id.content_share).performClick();

        final ShadowActivity shadow = shadowOf(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so the getNextStartedActivity call below still
                // returns the chooser.
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.compartir_con), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type follows the .png file name; the text is the shared_text extra.
        assertEquals("image/png", send.getType());
        assertEquals("Nos vemos esta noche", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri points at a local file, and equal bytes show that the whole file was
        // downloaded.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/argo/files/cartel.png").toPath()),
                Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    @Test
    public void aFailedDownloadClosesTheProgressAndOpensNoChooser() throws Exception {
        Intent intent = new Intent().putExtra("content_url", server.getUrl() + "/files/missing.png");
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        activity.findViewById(R.id.content_share).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The latest dialog is the progress the click showed; it closing marks the end of
                // the failed download.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // null means the failed download started no chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
