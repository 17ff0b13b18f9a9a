package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's MapQuestLayer: OSM tiles at z/x/y URLs made from a template
// (system property "evvovio.tiles.url", {z} {x} {y} placeholders). Nothing is drawn, so the
// caching arguments are not used.
public class MapQuestLayer extends Layer
{
	private final String _template;

	private MapQuestLayer(String template)
	{
		_template = template;
	}

	public static MapQuestLayer newOSM(TimeInterval timeToCache, boolean readExpired, int initialLevel)
	{
		return new MapQuestLayer(System.getProperty("evvovio.tiles.url", "http://tiles.osm.example/{z}/{x}/{y}.png"));
	}

	@Override
	public final ArrayList<URL> getDownloadURLs(Tile tile)
	{
		final ArrayList<URL> urls = new ArrayList<>();
		urls.add(new URL(_template.replace("{z}", Integer.toString(tile._level))
				.replace("{x}", Integer.toString(tile._column))
				.replace("{y}", Integer.toString(tile._row))));
		return urls;
	}
}
