/*
 * Dialog button handler that calls MainActivity.retry for the stored activity, whichever button
 * was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.cfw.MainActivity;

public class DialogRetryListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    public DialogRetryListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        MainActivity.retry(activity);
    }
}
