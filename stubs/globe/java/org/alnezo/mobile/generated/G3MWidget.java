package org.alnezo.mobile.generated;

import java.util.function.Consumer;

// Stand-in for the globe library's widget: holds the context and the planet renderer and passes
// each camera position on (no animation; the Android widget records it).
public class G3MWidget
{
	private final G3MContext _context;
	private final PlanetRenderer _planetRenderer;
	private final Consumer<Geodetic3D> _cameraChanged;

	public G3MWidget(G3MContext context, PlanetRenderer planetRenderer, Consumer<Geodetic3D> cameraChanged)
	{
		_context = context;
		_planetRenderer = planetRenderer;
		_cameraChanged = cameraChanged;
	}

	public final G3MContext getG3MContext()
	{
		return _context;
	}

	public final PlanetRenderer getPlanetRenderer()
	{
		return _planetRenderer;
	}

	public final void setCameraPosition(Geodetic3D position)
	{
		_cameraChanged.accept(position);
	}

	public final void setAnimatedCameraPosition(Geodetic3D position)
	{
		setCameraPosition(position);
	}

	public final void setAnimatedCameraPosition(TimeInterval interval, Geodetic3D position)
	{
		setCameraPosition(position);
	}
}
