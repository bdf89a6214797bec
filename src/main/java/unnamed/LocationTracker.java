/*
 * Listens for location updates until a timeout set in the constructor fires. Each accepted fix is
 * written to eMMaBaseSDK.latitude and longitude, kept as the new baseline and handed to a
 * GeocodeTask. stop, run by LocationTimeoutTask, unregisters the listener and discards the timer.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.solvalio.android.eMMaBaseSDK;

import java.util.Timer;

public class LocationTracker implements LocationListener 
{
	Context context;
	private LocationManager locationManager;
	private Location lastLocation;
	
	private Timer timer = new Timer();
	
	public LocationTracker(Context context, LocationManager locationManager, long timeout) 
	{
		this.context = context;
		this.locationManager = locationManager;
		// timeout is in milliseconds, as Timer.schedule takes it.
		timer.schedule(new LocationTimeoutTask(this), timeout);
	}
	
	final void stop() 
	{
		this.locationManager.removeUpdates(this);
		this.timer.cancel();
		this.timer.purge();
		this.timer = null;
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		if(isBetterLocation(location, this.lastLocation)) 
		{
			eMMaBaseSDK.latitude = location.getLatitude();
			eMMaBaseSDK.longitude = location.getLongitude();
			this.lastLocation = location;
			sendLocation();
		}
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
	}
	
	@Override
	public void onProviderEnabled(String provider) 
	{
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	/**
	 * Sets the baseline later fixes are compared against; passing null makes the next fix
	 * accepted.
	 */
	public void setLastLocation(Location loc) 
	{
		this.lastLocation = loc;
	}
	
	/**
	 * Accepts a fix only when there is no baseline or it is more than an hour newer; a fix 30
	 * minutes newer (timeDelta 1,800,000 ms) returns false.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
	    if (currentBestLocation == null) 
	    {
	        return true;
	    }

	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > 60 * 60 * 1000;
	    boolean isSignificantlyOlder = timeDelta < -60 * 60 * 1000;
	    if (isSignificantlyNewer) 
	    {
	        return true;
	    } 
	    else if (isSignificantlyOlder) 
	    {
	        return false;
	    }
	    return false;
	}
	public void sendLocation()
	{
		
		// An AsyncTask can run only once, so each send needs a new GeocodeTask with the
		// coordinates just stored.
		GeocodeTask geocoder = new GeocodeTask(this, eMMaBaseSDK.latitude, eMMaBaseSDK.longitude);
		geocoder.execute(new String[0]);
	}
}
