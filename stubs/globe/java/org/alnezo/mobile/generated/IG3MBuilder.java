package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's builder base: collects what the widget is made from
// (specific.G3MBuilder_Android creates the widget).
public abstract class IG3MBuilder
{
	protected Planet _planet;
	protected ArrayList<PeriodicalTask> _periodicalTasks = new ArrayList<>();
	protected final PlanetRendererBuilder _planetRendererBuilder = new PlanetRendererBuilder();
	protected ICameraActivityListener _cameraActivityListener;
	protected final ArrayList<NonOverlappingMarksRenderer> _renderers = new ArrayList<>();

	public final void setPlanet(Planet planet)
	{
		_planet = planet;
	}

	public final void setPeriodicalTasks(ArrayList<PeriodicalTask> periodicalTasks)
	{
		_periodicalTasks = periodicalTasks;
	}

	public final PlanetRendererBuilder getPlanetRendererBuilder()
	{
		return _planetRendererBuilder;
	}

	public final void setCameraActivityListener(ICameraActivityListener cameraActivityListener)
	{
		_cameraActivityListener = cameraActivityListener;
	}

	/**
	 * Accepts only marks renderers here; the library's builder takes any Renderer.
	 */
	public final void addRenderer(NonOverlappingMarksRenderer renderer)
	{
		_renderers.add(renderer);
	}
}
