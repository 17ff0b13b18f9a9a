package org.alnezo.mobile.generated;

// Stand-in for the globe library's NonOverlappingMark: an id and the image its builder makes
// (built once its renderer belongs to a widget). Position, anchor and spring are not drawn.
public class NonOverlappingMark
{
	private final IImageBuilder _imageBuilder;
	private IImage _image;
	private String _id;

	public NonOverlappingMark(IImageBuilder imageBuilder, IImageBuilder anchorImageBuilder, Geodetic3D position,
			NonOverlappingMarkTouchListener touchListener, float springLengthInPixels)
	{
		_imageBuilder = imageBuilder;
	}

	public NonOverlappingMark(IImageBuilder imageBuilder, IImageBuilder anchorImageBuilder, Geodetic3D position,
			NonOverlappingMarkTouchListener touchListener)
	{
		this(imageBuilder, anchorImageBuilder, position, touchListener, 100.0f);
	}

	public final String getID()
	{
		return _id;
	}

	public final void setID(String id)
	{
		_id = id;
	}

	// The built image, null until the builder has made it.
	public final IImage getImage()
	{
		return _image;
	}

	final void buildImage(G3MContext context, Runnable changed)
	{
		_imageBuilder.build(context, new IImageBuilderListener()
		{
			@Override
			public void imageCreated(IImage image, String imageName)
			{
				_image = image;
				changed.run();
			}

			@Override
			public void onError(String error)
			{
				ILogger.instance().logError("Can't build the image of mark %s: %s", _id, error);
			}
		}, true);
	}
}
