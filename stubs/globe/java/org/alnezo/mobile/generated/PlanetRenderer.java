package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's PlanetRenderer: only walks the tiles of its layers.
public class PlanetRenderer
{
	private static final double MAX_MERCATOR_LATITUDE = 85.0511287798;

	private final LayerSet _layerSet;

	PlanetRenderer(LayerSet layerSet)
	{
		_layerSet = (layerSet == null) ? new LayerSet() : layerSet;
	}

	// Calls the visitor for every web-mercator tile that meets the sector, for each level from
	// firstLevel up to, not including, lastLevel.
	public final void acceptTileVisitor(ITileVisitor visitor, Sector sector, int firstLevel, int lastLevel)
	{
		if (sector.isNan())
			return;
		final ArrayList<Layer> layers = _layerSet.getLayers();
		for (int level = firstLevel; level < lastLevel; level++)
		{
			final int n = 1 << level;
			final int x0 = column(sector._lower._longitude._degrees, n);
			final int x1 = column(sector._upper._longitude._degrees, n);
			final int y0 = row(sector._upper._latitude._degrees, n);
			final int y1 = row(sector._lower._latitude._degrees, n);
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
					visitor.visitTile(layers, new Tile(level, x, y));
		}
	}

	private static int column(double longitude, int n)
	{
		return clamp((int) Math.floor((longitude + 180) / 360 * n), n);
	}

	private static int row(double latitude, int n)
	{
		final double lat = Math.toRadians(Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude)));
		return clamp((int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n), n);
	}

	private static int clamp(int i, int n)
	{
		return Math.max(0, Math.min(n - 1, i));
	}
}
