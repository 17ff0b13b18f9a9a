/*
 * Prepares a globe for an IG3MBuilder and creates the app's EvvovioModel. createEvvovioModel
 * stores the AppEnvironment globally, builds the model around a MarksRenderer, sets a spherical
 * Earth, installs a periodic tube watchdog and configures the planet renderer. loadSimpleGlob3
 * repeats the planet setup without periodic tasks and adds a NonOverlappingMarksRenderer filled
 * from an existing model. Both paths route tile configuration through loadPlanetRendererBuilder,
 * so changing the base map or tile quality there affects both.
 */
package com.evvovio.trip.commons.basic;

import com.evvovio.trip.commons.model.IconImage;
import com.evvovio.trip.commons.model.EvvovioModel;

import java.util.ArrayList;

import org.alnezo.mobile.generated.ChangedRendererInfoListener;
import org.alnezo.mobile.generated.ElevationDataProvider;
import org.alnezo.mobile.generated.ICameraActivityListener;
import org.alnezo.mobile.generated.IG3MBuilder;
import org.alnezo.mobile.generated.Info;
import org.alnezo.mobile.generated.LayerSet;
import org.alnezo.mobile.generated.MapQuestLayer;
import org.alnezo.mobile.generated.MarksRenderer;
import org.alnezo.mobile.generated.NonOverlappingMarkTouchListener;
import org.alnezo.mobile.generated.NonOverlappingMarksRenderer;
import org.alnezo.mobile.generated.PeriodicalTask;
import org.alnezo.mobile.generated.Planet;
import org.alnezo.mobile.generated.PlanetRendererBuilder;
import org.alnezo.mobile.generated.PlanetTileTessellator;
import org.alnezo.mobile.generated.Quality;
import org.alnezo.mobile.generated.Sector;
import org.alnezo.mobile.generated.TileRenderingListener;
import org.alnezo.mobile.generated.TileTessellator;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public class EvvovioBuilder
{

	/**
	 * The list holds one task: every 5 seconds the watchdog checks whether the user and trip
	 * websocket tubes are closed and requests new websocket URLs for them. It skips its first
	 * invocation, so no reconnection is attempted on the first tick.
	 */
	private static ArrayList<PeriodicalTask> createPeriodicalTasks(EvvovioModel model)
	{
		ArrayList<PeriodicalTask> periodicalTasks = new ArrayList<>();
		
		//Watchdog
		periodicalTasks.add(new PeriodicalTask(
				TimeInterval.fromSeconds(5), 
				new EvvovioBuilder_TubeWatchdogPeriodicalTask(model)
		));

		return periodicalTasks;
	}



	public void dispose()
	{

	}

	/**
	 * Call order matters: the AppEnvironment singleton is replaced first, and the watchdog task is
	 * built from the finished model, so the model must exist before createPeriodicalTasks runs.
	 * The camera activity listener is set to null.
	 */
	public static EvvovioModel createEvvovioModel(IG3MBuilder g3mBuilder,
			String apiKey, URL tubesURL, AppEnvironment appEnvironment,
			IconImage iconImage) {

		// Renderer for marks
		MarksRenderer places = new MarksRenderer(false);

		// Make application environment global
		AppEnvironment.setInstance(appEnvironment);

		// Model creation
		final EvvovioModel model = new EvvovioModel(tubesURL, apiKey, iconImage,
				places);

		// Set up planet rendering
		final ICameraActivityListener cameraActivityListener = null;
		g3mBuilder.setPlanet(Planet.createSphericalEarth());

		ArrayList<PeriodicalTask> pt = createPeriodicalTasks(model);
		g3mBuilder.setPeriodicalTasks(pt);

		loadPlanetRendererBuilder(g3mBuilder.getPlanetRendererBuilder());

		g3mBuilder.setCameraActivityListener(cameraActivityListener);

		return model;
	}
	
	
	/**
	 * Sets up a plain globe showing the model's marks without overlapping.
	 * @param g3mBuilder
	 * @param iconImage
	 * @param listener
	 * @param model
	 */
	public static void loadSimpleGlob3(IG3MBuilder g3mBuilder, IconImage iconImage, NonOverlappingMarkTouchListener listener, EvvovioModel model) {
		// Set up planet rendering
		final ICameraActivityListener cameraActivityListener = null;
		g3mBuilder.setPlanet(Planet.createSphericalEarth());

		loadPlanetRendererBuilder(g3mBuilder.getPlanetRendererBuilder());

		g3mBuilder.setCameraActivityListener(cameraActivityListener);
		
		// The touch listener is attached before the model reloads its marks into this renderer,
		// and the renderer is registered with the builder only after it has been filled.
		NonOverlappingMarksRenderer places = new NonOverlappingMarksRenderer(40);
		places.setTouchListener(listener);
		model.reloadNonOverlappingMarks(places);
		g3mBuilder.addRenderer(places);
	}
	
	/**
	 * Configures the tile pipeline shared by both setup methods: a single OSM layer through
	 * MapQuestLayer with a 30-day time interval and its attribution text, a tessellator and
	 * rendered sector both covering the full sphere, high quality, vertical exaggeration 1 and
	 * tile meshes rendered. The elevation data provider, tile rendering listener and changed-info
	 * listener are each passed as null.
	 */
	public static void loadPlanetRendererBuilder(PlanetRendererBuilder planetRenderBuilder) {
		final LayerSet  layerSet  = new LayerSet();
		MapQuestLayer layer = MapQuestLayer.newOSM(TimeInterval.fromDays(30), true, 3);
		layer.addInfo(new Info("Tiles Courtesy of MapQuest"));
		layerSet.addLayer(layer);
		final TileTessellator tessellator = new PlanetTileTessellator(true, Sector.fullSphere());
		final ElevationDataProvider elevationDataProvider = null;
		final Quality qual = Quality.QUALITY_HIGH;
		final Sector renderedSector = Sector.fullSphere();
		final TileRenderingListener tileRenderingListener = null;
		final ChangedRendererInfoListener changedRendererInfoListener = null;

		planetRenderBuilder.setLayerSet(layerSet);
		planetRenderBuilder.setTileTessellator(tessellator);
		planetRenderBuilder.setElevationDataProvider(elevationDataProvider);
		planetRenderBuilder.setVerticalExaggeration(1);
		planetRenderBuilder.setRenderDebug(false);
		planetRenderBuilder.setUseTilesSplitBudget(true);
		planetRenderBuilder.setForceFirstLevelTilesRenderOnStart(true);
		planetRenderBuilder.setIncrementalTileQuality(false);
		planetRenderBuilder.setQuality(qual);
		planetRenderBuilder.setShowStatistics(false);
		planetRenderBuilder.setRenderedSector(renderedSector);
		planetRenderBuilder.setRenderTileMeshes(true);
		planetRenderBuilder.setLogTilesPetitions(false);
		planetRenderBuilder.setTileRenderingListener(tileRenderingListener);
		planetRenderBuilder.setChangedRendererInfoListener(changedRendererInfoListener);
	}
}
