/*
 * Radio player. onCreate requests the content's playlist with AudioUrlCallback. playUrl prepares
 * each file asynchronously, onPrepared starts it, and update then polls through the handler once a
 * second, showing the position and moving to the next file when playback stops. Only one
 * MediaPlayer exists at a time: playUrl and onDestroy both cancel the pending poll and release the
 * current player.
 */
package com.cfw.contentactivityfactory.componentes;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TextView;

import com.base.BaseActivity;
import com.cfw.data.WebRadioTV;
import com.cfw.utils.NetworkUtils;
import com.partytonight.R;
import com.torvoza.ArgoApiService;
import com.torvoza.utils.ArgoPrefUtils;

import java.io.IOException;

import unnamed.AudioUrlCallback;
import unnamed.AudioUrlRunnable;

/**
 * Radio screen: plays the playlist file that is on now (AudioUrlCallback) and then the following
 * ones, showing the playing position.
 */
public class AudioURLActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {

    private static final String logTag = AudioURLActivity.class.getSimpleName();

    /**
     * Set only through setWebRadio; update indexes its files when moving to the next one, so it
     * must be set before a file finishes playing.
     */
    private WebRadioTV webRadio;
    /**
     * Index into webRadio.files of the file now playing; update wraps it back to 0 after the last
     * file.
     */
    private int currentFile;
    MediaPlayer mediaPlayer;
    private TextView positionView;
    private final Handler handler = new Handler();
    /**
     * The same instance is posted by update and removed in playUrl and onDestroy, so
     * removeCallbacks finds the pending post.
     */
    private final Runnable updater = new AudioUrlRunnable(this);

    public static String getTag() {
        return logTag;
    }

    public static void setWebRadio(AudioURLActivity activity, WebRadioTV webRadio) {
        activity.webRadio = webRadio;
    }

    public static WebRadioTV getWebRadio(AudioURLActivity activity) {
        return activity.webRadio;
    }

    public static void setCurrentFile(AudioURLActivity activity, int currentFile) {
        activity.currentFile = currentFile;
    }

    public static int getCurrentFile(AudioURLActivity activity) {
        return activity.currentFile;
    }

    /**
     * Returns the value from before the increment; update ignores the return value and reads the
     * field.
     */
    public static int incrementCurrentFile(AudioURLActivity activity) {
        return activity.currentFile++;
    }

    public static void playUrl(AudioURLActivity activity, String url) {
        // The pending poll is cancelled before the old player is released, so it cannot run
        // against a released player.
        activity.handler.removeCallbacks(activity.updater);
        if (activity.mediaPlayer != null) {
            activity.mediaPlayer.release();
        }
        activity.mediaPlayer = new MediaPlayer();
        activity.mediaPlayer.setOnPreparedListener(activity);
        try {
            // prepareAsync returns at once; playback and the first poll start only in onPrepared.
            activity.mediaPlayer.setDataSource(url);
            activity.mediaPlayer.prepareAsync();
            NetworkUtils.sgaeTouch(url);
        } catch (IOException e) {
            Log.e(logTag, "No se puede reproducir " + url, e);
        }
    }

    /**
     * Shows the playing position every second; when the file has ended, plays the next one of the
     * playlist (after the last comes the first).
     */
    public static void update(AudioURLActivity activity) {
        // For example, with 3 files and currentFile 2, when playback stops currentFile becomes 3,
        // equals the length, is reset to 0, and the first file plays again.
        if (activity.mediaPlayer.isPlaying()) {
            // getCurrentPosition is in milliseconds, and dividing by 1000 gives whole seconds, so
            // 75500 ms shows as 01:15.
            activity.positionView.setText(DateUtils.formatElapsedTime(activity.mediaPlayer.getCurrentPosition() / 1000));
            activity.handler.postDelayed(activity.updater, 1000);
        } else {
            incrementCurrentFile(activity);
            if (activity.currentFile == activity.webRadio.files.length) {
                activity.currentFile = 0;
            }
            playUrl(activity, activity.webRadio.files[activity.currentFile].url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_url);
        positionView = (TextView) findViewById(R.id.audio_position);
        setTitle(getIntent().getStringExtra("title"));

        ArgoApiService.getArgoApi().playlist(getIntent().getStringExtra("content_id"),
                ArgoPrefUtils.getArgoSessionId(this), new AudioUrlCallback(this));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // mp is the player that playUrl just created; update then starts the once-a-second poll.
        mp.start();
        update(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The poll is removed and the player released and nulled, so nothing keeps playing or
        // polling after the screen is gone.
        handler.removeCallbacks(updater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
