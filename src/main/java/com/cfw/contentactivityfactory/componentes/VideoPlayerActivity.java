/*
 * Video screen. onCreate requests the content's playlist with VideoPlayerCallback. The static
 * methods give code outside the class access to urls, currentIndex, playback and the error dialog.
 * playCurrent plays the url at currentIndex in the VideoView and reports it with an SGAE touch.
 */
package com.cfw.contentactivityfactory.componentes;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.base.BaseActivity;
import com.cfw.utils.NetworkUtils;
import com.partytonight.R;
import com.torvoza.ArgoApiService;
import com.torvoza.utils.ArgoPrefUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.VideoCancelListener;
import unnamed.VideoPlayerCallback;

/**
 * Plays one video of the content's list (VideoPlayerCallback picks it).
 */
public class VideoPlayerActivity extends BaseActivity {

    private static final String logTag = VideoPlayerActivity.class.getSimpleName();

    /**
     * Final and handed out by getUrls, so it is filled in place. playCurrent needs currentIndex
     * within its size, or get throws IndexOutOfBoundsException.
     */
    private final List<String> urls = new ArrayList<String>();
    private int currentIndex;
    private VideoView videoView;

    public static String getTag() {
        return logTag;
    }

    public static List<String> getUrls(VideoPlayerActivity activity) {
        return activity.urls;
    }

    public static void setCurrentIndex(VideoPlayerActivity activity, int index) {
        activity.currentIndex = index;
    }

    public static void playCurrent(VideoPlayerActivity activity) {
        String url = activity.urls.get(activity.currentIndex);
        activity.videoView.setVideoURI(Uri.parse(url));
        activity.videoView.start();
        NetworkUtils.sgaeTouch(url);
    }

    public static void handleLoadError(VideoPlayerActivity activity) {
        // Not cancelable, so back or a tap outside cannot dismiss it; only the close button,
        // handled by VideoCancelListener, does.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.error_video)
                .setCancelable(false)
                .setPositiveButton(R.string.cerrar, new VideoCancelListener(activity))
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Looked up before the playlist request, so playCurrent finds it set when the answer
        // arrives.
        videoView = (VideoView) findViewById(R.id.video_view);

        ArgoApiService.getArgoApi().playlist(getIntent().getStringExtra("content_id"),
                ArgoPrefUtils.getArgoSessionId(this), new VideoPlayerCallback(this));
    }
}
