/*
 * Builds a map mark image by asking the context's downloader for the picture at the stored URL. A
 * finished download becomes imageCreated, with the URL string as the image name. An error or a
 * cancel becomes onError, with a message that names the URL.
 */
package com.evvovio.trip.commons.basic;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IImage;
import org.alnezo.mobile.generated.IImageBuilder;
import org.alnezo.mobile.generated.IImageBuilderListener;
import org.alnezo.mobile.generated.IImageDownloadListener;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

/**
 * A mark image downloaded from the place picture's URL.
 */
public class PlaceImageBuilder implements IImageBuilder {

	private final String _url;

	public PlaceImageBuilder(String url) {
		_url = url;
	}

	@Override
	public void build(G3MContext context, final IImageBuilderListener listener, boolean deleteListener) {
		// The downloaded image may be cached for 30 days.
		context.getDownloader().requestImage(new URL(_url), 1000, TimeInterval.fromDays(30), true,
				new IImageDownloadListener() {
					@Override
					public void onDownload(URL url, IImage image, boolean expired) {
						listener.imageCreated(image, _url);
					}

					@Override
					public void onError(URL url) {
						listener.onError("Error downloading " + _url);
					}

					@Override
					public void onCancel(URL url) {
						listener.onError("Canceled " + _url);
					}

					// A cancelled download that still carries an image is ignored, so in that case
					// the listener is told nothing.
					@Override
					public void onCanceledDownload(URL url, IImage image, boolean expired) {
					}
				}, true);
	}
}
