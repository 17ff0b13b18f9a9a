/*
 * create() makes a new PlanetRenderer on each call from the layer set last given (null if none),
 * so repeated calls pass the same layer set, and the tessellator, quality, sector, flags and
 * listeners reach nothing.
 */
package org.alnezo.mobile.generated;

// Stand-in for the globe library's PlanetRendererBuilder: keeps the settings; only the layer
// set matters to the renderer it creates, as nothing is drawn.
public class PlanetRendererBuilder
{
	private LayerSet _layerSet;
	private TileTessellator _tileTessellator;
	private ElevationDataProvider _elevationDataProvider;
	private float _verticalExaggeration;
	private boolean _renderDebug;
	private boolean _useTilesSplitBudget;
	private boolean _forceFirstLevelTilesRenderOnStart;
	private boolean _incrementalTileQuality;
	private Quality _quality;
	private boolean _showStatistics;
	private Sector _renderedSector;
	private boolean _renderTileMeshes;
	private boolean _logTilesPetitions;
	private TileRenderingListener _tileRenderingListener;
	private ChangedRendererInfoListener _changedRendererInfoListener;

	public final void setLayerSet(LayerSet layerSet) { _layerSet = layerSet; }
	public final void setTileTessellator(TileTessellator tessellator) { _tileTessellator = tessellator; }
	public final void setElevationDataProvider(ElevationDataProvider provider) { _elevationDataProvider = provider; }
	public final void setVerticalExaggeration(float exaggeration) { _verticalExaggeration = exaggeration; }
	public final void setRenderDebug(boolean renderDebug) { _renderDebug = renderDebug; }
	public final void setUseTilesSplitBudget(boolean use) { _useTilesSplitBudget = use; }
	public final void setForceFirstLevelTilesRenderOnStart(boolean force) { _forceFirstLevelTilesRenderOnStart = force; }
	public final void setIncrementalTileQuality(boolean incremental) { _incrementalTileQuality = incremental; }
	public final void setQuality(Quality quality) { _quality = quality; }
	public final void setShowStatistics(boolean show) { _showStatistics = show; }
	public final void setRenderedSector(Sector sector) { _renderedSector = sector; }
	public final void setRenderTileMeshes(boolean render) { _renderTileMeshes = render; }
	public final void setLogTilesPetitions(boolean log) { _logTilesPetitions = log; }
	public final void setTileRenderingListener(TileRenderingListener listener) { _tileRenderingListener = listener; }
	public final void setChangedRendererInfoListener(ChangedRendererInfoListener listener) { _changedRendererInfoListener = listener; }

	public final PlanetRenderer create()
	{
		return new PlanetRenderer(_layerSet);
	}
}
