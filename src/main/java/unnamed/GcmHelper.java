package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solvalio.android.eMMaBaseSDK;

import java.io.IOException;

/**
 * Registers the device with GCM and keeps its registration id. GCM calls block, so they run off
 * the main thread, one after the other in call order (an unregister before a new register stays
 * first). The id itself arrives by the registration broadcast, which eMMaBroadcast
 * takes and stores here.
 */
public class GcmHelper
{
	private static final String PREFS = "keMMaFilesName";
	private static final String KEY_REGISTRATION_ID = "eMMaGCMRegistrationId";
	
	public static void register(final Context context, final String senderId)
	{
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run()
			{
				try
				{
					GoogleCloudMessaging.getInstance(context).register(senderId);
				}
				catch(IOException e)
				{
					eMMaBaseSDK.logDebug("GCM register failed: " + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * @return the stored registration id, "" when there is none
	 */
	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}
	
	/**
	 * Stores the id the registration broadcast brought; "" forgets it.
	 */
	public static void storeRegistrationId(Context context, String registrationId)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}
	
	/**
	 * The stored id is kept until the unregistration broadcast arrives, so the token can still be
	 * deleted at eMMa then.
	 */
	public static void unregister(final Context context)
	{
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run()
			{
				try
				{
					GoogleCloudMessaging.getInstance(context).unregister();
				}
				catch(IOException e)
				{
					eMMaBaseSDK.logDebug("GCM unregister failed: " + e.getMessage());
				}
			}
		});
	}
}
