package com.evvovio.trip.commons.listener;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.URL;

/**
 * Receives a downloaded packet as a raw buffer with its type string, along with a
 * GetEvvovioObjectListener.
 */
public interface PacketDownloadedListener {

	void onPacketDownloaded(G3MContext context, URL url, String packetType,
			IByteBuffer buffer, GetEvvovioObjectListener listener);

	void onPacketDownloadError(URL url, String errorMsg);

	void dispose();

}
