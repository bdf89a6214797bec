package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.torvoza.CustomNoResponseService;
import com.base.utils.FileUtils;
import com.cfw.contentactivityfactory.ContentActivity;
import com.partytonight.R;

import java.io.File;
import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Downloads the content file, then opens a share chooser carrying it and the optional shared text.
 */
public class ShareContentTask extends AsyncTask<Void, Void, Intent> {

	private Context context;
	private ProgressDialog progressDialog;
	final ContentActivity activity;
	 public ShareContentTask(ContentActivity activity, Context context) {
        this.activity = activity;
        this.context=context;
	}

    @Override
    protected void onPreExecute() {
        //lanza progreso mientras ejecutamos de fondo el proceso de compartir
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.mensajeCargando));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            progressDialog.show();
        }
    }

	@Override
	protected Intent doInBackground(Void... params) {
		String fileUrl = activity.contentUrl;
		String filePathUrl = fileUrl.substring(0, fileUrl.lastIndexOf('/'));
		String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);

		Intent shareIntent = null;
		
        // Saved under the external storage root by its own name, so an existing file with that
        // name is overwritten.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + fileName);
        try {
            Response response = CustomNoResponseService.getCustomApi(filePathUrl).downloadFile(fileName);
			
			// If the download or the copy fails, shareIntent stays null and no chooser opens.
			FileUtils.copyInputStreamToFile(response.getBody().in(), file);

            Uri uriFile = Uri.fromFile(file);

            shareIntent = new Intent(Intent.ACTION_SEND);

            // Busco la cabecera con el tipo real del fichero
            for (Header header : response.getHeaders()) {

                // Header names ignore case (the status line comes with a null name); if the
                // header repeats, the last value wins, and without it no type is set.
                if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    shareIntent.setType(header.getValue());
                }
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
            if(activity.sharedText != null)
            	shareIntent.putExtra(Intent.EXTRA_TEXT, activity.sharedText);

		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		} catch (RetrofitError e) {
			e.printStackTrace();
		}
		
		return shareIntent;
	}
	
	@Override
	protected void onPostExecute(Intent result) {
        //si tenemos progressdialog lo cerramos
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        //lanzamos el selector de aplicaciones
        if (result != null) {
            Intent intent = Intent.createChooser(result, activity.getString(R.string.compartir_con));
            activity.startActivity(intent);
        }
    }
}
