package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's Layer: names the URLs of a tile's images.
public abstract class Layer
{
	private final ArrayList<Info> _infos = new ArrayList<>();

	public final void addInfo(Info info)
	{
		_infos.add(info);
	}

	public abstract ArrayList<URL> getDownloadURLs(Tile tile);
}
