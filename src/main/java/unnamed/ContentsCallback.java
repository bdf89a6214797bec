/*
 * Handles a contents request. When success is 1, the contents are passed to MainActivity together
 * with the refresh flag. Items are inflated only when this is not a refresh. The progress dialog
 * is dismissed after any successful response, and a failed request shows the error dialog.
 */
package unnamed;

import android.util.Log;

import com.torvoza.data.ContentsResponse;
import com.cfw.MainActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContentsCallback implements Callback {
    final MainActivity activity;
    final boolean refresh;

    public ContentsCallback(MainActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    public void success(Object body, Response response) {
        handleContents((ContentsResponse)body, response);
    }

    public void handleContents(ContentsResponse response, Response rawResponse) {
        if(response.success == 1) {
            MainActivity.setContents(activity, response.contents, refresh);
            // On a refresh, the items are not re-inflated here; only setContents sees the flag.
            if(!refresh)
                activity.inflateItems();
        } else {
            Log.d(MainActivity.getTag(), "No se han encontrado contenidos");
        }
        MainActivity.getProgressHelper(activity).dismissProgressDialog();
    }

    public void failure(RetrofitError error) {
        Log.d(MainActivity.getTag(), "Ha ocurrido algun error al tratar de obtener los contenidos: " + error.getMessage());
        activity.loadErrorAlertDialog();
    }
}
