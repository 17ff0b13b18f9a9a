package org.alnezo.mobile.generated;

// Stand-in for the globe library's buffer download listener. The downloader calls onDownload
// for a good answer and onError otherwise, on the main looper.
public abstract class IBufferDownloadListener
{
	public abstract void onDownload(URL url, IByteBuffer buffer, boolean expired);

	public abstract void onError(URL url);

	public abstract void onCancel(URL url);

	public abstract void onCanceledDownload(URL url, IByteBuffer buffer, boolean expired);

	public void dispose()
	{
	}
}
