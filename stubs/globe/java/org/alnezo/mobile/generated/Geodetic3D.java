package org.alnezo.mobile.generated;

// Stand-in for the globe library's Geodetic3D: latitude, longitude and height in metres.
public class Geodetic3D
{
	public final Angle _latitude;
	public final Angle _longitude;
	public final double _height;

	public Geodetic3D(Angle latitude, Angle longitude, double height)
	{
		_latitude = latitude;
		_longitude = longitude;
		_height = height;
	}

	public Geodetic3D(Geodetic2D position, double height)
	{
		this(position._latitude, position._longitude, height);
	}
}
