/*
 * Runs when the share progress dialog is cancelled by back or a tap outside. It logs the cancel
 * and cancels the ShareContentTask with interruption allowed, so no chooser is opened.
 */
package unnamed;

import android.content.DialogInterface;
import android.util.Log;

import com.cfw.contentactivityfactory.ContentActivity;

class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final ShareContentTask task;
    ProgressCancelListener(ShareContentTask shareContentTask) {
        this.task = shareContentTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(ContentActivity.getTag(), "onCancel ProgressDialog");
        task.cancel(true);
    }
}
