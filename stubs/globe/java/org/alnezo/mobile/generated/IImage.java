package org.alnezo.mobile.generated;

// Stand-in for the globe library's image (see specific.Image_Android).
public interface IImage
{
	IImage shallowCopy();

	void dispose();
}
