/*
 * Requests images through the map library's downloader and reports each result to a UI thread
 * Handler as a message: a successful download sends DOWNLOADED with the bitmap as the message
 * object, an error sends an empty NOT_DOWNLOADED message, and cancellations send nothing. The
 * caller's Handler decides how each message changes the view.
 */
package com.evvovio.trip.util;

import android.os.Handler;
import android.os.Message;

import com.evvovio.trip.base.EvvovioApplication;

import org.alnezo.mobile.generated.IImage;
import org.alnezo.mobile.generated.IImageDownloadListener;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;
import org.alnezo.mobile.specific.Image_Android;

public class ImageDownloaderUtil {

	/**
	 * Priority 1000, a 60-day cache lifetime and readable expired entries are fixed here; each
	 * request gets its own listener bound to the given handler.
	 */
	public static void downloadImage(URL url, Handler uiHandler ){

		EvvovioApplication.instance().getModel().getContext().
		getDownloader().requestImage(	url, // url
				1000, // priority
				TimeInterval.fromDays(60), // expires in 60 days
				true, // readExpired
				new DownloadImageListener(uiHandler), // listener
				true); // autodelete
	}

	public static class DownloadImageListener extends IImageDownloadListener {

		final Handler _uiHandler;

		public DownloadImageListener(final Handler uiHandler) {
			_uiHandler = uiHandler;
		}

		public static final int NOT_DOWNLOADED = 0;
		public static final int DOWNLOADED = 1;
		public static final int DOWNLOADING = 2;

		/**
		 * Casts to the Android image type to get its bitmap, which travels in the message so the
		 * handler's thread receives it.
		 */
		@Override
		public void onDownload(final URL url, final IImage image, boolean expired) {
			Image_Android img = ((Image_Android) image);
			Message message = _uiHandler.obtainMessage();
			message.what = DOWNLOADED;
			message.obj = img.getBitmap();
			_uiHandler.sendMessage(message);
		}

		@Override
		public void onCanceledDownload(URL url, IImage image, boolean expired) {
			// Nothing to do
		}

		@Override
		public void onError(URL url) {
			_uiHandler.sendEmptyMessage(NOT_DOWNLOADED);
		}

		@Override
		public void onCancel(URL url) {
			// Nothing to do
		}
	}

}
