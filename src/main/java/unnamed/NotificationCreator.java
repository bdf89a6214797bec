/*
 * Parcelable creator that rebuilds eMMaNotification objects through their Parcel constructor. The
 * untyped methods delegate to the typed ones.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvalio.android.eMMaNotification;

public final class NotificationCreator implements Parcelable.Creator
{
	public Object createFromParcel(Parcel source)
	{
		return createNotification(source);
	}
	
	public Object[] newArray(int size)
	{
		return createArray(size);
	}
	
	public eMMaNotification createNotification(Parcel source)
	{
		return new eMMaNotification(source);
	}
	
	public eMMaNotification[] createArray(int size)
	{
		// Every element starts as null until the caller fills it.
		return new eMMaNotification[size];
	}
}
