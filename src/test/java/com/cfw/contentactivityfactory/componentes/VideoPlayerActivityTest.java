/*
 * Tests the video screen for the "videoclips" content, served by an ArgoServer with a stored
 * session. On success the screen sets one of the content's clip URLs on its VideoView and starts
 * it, and the server then records a touch for that same URL. When the request fails, an alert
 * dialog appears whose positive button finishes the activity.
 */
package com.cfw.contentactivityfactory.componentes;

import static com.cfw.contentactivityfactory.ArgoTestSupport.startServer;
import static com.cfw.contentactivityfactory.ArgoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.VideoView;

import com.partytonight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.argo.ArgoServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private ArgoServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer(RuntimeEnvironment.getApplication(), new File("stubs/data/argo"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VideoPlayerActivity open() {
        Intent intent = new Intent().putExtra("content_id", "videoclips");
        // setup() resumes the activity, which sends the content request.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsOneOfTheListedUrlsAndTouchesIt() throws Exception {
        VideoPlayerActivity activity = open();
        final ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A URI appears only once the content answer has been handled.
                return video.getVideoURIString() != null;
            }
        });
        final String played = video.getVideoURIString();
        List<String> listed = Arrays.asList(server.getUrl() + "/files/clip1.mp4", server.getUrl() + "/files/clip2.mp4");
        // Either clip is accepted; on failure the message shows the URL that was played.
        assertTrue(played, listed.contains(played));
        // START is the state the shadow records once start() has been called on the view.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // SGAE touch of the played url reaches the server.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the exact URL that was played, not for any touch.
                return server.getTouches().contains(played);
            }
        });
    }

    @Test
    public void failedRequestShowsADialogWhoseButtonClosesTheScreen() throws Exception {
        server.setFailing(true);
        VideoPlayerActivity activity = open();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
