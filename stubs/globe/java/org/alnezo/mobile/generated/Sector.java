/*
 * isNan holds when any one of the four corner degree values is NaN, as in NAN_SECTOR.
 */
package org.alnezo.mobile.generated;

// Stand-in for the globe library's Sector: a latitude/longitude box from _lower to _upper.
public class Sector
{
	public static final Sector NAN_SECTOR = fromDegrees(Double.NaN, Double.NaN, Double.NaN, Double.NaN);

	public final Geodetic2D _lower;
	public final Geodetic2D _upper;

	public Sector(Geodetic2D lower, Geodetic2D upper)
	{
		_lower = lower;
		_upper = upper;
	}

	public Sector(Sector that)
	{
		this(that._lower, that._upper);
	}

	public static Sector fromDegrees(double lowerLatitude, double lowerLongitude, double upperLatitude, double upperLongitude)
	{
		return new Sector(new Geodetic2D(Angle.fromDegrees(lowerLatitude), Angle.fromDegrees(lowerLongitude)),
				new Geodetic2D(Angle.fromDegrees(upperLatitude), Angle.fromDegrees(upperLongitude)));
	}

	public static Sector fullSphere()
	{
		return fromDegrees(-90, -180, 90, 180);
	}

	public final boolean isNan()
	{
		return Double.isNaN(_lower._latitude._degrees) || Double.isNaN(_lower._longitude._degrees)
				|| Double.isNaN(_upper._latitude._degrees) || Double.isNaN(_upper._longitude._degrees);
	}

	public void dispose()
	{
	}
}
