/*
 * Handles the categories request for one categoryId. When success is 1, the list is stored on
 * MainActivity. If the stored list is empty, the contents of categoryId are loaded directly
 * without refresh; otherwise the category items are inflated. The progress dialog is dismissed
 * after either success outcome. A failed request shows the error dialog instead.
 */
package unnamed;

import android.util.Log;

import com.torvoza.data.CategoriesResponse;
import com.cfw.MainActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CategoriesCallback implements Callback {
    final MainActivity activity;
    final String categoryId;

    public CategoriesCallback(MainActivity activity, String categoryId) {
        this.activity = activity;
        this.categoryId = categoryId;
    }

    public void success(Object body, Response response) {
        handleCategories((CategoriesResponse)body, response);
    }

    public void handleCategories(CategoriesResponse response, Response rawResponse) {
        // Any success value other than 1 is treated as nothing found.
        if(response.success == 1) {
            MainActivity.setCategories(activity, response.categories);
            // The emptiness check reads back what setCategories stored, not the raw response.
            // categoryId is used only on this empty path.
            if (MainActivity.getCategories(activity).isEmpty()) {
                MainActivity.loadContents(activity, categoryId, false);
            } else {
                activity.inflateItems();
            }
        } else {
            Log.d(MainActivity.getTag(), "No se han encontrado categorias");
        }
        MainActivity.getProgressHelper(activity).dismissProgressDialog();
    }

    public void failure(RetrofitError error) {
        Log.d(MainActivity.getTag(), "Ha ocurrido algun error al tratar de obtener las categorias " + error.getMessage());
        activity.loadErrorAlertDialog();
    }

}
