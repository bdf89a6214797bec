/*
 * Dialog button handler that cancels the clicked dialog, whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.cfw.MainActivity;

public class DialogCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    public DialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
