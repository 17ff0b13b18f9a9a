/*
 * Passes image download outcomes on to a SaverManager, keyed by the URL's path. Errors go to
 * downloadedErrorImage. A finished download, a cancel and a cancelled download all go to
 * downloadedImage. The image itself is never kept.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.basic.SaverManager;

import org.alnezo.mobile.generated.IImage;
import org.alnezo.mobile.generated.IImageDownloadListener;
import org.alnezo.mobile.generated.URL;

public class IImageDownloadListenerTileCache extends IImageDownloadListener{

	private SaverManager _saverManager;
	
	
	@Override
	public void dispose() {
	}
	
	public IImageDownloadListenerTileCache(final SaverManager saverManager) {
		_saverManager = saverManager;
	}

	@Override
	public final void onDownload(final URL url, final IImage image, boolean expired) {
		_saverManager.downloadedImage(url.getPath());
	}
	 
	@Override
	public final void onError(final URL url) {
		_saverManager.downloadedErrorImage(url.getPath());
	}
	 
	@Override
	public final void onCancel(final URL url) {
		// A cancellation is reported like a finished download, not like an error.
		_saverManager.downloadedImage(url.getPath());
	}
	@Override
	public final void onCanceledDownload(final URL url, final IImage image, boolean expired) {
		_saverManager.downloadedImage(url.getPath());
	}
	 
}
