package org.alnezo.mobile.generated;

// Stand-in for the globe library's Geodetic2D: a latitude/longitude pair.
public class Geodetic2D
{
	public final Angle _latitude;
	public final Angle _longitude;

	public Geodetic2D(Angle latitude, Angle longitude)
	{
		_latitude = latitude;
		_longitude = longitude;
	}

	public Geodetic2D(Geodetic2D that)
	{
		this(that._latitude, that._longitude);
	}

	public void dispose()
	{
	}
}
