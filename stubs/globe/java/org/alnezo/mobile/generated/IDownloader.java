package org.alnezo.mobile.generated;

// Stand-in for the globe library's downloader interface (see specific.Downloader_Android).
public interface IDownloader
{
	long requestBuffer(URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			IBufferDownloadListener listener, boolean deleteListener);

	long requestImage(URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			IImageDownloadListener listener, boolean deleteListener);
}
