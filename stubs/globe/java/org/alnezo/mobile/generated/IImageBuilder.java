package org.alnezo.mobile.generated;

// Stand-in for the globe library's image builder: makes a mark's image and hands it to the
// listener.
public interface IImageBuilder
{
	void build(G3MContext context, IImageBuilderListener listener, boolean deleteListener);
}
