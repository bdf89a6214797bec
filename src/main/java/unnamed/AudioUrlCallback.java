/*
 * Stores the fetched WebRadioTV on the activity and then works out which file of its playlist
 * should be playing now. The list is treated as looping back to back from 02:00 UTC today, and the
 * file found is passed to playUrl. The current index lives on the activity and is reset to 0
 * before the search. A failed request logs and finishes the activity.
 */
package unnamed;

import android.util.Log;

import com.cfw.contentactivityfactory.componentes.AudioURLActivity;
import com.cfw.data.WebRadioTV;

import java.util.Calendar;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AudioUrlCallback implements Callback {
    final AudioURLActivity activity;

    public AudioUrlCallback(AudioURLActivity activity) {
        this.activity = activity;
    }

    public void success(Object body, Response response) {
        handleWebRadio((WebRadioTV)body, response);
    }

    public void handleWebRadio(WebRadioTV response, Response rawResponse) {
        AudioURLActivity.setWebRadio(activity, response);
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int currentYear = today.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH);
        int currentDay = today.get(Calendar.DAY_OF_MONTH);
        Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // set leaves the milliseconds from getInstance untouched, so the start can be up to a
        // second past 02:00:00.
        startDate.set(currentYear, currentMonth, currentDay, 2, 0, 0);
        long currentTime = System.currentTimeMillis();
        long contentTime = startDate.getTimeInMillis();
        // Walks the playlist from 02:00 UTC, wrapping around, to find the file playing now
        AudioURLActivity.setCurrentFile(activity, 0);
        // Before 02:00 UTC the loop never runs and index 0 plays. Example: three 30-minute files
        // at 03:10 UTC sum to 02:30, 03:00, 03:30, and the index stops at 2, the file on until 03:30.
        while (currentTime > contentTime) {
            // Durations are added to epoch milliseconds, so they must be in milliseconds. The
            // files array must be non-empty, since index 0 is read unconditionally.
            contentTime += new Long(AudioURLActivity.getWebRadio(activity).files[AudioURLActivity.getCurrentFile(activity)].duration);
            // Breaking before the increment keeps the index on the file whose end lies after now.
            // If now equals an end exactly, the loop moves on to the next file and then exits.
            if (currentTime < contentTime) {
                break;
            }
            AudioURLActivity.incrementCurrentFile(activity);
            // The index wraps after the last file, e.g. three files go 0, 1, 2, 0, so a day longer
            // than the playlist repeats it.
            if (AudioURLActivity.getCurrentFile(activity) == AudioURLActivity.getWebRadio(activity).files.length) {
                AudioURLActivity.setCurrentFile(activity, 0);
            }
        }

        AudioURLActivity.playUrl(activity, AudioURLActivity.getWebRadio(activity).files[AudioURLActivity.getCurrentFile(activity)].url);
    }

    /**
     * No retry is attempted, and the screen closes.
     */
    public void failure(RetrofitError error) {
        Log.e(AudioURLActivity.getTag(), "Error en parseo de JSON");
        activity.finish();
    }
}
