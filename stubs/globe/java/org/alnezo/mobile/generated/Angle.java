package org.alnezo.mobile.generated;

// Stand-in for the globe library's Angle: degrees only.
public class Angle
{
	public final double _degrees;

	private Angle(double degrees)
	{
		_degrees = degrees;
	}

	public static Angle fromDegrees(double degrees)
	{
		return new Angle(degrees);
	}
}
