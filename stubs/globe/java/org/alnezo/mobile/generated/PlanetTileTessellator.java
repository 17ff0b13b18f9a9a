package org.alnezo.mobile.generated;

// Stand-in for the globe library's PlanetTileTessellator: only the type is used.
public class PlanetTileTessellator implements TileTessellator
{
	public PlanetTileTessellator(boolean skirted, Sector sector)
	{
	}
}
