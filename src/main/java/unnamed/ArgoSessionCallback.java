/*
 * Retrofit callback for the session request. A success flag of 1 stores the issued id and reports
 * true. Any other flag, or a failed request, reports false and leaves the stored id as it was.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.torvoza.data.SessionResponse;
import com.torvoza.utils.ArgoPrefUtils;
import com.torvoza.utils.ArgoPrefUtils.ArgoSessionListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stores the session id the server issued and tells the listener; a refusal or a failed request
 * reports false.
 */
public class ArgoSessionCallback implements Callback<SessionResponse> {
    final Context context;
    final ArgoSessionListener listener;

    public ArgoSessionCallback(Context context, ArgoSessionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void success(SessionResponse response, Response rawResponse) {
        // Only exactly 1 counts as issued; 0 or any other value goes to the refusal branch.
        if (response.success == 1) {
            // The id is saved before the listener hears true, so the listener can already read it
            // from preferences.
            ArgoPrefUtils.saveArgoSessionId(context, response.sessionId);
            listener.OnArgoSessionInit(true);
        } else {
            Log.d(ArgoPrefUtils.getTag(), "Sesion de Argo rechazada");
            listener.OnArgoSessionInit(false);
        }
    }

    public void failure(RetrofitError error) {
        Log.d(ArgoPrefUtils.getTag(), "Error al iniciar la sesion de Argo: " + error.getMessage());
        listener.OnArgoSessionInit(false);
    }
}
