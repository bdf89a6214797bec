/*
 * Dialog button handler that cancels the dialog and then finishes the video player activity,
 * whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.cfw.contentactivityfactory.componentes.VideoPlayerActivity;

public class VideoCancelListener implements DialogInterface.OnClickListener {
    final VideoPlayerActivity activity;

    public VideoCancelListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.finish();
    }
}
