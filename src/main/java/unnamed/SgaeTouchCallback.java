/*
 * Retrofit callback for a request whose body is ignored. Success and failure only log a debug line
 * with the url, and neither one retries or throws. The url is stored only for these messages.
 */
package unnamed;

import android.util.Log;

import com.cfw.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class SgaeTouchCallback implements Callback {

    final String url;

    public SgaeTouchCallback(String url) {
        this.url = url;
    }

    public void success(Object body, Response response) {
        handleSuccess((Void)body, response);
    }

    public void handleSuccess(Void result, Response response) {
        Log.d(NetworkUtils.getSimpleName(), "Realizado toque al API de SGAE para url: " + url);
    }

    public void failure(RetrofitError error) {
        Log.d(NetworkUtils.getSimpleName(), "Error al dar el toque al API de SGAE para url: " + url);

    }
}
