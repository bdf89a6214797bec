package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.solvalio.android.eMMaBaseSDK;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The context is kept so finishSetup on the UI thread can use the same one as the background step.
 */
public class AdvertisingIdTask extends AsyncTask<Context, Void, Void>
{
	private Context context;
	
	@Override
	protected Void doInBackground(Context... params)
	{
		return this.fetchAdvertisingId(params);
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		this.finishSetup(result);
	}
	
	/**
	 * Runs off the main thread, which getAdvertisingIdInfo requires. Without a context argument it
	 * falls back to eMMaBaseSDK.currentActivity, and if that is null nothing is stored.
	 */
	protected Void fetchAdvertisingId(Context... params)
	{
		if(params.length > 0)
			this.context = params[0];
		else
			this.context = eMMaBaseSDK.currentActivity;
		if(this.context != null)
		{
			SharedPreferences wPrefs = this.context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
			if(!eMMaBaseSDK.isFetchingAdvertisingId())
			{
				String GoogleAID = null;
				try
				{
					eMMaBaseSDK.setFetchingAdvertisingId(true);
					GoogleAID = AdvertisingIdClient.getAdvertisingIdInfo(this.context).getId();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					eMMaBaseSDK.logDebug("ERROR RECOVERING GoogleAID!");
				}
				
				// A failed lookup or a null id falls back to eMMaBaseSDK.getDeviceHash, so the stored key is
				// written either way.
				if(GoogleAID == null)
					GoogleAID = eMMaBaseSDK.getDeviceHash(this.context);
			
				SharedPreferences.Editor prefsEditor = wPrefs.edit();
				prefsEditor.putString("eMMa_GoogleAID", GoogleAID);
				prefsEditor.commit();
			
				if(eMMaBaseSDK.isAlreadyStarted(this.context))
					eMMaBaseSDK.updateUserData(this.context, true);
				else
					eMMaBaseSDK.newUser(this.context);
			
				eMMaBaseSDK.retryFailedRequests(this.context);
				eMMaBaseSDK.setFetchingAdvertisingId(false);
			}
		}
		return null;
	}
	
	/**
	 * Runs even when the background step skipped everything, so this.context may be null here.
	 */
	protected void finishSetup(Void result)
	{
		eMMaBaseSDK.startSessionOn(eMMaBaseSDK.getInstance(), this.context);
	}
}
