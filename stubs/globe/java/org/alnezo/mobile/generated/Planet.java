package org.alnezo.mobile.generated;

// Stand-in for the globe library's Planet: a sphere of radius 6378137 m.
public class Planet
{
	private static final double RADIUS = 6378137.0;

	private Planet()
	{
	}

	public static Planet createSphericalEarth()
	{
		return new Planet();
	}

	// Great-circle distance in metres (haversine).
	public final double computeFastLatLonDistance(Geodetic2D a, Geodetic2D b)
	{
		final double lat1 = Math.toRadians(a._latitude._degrees);
		final double lat2 = Math.toRadians(b._latitude._degrees);
		final double dLat = lat2 - lat1;
		final double dLon = Math.toRadians(b._longitude._degrees - a._longitude._degrees);
		final double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// Above the sector's centre, at the height from which a 60 degree view spans the sector.
	public final Geodetic3D getDefaultCameraPosition(Sector sector)
	{
		final double lat0 = sector._lower._latitude._degrees, lat1 = sector._upper._latitude._degrees;
		final double lon0 = sector._lower._longitude._degrees, lon1 = sector._upper._longitude._degrees;
		final double centerLat = (lat0 + lat1) / 2;
		final double span = Math.toRadians(Math.max(lat1 - lat0, (lon1 - lon0) * Math.cos(Math.toRadians(centerLat)))) * RADIUS;
		return new Geodetic3D(Angle.fromDegrees(centerLat), Angle.fromDegrees((lon0 + lon1) / 2),
				span / 2 / Math.tan(Math.toRadians(30)));
	}
}
