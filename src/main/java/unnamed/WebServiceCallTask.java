/*
 * Sends one Request as a form-encoded HTTP POST on an AsyncTask thread and reports back to
 * eMMaBaseSDK. executeRequest builds a fresh client with 15-second timeouts, appends the request's
 * operation to the service URL, posts the other data entries and returns the body or a string
 * starting with TIME_OUT. handleResult stores the reply on the request and sends TIME_OUT replies
 * to onRequestFailed and all others to onRequestFinished.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.eMMaBaseSDK;
import com.solvalio.android.eMMaSSLSocketsFactory;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class WebServiceCallTask
extends AsyncTask<String, Integer, String>
{

	public Request		request;
	public Map<String, Object> params;
	
	/**
	 * A Process thread priority, applied to the worker thread at the start of executeRequest.
	 */
	int priority;
	Context context;
	
	public WebServiceCallTask(Context pContext, Request pRequest, Map<String, Object> pParams, int pPriority )
	{
		request = pRequest;
		params = pParams;
		priority = pPriority;
		context = pContext;
	}
	
	
	@Override
	protected String doInBackground( String... params ) 
	{
		return executeRequest( params );
	}
	
	@Override
	protected void onPostExecute( String result )
	{
		handleResult( result );
	}
	
	protected String executeRequest( String... params )
	{
		android.os.Process.setThreadPriority(priority);
	    
	    String webServiceURL = eMMaBaseSDK.getInstance().getWebServiceURL();
	    
	    // Request type 8 (error reports) posts to its own endpoint (setting emma.errors.url) instead of the configured service URL.
	    if(this.request.type == 8)
	    {
	    	webServiceURL = System.getProperty("emma.errors.url", "https://api.emma.io/eMMa/errors/ErrorsWS.php");
	    }

	    
	    BasicHttpParams hParams = new BasicHttpParams();
		// 15000 ms bounds both connecting and waiting for data; a read timeout surfaces as
		// SocketTimeoutException and becomes "TIME_OUT STE".
		HttpConnectionParams.setConnectionTimeout(hParams, 15000);
		HttpConnectionParams.setSoTimeout (hParams, 15000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new eMMaSSLSocketsFactory(), 443));
		  
		// A single-connection manager for this call only; it is shut down after the request, so no
		// connection is reused between tasks.
		SingleClientConnManager mgr = new SingleClientConnManager(hParams, schemeRegistry);
	    HttpClient httpclient = new DefaultHttpClient(mgr, hParams);
	    
	    // The operation is appended to the URL as is and kept out of the form body below, so it
	    // travels only in the path.
	    if(this.request.data.containsKey("operation"))
	    {
			webServiceURL += this.request.data.get("operation");
		}
		
		HttpPost httppost = new HttpPost(webServiceURL);
	    
	    BasicResponseHandler responseHandler = new BasicResponseHandler();
	    
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		// logLine collects every entry, operation included, for one debug line written before
		// sending.
		String logLine = "APICall: ";
		
		logLine += this.request.data.get("operation");
		logLine += " - ";
		try
	    {
	    	// The inner catch skips only one entry; the outer catch abandons the remaining entries
	    	// but still posts those already added.
	    	for(Map.Entry<String, String> entry:this.request.data.entrySet())
	    	{
				logLine += entry.getKey() + ": " + entry.getValue() + "; ";
	    	
			    try
			    {
				    // Null values are left out of the body but still appear in the log line.
				    if( !entry.getKey().equals("operation") && entry.getValue() != null )
				    {
					    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() ));
				    }
			    }
			    catch(Exception e)
			    {
			    	eMMaBaseSDK.logDebug("Error sending parametre:"+entry.getKey()+" value:"+entry.getValue()+" to method "+this.request.data.get("operation"));
			    }
	    	}
	    }
	    catch( Exception e )
	    {
	    	eMMaBaseSDK.logDebug("Error preparing parametres to call method: "+this.request.data.get("operation"));
	    }
		
		try
		{
		    // If encoding fails, the POST is sent without a body.
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		}
		catch( Exception e )
		{
			e.printStackTrace();
			eMMaBaseSDK.logDebug("Error sending parametres to method: "+this.request.data.get("operation"));
		}
		
		eMMaBaseSDK.logDebug(logLine);
		
		String response = "";
        try
        {
            // BasicResponseHandler returns the body but throws HttpResponseException, a
            // ClientProtocolException, for a status of 300 or more, so HTTP errors become
            // "TIME_OUT CPE".
            response = httpclient.execute(httppost, responseHandler);
        }
        catch (UnknownHostException e)
        {
        	response = "TIME_OUT UHE";
        	Log.d("WebServiceManager", "UnknownHostException de remoteWebServiceCall " + e.getMessage());
        }
        catch (SocketTimeoutException e)
        {
        	response = "TIME_OUT STE";
        	Log.d("WebServiceManager", "SocketTimeoutException de remoteWebServiceCall " + e.getMessage());
        }
        catch (ClientProtocolException e)
        {
        	response = "TIME_OUT CPE";
        	Log.d("WebServiceManager", "ClientProtocolException de remoteWebServiceCall " + e.getMessage());
        }
        catch (SocketException e)
        {
        	response = "TIME_OUT SE";
        	Log.d("WebServiceManager", "SocketException de remoteWebServiceCall " + e.getMessage());
        }
        catch (IOException e)
        {
        	response = "TIME_OUT IOE";
        	Log.d("WebServiceManager", "IOException de remoteWebServiceCall " + e.getMessage());
        }
        catch (Exception e)
        {
        	response = "TIME_OUT EX";
        	Log.d("WebServiceManager", "IOException de remoteWebServiceCall " + e.getMessage());
        	e.printStackTrace();
        }
        // Runs on every path, since every exception from execute is caught above.
        mgr.shutdown();
        
		return response;
	}
	
	protected void handleResult( String result )
	{
		// Stored before dispatch so either callback can read the reply from the request.
		request.response = result;
		
	    if(result.startsWith("TIME_OUT"))
	    {
	    	eMMaBaseSDK.onRequestFailed(this);
	    }
	    else
	    {
	    	eMMaBaseSDK.onRequestFinished(context, this);
	    }
	}
	
	/**
	 * Debug label built from the request type and requestId.
	 */
	@Override
	public String toString() 
	{
		return new String("Request (ID="+request.type+") (TAG="+request.requestId+")");
	}

}
