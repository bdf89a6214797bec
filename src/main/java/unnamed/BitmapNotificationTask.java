/*
 * Loads a picture off the UI thread, then posts a notification whose title, text and small icon
 * come from the given service. It uses a big-picture layout when the picture loaded and a big-text
 * layout otherwise. The background step stores the picture in a field instead of returning it, and
 * the UI-thread step reads that field, so the two must run in AsyncTask's order.
 */
package unnamed;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.solvalio.android.eMMaBaseSDK;
import com.solvalio.android.eMMaNotificationCompat;
import com.solvalio.android.eMMaNotificationService;

public class BitmapNotificationTask extends AsyncTask
{
	final eMMaNotificationService service;
	private Bitmap bitmap;
	
	public BitmapNotificationTask(eMMaNotificationService service)
	{
		super();
		this.service = service;
	}
	
	protected Object doInBackground(Object[] params)
	{
		// The arguments must arrive as a String array, and only the first element is handed to
		// loadBitmap.
		return downloadBitmap((String[])params);
	}
	
	protected void onPostExecute(Object result)
	{
		showNotification((String)result);
	}
	
	protected String downloadBitmap(String... params)
	{
		bitmap = eMMaNotificationService.loadBitmap(params[0]);
		// This null result reaches onPostExecute and is ignored there, because the picture travels
		// through the field.
		return null;
	}
	
	@SuppressWarnings("deprecation")
	protected void showNotification(String result)
	{
		eMMaBaseSDK.logDebug("PushBitmap: " + bitmap);
		@SuppressWarnings("deprecation")
		Notification notification;
		// Fall back to a text-only notification when no picture could be loaded
		if(bitmap == null)
		{
			notification = new eMMaNotificationCompat.BigTextStyle(new eMMaNotificationCompat.Builder(eMMaNotificationService.getContext(service)).setContentTitle(eMMaNotificationService.getTitle(service)).setContentText(eMMaNotificationService.getMessage(service)).setSmallIcon(eMMaNotificationService.getSmallIcon(service))).bigText(eMMaNotificationService.getMessage(service)).build();
		}
		else
		{
			notification = new eMMaNotificationCompat.BigPictureStyle(new eMMaNotificationCompat.Builder(eMMaNotificationService.getContext(service)).setContentTitle(eMMaNotificationService.getTitle(service)).setContentText(eMMaNotificationService.getMessage(service)).setSmallIcon(eMMaNotificationService.getSmallIcon(service))).bigPicture(bitmap).setBigContentTitle(eMMaNotificationService.getTitle(service)).setSummaryText(eMMaNotificationService.getMessage(service)).build();
		}
		service.postNotification(notification);
	}
}
