package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's tile visitor (see PlanetRenderer.acceptTileVisitor).
public interface ITileVisitor
{
	void visitTile(ArrayList<Layer> layers, Tile tile);

	void dispose();
}
