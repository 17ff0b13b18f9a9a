package org.alnezo.mobile.specific;

import android.graphics.Bitmap;

import org.alnezo.mobile.generated.IImage;

// Stand-in for the globe library's Android image: a Bitmap with the bytes it came from (may be null).
public class Image_Android implements IImage
{
	private final Bitmap _bitmap;
	private final byte[] _source;

	public Image_Android(Bitmap bitmap, byte[] source)
	{
		_bitmap = bitmap;
		_source = source;
	}

	public final Bitmap getBitmap()
	{
		return _bitmap;
	}

	@Override
	public final IImage shallowCopy()
	{
		return new Image_Android(_bitmap, _source);
	}

	@Override
	public void dispose()
	{
	}
}
