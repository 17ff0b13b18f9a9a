package org.alnezo.mobile.generated;

// Stand-in for the globe library's image builder listener.
public interface IImageBuilderListener
{
	void imageCreated(IImage image, String imageName);

	void onError(String error);
}
