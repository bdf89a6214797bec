/*
 * Tests the radio screen, which plays the file of a looping playlist that is on at the current
 * time of day. Each test writes its own catalog into a temporary folder, with one AUDIOURL content
 * of three files, and serves it from an ArgoServer. The files are also registered with
 * Robolectric's media player shadow. openAt sets Robolectric's clock to some minutes after 02:00
 * UTC and only creates the activity. The tests then wait for the activity's mediaPlayer field to
 * play and check which URL it was given.
 */
package com.cfw.contentactivityfactory.componentes;

import static com.cfw.contentactivityfactory.ArgoTestSupport.startServer;
import static com.cfw.contentactivityfactory.ArgoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import stubs.argo.ArgoServer;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that its System.currentTimeMillis() reads Robolectric's clock, which the test sets.
@Config(instrumentedPackages = "unnamed.AudioUrlCallback")
public class AudioURLActivityTest {

    /**
     * One minute in milliseconds, the unit of both the playlist durations and the clock.
     */
    private static final long MINUTE = 60000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ArgoServer server;

    @Before
    public void setUp() throws Exception {
        // A radio of 10, 20 and 10 minutes from 02:00 UTC: a 02:00, b 02:10, c 02:30, a 02:40,
        // b 02:50... Durations are in milliseconds, as AudioUrlCallback adds them to the clock.
        File data = folder.getRoot();
        // The temporary folder serves as the server's data in place of stubs/data/argo, so the
        // shared credentials file is copied in beside the catalog written below.
        Files.copy(Paths.get("stubs/data/argo/credentials.json"), new File(data, "credentials.json").toPath());
        String catalog = "{'categories':[{'id':'radio','title':'Radio','contents':[{'id':'radio-test',"
                + "'type':'AUDIOURL','title':'Radio','url':'/playlists/radio-test','files':["
                + "{'file':'a.wav','duration':" + 10 * MINUTE + "},"
                + "{'file':'b.wav','duration':" + 20 * MINUTE + "},"
                + "{'file':'c.wav','duration':" + 10 * MINUTE + "}]}]}]}";
        // Single quotes keep the literal readable; replacing them with double quotes turns it into
        // valid JSON.
        Files.write(new File(data, "catalog.json").toPath(), catalog.replace('\'', '"').getBytes("UTF-8"));
        server = startServer(RuntimeEnvironment.getApplication(), data);
        for (String name : new String[] {"a.wav", "b.wav", "c.wav"}) {
            // Each file is declared 1500 ms long with no preparation delay, so the shadow player
            // can prepare and play it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String name) {
        return server.getUrl() + "/files/" + name;
    }

    /**
     * Sets the clock to today (UTC) at 02:00 plus the given minutes and opens the radio.
     */
    private AudioURLActivity openAt(long minutesFromTwo) {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.set(Calendar.HOUR_OF_DAY, 2);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Worked example: 35 minutes gives 02:35; the playlist repeats every 40 minutes and c runs
        // from minute 30 to 40, so c is expected.
        SystemClock.setCurrentTimeMillis(today.getTimeInMillis() + minutesFromTwo * MINUTE);
        // Matches the id of the single content in the catalog written in setUp.
        Intent intent = new Intent().putExtra("content_id", "radio-test");
        // Only created: showing the screen would move the clock on (frames).
        return Robolectric.buildActivity(AudioURLActivity.class, intent).create().get();
    }

    private MediaPlayer waitForPlayer(final AudioURLActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The field is read each time because a new player can replace it when the next
                // file starts.
                return activity.mediaPlayer != null && activity.mediaPlayer.isPlaying();
            }
        });
        return activity.mediaPlayer;
    }

    @Test
    public void playsTheFileOnAtThatTimeThenTheNextOne() throws Exception {
        AudioURLActivity activity = openAt(35);
        MediaPlayer player = waitForPlayer(activity);
        assertEquals(DataSource.toDataSource(url("c.wav")), shadowOf(player).getDataSource());

        // c ends after 1.5 s; the next update plays the first file again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Fetches the player again, since the one returned above belonged to file c.
        player = waitForPlayer(activity);
        assertEquals(DataSource.toDataSource(url("a.wav")), shadowOf(player).getDataSource());
    }

    @Test
    public void wrapsAroundThePlaylist() throws Exception {
        // 55 minutes is one full 40-minute cycle plus 15, which falls in b's span from minute 10
        // to 30.
        AudioURLActivity activity = openAt(55);
        MediaPlayer player = waitForPlayer(activity);
        assertEquals(DataSource.toDataSource(url("b.wav")), shadowOf(player).getDataSource());
    }

    @Test
    public void failedRequestClosesTheScreen() throws Exception {
        // With the playlist request failing there is nothing to play, and the activity must finish
        // itself.
        server.setFailing(true);
        final AudioURLActivity activity = openAt(30);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}
