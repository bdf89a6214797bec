/*
 * Reverse-geocodes one latitude/longitude pair. A background HTTP call to a geocoding service
 * returns the raw reply as a string, and on the UI thread that reply is parsed into the static
 * geolocation, city, country and state fields of the base SDK class before the user record is
 * updated with the owner's context. Network failures come back as marker strings, so the parsing
 * step can tell them apart from JSON and leave the earlier values untouched.
 */
package unnamed;

import android.os.AsyncTask;

import com.solvalio.android.eMMaBaseSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GeocodeTask extends AsyncTask
{
	final LocationTracker owner;
	private double latitude;
	private double longitude;
	
	GeocodeTask(LocationTracker locTracker, double lat, double lng)
	{
		super();
		owner = locTracker;
		latitude = lat;
		longitude = lng;
	}
	
	protected Object doInBackground(Object[] params)
	{
		// fetchAddress does not read the params; the coordinates come from the constructor.
		return fetchAddress((String[])params);
	}
	
	protected void onPostExecute(Object result)
	{
		parseResponse((String)result);
	}
	
	protected String fetchAddress(String... params)
	{
		HttpParams httpParameters = new BasicHttpParams();
		// The connect and read timeouts are both 20000 ms, so a stalled call gives up after about
		// 20 seconds per phase.
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		// The geocoder.url system property can replace the service address. The coordinates are
		// appended by double concatenation, for example latlng=40.5,-3.25.
		String url = System.getProperty("geocoder.url", "https://maps.google.com/maps/api/geocode/json") + "?latlng="+latitude+","+longitude+"&sensor=true&language=en";
		
		HttpPost request = new HttpPost(url);
		ResponseHandler<String> handler = new BasicResponseHandler();
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		try
		{
			request.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		// Failures are reported as strings starting with "TIME_OUT"
		String response = "TIME_OUT UHE";
		// The specific catches must stay before IOException, which they all extend, because Java
		// rejects a catch placed after one for its superclass. An UnknownHostException keeps the
		// initial marker. BasicResponseHandler throws a ClientProtocolException subclass for any
		// HTTP status of 300 or above, which gives TIME_OUT CPE.
		try
		{
			response = client.execute(request, handler);

		} 
		catch (UnknownHostException e)
		{

		} 
		catch (SocketTimeoutException e)
		{
			response  = "TIME_OUT STE";
		} 
		catch (ClientProtocolException e)
		{
			response  = "TIME_OUT CPE";
		} 
		catch (SocketException e)
		{
			response  = "TIME_OUT SE";
		} 
		catch (IOException e)
		{
			response  = "TIME_OUT IOE";
		}
		catch (Exception e)
		{
			response = "TIME_OUT E";
		}
		// Each task creates and shuts down its own client.
		client.getConnectionManager().shutdown();
		
		return response;
	}
	
	protected void parseResponse(String response)
	{

		JSONObject json = null;
		// A marker reply leaves every previously stored location field as it was.
		if(!response.startsWith("TIME_OUT"))
		{
			boolean noResponse = false;
			try
			{
				json = new JSONObject(response);
			}
			catch (JSONException e)
			{
				noResponse = true;
			}
			if(!noResponse && json != null)
			{
				try
				{
					String status = json.getString("status");
					// A missing status key throws and is caught below, and a status other than OK
					// changes nothing.
					if(status != null && status.equals("OK"))
					{
						eMMaBaseSDK.geolocation = json.toString();
						// All three fields are cleared first, so a value from an earlier position
						// does not survive when the new reply lacks it.
						eMMaBaseSDK.city = null;
						eMMaBaseSDK.country = null;
						eMMaBaseSDK.state = null;
						
						JSONArray jsonResults= json.getJSONArray("results");
						int tam = jsonResults.length();
						for(int i = 0; i < tam; i++)
						{
							JSONObject item = jsonResults.getJSONObject(i);
							JSONArray types = item.getJSONArray("types");
							
							// Only the first entry of each types array decides the branch. An
							// empty types array throws JSONException, which aborts the rest of the
							// loop. When several results or components match, the last one wins.
							if(types.getString(0).equals("locality"))
							{
								JSONArray addressComponents = item.getJSONArray("address_components");
								int i2 = 0;
								int tam2 = addressComponents.length();
								while(i2 < tam2)
								{
									JSONObject item2 = addressComponents.getJSONObject(i2);
									types = item2.getJSONArray("types");
									if(types.getString(0).equals("locality"))
									{
										
										eMMaBaseSDK.city = item2.getString("long_name");
										eMMaBaseSDK.logDebug("City found: " + eMMaBaseSDK.city);
									}
									i2++;
								}
							}
							else if(types.getString(0).equals("country"))
							{
								JSONArray addressComponents = item.getJSONArray("address_components");
								int i2 = 0;
								int tam2 = addressComponents.length();
								while(i2 < tam2)
								{
									JSONObject item2 = addressComponents.getJSONObject(i2);
									types = item2.getJSONArray("types");
									if(types.getString(0).equals("country"))
									{
										eMMaBaseSDK.country = item2.getString("long_name");
										eMMaBaseSDK.logDebug("Country found: " + eMMaBaseSDK.country);
									}
									i2++;
								}
							}
							else if(types.getString(0).equals("administrative_area_level_1"))
							{
								JSONArray addressComponents = item.getJSONArray("address_components");
								int i2 = 0;
								int tam2 = addressComponents.length();
								while(i2 < tam2)
								{
									JSONObject item2 = addressComponents.getJSONObject(i2);
									types = item2.getJSONArray("types");
									if(types.getString(0).equals("administrative_area_level_1"))
									{
										eMMaBaseSDK.state = item2.getString("long_name");
										eMMaBaseSDK.logDebug("State found: " + eMMaBaseSDK.state);
									}
									i2++;
								}
							}
						}
						
						// This call runs only when the whole reply parsed. A JSONException midway
						// leaves the fields partly updated and skips it.
						eMMaBaseSDK.updateUser(owner.context, null, false);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
