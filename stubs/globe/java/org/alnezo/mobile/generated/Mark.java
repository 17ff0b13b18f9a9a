package org.alnezo.mobile.generated;

// Stand-in for the globe library's Mark: an image at a position, with the app's user data.
public class Mark
{
	private final IImage _image;
	private final String _imageID;
	private final Geodetic3D _position;
	private final MarkUserData _userData;

	public Mark(IImage image, String imageID, Geodetic3D position, AltitudeMode altitudeMode,
			double minDistanceToCamera, MarkUserData userData, boolean autoDeleteUserData)
	{
		_image = image;
		_imageID = imageID;
		_position = position;
		_userData = userData;
	}
}
