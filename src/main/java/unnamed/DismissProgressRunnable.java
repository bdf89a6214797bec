/*
 * Dismisses the installer's progress dialog if one exists and nulls the reference, so a later
 * ShowProgressRunnable builds a new one. Repeated runs do nothing.
 */
package unnamed;

import com.cfw.utils.DownloaderInstaller;

public class DismissProgressRunnable implements Runnable {
    final DownloaderInstaller installer;

    public DismissProgressRunnable(DownloaderInstaller installer) {
        this.installer = installer;
    }

    public void run() {
        if(DownloaderInstaller.getProgressDialog(installer) != null) {
            DownloaderInstaller.getProgressDialog(installer).dismiss();
            DownloaderInstaller.setProgressDialog(installer, null);
        }
    }
}
