/*
 * Collects every file url from the WebRadioTV response into the activity's url list. It then picks
 * a random index to start from and calls playCurrent. A failed request logs and hands over to
 * handleLoadError.
 */
package unnamed;

import android.util.Log;

import com.cfw.contentactivityfactory.componentes.VideoPlayerActivity;
import com.cfw.data.WebRadioTV;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VideoPlayerCallback implements Callback {
    final VideoPlayerActivity activity;

    public VideoPlayerCallback(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void success(Object body, Response response) {
        handleWebRadio((WebRadioTV)body, response);
    }

    public void handleWebRadio(WebRadioTV response, Response rawResponse) {
        Log.d(VideoPlayerActivity.getTag(), "onResponse");
        
        WebRadioTV.File videoResponse[] = response.files;
        for (WebRadioTV.File file: videoResponse) {
            // URLs are appended, not replaced, so a second response adds to the earlier list.
            VideoPlayerActivity.getUrls(activity).add(file.url);
        }

        // Rounding (n - 1) times random gives an index from 0 to n - 1, with the two ends half as
        // likely. For example, n = 3 gives 0 below 0.25, 1 up to 0.75 and 2 above.
        VideoPlayerActivity.setCurrentIndex(activity, (int)Math.round((VideoPlayerActivity.getUrls(activity).size() - 1) * Math.random()));
        VideoPlayerActivity.playCurrent(activity);
    }

    public void failure(RetrofitError error) {
        Log.d(VideoPlayerActivity.getTag(), "onErrorResponse " + error.getMessage());
        Log.e(VideoPlayerActivity.getTag(), "Error en parseo de JSON");
        VideoPlayerActivity.handleLoadError(activity);
    }
}
