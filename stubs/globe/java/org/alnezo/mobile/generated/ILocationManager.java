package org.alnezo.mobile.generated;

// Stand-in for the globe library's location manager (see specific.LocationManager_Android).
public interface ILocationManager
{
	void addLocationChangedListener(LocationChangedListener listener);

	boolean serviceIsEneabled();
}
