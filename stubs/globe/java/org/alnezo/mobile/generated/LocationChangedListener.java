package org.alnezo.mobile.generated;

// Stand-in for the globe library's location listener: receives each fix.
public interface LocationChangedListener
{
	void onLocationChanged(Geodetic2D location);
}
