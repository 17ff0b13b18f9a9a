package org.alnezo.mobile.generated;

// Stand-in for the globe library's image download listener. The downloader calls onDownload
// for a decoded image and onError otherwise, on the main looper.
public abstract class IImageDownloadListener
{
	public abstract void onDownload(URL url, IImage image, boolean expired);

	public abstract void onError(URL url);

	public abstract void onCancel(URL url);

	public abstract void onCanceledDownload(URL url, IImage image, boolean expired);

	public void dispose()
	{
	}
}
