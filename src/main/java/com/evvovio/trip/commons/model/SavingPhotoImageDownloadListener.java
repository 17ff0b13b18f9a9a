/*
 * Reports the outcome of one image download to a SaverManager. The constructor registers the image
 * path, a successful download marks it downloaded, and an error, cancel or cancelled download
 * marks it as failed.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.basic.SaverManager;

import org.alnezo.mobile.generated.IImage;
import org.alnezo.mobile.generated.IImageDownloadListener;
import org.alnezo.mobile.generated.URL;

public class SavingPhotoImageDownloadListener extends IImageDownloadListener {

	private SaverManager _saver;

	public SavingPhotoImageDownloadListener(SaverManager saver,
			String imageURLPath) {
		_saver = saver;
		saver.addImage(imageURLPath);

	}

	@Override
	public final void onDownload(URL url, IImage image, boolean expired) {
		_saver.downloadedImage(url.getPath());

		// Only the outcome is reported, so the received image is disposed here rather than kept.
		if (image != null)
			image.dispose();

	}

	@Override
	public final void onError(URL url) {
		_saver.downloadedErrorImage(url.getPath());
	}

	@Override
	public final void onCancel(URL url) {
		_saver.downloadedErrorImage(url.getPath());
	}

	@Override
	public final void onCanceledDownload(URL url, IImage image, boolean expired) {
		_saver.downloadedErrorImage(url.getPath());

		if (image != null)
			image.dispose();

	}

}
