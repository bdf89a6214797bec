/*
 * Wraps a call to AudioURLActivity.update for one activity, so it can be run later by whoever
 * holds it.
 */
package unnamed;

import com.cfw.contentactivityfactory.componentes.AudioURLActivity;

public class AudioUrlRunnable implements Runnable {
    final AudioURLActivity activity;

    public AudioUrlRunnable(AudioURLActivity activity) {
        this.activity = activity;
    }

    public void run() {
        AudioURLActivity.update(activity);
    }
}
