/*
 * Only the first listener starts updates, with zero minimum time and distance; a provider that
 * throws is logged and skipped, and listeners are never removed.
 */
package org.alnezo.mobile.specific;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;

import org.alnezo.mobile.generated.Angle;
import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.ILocationManager;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.LocationChangedListener;

// Stand-in for the globe library's Android location manager over android.location: once a
// listener is added, every GPS or network fix reaches the listeners (on the main looper).
public class LocationManager_Android implements ILocationManager
{
	private final LocationManager _manager;
	private final ArrayList<LocationChangedListener> _listeners = new ArrayList<>();
	private final LocationListener _locationListener = this::onLocation;

	LocationManager_Android(Context context)
	{
		_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public final void addLocationChangedListener(LocationChangedListener listener)
	{
		_listeners.add(listener);
		if (_listeners.size() > 1)
			return;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			try
			{
				_manager.requestLocationUpdates(provider, 0, 0, _locationListener, Looper.getMainLooper());
			}
			catch (RuntimeException e)
			{
				ILogger.instance().logWarning("No location updates from %s: %s", provider, e);
			}
		}
	}

	@Override
	public final boolean serviceIsEneabled()
	{
		return _manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| _manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private void onLocation(Location location)
	{
		final Geodetic2D position = new Geodetic2D(Angle.fromDegrees(location.getLatitude()),
				Angle.fromDegrees(location.getLongitude()));
		for (LocationChangedListener listener : new ArrayList<>(_listeners))
			listener.onLocationChanged(position);
	}
}
