/*
 * Builds and shows the installer's loading dialog only when none exists, so repeated runs keep a
 * single dialog until DismissProgressRunnable clears it. Since it creates and shows a dialog, it
 * has to run on the UI thread.
 */
package unnamed;

import android.app.ProgressDialog;

import com.cfw.utils.DownloaderInstaller;
import com.partytonight.R;

public class ShowProgressRunnable implements Runnable {
    final DownloaderInstaller installer;

    public ShowProgressRunnable(DownloaderInstaller installer) {
        this.installer = installer;
    }

    public void run() {
        if(DownloaderInstaller.getProgressDialog(installer) == null) {
            DownloaderInstaller.setProgressDialog(installer, new ProgressDialog(DownloaderInstaller.getContext(installer)));
            DownloaderInstaller.getProgressDialog(installer).setTitle("");
            DownloaderInstaller.getProgressDialog(installer).setMessage(DownloaderInstaller.getContext(installer).getResources().getString(R.string.mensajeCargando));
            DownloaderInstaller.getProgressDialog(installer).setCancelable(true);
            // The dialog can be closed with back but not by a tap outside it.
            DownloaderInstaller.getProgressDialog(installer).setCanceledOnTouchOutside(false);
            DownloaderInstaller.getProgressDialog(installer).show();
        }
    }
}
