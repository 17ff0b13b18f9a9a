package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's LayerSet.
public class LayerSet
{
	private final ArrayList<Layer> _layers = new ArrayList<>();

	public final void addLayer(Layer layer)
	{
		_layers.add(layer);
	}

	final ArrayList<Layer> getLayers()
	{
		return new ArrayList<>(_layers);
	}
}
