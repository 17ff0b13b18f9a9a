package org.alnezo.mobile.generated;

// Stand-in for the globe library's StaticImageBuilder: hands back the image it was given.
public class StaticImageBuilder implements IImageBuilder
{
	private final IImage _image;
	private final String _imageName;

	public StaticImageBuilder(IImage image, String imageName)
	{
		_image = image;
		_imageName = imageName;
	}

	@Override
	public final void build(G3MContext context, IImageBuilderListener listener, boolean deleteListener)
	{
		listener.imageCreated(_image, _imageName);
	}
}
